package br.com.nordenia.androidframework.app;

import android.app.Application;
import android.content.Context;

/**
 * Application that keeps its context in a static field, so classes without a Context can reach
 * resources and system services; getContext() is null until onCreate runs.
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so any code that runs before onCreate gets null from getContext().
        sContext = this.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
