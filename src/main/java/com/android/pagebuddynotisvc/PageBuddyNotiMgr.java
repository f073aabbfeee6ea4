/*
 * Sits between PageBuddyNotiSvc and PageBuddyNoti: loads the hot seat apps of each notification
 * type from res/xml/default_hotseat.xml, and adds, removes and re-posts the notifications of types
 * 1 to 4 through the one PageBuddyNoti it creates. Only one posted type, the current one, shows the
 * page_buddy_notify_clean view.
 */
package com.android.pagebuddynotisvc;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.SparseArray;
import android.util.secutil.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class PageBuddyNotiMgr {
    static class PageBuddyHotseatItem {
        String packageName;
        String className;
    }

    private final Context mContext;
    private final PageBuddyNoti mNoti;
    /** Hot seat items per type, as last loaded by setupContextualAwareHotSeat. */
    private final SparseArray<ArrayList<PageBuddyHotseatItem>> mHotseatItems =
            new SparseArray<ArrayList<PageBuddyHotseatItem>>();

    PageBuddyNotiMgr(Context context) {
        mContext = context;
        mNoti = new PageBuddyNoti(context, this);
    }

    public void setupContextualAwareHotSeat(Context context, int cpType) {
        ArrayList<PageBuddyHotseatItem> items = new ArrayList<PageBuddyHotseatItem>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.default_hotseat);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"favorite".equals(parser.getName())) {
                    continue;
                }
                TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Favorite);
                if (a.getInt(R.styleable.Favorite_cpType, 0) == cpType) {
                    PageBuddyHotseatItem item = new PageBuddyHotseatItem();
                    item.packageName = a.getString(R.styleable.Favorite_packageName);
                    item.className = a.getString(R.styleable.Favorite_className);
                    items.add(item);
                }
                a.recycle();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("ContextualPageNotification", "setupContextualAwareHotSeat : " + e);
        } finally {
            parser.close();
        }
        mHotseatItems.put(cpType, items);
    }

    public ArrayList<PageBuddyHotseatItem> getHotseatItems(int cpType) {
        return mHotseatItems.get(cpType);
    }

    /** Makes cpType the current notification; the previous current one loses its clean view. */
    public void addContextualPageNotification(int cpType) {
        int lastNotiType = mNoti.getLastNotificationType();
        if (lastNotiType != -1 && lastNotiType != cpType) {
            mNoti.notificationSend(mContext, lastNotiType, false);
        }
        mNoti.setLastNotificationType(cpType);
        mNoti.notificationSend(mContext, cpType, true);
    }

    public void removeContextualPageNotification(int cpType) {
        mNoti.notificationClear(mContext, 2130837515 + cpType, 0);
    }

    /** With no current type, notificationClear cancels each one without handing anything over. */
    public void removeAllContextualPageNotification() {
        mNoti.setLastNotificationType(-1);
        for (int cpType = 1; cpType <= 4; cpType++) {
            removeContextualPageNotification(cpType);
        }
    }

    /** Posts the current notification again, so that it is rebuilt, e.g. in a new language. */
    public void checkLastNotiType(boolean bVisible) {
        int lastNotiType = mNoti.getLastNotificationType();
        if (lastNotiType != -1) {
            mNoti.notificationSend(mContext, lastNotiType, bVisible);
        }
    }
}
