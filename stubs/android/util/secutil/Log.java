/*
 * Stand-in for the device framework's android.util.secutil.Log, which the host's framework lacks:
 * the calls this service makes, handed to android.util.Log.
 */
package android.util.secutil;

public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
