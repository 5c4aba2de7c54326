package com.transsion.ga;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the usage analytics SDK's entry point, which no registry serves: it only notes
 * how it was set up.
 */
public class AthenaAnalytics {

    public static void init(Context context, String channel, int appId, boolean debug, boolean testEnv) {
        Log.i("AthenaAnalytics", "init " + channel + " " + appId);
    }

    public static void setTest(boolean test) {
        Log.i("AthenaAnalytics", "setTest " + test);
    }
}
