/*
 * Counts started activities through lifecycle callbacks registered in onCreate, and answers
 * getAppStatus from that count through the static instance; the resume callback keeps mContext on
 * the activity resumed last.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps whether any screen is started (FOREGROUND) or none is (BACKGROUND), and the activity in
 * front as mContext, null while no screen is started.
 */
public class Application extends android.app.Application {

    public enum AppStatus { BACKGROUND, FOREGROUND }

    public static Context mContext;
    private static Application instance;
    private int started = 0;

    public static AppStatus getAppStatus() {
        // Before onCreate has stored the instance, the status reads as BACKGROUND.
        return instance != null && instance.started > 0 ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                started++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Set on resume, not on start, so it names the activity that last came to the
                // front.
                mContext = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                started--;
                // A newly started screen raises the count before the old one stops, so mContext is
                // cleared only when the last started screen stops.
                if (started == 0) {
                    mContext = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
