/*
 * Static helpers: Gson conversion to and from JSON, with a new Gson for each call, and an alert
 * with one button. fromJsonString returns Object, so callers cast to the type they pass, which may
 * be a generic Type such as a list of models.
 */
package br.com.pelriren.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class Util {

    public static Object fromJsonString(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    public static String toJsonString(Object object) {
        return new Gson().toJson(object);
    }

    public static void showDialog(Context context, String message, String title,
                                  DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton("Ok", listener)
                .show();
    }
}
