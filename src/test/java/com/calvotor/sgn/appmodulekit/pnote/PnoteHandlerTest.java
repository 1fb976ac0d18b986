/*
 * Runs SrzeroAppActivity under Robolectric against a local PushServer to check push registration,
 * counting of opened messages, the Play services result and the notifications a received push
 * posts. Each test starts a new server, points the static PnoteDefinition values at it and fakes
 * an installed Play services package. Teardown destroys any launched activity and clears those
 * statics, since every PnoteDefinition instance reads them. Registration never runs by itself:
 * runRegistration executes the last RegistrationIntentService the activity started, so its result
 * is known before the next assertion.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.config.PnoteDefinition;
import com.calvotor.srzero.SrzeroAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PnoteHandlerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer server;
	private ActivityController<SrzeroAppActivity> controller;

	@Before
	public void start() throws Exception {
		server = new PushServer();
		PnoteDefinition.setSenderID("sender");
		// PnoteUtil posts to this URL plus "/regist", "/unregist" or "/open".
		PnoteDefinition.setServerURL(server.url());
		// PnoteUtil keeps these in statics across tests and registDevice sends whatever they hold,
		// so an earlier test's GUID would reach this server.
		PnoteUtil.setGUID("");
		PnoteUtil.setNoahID("");
		// A package under this name makes Play services look installed; tests delete it to check
		// the missing case.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
	}

	@After
	public void stop() {
		if (controller != null)
			controller.destroy();
		server.stop();
		// Cleared so test classes that run later don't inherit this server's URL or the sender id.
		PnoteDefinition.setSenderID("");
		PnoteDefinition.setServerURL("");
	}

	private void launch(Intent intent) {
		controller = Robolectric.buildActivity(SrzeroAppActivity.class, intent).setup();
	}

	/** Runs the last registration the activity started, as Android would; false when none was started. */
	private boolean runRegistration() {
		// Drains the whole queue and keeps only the last start, so two queued starts run once and
		// the next call sees only newer starts.
		Intent started = null;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			started = next;
		if (started == null)
			return false;
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		// Calls onHandleIntent on the test thread instead of a worker, so the server has the
		// device before this returns.
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
		return true;
	}

	private void waitForOpens(String mid, int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, stopping once the count is reached;
		// the assert then reports the count seen.
		for (int i = 0; i < 500 && server.openCounts.getOrDefault(mid, 0) < count; i++)
			Thread.sleep(10);
		assertEquals(count, (int) server.openCounts.getOrDefault(mid, 0));
	}

	@Test
	public void launchRegistersTheTokenWithGuidAndNoahId() {
		launch(new Intent());
		// Set after launch but before the registration runs, so the test expects both values to
		// reach the server with the token.
		PnoteHandler.Instance().RegisterGUID("guid-1");
		PnoteHandler.Instance().RegisterNoahID("noah-1");
		assertTrue(runRegistration());
		assertEquals(1, server.devices.size());
		Map<String, String> device = server.devices.values().iterator().next();
		assertEquals("guid-1", device.get("guid"));
		assertEquals("noah-1", device.get("noahid"));

		// Once the server has taken a token, a new GUID is expected to start no further
		// registration.
		PnoteHandler.Instance().RegisterGUID("guid-2");
		assertFalse(runRegistration());
	}

	@Test
	public void failedRegistrationIsTriedAgain() {
		// With the server stopped, the post in registDevice fails, it returns false and no token
		// is stored.
		server.stop();
		launch(new Intent());
		assertTrue(runRegistration());
		// Because the first attempt failed, a new GUID is expected to start a registration again.
		PnoteHandler.Instance().RegisterGUID("guid-1");
		assertTrue(runRegistration());
	}

	@Test
	public void nothingRegistersWithoutSenderIdOrPlayServices() {
		PnoteDefinition.setSenderID("");
		launch(new Intent());
		assertFalse(runRegistration());
		assertNull(ShadowDialog.getLatestDialog());
		controller.destroy();

		PnoteDefinition.setSenderID("sender");
		shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
		launch(new Intent());
		assertFalse(runRegistration());
		// Without Play services the handler is expected to show a dialog instead of registering.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.devices.isEmpty());
	}

	@Test
	public void openedMessagesAreCountedOnceRegistered() throws Exception {
		launch(new Intent().putExtra("mid", "m1"));
		controller.newIntent(new Intent().putExtra("mid", "m2"));
		controller.newIntent(new Intent().putExtra("launch", "no mid"));
		// Nothing is counted before registration; afterwards each waiting mid is expected to be
		// sent once.
		assertTrue(server.openCounts.isEmpty());
		assertTrue(runRegistration());
		waitForOpens("m1", 1);
		waitForOpens("m2", 1);

		// Once registered, a new intent's mid is counted at once; m1 stays at one and the intent
		// without mid adds no key, leaving two.
		controller.newIntent(new Intent().putExtra("mid", "m2"));
		waitForOpens("m2", 2);
		assertEquals(1, (int) server.openCounts.get("m1"));
		assertEquals(2, server.openCounts.size());
	}

	@Test
	public void onlyThePlayServicesRequestIsClaimedWhenAvailable() {
		launch(new Intent());
		AppModuleHook hook = AppModuleHook.Instance();
		// While Play services are present the hook claims request code 9000 and passes on 9001;
		// after removal 9000 passes too.
		assertTrue(hook.handleActivityResult(9000, Activity.RESULT_OK, null));
		assertFalse(hook.handleActivityResult(9001, Activity.RESULT_OK, null));
		shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
		assertFalse(hook.handleActivityResult(9000, Activity.RESULT_OK, null));
	}

	private Notification push(Bundle data) {
		Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The last test expects null here when nothing was posted.
		return notifications.getNotification(0);
	}

	@Test
	public void receivedPushPostsANotificationThatOpensTheActivity() {
		Bundle data = new Bundle();
		data.putString("alert", "hello");
		data.putString("launch", "event");
		data.putString("mid", "m1");
		Notification posted = push(data);
		assertEquals("srzero", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", posted.extras.getString(Notification.EXTRA_TEXT));
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(SrzeroAppActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("event", opens.getStringExtra("launch"));
		assertEquals("m1", opens.getStringExtra("mid"));
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(posted.getChannelId()));

		// With content-available "1" the notice at id 0 is expected to replace the alert text with
		// a fixed prefix.
		data.putString("content-available", "1");
		assertTrue(push(data).extras.getString(Notification.EXTRA_TEXT).startsWith("Receive Silent Noti at "));
	}

	@Test
	public void pushPostsNothingWhenTheCallbackActivityIsUnknown() throws Exception {
		// Manifest meta-data names a callback activity class that does not exist; the push is
		// expected to post nothing.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("GCMCallBackActivity", "com.calvotor.srzero.Missing");
		Bundle data = new Bundle();
		data.putString("alert", "hello");
		assertNull(push(data));
	}
}
