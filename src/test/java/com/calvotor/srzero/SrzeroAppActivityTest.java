/*
 * Checks how SrzeroAppActivity feeds AppModuleHook: launch sets the static activity references,
 * lifecycle events, new intents and activity results reach registered callbacks in registration
 * order, the first callback that claims a result ends its dispatch, and destroy clears the hook.
 * Recorder implements all five callback types and writes each event to a shared list, so one
 * assertion checks order across callbacks. The last test checks that DefinitionFactory's
 * definitions return the static values the game sets.
 */
package com.calvotor.srzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleActivityResult;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntent;
import com.calvotor.sgn.appmodulekit.CallbackOnCreate;
import com.calvotor.sgn.appmodulekit.CallbackOnPause;
import com.calvotor.sgn.appmodulekit.CallbackOnResume;
import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.config.DefinitionFactory;
import com.calvotor.sgn.appmodulekit.config.IAPDefinition;
import com.calvotor.sgn.appmodulekit.config.PnoteDefinition;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SrzeroAppActivityTest {
	/** Records each event it gets as "name:event"; claims the activity results it is told to. */
	static class Recorder implements CallbackOnCreate, CallbackOnResume, CallbackOnPause, CallbackHandleIntent, CallbackHandleActivityResult {
		final String name;
		/**
		 * Shared across recorders, so events from different callbacks keep one order.
		 */
		final List<String> events;
		/**
		 * Value handleActivityResult returns, deciding whether this recorder stops dispatch.
		 */
		final boolean claims;

		Recorder(String name, List<String> events, boolean claims) {
			this.name = name;
			this.events = events;
			this.claims = claims;
		}

		public void onCreate(Activity activity, DefinitionFactoryInterface defFactory) { events.add(name + ":create"); }
		public void onResume() { events.add(name + ":resume"); }
		public void onPause() { events.add(name + ":pause"); }
		public void handleIntent(Intent intent) { events.add(name + ":intent " + intent.getStringExtra("k")); }
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			events.add(name + ":result " + requestCode);
			return claims;
		}
	}

	@Test
	public void launchSetsCurrentActivityAndHandsEventsToTheModules() {
		// create() only; the callbacks added below then see the resume and pause that follow.
		ActivityController<SrzeroAppActivity> controller = Robolectric.buildActivity(SrzeroAppActivity.class).create();
		SrzeroAppActivity activity = controller.get();
		assertSame(activity, SrzeroAppActivity.currentActivity);
		// UnityPlayer's static is expected to point at the same activity.
		assertSame(activity, UnityPlayer.currentActivity);
		// PnoteHandler got onCreate: without Play services it shows their error dialog.
		assertNotNull(ShadowDialog.getLatestDialog());

		List<String> events = new ArrayList<String>();
		Recorder recorder = new Recorder("m", events, true);
		AppModuleHook.Instance().addCallbackOnResume(recorder).addCallbackOnPause(recorder)
				.addCallbackHandleIntent(recorder).addCallbackHandleActivityResult(recorder);
		controller.start().resume().pause();
		controller.newIntent(new Intent().putExtra("k", "v"));
		// Request code 1 is not the buy request 10001, so the result goes to the hook and the
		// recorder claims it.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(List.of("m:resume", "m:pause", "m:intent v", "m:result 1"), events);
		// onNewIntent calls setIntent, so getIntent returns the newest intent.
		assertEquals("v", activity.getIntent().getStringExtra("k"));

		controller.destroy();
		// Destroy runs AppModuleHook.Destroy, after which Instance returns null.
		assertNull(AppModuleHook.Instance());
	}

	@Test
	public void callbacksRunInOrderAndTheFirstClaimStopsTheResult() {
		List<String> events = new ArrayList<String>();
		// A null activity is enough here, since only callback dispatch is checked.
		AppModuleHook hook = AppModuleHook.Create(null, new DefinitionFactory());
		try {
			// a passes, b claims, c would claim: the result reaches a then b and stops, so c never
			// records it.
			Recorder first = new Recorder("a", events, false), second = new Recorder("b", events, true), third = new Recorder("c", events, true);
			for (Recorder r : List.of(first, second, third))
				hook.addCallbackOnCreate(r).addCallbackHandleActivityResult(r);
			hook.onCreate();
			assertTrue(hook.handleActivityResult(5, 0, null));
			assertEquals(List.of("a:create", "b:create", "c:create", "a:result 5", "b:result 5"), events);
		} finally {
			// In finally so a failed assertion does not leave the static hook for later tests.
			AppModuleHook.Destroy();
		}
		// A hook with no result callbacks claims nothing.
		assertFalse(AppModuleHook.Create(null, null).handleActivityResult(5, 0, null));
		AppModuleHook.Destroy();
	}

	@Test
	public void definitionsServeTheValuesTheGameSets() {
		IAPDefinition.setBase64encodedpublickey("key");
		PnoteDefinition.setSenderID("sender");
		PnoteDefinition.setServerURL("http://127.0.0.1:1");
		DefinitionFactory factory = new DefinitionFactory();
		assertEquals("key", factory.getIAPDefinition().getBase64EncodedPublicKey());
		assertEquals("sender", factory.getPnoteDefinition().getSenderID());
		assertEquals("http://127.0.0.1:1", factory.getPnoteDefinition().getServerURL());
		// Reset afterwards, so the other tests start with no key, sender id or server URL set.
		IAPDefinition.setBase64encodedpublickey("");
		PnoteDefinition.setSenderID("");
		PnoteDefinition.setServerURL("");
	}
}
