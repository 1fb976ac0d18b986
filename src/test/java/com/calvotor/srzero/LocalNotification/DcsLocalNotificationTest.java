/*
 * Tests DcsLocalNotification and LocalNotificationReciver under Robolectric: SetMessage schedules
 * alarms, a fired alarm posts a notification only while the app is not in front, ClearSetting
 * cancels both, and StartReceiver registers one receiver. Each test launches the activity and
 * resets the static counter no; teardown stops the receiver and destroys the activity. inFront and
 * topTask fake what the activity manager reports, and fire idles the main looper so the alarm's
 * broadcast is handled before the assertions.
 */
package com.calvotor.srzero.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.calvotor.srzero.SrzeroAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DcsLocalNotificationTest {
	private ActivityController<SrzeroAppActivity> controller;
	private Context app;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(SrzeroAppActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Static counter that SetMessage uses; zeroed so every test starts from the same point in
		// the cycle.
		DcsLocalNotification.no = 0;
	}

	@After
	public void finish() {
		// Stops any receiver a test started, so it does not carry over into the next test.
		DcsLocalNotification.StopReceiver();
		controller.destroy();
	}

	private void inFront(boolean front) {
		// One process entry for this package: foreground importance when in front, service
		// importance otherwise.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
	}

	private void topTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// Idles the main looper so the receiver handles the broadcast before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setMessageSetsAnAlarmAtThatTimeCyclingRequestCodes() {
		// Month is 1-based: 12 is expected to become Calendar.DECEMBER.
		DcsLocalNotification.SetMessage(7, 2030, 12, 24, 18, 30, 15, "title", "msg");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(List.of(2030, Calendar.DECEMBER, 24, 18, 30, 15), List.of(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
				at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
		// The alarm's PendingIntent targets LocalNotificationReciver and carries id, title and
		// message as extras.
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalNotificationReciver.class.getName(), sent.getComponent().getClassName());
		assertEquals(7, sent.getIntExtra("LocalNotification_id", 0));
		assertEquals("title", sent.getStringExtra("LocalNotification_title"));
		assertEquals("msg", sent.getStringExtra("LocalNotification_msg"));

		// With the counter back at zero, the new alarm is still expected to sit beside id 7, two
		// in all.
		DcsLocalNotification.no = 0; // the process restarts while the alarm is pending
		DcsLocalNotification.SetMessage(8, 2030, 12, 25, 18, 30, 15, "title", "msg");
		assertEquals(2, alarms.getScheduledAlarms().size());
		// After 66 calls in all, 64 alarms remain and none of them carries id 7.
		for (int i = 1; i <= 64; i++)
			DcsLocalNotification.SetMessage(100 + i, 2030, 1, 1, 0, 0, i % 60, "t", "m");
		assertEquals(64, alarms.getScheduledAlarms().size());
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			assertTrue(shadowOf(a.operation).getSavedIntent().getIntExtra("LocalNotification_id", 0) != 7);
	}

	@Test
	public void firedAlarmNotifiesOnlyWhileTheAppIsInTheBackground() {
		DcsLocalNotification.SetMessage(3, 2030, 1, 1, 0, 0, 0, "title", "msg");
		DcsLocalNotification.SetMessage(3, 2030, 1, 1, 0, 0, 0, "title", "msg");
		// While the app is in front a fired alarm posts nothing.
		inFront(true);
		fire(alarms.getScheduledAlarms().get(0));
		assertEquals(0, shadowOf(notifications).size());

		// Another app is in front; Android lists only this app's own task.
		inFront(false);
		topTask(app.getPackageName());
		fire(alarms.getScheduledAlarms().get(0));
		// The notification id is the LocalNotification_id extra, here 3.
		Notification posted = shadowOf(notifications).getNotification(3);
		assertEquals("title", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("msg", posted.extras.getString(Notification.EXTRA_TEXT));
		// The small icon is the drawable named app_icon, and tapping opens SrzeroAppActivity.
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), posted.getSmallIcon().getResId());
		assertEquals(SrzeroAppActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// The app has no task left.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
		// A broadcast without an id extra is expected to post under id 1, even with no task left.
		app.sendBroadcast(new Intent(app, LocalNotificationReciver.class).putExtra("LocalNotification_title", "no id"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no id", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void clearSettingCancelsEveryAlarmAndShownNotification() {
		inFront(false);
		// Seventy alarms, more than the 64 seen above, then one fired so one notification is
		// showing.
		for (int i = 0; i < 70; i++)
			DcsLocalNotification.SetMessage(i, 2030, 1, 1, 0, 0, 0, "t", "m");
		fire(alarms.peekNextScheduledAlarm());
		assertEquals(1, shadowOf(notifications).size());

		// ClearSetting is expected to remove every pending alarm and the shown notification.
		DcsLocalNotification.ClearSetting();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void startReceiverRegistersOneReceiverUntilStopped() {
		// Robolectric also lists the receiver that the manifest declares.
		long declared = registered();
		// A second start and a second stop change nothing; after stopping the static receiver is
		// null and a new start registers again.
		DcsLocalNotification.StartReceiver();
		DcsLocalNotification.StartReceiver();
		assertEquals(declared + 1, registered());
		DcsLocalNotification.StopReceiver();
		DcsLocalNotification.StopReceiver();
		assertEquals(declared, registered());
		assertNull(DcsLocalNotification.receiver);
		DcsLocalNotification.StartReceiver();
		assertEquals(declared + 1, registered());
	}

	private long registered() {
		// Counts registered receivers of the LocalNotificationReciver class, both declared and
		// started.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver instanceof LocalNotificationReciver).count();
	}
}
