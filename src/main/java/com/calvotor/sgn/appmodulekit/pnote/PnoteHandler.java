/*
 * Runs push-notification registration as a single shared instance that ties itself into the app's
 * lifecycle callbacks. Create builds it from an AppModuleHook, and its constructor subscribes it
 * to AppModuleHook.Instance(). onCreate checks for Google Play Services and then starts
 * RegistrationIntentService. That service reports back through OnRegistDeviceFinished, which sets
 * mRegistDone. Intents passed to handleIntent wait in mIntentList until mRegistDone is true, and
 * then their "mid" extras are sent on a background thread. The callbacks, the registration result
 * and the worker threads all share the mRegistDone and mIntentList state.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleActivityResult;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntent;
import com.calvotor.sgn.appmodulekit.CallbackOnCreate;
import com.calvotor.sgn.appmodulekit.CallbackOnResume;
import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PnoteHandler implements CallbackOnCreate, CallbackOnResume, CallbackHandleIntent, CallbackHandleActivityResult {
	/**
	 * Carries the request code that handleActivityResult compares against. As a non-static inner
	 * class, it needs a PnoteHandler instance to construct it.
	 */
	public class RegisterContext {
		public int _PLAY_SERVICES_RESOLUTION_REQUEST;

		public RegisterContext(int _play_services_resoultion_request){
			_PLAY_SERVICES_RESOLUTION_REQUEST=_play_services_resoultion_request;
		}
	}

	private static String TAG="PnoteHandler";

	private static PnoteHandler m_instance=null;

	/**
	 * Only the first call builds the handler from its hook; later calls ignore the argument and
	 * return the existing instance until Destroy clears it.
	 */
	public static PnoteHandler Create(AppModuleHook frmHook) {
		if(m_instance == null){
			m_instance = new PnoteHandler(frmHook);
		}
		return m_instance;
	}
	public static void Destroy() {
		if(m_instance != null)
			m_instance.dispose();
		m_instance = null;
	}
	/**
	 * Returns null before Create or after Destroy.
	 */
	public static PnoteHandler Instance() {
		return m_instance;
	}

	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Context mContext;
	private GoogleCloudMessaging mGcm;
	private boolean mRegistDone;

	private List<Intent> mIntentList;
	private PnoteDefinitionInterface mDefinition;
	private RegisterContext mRegisterContext;

	private Activity mActivity;

	/**
	 * PnoteUtil receives the definition before the callbacks are registered, so the lifecycle
	 * callbacks can reach a PnoteUtil that already has it.
	 */
	private PnoteHandler(AppModuleHook frmHook) {
		mActivity = frmHook.getActivity();
		mContext = mActivity.getApplicationContext();
		mDefinition = frmHook.getDefinitionFactory().getPnoteDefinition();
		mIntentList = new ArrayList<Intent>();

		PnoteUtil.SetDefinition(mDefinition);

		AppModuleHook.Instance()
				.addCallbackOnCreate(this)
				.addCallbackOnResume(this)
				.addCallbackHandleIntent(this)
				.addCallbackHandleActivityResult(this)
				;
	}

	private void dispose(){

	}

	/**
	 * Stores the ID, then starts registration again only while mRegistDone is still false.
	 */
	public void RegisterGUID(String guid){
		PnoteUtil.setGUID(guid);

		DebugLog.d(TAG,"GUID="+guid);

		registerIfNotDone();
	}

	public void RegisterNoahID(String noahid){
		PnoteUtil.setNoahID(noahid);

		DebugLog.d(TAG,"NoahID="+noahid);

		registerIfNotDone();
	}

	/**
	 * The context is stored first so that handleActivityResult can match the request code. A true
	 * result means the registration service was started, not that registration finished. False
	 * means Play Services is missing but resolvable, or the sender ID is empty.
	 */
	public boolean register(RegisterContext registerContext) throws PnoteUnavailableException {

		mRegisterContext = registerContext;

		if (checkPlayServices()) {
			mGcm = GoogleCloudMessaging.getInstance(mActivity);

			if(mDefinition.getSenderID().length()!=0){
				registerInBackground();
				return true;
			}else{
				Log.d(TAG, "PNOTEDEF.SENDER_ID not defined.");
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
		return false;
	}

	/**
	 * The activity and factory arguments are not used; the activity captured in the constructor is
	 * used instead.
	 */
	public void onCreate(Activity activity, DefinitionFactoryInterface defFactory){
		try {
			// The error dialog's request code, so the dialog's result is routed to
			// handleActivityResult. The activity is closed when Play Services cannot be made
			// available.
			register(new RegisterContext(PLAY_SERVICES_RESOLUTION_REQUEST));
		} catch (PnoteUnavailableException e) {
			mActivity.finish();
		}
	}
	public void onResume(){
	}


	/**
	 * Queues the intent even before registration, then flushes the queue only if registration has
	 * already succeeded.
	 */
	public void handleIntent(Intent intent){
		mIntentList.add(intent);
		sendMessageCounterWhenReady();
	}

	/**
	 * Returns true only when the request code matches and Play Services is now available; it does
	 * not start registration itself. If the error is still resolvable, the dialog is shown again
	 * with the same code, so this check repeats on each dialog result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == mRegisterContext._PLAY_SERVICES_RESOLUTION_REQUEST){
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
			if (result != ConnectionResult.SUCCESS) {
				if(googleAPI.isUserResolvableError(result)){
					googleAPI.getErrorDialog(mActivity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i(TAG, "This device is not supported.");
				}
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() throws PnoteUnavailableException {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
		// A resolvable error shows the dialog and returns false, so register skips registration.
		// Any other error throws instead.
		if (result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)){
				googleAPI.getErrorDialog(mActivity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				throw new PnoteUnavailableException();
			}
			return false;
		}
		return true;
	}

	/**
	 * Each call made before the completion callback arrives starts the service again.
	 */
	public void registerIfNotDone() {
		if ( !mRegistDone ) {
			Log.d(TAG, "registerIfNotDone");
			registerInBackground();
		}
	}
	
	/**
	 * The sender ID and the completion callback go to the service through static setters, because
	 * the Intent carries no extras.
	 */
	private void registerInBackground() {

		RegistrationIntentService.setSenderID(mDefinition.getSenderID());
		RegistrationIntentService.setRegistFinished(new OnRegistDeviceFinished());

		Intent intent = new Intent(mActivity, RegistrationIntentService.class);
		mActivity.startService(intent);
	}

	/**
	 * Runs on its own thread because deleteToken is a blocking network call. After an IOException,
	 * mRegistDone keeps its previous value.
	 */
	private void unregisterInBackground(final Context context, final String senderID) {
		
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        String msg = "";
				
		        try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
		            // Unregister with GCM.
					
					InstanceID instanceID = InstanceID.getInstance(context);
		            instanceID.deleteToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					
					PnoteUtil.unregistDevice(context);

					mRegistDone = false;

		            Log.d(TAG, msg);
		        } catch (IOException ex) {
		            msg = "Error :" + ex.getMessage();
		        }
		        Log.d(TAG, msg);
		    }
		}).start();
	}

	public class OnRegistDeviceFinished implements RegistrationIntentService.OnRegistDeviceFinished{
		public void OnRegistDevice(boolean registered){
			// Records the service's result; only a success flushes the queued intents.
			mRegistDone = registered;
			if (mRegistDone) {
				sendMessageCounterWhenReady();
			}
		}
	}

	public void sendMessageCounterWhenReady() {
		Log.d(TAG,"sendMessageCounterWhenReady: registDone="+mRegistDone+", no. of intent="+mIntentList.size());
		if ( mRegistDone && mIntentList.size() > 0 ) {
			// The queue is copied into an array so the worker thread never reads the list that is
			// cleared just after it starts. For example, with two queued intents, one holding mid
			// "a" and one without extras, only one sendMessageCounter call is made.
			final Intent[] intentList_f = new Intent[mIntentList.size()];
			for(int i=0;i<mIntentList.size();i++){
				intentList_f[i] = mIntentList.get(i);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					for(Intent intent_f:intentList_f) {
						Bundle extras = intent_f.getExtras();
						if (extras != null ) {
							String launchOption = extras.getString("launch");
							Log.d("Pnote", "Launch Option: " + launchOption);
							String mid = extras.getString("mid");
							Log.d("Pnote", "mid : " + mid);
							if (mid != null) {
								PnoteUtil.sendMessageCounter(mContext, mid);
							}
						}
					}
				}
			}).start();
			// Clearing happens on the calling thread right after the worker starts, not after the
			// sends finish.
			mIntentList.clear();
		}
	}
}
