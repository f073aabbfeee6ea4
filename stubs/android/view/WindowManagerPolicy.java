/*
 * Stand-in for the device framework's android.view.WindowManagerPolicy, which the host's framework
 * lacks. The service reads its WINDOW_MODE_NORMAL by reflection only and copes when it is absent,
 * so the class is empty.
 */
package android.view;

public interface WindowManagerPolicy {
}
