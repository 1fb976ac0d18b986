/*
 * Handles the alarm broadcasts scheduled by DcsLocalNotification. onReceive first decides whether
 * this app is in the background, using the top running task before Lollipop and the process's own
 * importance after. Only then does it read the id, title and text extras and pass them to
 * CreateMessage. CreateMessage builds a notification that reopens the app's activity when tapped
 * and posts it under the given id.
 */
package com.calvotor.srzero.LocalNotification;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

/**
 * Turns a fired alarm into a status bar notification, but only while this app is in the
 * background.
 */
public class LocalNotificationReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context_, Intent intent)
    {

    	Log.i("LocalNotification", "onRecive" );

    	    ActivityManager am = (ActivityManager)context_.getSystemService(Context.ACTIVITY_SERVICE);
    	    boolean background;
    	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    	    	// Only the topmost task is needed to tell foreground from background; a different
    	    	// package on top means this app is in the background.
    	    	List<RunningTaskInfo> l = am.getRunningTasks(1);
    	    	RunningTaskInfo info = l.get(0);
    	    	ComponentName topActivity = info.topActivity;
    	    	background = !topActivity.getPackageName().equals(context_.getApplicationContext().getPackageName());
    	    } else {
    	    	// From Lollipop on getRunningTasks lists only this app's own tasks, so the process's
    	    	// own importance tells instead.
    	    	ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
    	    	ActivityManager.getMyMemoryState(state);
    	    	// Any importance other than foreground, such as visible or service, counts as
    	    	// background here.
    	    	background = state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    	    }

    	    // Nothing is posted while this app is in the foreground.
    	    if( background ) {
			Log.i("LocalNotification", "App BackGournd" );

    	    	//バックグラウンド時 データ受け取り
    			Bundle rData = intent.getExtras();
    			int id;
    			String title;
    			String msg;
    			// A missing id falls back to 1, so such alarms share one notification slot and
    			// replace each other.
    			id = rData.getInt("LocalNotification_id",1);
    			title = rData.getString("LocalNotification_title");
    			msg = rData.getString("LocalNotification_msg");

    			//通常Notification作成
    			try{
    				// A ClassNotFoundException from the activity lookup lands here and is only
    				// logged, so no notification is posted.
    				CreateMessage(id, title, msg, context_, intent);
    			}
    			catch(Exception e) {
    				Log.e("LocalNotification", e.getMessage());
    			}
    	    }
    	    else {
    			Log.i("LocalNotification", "App ForeGround" );
    	    }
    }
	private void CreateMessage(int id, String title,String msg, Context context, Intent intent ) throws ClassNotFoundException {

		Log.i("LocalNotification", "CreateMessage" );

		// The class is loaded by name at run time, so a renamed activity class surfaces only as
		// that exception.
		Class cls  = Class.forName("com.calvotor.srzero.SrzeroAppActivity");// Activityクラス名指定

		Intent nextActivityIntent = new Intent( context, cls );
		nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	//最前面にある場合は再利用
		// Request code 0 is shared by every notification; FLAG_UPDATE_CURRENT just refreshes this
		// one intent, which carries no per-notification data.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nextActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);


          try {
              PackageManager pm = context.getPackageManager();
              ApplicationInfo appinfo = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);

              // The small icon is a resource id read from the manifest's application meta-data; a
              // missing key yields 0.
              int icon = appinfo.metaData.getInt("com.calvotor.sgn.dev.plugin.pnote.small_icon");

              NotificationCompat.Builder builder =
                  new NotificationCompat.Builder(context);
              builder.setTicker(msg);                    // 表示テキスト
              builder.setSmallIcon(icon);                        // アイコン
              builder.setContentTitle(title);           // コンテントタイトル
              builder.setContentText(msg);        // コンテントテキスト
              builder.setWhen(System.currentTimeMillis());       // 時刻が表示される部分の時間指定
              builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);    // 通知時の音とバイブレーション
              builder.setAutoCancel(true);                             // タップで通知削除
              builder.setContentIntent(contentIntent);                 // 通知をタップしたときのIntent

              NotificationManager notificationManager =
                  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);                     // NotificationManager

              // Posting with an id already shown replaces that notification instead of adding one.
              notificationManager.notify(id, builder.build());            // 通知
          } catch (Exception e) {
              // Failures here, such as absent meta-data, are swallowed so the broadcast still ends
              // normally.
              e.printStackTrace();
          }
      }
}
