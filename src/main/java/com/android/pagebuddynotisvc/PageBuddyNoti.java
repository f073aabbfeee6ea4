/*
 * Posts ongoing notifications, one per type 1 to 4, each holding a row of app icons taken from the
 * manager's hotseat items plus fixed trailing items. notificationSend picks per-type resources and
 * posts under id 2130837515 + cpType; notificationCreate fills the icon slots through
 * notificationClickEvent and setDefaultItem. The static notiIdList and lastNotiType record which
 * types are posted and which one shows the visible page_buddy_notify_clean view, and
 * notificationClear uses them to pass that role to another posted type or reset everything.
 * getTitle and loadString resolve content descriptions and cache them per package.
 */
package com.android.pagebuddynotisvc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.GeneralUtil;
import android.util.SparseArray;
import android.util.secutil.Log;
import android.view.View;
import android.view.WindowManagerPolicy;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class PageBuddyNoti {
    /**
     * Type whose notification was last given a visible clean view; -1 means none, and it is shared
     * by all instances because it is static.
     */
    private static int lastNotiType = -1;
    /**
     * Notification ids currently posted; static, so every instance sees the same list, and ids are
     * added without duplicates in notificationSend.
     */
    private static ArrayList<Integer> notiIdList = new ArrayList<Integer>();

    protected int getLastNotificationType() {
        return lastNotiType;
    }

    protected void setLastNotificationType(int cpType) {
        lastNotiType = cpType;
    }

    /**
     * Number of app slots filled before the trailing items; static and overwritten by every
     * constructor, so the newest instance decides it for all.
     */
    private static int MAX_RECOMMENDED_APPS = 3;

    PageBuddyNoti(Context context, PageBuddyNotiMgr mgr) {
        // Cancels ids 2130837516 through 2130837519 (types 1 to 4) and clears the static state, so
        // a new instance never inherits stale notifications.
        resetAllNotification(context);
        // Devices with the S Pen feature keep a slot for an extra default item
        if (GeneralUtil.hasSystemFeature(context, "com.sec.feature.spen_usp")) {
            MAX_RECOMMENDED_APPS = 3;
        } else {
            MAX_RECOMMENDED_APPS = 4;
        }
        mCpMgr = mgr;
    }

    protected void notificationSend(Context context, int cpType, boolean bVisible) {
        // Id is the base constant plus the type, e.g. cpType 3 gives 2130837518; notificationClear
        // relies on this to recover the type by subtracting the same base.
        int notiID = 2130837515 + cpType;

        Log.d("ContextualPageNotification", "notificationSend cpType : " + cpType + ", Visible = " + bVisible);

        NotificationManager notiManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_noti_earphone;
        int ticker = R.string.ticker_earphone;
        int iconBg = R.drawable.ic_launcher_earphone;
        int category = R.string.category_earphone;

        // Types 2 and anything outside 1 to 4 share the same resource set as the initial defaults.
        switch (cpType) {
        case 1:
            icon = R.drawable.ic_noti_pen;
            ticker = R.string.ticker_pen;
            iconBg = R.drawable.ic_launcher_pen;
            category = R.string.category_pen;
            break;
        case 2:
            icon = R.drawable.ic_noti_earphone;
            ticker = R.string.ticker_earphone;
            iconBg = R.drawable.ic_launcher_earphone;
            category = R.string.category_earphone;
            break;
        case 3:
            icon = R.drawable.ic_noti_dock;
            ticker = R.string.ticker_dock;
            iconBg = R.drawable.ic_launcher_dock;
            category = R.string.category_dock;
            break;
        case 4:
            icon = R.drawable.ic_noti_roaming;
            ticker = R.string.ticker_roaming;
            iconBg = R.drawable.ic_launcher_roaming;
            category = R.string.category_roaming;
            break;
        default:
            icon = R.drawable.ic_noti_earphone;
            ticker = R.string.ticker_earphone;
            iconBg = R.drawable.ic_launcher_earphone;
            category = R.string.category_earphone;
            break;
        }

        Notification notify = new Notification(icon, context.getResources()
                .getString(ticker), System.currentTimeMillis());
        Intent notificationIntent = new Intent();
        // Empty intent with request code 0, so tapping the notification body opens nothing; only
        // the per-icon pending intents launch anything.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notify.contentIntent = launchIntent;
        // Device-only field: set by reflection, nothing happens where it is absent.
        try {
            Notification.class.getField("twQuickPanelEvent").setInt(notify, 16);
        } catch (ReflectiveOperationException e) {
            // Swallow exception, do nothing
        }

        RemoteViews contextualPageRV = notificationCreate(context, cpType, iconBg, category);
        // Callers pass false when re-posting a type that is no longer the current one, so only one
        // notification shows the clean view at a time.
        if (bVisible == false)
            contextualPageRV.setViewVisibility(R.id.page_buddy_notify_clean, View.GONE);
        notify.contentView = contextualPageRV;
        // FLAG_NO_CLEAR stops the user dismissing it, so removal happens only through
        // notificationClear or resetAllNotification.
        notify.flags |= Notification.FLAG_NO_CLEAR;
        notify.priority = Notification.PRIORITY_LOW;
        // Posting again with the same id replaces the earlier notification of that type instead of
        // adding a second one.
        notiManager.notify(notiID, notify);

        // contains boxes notiID, so the check compares by value and keeps the list free of
        // duplicates.
        if (!notiIdList.contains(notiID)) {
            notiIdList.add(Integer.valueOf(notiID));
        }
    }

    private RemoteViews notificationCreate(Context context, int cpType, int iconBg, int category) {
        RemoteViews contextualPageRV = new RemoteViews(context.getPackageName(),
                R.layout.page_buddy_notification);
        final PackageManager pm = context.getPackageManager();
        // The list must hold at least MAX_RECOMMENDED_APPS items, because the loop below reads
        // indexes 0 to MAX_RECOMMENDED_APPS - 1 without a size check.
        ArrayList<PageBuddyNotiMgr.PageBuddyHotseatItem> pbHotseatItem = mCpMgr.getHotseatItems(cpType);
        int idx = 0;

        contextualPageRV.setTextViewText(
                R.id.page_buddy_title,
                String.format(
                        context.getResources().getString(R.string.title),
                        context.getResources().getString(category)));

        // After the loop idx equals MAX_RECOMMENDED_APPS, and that value picks the first trailing
        // slot; with the spen_usp feature, apps fill slots 0-2, the launcher item slot 3 and the
        // gesture pad item slot 4, otherwise apps fill 0-3 and the launcher item slot 4.
        for (idx = 0; idx < MAX_RECOMMENDED_APPS; idx++) {
            String packageName = pbHotseatItem.get(idx).packageName;

            // Used only as a check that the package has a launchable entry; when it is null the
            // slot stays empty and the loop moves on.
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            ComponentName cpName = new ComponentName(pbHotseatItem.get(idx).packageName,
                    pbHotseatItem.get(idx).className);

            if (intent != null) {
                // The slot launches the exact component from the hotseat item rather than the
                // package's default launch intent.
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                launch.setComponent(cpName);
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                contextualPageRV = notificationClickEvent(context, pm, launch, idx, contextualPageRV);
            }
        }
        // Since idx == MAX_RECOMMENDED_APPS here, setDefaultItem always builds the launcher item
        // carrying this type's NOTI_CLEAR extra.
        setDefaultItem(context, contextualPageRV, cpType, idx, iconBg);
        // Add an extra default item on devices with the S Pen feature
        if (GeneralUtil.hasSystemFeature(context, "com.sec.feature.spen_usp")) {
            // idx becomes MAX_RECOMMENDED_APPS + 1 (4), so setDefaultItem takes its gesture pad
            // branch and fills page_buddy_4th_app.
            idx++;
            setDefaultItem(context, contextualPageRV, cpType, idx, R.drawable.ic_gesture_pad);
        } else {
            // Without the feature, the divider is hidden instead of getting a second trailing item.
            contextualPageRV.setViewVisibility(R.id.page_buddy_divider, View.GONE);
        }
        return contextualPageRV;
    }

    private void setDefaultItem(Context context, RemoteViews contextualPageRV, int position,
            int idx, int icon) {
        int imageView = getImageView(idx);
        Bitmap bitmap = drawableToBitmap(context.getResources().getDrawable(icon));

        Intent intent = new Intent();

        // Only the first trailing slot gets the launcher intent; every later index gets the
        // gesture pad intent.
        if (idx == MAX_RECOMMENDED_APPS) {
            intent.setAction(Intent.ACTION_MAIN)
                    .setClassName("com.sec.android.app.launcher", "com.android.launcher2.Launcher")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("com.android.launcher2.ContextualPageManager.NOTI_CLEAR" + position,
                            position)
                    .setType("com.android.launcher2.ContextualPageManager.NOTI_CLEAR" + position);
        } else {
            intent.setAction(Intent.ACTION_MAIN)
                    .setClassName("com.sec.android.gesturepad",
                            "com.sec.android.gesturepad.GesturePadActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add window mode information to intent if on multi-window system
            // Use non-public API calls so this code will compile, but
            // will simply not do anything on devices without the multi-window
            // calls.
            try {
                Field windowModeStrField = Intent.class.getDeclaredField("EXTRA_WINDOW_MODE");
                Field windowModeField = WindowManagerPolicy.class.getDeclaredField("WINDOW_MODE_NORMAL");
                // Both fields are static, so the object passed to get and getInt is ignored.
                intent.putExtra((String) windowModeStrField.get(windowModeStrField),
                        windowModeField.getInt(windowModeField));
            } catch (final NoSuchFieldException nsfe) {
                // Swallow exception, do nothing
            } catch (final IllegalArgumentException iae) {
                // Swallow exception, do nothing
            } catch (final IllegalAccessException iae2) {
                // Swallow exception, do nothing
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so a
        // re-posted notification carries the current values.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        contextualPageRV.setImageViewBitmap(imageView, bitmap);
        contextualPageRV.setOnClickPendingIntent(imageView, launchIntent);
        // May set a null description when getTitle resolves nothing.
        contextualPageRV.setContentDescription(imageView, getTitle(context, intent));
    }

    private RemoteViews notificationClickEvent(Context context, final PackageManager pm,
            Intent intent, int itemNum, RemoteViews contextRV) {
        int imageView = getImageView(itemNum);

        if (intent != null) {
            // Resolving the launch intent gives the activity whose icon fills the slot; if nothing
            // resolves, the slot is left unchanged.
            final ResolveInfo rInfo = pm.resolveActivity(intent, 0);

            PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (rInfo != null) {
                ActivityInfo activityInfo = rInfo.activityInfo;

                Bitmap bIcon = drawableToBitmap(activityInfo.loadIcon(pm));
                contextRV.setImageViewBitmap(imageView, bIcon);
                contextRV.setOnClickPendingIntent(imageView, launchIntent);
                contextRV.setContentDescription(imageView, getTitle(context, intent));
            }
        } else {
            Log.e("ContextualPageNotification", "notificationClickEvent : intent is NULL!!");
        }
        // Returns the RemoteViews it was given, changed in place, so the caller's reassignment
        // keeps the same object.
        return contextRV;
    }

    /**
     * Maps a slot index to its view: 0-2 to the first three views, 3 to page_buddy_3rd_2_app, 4 to
     * page_buddy_4th_app; any other index falls back to the first slot and would overwrite it.
     */
    private int getImageView(int idx) {
        int imageView = R.id.page_buddy_1st_app;

        switch (idx) {
        case 0:
            imageView = R.id.page_buddy_1st_app;
            break;
        case 1:
            imageView = R.id.page_buddy_2nd_app;
            break;
        case 2:
            imageView = R.id.page_buddy_3rd_app;
            break;
        case 3:
            imageView = R.id.page_buddy_3rd_2_app;
            break;
        case 4:
            imageView = R.id.page_buddy_4th_app;
            break;
        default:
            imageView = R.id.page_buddy_1st_app;
            break;
        }

        return imageView;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // Bitmap.createBitmap throws for a width or height of zero or less, so drawables without
        // an intrinsic size cannot be drawn here; non-opaque drawables get an alpha-capable
        // config, opaque ones the smaller RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private void resetAllNotification(Context context) {
        NotificationManager notiManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels every possible type id, posted or not, since cancelling an id that is not
        // showing does nothing.
        for (int notiIdx = 1; notiIdx <= 4; notiIdx++)
            notiManager.cancel(2130837515 + notiIdx);

        notiIdList.clear();
        lastNotiType = -1;

        Log.d("ContextualPageNotification", "resetAllNotification : all clear!!!");
    }

    /**
     * Cancels one notification, then either hands the current role to nextCpType or, when
     * nextCpType is 0 and the cleared one was current, to a remaining posted type.
     */
    public void notificationClear(Context context, int notiID, int nextCpType) {
        NotificationManager notiManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(notiID);
        if (notiIdList.contains(Integer.valueOf(notiID))) {
            notiIdList.remove(notiIdList.indexOf(Integer.valueOf(notiID)));
        }

        // Nothing is re-posted when nextCpType already is the current type.
        if (nextCpType != 0) {
            if (lastNotiType != nextCpType) {
                // The old current notification, if any, is re-posted with its clean view hidden
                // unless it is the one just cancelled.
                if (lastNotiType != -1 && lastNotiType != (notiID - 2130837515))
                    notificationSend(context, lastNotiType,
                            false);
                lastNotiType = nextCpType;
                notificationSend(context, nextCpType, true);
                Log.d("ContextualPageNotification", "notificationClear : move to cpType = " + nextCpType);
            }
        } else {
            // Clearing a notification that is not the current one needs no hand-over.
            if (lastNotiType == (notiID - 2130837515)) {
                // Check what's left to clean
                int notiIdx = 0;
                int cpType = -1;

                // The loop runs from 4 down to 1 and overwrites cpType on every hit, so the lowest
                // remaining type wins: clearing type 2 while types 1 and 3 are posted selects 1.
                for (notiIdx = 4; notiIdx > 0; notiIdx--) {
                    if (notiIdx == (notiID - 2130837515)) {
                        continue;
                    } else {
                        if (notiIdList.contains(notiIdx + 2130837515)) {
                            cpType = notiIdx;
                        }
                    }
                }

                if (cpType != -1) {
                    lastNotiType = cpType;
                    notificationSend(context, lastNotiType, true);
                    Log.d("ContextualPageNotification", "notificationClear : move to cpType = "
                            + cpType);
                } else {
                    // No other type is posted, so all ids and static state are reset.
                    resetAllNotification(context);
                    Log.d("ContextualPageNotification", "notificationClear : cpType all clear");
                }
            }
        }
    }

    private final PageBuddyNotiMgr mCpMgr;
    /**
     * A distinct String instance used as a sentinel, compared by reference, to cache that a label
     * could not be loaded.
     */
    private final String nullString = new String();
    /**
     * Label cache keyed by package name, each entry mapping a label resource id to its loaded
     * string or the sentinel.
     */
    private final HashMap<String, PkgEntry> mPkgCache = new HashMap<String, PkgEntry>(80);

    private static class PkgEntry {
        private final SparseArray<String> mStrings = new SparseArray<String>(3);
    }

    private String getTitle(Context context, Intent intent) {
        String title = null;

        final PackageManager pm = context.getPackageManager();
        // Returns null when the intent resolves to no activity.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            title = getTitle(context, resolveInfo);
        }
        return title;
    }

    private String getTitle(Context context, ResolveInfo info) {
        String title = null;
        ComponentInfo ci;

        // Uses the service info when the ResolveInfo has no activity info.
        if (info.activityInfo == null) {
            ci = info.serviceInfo;
        } else {
            ci = info.activityInfo;
        }

        final PackageManager pm = context.getPackageManager();

        CharSequence label = null;
        int labelRes = 0;
        // Try to resolve label from ResolveInfo, then ComponentInfo
        if (label == null) {
            label = info.nonLocalizedLabel;
        }
        if (label == null) {
            labelRes = info.labelRes;
        }
        if (label == null && labelRes == 0) {
            label = ci.nonLocalizedLabel;
        }
        if (label == null && labelRes == 0) {
            labelRes = ci.labelRes;
        }
        if (label == null && labelRes == 0) {
            label = ci.applicationInfo.nonLocalizedLabel;
        }
        if (label == null && labelRes == 0) {
            labelRes = ci.applicationInfo.labelRes;
        }

        if (label != null) {
            title = label.toString().trim();
        } else if (labelRes != 0) {
            synchronized (mPkgCache) {
                PkgEntry pkgEntry = mPkgCache.get(ci.packageName);
                if (pkgEntry != null) {
                    title = pkgEntry.mStrings.get(labelRes);
                } else {
                    pkgEntry = new PkgEntry();
                    mPkgCache.put(ci.packageName, pkgEntry);
                }
                // A cached sentinel means an earlier load failed, so null is returned without
                // retrying.
                if (title == nullString) {
                    title = null;
                } else if (title == null) {
                    try {
                        final Resources res = pm
                                .getResourcesForApplication(ci.applicationInfo);
                        // Passes the component name when the component has its own label resource,
                        // otherwise the package name.
                        final String pkgName = ((ci.labelRes != 0) ? ci.name : ci.packageName);
                        title = loadString(context, res, labelRes, pkgName);
                        // A null result is cached as the sentinel so the lookup is not repeated
                        // for this resource id.
                        pkgEntry.mStrings.put(labelRes, title == null ? nullString : title);
                    } catch (PackageManager.NameNotFoundException e) {
                        // A missing application is cached as a failure too, so later calls return
                        // null without asking the package manager again.
                        pkgEntry.mStrings.put(labelRes, nullString);
                    }
                }
            }
        }
        return title;
    }

    private String loadString(Context context, Resources res, int resId, String pkgName) {
        CharSequence text = null;
        PackageManager pm = context.getPackageManager();
        try {
            // A non-null text from this platform-specific call takes priority over the resource;
            // it is called by reflection, and the catch lets the code run where it is missing.
            text = (CharSequence) pm.getClass().getMethod("getCSCPackageItemText", String.class)
                    .invoke(pm, pkgName);
        } catch (ReflectiveOperationException e) {
            /*
             * This means the method is not present on the device.
             */
            Log.e("ContextualPageNotification",
                    "Could not call getCSCPackageItemText. This should only"
                            + " happen when running on a device without CSC related features");
        }
        try {
            if (text == null) {
                // A missing resource makes getText throw Resources.NotFoundException, which the
                // catch below turns into null.
                text = res.getText(resId);
            }
            return text.toString().trim();
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
