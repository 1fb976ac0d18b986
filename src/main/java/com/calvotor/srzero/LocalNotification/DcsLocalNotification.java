/*
 * Schedules and cancels one-shot local notification alarms for the Unity activity. SetMessage
 * packs an id, title and text into a broadcast for LocalNotificationReciver and hands it to
 * AlarmManager under a request code taken from a 64-slot ring. ClearSetting cancels every slot and
 * removes posted notifications. StartReceiver and StopReceiver pair up around the shared static
 * receiver field.
 */
package com.calvotor.srzero.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class DcsLocalNotification {

	//受信クラス登録
	static LocalNotificationReciver receiver = null;
	//受信登録
	public static void StartReceiver() {
		
		// The null check keeps a single registration; StopReceiver clears the field so a later
		// StartReceiver can register again.
		if( receiver == null ) {
			Log.i("LocalNotification", "regist receiver");
			Activity unityActivity = UnityPlayer.currentActivity;
			receiver = new LocalNotificationReciver();
			IntentFilter filter = new IntentFilter();
			unityActivity.registerReceiver(receiver, filter);
		}
	}
	//Notification解除
	public static void StopReceiver() {
		
		if( receiver != null ) {
			Log.i("LocalNotification", "unregist receiver");
			Activity unityActivity = UnityPlayer.currentActivity;
			unityActivity.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	
	/**
	 * Request code for the next alarm, cycling 0 to 63 so ClearSetting can reach every slot. It is
	 * kept in the preferences "LocalNotification", so a restarted process goes on from it.
	 */
	static int no = 0;
//ローカルNotificationセット
	public static void SetMessage(int id, int y, int m, int d, int h, int mi, int s, String title,String msg)
	{
		try{

		Activity unityActivity = UnityPlayer.currentActivity;
		Context context = unityActivity.getApplicationContext();

		Intent intent = new Intent( context, LocalNotificationReciver.class);
		SharedPreferences pref = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
		// The stored counter overrides the static field, which serves only as the default when
		// nothing is stored yet.
		DcsLocalNotification.no = pref.getInt("LocalNotification_no", DcsLocalNotification.no);

		Bundle data = new Bundle();
		data.putInt("LocalNotification_id", id);
		data.putString("LocalNotification_title", title);
		data.putString("LocalNotification_msg", msg);
		intent.putExtras(data);

		// Slots wrap after 64 alarms, e.g. no 63 is used and becomes 0; reusing a code with
		// FLAG_UPDATE_CURRENT updates the older alarm's extras and am.set replaces its time.
		PendingIntent pIntent = PendingIntent.getBroadcast( context, DcsLocalNotification.no, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		DcsLocalNotification.no = (DcsLocalNotification.no+1) % 64;
		pref.edit().putInt("LocalNotification_no", DcsLocalNotification.no).commit();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		// m runs 1 to 12, e.g. 1 gives January (0); milliseconds keep their current value since
		// set leaves them alone.
		cal.set( y, m-1/*java Month 0-month start*/, d, h, mi, s);

		Log.i("LocalNotification", cal.toString() );
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);


		}
		catch(Exception ee)
		{
				ee.printStackTrace();
		}
	}

	public static void ClearSetting()
	{
		Log.i("LocalNotification", "clear" );
		for( int i=0;i < 64;i++)
		{
			try{
				Activity unityActivity = UnityPlayer.currentActivity;
				Context context = unityActivity.getApplicationContext();
				// PendingIntent matching ignores extras, so this bare intent finds the alarm
				// SetMessage made under the same code.
				Intent intent = new Intent( context, LocalNotificationReciver.class);
				PendingIntent pIntent = PendingIntent.getBroadcast( context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT );
				AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE  );
				am.cancel( pIntent);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}

		}
		try{
			Activity unityActivity = UnityPlayer.currentActivity;
			NotificationManager nm = (NotificationManager)unityActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes notifications already shown, which cancelling alarms does not; the slot
			// counter stays where it is.
			nm.cancelAll() ;
		}
		catch(Exception ee)
		{
				ee.printStackTrace();
		}
	}
}
