/*
 * Logs each broadcast it receives and starts the notification service by its action string.
 */
package com.android.pagebuddynotisvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PageBuddyNotiSvcBRcvr extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("PageBuddyNotiSvcBRcvr", "Intent received");    	
    	context.startService(new Intent("com.android.pagebuddynotisvc").setPackage(context.getPackageName()));    	
    }
}
