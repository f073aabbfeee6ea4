/*
 * The start: Robolectric does the device's part. The apps of -Dapps (package/class, comma-separated)
 * are installed as launchable, -Dspen=true gives the device the S Pen feature, BOOT_COMPLETED goes
 * to the application, and the service intent that PageBuddyNotiSvcBRcvr starts is resolved through
 * the manifest and started. Then each event of -Devents is delivered as the device delivers it, and
 * what the status bar would show is printed after it. Events: pen=out|in, headset=STATE,
 * dock=STATE, roaming=on|off, locale=QUALIFIERS, stop, or a Settings.System NAME=VALUE.
 * The plain test run leaves this class out; the tests use its steps.
 */
package com.android.pagebuddynotisvc;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PageBuddyNotiSvcHost {
    static final int[] SLOTS = {R.id.page_buddy_1st_app, R.id.page_buddy_2nd_app,
            R.id.page_buddy_3rd_app, R.id.page_buddy_3rd_2_app, R.id.page_buddy_4th_app};

    static ServiceController<? extends Service> service;

    @Test
    public void run() throws Exception {
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.isEmpty()) {
                install(app.split("/")[0], app.split("/")[1]);
            }
        }
        boot(Boolean.getBoolean("spen"));
        for (String event : System.getProperty("events", "").split(",")) {
            deliver(event);
            System.out.println("after " + event + ":" + statusBar());
        }
    }

    /** Installs a launchable activity labelled with its class's simple name. */
    static void install(String packageName, String className) {
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(component)
                .nonLocalizedLabel = className.substring(className.lastIndexOf('.') + 1);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Boots the device and starts the service that the boot receiver asks for. */
    static void boot(boolean spen) throws Exception {
        Application app = getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.spen_usp", spen);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
    }

    static void deliver(String... events) {
        for (String event : events) {
            Application app = getApplication();
            String[] kv = event.split("=", 2);
            Intent intent = null;
            switch (kv[0]) {
            case "stop":
                service.destroy();
                break;
            case "pen":
                intent = new Intent("com.samsung.pen.INSERT").putExtra("penInsert", kv[1].equals("in"));
                break;
            case "headset":
                intent = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(kv[1]));
                break;
            case "dock":
                intent = new Intent(Intent.ACTION_DOCK_EVENT)
                        .putExtra(Intent.EXTRA_DOCK_STATE, Integer.parseInt(kv[1]));
                break;
            case "roaming":
                ServiceState state = new ServiceState();
                state.setRoaming(kv[1].equals("on"));
                Bundle extras = new Bundle();
                state.fillInNotifierBundle(extras);
                intent = new Intent("android.intent.action.SERVICE_STATE").putExtras(extras);
                break;
            case "locale":
                RuntimeEnvironment.setQualifiers(kv[1]);
                intent = new Intent(Intent.ACTION_LOCALE_CHANGED);
                break;
            default:
                Settings.System.putInt(app.getContentResolver(), kv[0], Integer.parseInt(kv[1]));
            }
            if (intent != null) {
                app.sendBroadcast(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    static String statusBar() {
        Application app = getApplication();
        StringBuilder out = new StringBuilder();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            Notification notify = posted.getNotification();
            View row = notify.contentView.apply(app, new FrameLayout(app));
            out.append("\n  ").append(posted.getId()).append(" \"").append(notify.tickerText)
                    .append("\" \"").append(((TextView) row.findViewById(R.id.page_buddy_title)).getText())
                    .append("\" clean ")
                    .append(row.findViewById(R.id.page_buddy_notify_clean).getVisibility() == View.VISIBLE);
            for (int slot : SLOTS) {
                View view = row.findViewById(slot);
                out.append("\n    ").append(view.getVisibility() != View.VISIBLE ? "hidden"
                        : "shown " + view.getContentDescription() + " -> " + launches(view));
            }
        }
        return out.toString();
    }

    /** What a tap on the slot starts: its component, or the launcher item's extra; null if nothing. */
    static String launches(View slot) {
        if (!slot.performClick()) {
            return null;
        }
        Intent started = shadowOf(getApplication()).getNextStartedActivity();
        Bundle extras = started.getExtras();
        return extras == null ? started.getComponent().flattenToShortString()
                : String.join(",", extras.keySet());
    }
}
