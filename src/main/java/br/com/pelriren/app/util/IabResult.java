/*
 * Pairs a billing response code with its message; success means exactly the OK code, so
 * USER_CANCELED, BILLING_UNAVAILABLE and any other number count as failure.
 */
package br.com.pelriren.app.util;

/**
 * The outcome of a billing call: a response code (0 is success) and its message.
 */
public class IabResult {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, the failed setup result prints as IabResult: Billing service unavailable on
        // device. (3).
        return "IabResult: " + message + " (" + response + ")";
    }
}
