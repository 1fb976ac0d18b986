package com.calvotor.sgn.appmodulekit.pnote;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the device token for the sender id and registers it with the push server through
 * PnoteUtil, then reports the outcome to the callback set last.
 */
public class RegistrationIntentService extends IntentService {
	public interface OnRegistDeviceFinished {
		void OnRegistDevice(boolean registered);
	}

	private static String TAG="RegistrationIntentService";

	private static String s_senderID="";
	private static OnRegistDeviceFinished s_registFinished=null;

	public static void setSenderID(String senderID){
		s_senderID = senderID;
	}

	public static void setRegistFinished(OnRegistDeviceFinished registFinished){
		s_registFinished = registFinished;
	}

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean registered = false;
		try {
			String token = InstanceID.getInstance(this).getToken(s_senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			registered = PnoteUtil.registDevice(this, token);
		} catch (Exception e) {
			Log.e(TAG, "registration failed: " + e);
		}
		if(s_registFinished != null)
			s_registFinished.OnRegistDevice(registered);
	}
}
