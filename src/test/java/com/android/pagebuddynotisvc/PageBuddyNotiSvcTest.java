/*
 * Robolectric tests that drive the service through PageBuddyNotiSvcHost's steps and then check the
 * status bar. Each test first calls boot, which stores the started service in the host's static
 * field. It then changes Settings.System switches and sends broadcasts through deliver or send.
 * The helpers find a notification by the id 2130837515 plus its type and inflate its contentView,
 * so tests can check which types are posted, their ticker, their clean view and what each slot
 * launches.
 */
package com.android.pagebuddynotisvc;

import static android.os.Looper.getMainLooper;
import static com.android.pagebuddynotisvc.PageBuddyNotiSvcHost.boot;
import static com.android.pagebuddynotisvc.PageBuddyNotiSvcHost.deliver;
import static com.android.pagebuddynotisvc.PageBuddyNotiSvcHost.install;
import static com.android.pagebuddynotisvc.PageBuddyNotiSvcHost.launches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PageBuddyNotiSvcTest {
    /**
     * The master switch contextual_page plus one switch per condition; deliver writes each
     * NAME=VALUE as a Settings.System int.
     */
    static final String[] ALL_ON = {"contextual_page=1", "contextual_page_s_pen=1",
            "contextual_page_earphone=1", "contextual_page_audio_dock=1", "contextual_page_roaming=1"};

    /** The posted types, by notification id less 2130837515. */
    static String posted() {
        // A TreeSet sorts the types and drops repeats, so the string does not depend on post
        // order: ids 2130837517 and 2130837516 give "[1, 2]".
        TreeSet<Integer> types = new TreeSet<Integer>();
        for (StatusBarNotification sbn : getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications()) {
            types.add(sbn.getId() - 2130837515);
        }
        return types.toString();
    }

    static Notification notification(int cpType) {
        return shadowOf(getApplication().getSystemService(NotificationManager.class))
                .getNotification(2130837515 + cpType);
    }

    static View row(int cpType) {
        // Inflating into a fresh FrameLayout gives a real view tree, so findViewById and
        // performClick work on the row; callers use this only for types they expect to be posted.
        return notification(cpType).contentView.apply(getApplication(), new FrameLayout(getApplication()));
    }

    /** Sends a broadcast as the device would, extras and all, and lets it be handled. */
    static void send(Intent intent) {
        // Unlike deliver, this can send an intent with its extras left out.
        getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers and observers before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    static boolean clean(int cpType) {
        return row(cpType).findViewById(R.id.page_buddy_notify_clean).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bootStartsTheServiceWhichListens() throws Exception {
        boot(false);
        assertTrue(PageBuddyNotiSvcHost.service.get() instanceof PageBuddyNotiSvc);
        boolean receiver = false;
        for (ShadowApplication.Wrapper registered : shadowOf(getApplication()).getRegisteredReceivers()) {
            // Passes if any registered receiver's filter has the pen action.
            receiver |= registered.intentFilter.hasAction("com.samsung.pen.INSERT");
        }
        assertTrue(receiver);
        assertFalse(shadowOf(getApplication().getContentResolver())
                .getContentObservers(Settings.System.getUriFor("contextual_page_roaming")).isEmpty());
    }

    @Test
    public void eachConditionPostsItsTypeWhileActive() throws Exception {
        boot(false);
        deliver(ALL_ON);
        String[][] conditions = {{"pen=out", "pen=in"}, {"headset=1", "headset=0"},
                {"dock=1", "dock=0"}, {"roaming=on", "roaming=off"}};
        String[] tickers = {"Pen detached: recommended apps", "Earphones connected: recommended apps",
                "Docked: recommended apps", "Roaming: recommended apps"};
        // The type indexes conditions and tickers at cpType - 1; each condition is set and then
        // cleared, so only its own type is ever posted.
        for (int cpType = 1; cpType <= 4; cpType++) {
            deliver(conditions[cpType - 1][0]);
            assertEquals("[" + cpType + "]", posted());
            assertEquals(tickers[cpType - 1], notification(cpType).tickerText);
            deliver(conditions[cpType - 1][1]);
            assertEquals("[]", posted());
        }
    }

    @Test
    public void aSwitchedOffConditionIsKeptForLater() throws Exception {
        boot(false);
        // The S Pen switch is still off, so pen=out posts nothing, but the test expects it to be
        // remembered: turning the switch on later posts type 1.
        deliver("contextual_page=1", "contextual_page_earphone=1", "pen=out", "headset=1");
        assertEquals("[2]", posted());
        deliver("contextual_page_s_pen=1");
        assertEquals("[1, 2]", posted());
        // The master switch clears every type, and turning it back on posts both remembered
        // conditions again.
        deliver("contextual_page=0");
        assertEquals("[]", posted());
        deliver("contextual_page=1");
        assertEquals("[1, 2]", posted());
        deliver("contextual_page_earphone=0");
        assertEquals("[1]", posted());
    }

    @Test
    public void onlyTheCurrentTypeShowsTheCleanView() throws Exception {
        boot(false);
        deliver(ALL_ON);
        deliver("pen=out", "headset=1", "dock=1");
        assertEquals("[1, 2, 3]", posted());
        // Dock came last, so type 3 is the current one.
        assertTrue(clean(3) && !clean(1) && !clean(2));
        deliver("dock=0");
        // After dock is removed, the test expects the clean view to move to type 1, not type 2.
        assertTrue(clean(1) && !clean(2));
        deliver("headset=0");
        assertTrue(clean(1));
        deliver("pen=in");
        assertEquals("[]", posted());
        deliver("roaming=on");
        assertEquals("[4]", posted());
        assertTrue(clean(4));
        deliver("roaming=off");
        // A hand-over with no current type posts only the next one.
        PageBuddyNotiMgr mgr = new PageBuddyNotiMgr(getApplication());
        mgr.setupContextualAwareHotSeat(getApplication(), 2);
        // A fresh PageBuddyNoti has no current type; clearing id 2130837516 (type 1) and handing
        // over to type 2 posts type 2 alone, with its clean view.
        new PageBuddyNoti(getApplication(), mgr).notificationClear(getApplication(), 2130837516, 2);
        assertEquals("[2]", posted());
        assertTrue(clean(2));
    }

    @Test
    public void repeatedOrIncompleteBroadcasts() throws Exception {
        boot(false);
        deliver(ALL_ON);
        // With no penInsert extra, the test expects type 1 to be posted.
        send(new Intent("com.samsung.pen.INSERT"));
        assertEquals("[1]", posted());
        deliver("headset=1");
        send(new Intent("com.samsung.pen.INSERT"));
        // A repeated pen broadcast leaves the clean view with type 2.
        assertTrue(clean(2) && !clean(1));
        // With no state extra, the test expects the headset type to be removed.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals("[1]", posted());
    }

    @Test
    public void onlyDeskStatesCountAsDocked() throws Exception {
        boot(false);
        deliver(ALL_ON);
        // The test expects each of these dock states to post type 3, while state 2 posts nothing.
        for (int state : new int[] {1, 3, 4, 7}) {
            deliver("dock=" + state);
            assertEquals("state " + state, "[3]", posted());
            // Undocking between states makes each pass start with nothing posted.
            deliver("dock=0");
        }
        deliver("dock=2");
        assertEquals("[]", posted());
    }

    @Test
    public void rowShowsInstalledAppsThenTheLauncherItem() throws Exception {
        install("com.google.android.keep", "com.google.android.keep.activities.BrowseActivity");
        install("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity");
        boot(false);
        deliver(ALL_ON);
        deliver("pen=out");
        View row = row(1);
        assertEquals("Pen page", ((TextView) row.findViewById(R.id.page_buddy_title)).getText().toString());
        ImageView first = row.findViewById(R.id.page_buddy_1st_app);
        assertEquals("BrowseActivity", first.getContentDescription());
        assertNotNull(first.getDrawable());
        assertEquals("com.google.android.keep/.activities.BrowseActivity", launches(first));
        // The second slot has no installed app, so tapping it starts nothing and launches returns
        // null.
        assertNull(launches(row.findViewById(R.id.page_buddy_2nd_app)));
        assertEquals("com.android.gallery3d/.app.GalleryActivity",
                launches(row.findViewById(R.id.page_buddy_3rd_app)));
        // The launcher item's intent has no component; launches reports its extra key, which ends
        // in the type number.
        assertEquals("com.android.launcher2.ContextualPageManager.NOTI_CLEAR1",
                launches(row.findViewById(R.id.page_buddy_4th_app)));
        assertEquals(View.GONE, row.findViewById(R.id.page_buddy_divider).getVisibility());
    }

    @Test
    public void withTheSPenFeatureTheLastSlotIsTheGesturePad() throws Exception {
        // With the S Pen feature, the launcher item moves to the 3rd_2 slot and the last slot
        // launches the gesture pad.
        boot(true);
        deliver(ALL_ON);
        deliver("headset=1");
        View row = row(2);
        assertEquals("com.android.launcher2.ContextualPageManager.NOTI_CLEAR2",
                launches(row.findViewById(R.id.page_buddy_3rd_2_app)));
        assertEquals("com.sec.android.gesturepad/.GesturePadActivity",
                launches(row.findViewById(R.id.page_buddy_4th_app)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.page_buddy_divider).getVisibility());
    }

    @Test
    public void localeChangeRebuildsTheCurrentNotification() throws Exception {
        boot(false);
        deliver(ALL_ON);
        // The locale event sets Robolectric qualifiers and then sends LOCALE_CHANGED, and the test
        // expects the current notification to be posted again with the Korean ticker.
        deliver("pen=out", "locale=ko");
        assertEquals("펜 분리됨: 추천 앱", notification(1).tickerText);
    }

    @Test
    public void stoppedServiceNoLongerListens() throws Exception {
        boot(false);
        // The pen switch is off when pen=out arrives, and the service is stopped before the later
        // switch and headset events, so the test expects nothing to be posted.
        deliver("contextual_page=1", "contextual_page_earphone=1", "pen=out", "stop",
                "contextual_page_s_pen=1", "headset=1");
        assertEquals("[]", posted());
    }
}
