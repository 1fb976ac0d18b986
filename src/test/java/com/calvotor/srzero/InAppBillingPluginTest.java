/*
 * Tests InAppBillingPlugin through the static instance on SrzeroAppActivity, which every test and
 * every launched activity share, so each test clears its product ids first. Stores are bound
 * in-process: bind maps the billing bind intent to a store object whose answers decide what the
 * plug-in reports. The plug-in's messages to Unity appear in the log under the tag "Unity", which
 * unity() joins. Buy results enter through the activity's onActivityResult with request code
 * 10001, which SrzeroAppActivity routes to the plug-in.
 */
package com.calvotor.srzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.calvotor.srzero.purchase.InAppBillingPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
	/**
	 * Action used both for the availability check and for the bind mapping to a store.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** A store that has sold what the test owns through it: the paid answers live here, among the tests. */
	static class PaidBillingService extends UnpaidBillingService {
		/**
		 * Parallel lists: signature i belongs to purchase i, so own adds to both and
		 * consumePurchase removes the same index from both.
		 */
		final ArrayList<String> owned = new ArrayList<String>(), signatures = new ArrayList<String>();
		/**
		 * Developer payload from the last getBuyIntent call; the buy test expects the product's
		 * price here.
		 */
		String payload;

		void own(String orderId, String productId, String token) throws Exception {
			JSONObject purchase = new JSONObject().put("productId", productId).put("purchaseToken", token)
					.put("purchaseTime", "1").put("purchaseState", "0").put("developerPayload", "p");
			// put returns the same object, so both branches add the purchase, with orderId only
			// when given; without it the plug-in answers under "SANDBOX".
			owned.add((orderId == null ? purchase : purchase.put("orderId", orderId)).toString());
			signatures.add("sig-" + token);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			payload = developerPayload;
			Bundle answer = answer(0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = answer(0);
			// Copies, so clearing owned or signatures later does not change a list already handed
			// to the plug-in.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Finds the purchase by its signature, which own builds from the token; an unknown
			// token returns 8 and changes nothing.
			int i = signatures.indexOf("sig-" + purchaseToken);
			if (i < 0)
				return 8;
			// remove(int) removes by index, not by value.
			owned.remove(i);
			signatures.remove(i);
			return 0;
		}
	}

	private ActivityController<SrzeroAppActivity> controller;
	private SrzeroAppActivity activity;
	private final InAppBillingPlugin plugin = SrzeroAppActivity.inAppBillingPlugin;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(SrzeroAppActivity.class).setup();
		activity = controller.get();
		// The plug-in outlives each test, so product ids added by an earlier bind are cleared.
		plugin.ClearProductID();
	}

	@After
	public void finish() {
		controller.destroy();
	}

	private void bind(UnpaidBillingService store) throws Exception {
		// Drops any earlier binding so a test can bind a second store, as the buy test does.
		plugin.OnDestroy();
		// Clears old messages, so the wait below sees this bind's ProductsRequest and not an
		// earlier one.
		ShadowLog.reset();
		// Only gem is sold; coin is requested too but gets no details, so its getters return null.
		store.sell("gem", "$1", "Gem", "A gem");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), store);
		plugin.AddProductID("gem");
		plugin.AddProductID("coin");
		plugin.BindService();
		waitFor(() -> unity().contains("ProductsRequest"));
	}

	/** Idles the main looper until the plug-in's worker thread has done its part. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, idling the main looper so posted
		// callbacks run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String unity() {
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.append(item.msg).append('\n');
		return messages.toString();
	}

	@Test
	public void billingIsAvailableWhenAServiceAnswersTheBindIntent() {
		// Availability follows whether anything resolves the bind intent, not whether a store is
		// bound.
		assertFalse(InAppBillingPlugin.IsBillingAvailable());
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BIND), info);
		assertTrue(InAppBillingPlugin.IsBillingAvailable());
	}

	@Test
	public void boundServiceAnswersTheProductDetails() throws Exception {
		bind(new UnpaidBillingService());
		assertTrue(unity().contains("Main.OnDelegateHandler {\"event_name\":\"ProductsRequestCompleted\"}"));
		assertEquals("$1", plugin.GetProductPrice("gem"));
		assertEquals("Gem", plugin.GetProductTitle("gem"));
		assertEquals("A gem", plugin.GetProductContent("gem"));
		assertNull(plugin.GetProductPrice("coin"));
		assertNull(plugin.GetProductTitle("other"));

		plugin.BindService();
		// A second BindService reports again: two occurrences split the text into three parts, yet
		// one connection is expected.
		waitFor(() -> unity().split("ProductsRequestCompleted").length == 3);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// Destroying unbinds; a new activity is set up because finish destroys the controller
		// again.
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		controller = Robolectric.buildActivity(SrzeroAppActivity.class).setup();
	}

	@Test
	public void refusedDetailsAreInvalid() throws Exception {
		bind(new UnpaidBillingService() {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				return answer(6);
			}
		});
		assertTrue(unity().contains("ProductsRequestInvalid"));
	}

	@Test
	public void ownedItemsAnswerByOrderId() throws Exception {
		PaidBillingService store = new PaidBillingService();
		// One purchase with an order id and one without, which the plug-in is expected to list
		// under "SANDBOX".
		store.own("order-1", "gem", "token-1");
		store.own(null, "coin", "token-2");
		bind(store);
		waitFor(() -> plugin.GetOwnedProductOrderID() != null);
		assertEquals("order-1", plugin.GetOwnedProductOrderID());
		assertEquals("gem", plugin.GetProductID("order-1"));
		assertEquals("token-1", plugin.GetPurchaseToken("order-1"));
		assertEquals(store.owned.get(0), plugin.GetInAppPurchaseData("order-1"));
		assertEquals("sig-token-1", plugin.GetSignature("order-1"));
		assertEquals("coin", plugin.GetProductID("SANDBOX"));
		// An unknown order id gets null from every getter.
		assertNull(plugin.GetProductID("order-9"));
		assertNull(plugin.GetPurchaseToken("order-9"));
		assertNull(plugin.GetInAppPurchaseData("order-9"));
		assertNull(plugin.GetSignature("order-9"));

		plugin.ConsumePurchase("order-1");
		assertNull(plugin.GetProductID("order-1"));
		// With the store emptied, consuming the SANDBOX token fails at the store and the plug-in
		// is expected to keep coin.
		store.owned.clear();
		store.signatures.clear();
		plugin.ConsumePurchase("SANDBOX");
		assertEquals("coin", plugin.GetProductID("SANDBOX"));
		// An unknown order id is logged under the tag IAB with this exact message.
		plugin.ConsumePurchase("order-9");
		assertTrue(ShadowLog.getLogsForTag("IAB").stream().anyMatch(l -> l.msg.equals("consumePurchase unknown orderID : order-9")));
	}

	@Test
	public void buyProductFailsUnlessTheStoreStartsTheBuyScreen() throws Exception {
		// No store bound yet, so the buy fails and reports the product id as transaction id.
		plugin.BuyProduct("gem");
		assertTrue(unity().contains("{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"gem\"}"));

		bind(new UnpaidBillingService());
		// The base store starts no buy screen, so this buy fails as well.
		plugin.BuyProduct("gem");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unity().contains("{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"gem\"}"));

		PaidBillingService store = new PaidBillingService();
		bind(store);
		plugin.BuyProduct("gem");
		shadowOf(Looper.getMainLooper()).idle();
		// The paid store gets the product's price as payload and the activity gets the buy screen
		// under request code 10001.
		assertEquals("$1", store.payload);
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void buyResultIsPurchasedOnlyForAGoodPurchase() throws Exception {
		PaidBillingService store = new PaidBillingService();
		bind(store);
		Intent good = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "sig-token-1");
		// Each of these fails: no data, response code 1, and purchase data that is not valid JSON.
		for (Intent data : new Intent[] { null, new Intent(good).putExtra("RESPONSE_CODE", 1), new Intent(good).putExtra("INAPP_PURCHASE_DATA", "{") }) {
			ShadowLog.reset();
			activity.onActivityResult(10001, Activity.RESULT_OK, data);
			assertTrue(unity().contains("PaymentTransactionFailed"));
		}
		store.own("order-1", "gem", "token-1");
		good.putExtra("INAPP_PURCHASE_DATA", store.owned.get(0));
		ShadowLog.reset();
		// Even a good purchase fails when the buy screen returned RESULT_CANCELED.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, good);
		assertTrue(unity().contains("PaymentTransactionFailed"));

		ShadowLog.reset();
		// RESULT_OK with matching data reports Purchased and makes order-1 known as gem.
		activity.onActivityResult(10001, Activity.RESULT_OK, good);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unity().contains("{\"event_name\":\"PaymentTransactionPurchased\"}"));
		assertEquals("gem", plugin.GetProductID("order-1"));
	}
}
