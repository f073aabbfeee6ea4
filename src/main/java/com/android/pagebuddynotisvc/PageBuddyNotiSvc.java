/*
 * Keeps notifications in step with four device conditions: pen out of its slot, headset plugged,
 * docked, and roaming. The broadcast receiver records each condition as one bit of the static
 * mCpBitFlag and, when the matching system setting is on, adds or removes notification type 1 to 4
 * through PageBuddyNotiMgr only when that bit flips. The settings observer rereads every setting
 * on change and reconciles notifications for the bits currently set. onCreate must build the
 * manager and resolver before onStartCommand registers the receiver and observer, since both
 * callbacks dereference the static fields.
 */
package com.android.pagebuddynotisvc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings.System;
import android.telephony.ServiceState;

public class PageBuddyNotiSvc extends Service {
	/**
	 * Static so the static observer and the static reconcile method can reach them; all are
	 * assigned in onCreate.
	 */
	private static PageBuddyNotiMgr mCPNotiMgr;
	/**
	 * Bit 0x1 pen out, 0x2 headset, 0x4 docked, 0x8 roaming, matching notification types 1, 2, 3
	 * and 4.
	 */
	private static int mCpBitFlag;
	private static ContentResolver mResolver;
	
	/* 
	 * spen / earphone / doc / roaming --> true : 1
	 */	
	private static final ContentObserver mCpSettingObserver = new ContentObserver(new Handler()) {			
		// Missing settings read as 0. With the master switch off, every notification is removed
		// but the bits are kept, so switching it back on restores those still active.
		public void onChange(boolean selfChange) {			
				PageBuddySettingState ss;
				ss = new PageBuddySettingState( System.getInt(mResolver, "contextual_page", 0),
												System.getInt(mResolver, "contextual_page_s_pen", 0),
												System.getInt(mResolver, "contextual_page_earphone", 0), 
												System.getInt(mResolver, "contextual_page_audio_dock", 0), 
												System.getInt(mResolver, "contextual_page_roaming", 0));
				
				// is contextual page enabled
				if (ss.isCpEnable == 1) {
					checkAllContextualPageNotification(ss);				
				} else {
					mCPNotiMgr.removeAllContextualPageNotification();			
				}
				
		}		
	};
	
	/**
	 * Each event rereads all settings, so the decision always uses current values rather than a
	 * cached state.
	 */
	BroadcastReceiver mCPBroadcastReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			PageBuddySettingState ss;
			
			ss = new PageBuddySettingState( System.getInt(mResolver, "contextual_page", 0),
											System.getInt(mResolver, "contextual_page_s_pen", 0),
											System.getInt(mResolver, "contextual_page_earphone", 0), 
											System.getInt(mResolver, "contextual_page_audio_dock", 0), 
											System.getInt(mResolver, "contextual_page_roaming", 0));
			
			String action = intent.getAction();		
			if (ACTION_SPEN.equals(action)) {	
            	// The pen counts as active when the extra says it is not inserted; a missing extra
            	// defaults to false and so also counts as removed.
            	boolean bPluged = intent.getBooleanExtra("penInsert", false);
                if( bPluged == false )  {
        			// The hot seat setup runs on every activation, whether or not the notification
        			// settings are on.
        			mCPNotiMgr.setupContextualAwareHotSeat(context, 1); 
                	if ((ss.isCpEnable == 1) && (ss.spen_state == 1)) {
                		// Adding only when the bit is still clear stops a repeated broadcast from
                		// posting the notification twice.
                		if ((mCpBitFlag & 0x00000001) == 0) {
                			mCPNotiMgr.addContextualPageNotification(1);
                		}
                	}
                	// The bit is set even when the setting is off, so a later setting change can
                	// still show this notification through the observer.
                	mCpBitFlag |= 0x00000001;
                } else {
                    if ((ss.isCpEnable == 1) && (ss.spen_state == 1)) {
                		// The masked value keeps the bit's position, so it is compared with the
                		// bit's own value: 1 here, then 2, 4 and 8 below.
                		if ((mCpBitFlag & 0x00000001) == 1) {
                			mCPNotiMgr.removeContextualPageNotification(1);
                		}                    	
                    }
                    mCpBitFlag &= ~(0x00000001); 
                }							
			} else if (ACTION_EARPHONE.equals(action)) {
                // Only a state of exactly 1 counts as plugged; a missing extra reads 0 and counts
                // as unplugged.
                boolean bPluged = (intent.getIntExtra("state", 0) == 1);
                if(bPluged)  {
        			mCPNotiMgr.setupContextualAwareHotSeat(context, 2); 
                	if ((ss.isCpEnable == 1) && (ss.earphone_state == 1)) {
                		if ((mCpBitFlag & 0x00000002) == 0) {
                			mCPNotiMgr.addContextualPageNotification(2);
                		}                    			
                	}
                	mCpBitFlag |= 0x00000002;
               	} else {
               	    if ((ss.isCpEnable == 1) && (ss.earphone_state == 1)) {
                		if ((mCpBitFlag & 0x00000002) == 2) {
                			mCPNotiMgr.removeContextualPageNotification(2);
                		}                    			
               	    }
               	    mCpBitFlag &= ~(0x00000002);
               	}
			} else if (ACTION_DOCK.equals(action)) {	
                boolean bPluged = false;
                // A missing dock extra defaults to undocked. The desk states and the value 7 count
                // as docked; every other value counts as undocked.
                switch(intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED)) {
                    case Intent.EXTRA_DOCK_STATE_DESK:
                    case Intent.EXTRA_DOCK_STATE_LE_DESK:
                    case Intent.EXTRA_DOCK_STATE_HE_DESK:
                    case 7:
                        bPluged = true;
                        break;
                    case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                    default:
                        break;
                }
                if(bPluged)  {
        			mCPNotiMgr.setupContextualAwareHotSeat(context, 3); 
                	if ((ss.isCpEnable == 1) && (ss.dock_state == 1)) {
                		if ((mCpBitFlag & 0x00000004) == 0) {
                			mCPNotiMgr.addContextualPageNotification(3);
                		}
                	}
                	mCpBitFlag |= 0x00000004;
               	} else  {
               	    if ((ss.isCpEnable == 1) && (ss.dock_state == 1)) {
                		if ((mCpBitFlag & 0x00000004) == 4) {
                			mCPNotiMgr.removeContextualPageNotification(3);
                		}                    			
                	 }
               	     mCpBitFlag &= ~(0x00000004);
               	}
			} else if (ACTION_ROAMING.equals(action)){	
				// The roaming flag is rebuilt from the broadcast's extras bundle.
				ServiceState state = ServiceState.newFromBundle(intent.getExtras());
				boolean isRoaming = state.getRoaming();
				if(isRoaming) {
        			mCPNotiMgr.setupContextualAwareHotSeat(context, 4); 
                	if ((ss.isCpEnable == 1) && (ss.roaming_state == 1)) {
                		if ((mCpBitFlag & 0x00000008) == 0) {
                			mCPNotiMgr.addContextualPageNotification(4);
                		}
                	}
                	mCpBitFlag |= 0x00000008;
               } else {
               	    if ((ss.isCpEnable == 1) && (ss.roaming_state == 1)) {
                		if ((mCpBitFlag & 0x00000008) == 8) {
                			mCPNotiMgr.removeContextualPageNotification(4);
                		}                    			
               	    }
               	    mCpBitFlag &= ~(0x00000008);
               	}
			} else if(ACTION_LOCALE.equals(action)) {
                // A locale change touches neither the bits nor the settings; it only asks the
                // manager to check its last notification type.
                mCPNotiMgr.checkLastNotiType(true);
            }				
		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// init flag
		mCpBitFlag = 0;
	
		mResolver = getContentResolver();
		mCPNotiMgr = new PageBuddyNotiMgr( this );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// Undoes the receiver and observer registrations made in onStartCommand.
		unregisterReceiver(mCPBroadcastReceiver);
		mResolver.unregisterContentObserver(mCpSettingObserver);
	}	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Registration happens on every start command, not once in onCreate.
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(ACTION_SPEN);
		filter.addAction(ACTION_EARPHONE);
		filter.addAction(ACTION_DOCK);
		filter.addAction(ACTION_ROAMING);		
		filter.addAction(ACTION_LOCALE);		
		
		registerReceiver(mCPBroadcastReceiver, filter);
		
		
		// context setting change.
		mResolver.registerContentObserver(System.getUriFor("contextual_page"), true, mCpSettingObserver);
		// One observer watches all five keys, descendants included, so any change triggers a full
		// reconcile in onChange.
		mResolver.registerContentObserver(System.getUriFor("contextual_page_s_pen"), true, mCpSettingObserver);
		mResolver.registerContentObserver(System.getUriFor("contextual_page_earphone"), true, mCpSettingObserver);
		mResolver.registerContentObserver(System.getUriFor("contextual_page_audio_dock"), true, mCpSettingObserver);
		mResolver.registerContentObserver(System.getUriFor("contextual_page_roaming"), true, mCpSettingObserver);

		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Only set bits are visited. Each one is added if its own setting is 1 and removed otherwise.
	 * Example: mask 0x6 with earphone setting 1 and dock setting 0 gives add(2) and remove(3),
	 * while pen and roaming are skipped. Unlike the receiver, add is called here even if the
	 * notification is already showing.
	 */
	private static void checkAllContextualPageNotification( PageBuddySettingState s ) {
		if ( (mCpBitFlag & 0x00000001) == 1) {
			if (s.spen_state == 1) {
				mCPNotiMgr.addContextualPageNotification(1);
			} else {
				mCPNotiMgr.removeContextualPageNotification(1);
			}
		}
		
		if ( (mCpBitFlag & 0x00000002) == 2) {
			if (s.earphone_state == 1) {
				mCPNotiMgr.addContextualPageNotification(2);
			} else {
				mCPNotiMgr.removeContextualPageNotification(2);
			}
		}
		
		if ( (mCpBitFlag & 0x00000004) == 4) {
			if (s.dock_state == 1) {
				mCPNotiMgr.addContextualPageNotification(3);
			} else {
				mCPNotiMgr.removeContextualPageNotification(3);
			}	
		}
		
		if ( (mCpBitFlag & 0x00000008) == 8) {
			if (s.roaming_state == 1) {
				mCPNotiMgr.addContextualPageNotification(4);
			} else {
				mCPNotiMgr.removeContextualPageNotification(4);
			}	
		}		
	}
	/**
	 * These are instance fields, used by both the receiver's dispatch and the filter built in
	 * onStartCommand.
	 */
	private final String ACTION_SPEN = "com.samsung.pen.INSERT";
	private final String ACTION_EARPHONE = "android.intent.action.HEADSET_PLUG";
	private final String ACTION_DOCK = "android.intent.action.DOCK_EVENT";
	private final String ACTION_ROAMING = "android.intent.action.SERVICE_STATE";
	private final String ACTION_LOCALE = "android.intent.action.LOCALE_CHANGED";
	
	/**
	 * A snapshot of the five settings. Every check compares with 1, so any other value counts as
	 * off.
	 */
	private static class PageBuddySettingState {
		private int isCpEnable;
		
		private int spen_state;
		private int earphone_state;
		private int dock_state;
		private int roaming_state;
			
		PageBuddySettingState(int cp, int spen, int earphone, int dock, int roaming) {
			isCpEnable = cp;
			
			spen_state = spen;
			earphone_state = earphone;
			dock_state = dock;
			roaming_state = roaming;
		}
	}
}
