/*
 * Holds one process-wide registry that fans an activity's lifecycle events out to registered
 * modules. Modules register callbacks by event type, and the host calls onCreate, onResume,
 * onPause, handleIntent and handleActivityResult to run them. Create must run before any module
 * reads Instance(), because Instance() returns null until then and again after Destroy. Callbacks
 * run in the order they were added. All of them share the activity and definition factory captured
 * at creation.
 */
package com.calvotor.sgn.appmodulekit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppModuleHook {
	Activity mActivity;
	DefinitionFactoryInterface mDefinitionFactory;
	List<CallbackOnCreate> onCreateList;
	List<CallbackOnResume> onResumeList;
	List<CallbackOnPause> onPauseList;
	List<CallbackHandleIntent> handleIntentList;
	List<CallbackHandleActivityResult> handleActivityResultList;
	
	private static AppModuleHook m_instance=null;
	private static String TAG="AppModuleKit";

	/**
	 * Only the first call builds the instance; later calls return it unchanged and ignore their
	 * arguments until Destroy resets it.
	 */
	public static AppModuleHook Create(Activity activity, DefinitionFactoryInterface defFactory) {
		if(m_instance == null){
			m_instance = new AppModuleHook(activity, defFactory);
		}
		return m_instance;
	}
	public static void Destroy() {
		if(m_instance != null)
			m_instance.dispose();
		m_instance = null;
	}
	public static AppModuleHook Instance() {
		return m_instance;
	}
	
	private AppModuleHook(Activity activity, DefinitionFactoryInterface defFactory) {
		mActivity = activity;
		mDefinitionFactory = defFactory;
		onCreateList = new ArrayList<CallbackOnCreate>();
		onResumeList = new ArrayList<CallbackOnResume>();
		onPauseList = new ArrayList<CallbackOnPause>();
		handleIntentList = new ArrayList<CallbackHandleIntent>();
		handleActivityResultList = new ArrayList<CallbackHandleActivityResult>();
	}
	
	private void dispose(){
		
	}

	public Activity getActivity(){
		return mActivity;
	}

	public DefinitionFactoryInterface getDefinitionFactory(){
		return mDefinitionFactory;
	}

	/**
	 * Returns this so registrations can be chained, as PnoteHandler does. A null callback throws
	 * NullPointerException in the log line before anything is added, and adding the same callback
	 * twice makes it run twice.
	 */
	public AppModuleHook addCallbackOnCreate(CallbackOnCreate callback){
		Log.d(TAG, "addCallbackOnCreate:"+callback.getClass().getName());
		onCreateList.add(callback);
		return this;
	}
	
	public AppModuleHook addCallbackOnResume(CallbackOnResume callback){
		Log.d(TAG, "addCallbackOnResume:"+callback.getClass().getName());
		onResumeList.add(callback);
		return this;
	}
	
	public AppModuleHook addCallbackOnPause(CallbackOnPause callback){
		Log.d(TAG, "addCallbackOnPause:"+callback.getClass().getName());
		onPauseList.add(callback);
		return this;
	}

	public AppModuleHook addCallbackHandleIntent(CallbackHandleIntent callback){
		Log.d(TAG, "addCallbackHandleIntent:"+callback.getClass().getName());
		handleIntentList.add(callback);
		return this;
	}
	
	public AppModuleHook addCallbackHandleActivityResult(CallbackHandleActivityResult callback){
		Log.d(TAG, "addHandleActivityResult:"+callback.getClass().getName());
		handleActivityResultList.add(callback);
		return this;
	}
	
	public void onCreate(){
		for(CallbackOnCreate item:onCreateList){
			item.onCreate(mActivity, mDefinitionFactory);
		}
	}
	
	public void onResume(){
		for(CallbackOnResume item:onResumeList){
			item.onResume();
		}
	}

	public void onPause(){
		for(CallbackOnPause item:onPauseList){
			item.onPause();
		}
	}

	public void handleIntent(Intent intent){
		for(CallbackHandleIntent item:handleIntentList){
			item.handleIntent(intent);
		}
	}
	
	/**
	 * Stops at the first callback that returns true, so later callbacks never see that result;
	 * false means no callback claimed it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		for(CallbackHandleActivityResult item:handleActivityResultList){
			if(item.handleActivityResult(requestCode, resultCode, data))
				return true;
		}
		return false;
	}
}
