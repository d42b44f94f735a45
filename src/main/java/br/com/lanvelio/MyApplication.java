package br.com.lanvelio;

import android.app.Application;

/**
 * Keeps the running application reachable from code that has no context.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
