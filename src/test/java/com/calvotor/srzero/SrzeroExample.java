/*
 * Runs SrzeroAppActivity under Robolectric against a loopback push server and an unpaid billing
 * stub, and prints what each step gives. It fakes an installed Play services package, sends the
 * app a notification open, registers for pushes, delivers one push, schedules and fires a local
 * notification while the app is in the background, then loads and tries to buy a product.
 * Robolectric does not run started services, fire alarms or drain the main looper unasked, so the
 * test does each of these itself, in the order the app would see them.
 */
package com.calvotor.srzero;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import com.android.vending.billing.UnpaidBillingService;
import com.calvotor.sgn.appmodulekit.config.PnoteDefinition;
import com.calvotor.sgn.appmodulekit.pnote.MyGcmListenerService;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.calvotor.sgn.appmodulekit.pnote.RegistrationIntentService;
import com.calvotor.srzero.LocalNotification.DcsLocalNotification;
import com.calvotor.srzero.purchase.InAppBillingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;

import pushserver.PushServer;

/**
 * The README's start: launches SrzeroAppActivity and plays the host's part. It calls what Unity's
 * scripts call, does what Android does that Robolectric leaves to its caller, and prints what
 * comes back. It asserts nothing; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SrzeroExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushServer server = new PushServer();
		// The push server binds a free loopback port when it starts, so its URL is known only at
		// run time.
		PnoteDefinition.setSenderID("example-sender");
		PnoteDefinition.setServerURL(server.url());
		// The GoogleApiAvailability stub reports SUCCESS only when a package with this name is
		// installed.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);

		System.out.println("== Start: a notification with mid m-1 opens the app");
		ActivityController<SrzeroAppActivity> controller =
				Robolectric.buildActivity(SrzeroAppActivity.class, new Intent().putExtra("mid", "m-1")).setup();
		PnoteHandler.Instance().RegisterGUID("guid-1");
		PnoteHandler.Instance().RegisterNoahID("noah-1");
		Intent registration = null;
		// Drains every started service and keeps the last intent; if none was started,
		// registration stays null.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			registration = next;
		// Runs the registration service by hand, because Robolectric only records the start
		// request.
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		// The server handles requests on its own threads, so this polls every 10 ms, up to about 3
		// s in all, until an open is recorded.
		for (int i = 0; i < 300 && server.openCounts.isEmpty(); i++)
			Thread.sleep(10);
		System.out.println("push server devices: " + server.devices + ", opened: " + server.openCounts);

		System.out.println("== A push arrives");
		// The GcmListenerService stub passes these extras to onMessageReceived.
		Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtra("alert", "New event!").putExtra("mid", "m-2"))
				.create().startCommand(0, 1);
		printNotifications(app);

		System.out.println("== Local notification while the app is in the background");
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// IMPORTANCE_SERVICE makes the app's only process look like it is not in the foreground.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Calendar months start at 0, so January is passed as 1.
		DcsLocalNotification.SetMessage(5, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
				tomorrow.get(Calendar.DAY_OF_MONTH), 9, 0, 0, "Stamina", "Your stamina is full");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		System.out.println("alarm at " + new java.util.Date(alarms.peekNextScheduledAlarm().triggerAtTime));
		// Firing the alarm only queues its work on the main looper, which idle() then runs.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		printNotifications(app);
		DcsLocalNotification.ClearSetting();
		System.out.println("after ClearSetting: " + alarms.getScheduledAlarms().size() + " alarms, "
				+ shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() + " notifications");

		System.out.println("== Billing through the unpaid store stand-in");
		UnpaidBillingService store = new UnpaidBillingService();
		store.sell("gem_100", "$0.99", "100 gems", "A pile of gems");
		// Any bindService for this action and package now connects to the stub store's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		InAppBillingPlugin plugin = SrzeroAppActivity.inAppBillingPlugin;
		plugin.AddProductID("gem_100");
		plugin.BindService();
		// Polls up to 300 times, idling the main looper each time so the store answers posted
		// there can land.
		for (int i = 0; i < 300 && plugin.GetProductPrice("gem_100") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("gem_100: " + plugin.GetProductTitle("gem_100") + ", " + plugin.GetProductPrice("gem_100")
				+ ", " + plugin.GetProductContent("gem_100"));
		// The stub store answers getBuyIntent with code 3, so no purchase starts.
		plugin.BuyProduct("gem_100");
		shadowOf(Looper.getMainLooper()).idle();
		// UnityPlayer's stub writes each message sent to Unity to the log under this tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("Unity got: " + item.msg);

		controller.destroy();
		server.stop();
	}

	/**
	 * Prints the title and text extras of each posted notification.
	 */
	private static void printNotifications(Application app) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
	}
}
