/*
 * Stand-in for the device framework's android.util.GeneralUtil, which the host's framework lacks:
 * only the member this service calls, answered by the PackageManager.
 */
package android.util;

import android.content.Context;

public class GeneralUtil {
    public static boolean hasSystemFeature(Context context, String name) {
        return context.getPackageManager().hasSystemFeature(name);
    }
}
