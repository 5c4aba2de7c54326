/*
 * Writes info, warning and error messages to Logcat under the single tag "SecurityComSDK".
 */
package app.log;

import android.util.Log;

public class SdkLog {

    public static void info(String info) {
        Log.i("SecurityComSDK", info);
    }

    public static void warn(String warn) {
        Log.w("SecurityComSDK", warn);
    }

    public static void error(String error) {
        Log.e("SecurityComSDK", error);
    }
}
