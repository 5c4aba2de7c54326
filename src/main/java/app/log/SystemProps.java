/*
 * Reads an Android system property by reflecting on the hidden android.os.SystemProperties class,
 * looking the method up anew on every call.
 */
package app.log;

import java.lang.reflect.Method;

public class SystemProps {

    /**
     * Reads an Android system property; unset, or unreadable, gives "".
     */
    public static String get(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            // This also catches a ClassCastException if the invoked result is not a String.
            SdkLog.warn("SystemProps get exception: " + e.toString());
            return "";
        }
    }
}
