/*
 * On each PHONE_STATE broadcast, records that the phone state changed, both in a static flag and
 * in AppSettings. Then, for the ringing, off-hook and idle states, it hides the current page's
 * active view if that view is a LoadingView, or stops recording if it is an AudioRecordView. The
 * page is reached through DrawableUtils.activity cast to WebAxnActivity, so that field must hold
 * such an activity whenever the broadcast arrives.
 */
package com.evdelia.webaxn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.AudioRecordView;
import com.evdelia.webaxn.ui.LoadingView;
import com.evdelia.webaxn.ui.WebAxnActivity;

public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			// Both flags are set before the extras are read, so even a broadcast without a state
			// counts as a change.
			DrawableUtils.phoneStateChanged = true;
			AppSettings.getInstance(context).setPhoneStateChanged(true);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String state = extras.getString(TelephonyManager.EXTRA_STATE);
				if (!TextUtils.isEmpty(state)) {
					// Ringing and off-hook interrupt the active view; other states fall to the
					// idle check.
					if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						// The page manager, current page and active view are each null-checked
						// first; views of other types are left alone.
						if (((WebAxnActivity) DrawableUtils.activity).getPageManager() != null && ((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage() != null) {
							if (((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView() != null) {
								if (((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView() instanceof LoadingView) {
									((LoadingView) ((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView()).hide();
								} else if (((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView() instanceof AudioRecordView) {
									((AudioRecordView) ((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView()).stopRecording();
								}
							}
						}
					} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						// Idle takes exactly the same steps as ringing and off-hook.
						if (((WebAxnActivity) DrawableUtils.activity).getPageManager() != null && ((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage() != null) {
							if (((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView() != null) {
								if (((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView() instanceof LoadingView) {
									((LoadingView) ((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView()).hide();
								} else if (((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView() instanceof AudioRecordView) {
									((AudioRecordView) ((WebAxnActivity) DrawableUtils.activity).getPageManager().getCurrentPage().getActiveView()).stopRecording();
								}
							}
						}
					}
				}
			}
		}
	}
}
