/*
 * Wraps the Google Play In-App Billing service for a Unity game. It binds to the billing service,
 * loads details for registered product IDs, starts purchase flows, keeps a list of owned purchases
 * that have not been consumed, and consumes them, reporting outcomes to Unity as JSON events. The
 * expected order is AddProductID calls, then BindService. Once the service connects,
 * requestProductsInfo calls getSkuDetails and then updateOwnedProductInfo on a worker thread, and
 * both post their results to the main looper, where products and ownedProducts are replaced.
 * BuyProduct needs loaded product details, OnBuyProductResult takes the flow's result and
 * refreshes ownership, and the order-ID lookups and ConsumePurchase read that refreshed list.
 */
package com.calvotor.srzero.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.calvotor.srzero.SrzeroAppActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bulk replacements of products and ownedProducts run inside Runnables posted to the main
 * looper, while all activity access goes through the static SrzeroAppActivity.currentActivity.
 */
public class InAppBillingPlugin {

	//=========================================================================
	// 定数
	//=========================================================================

	private static final String DelegatorClassName = "Main";
	/**
	 * Events go to the method OnDelegateHandler on the Unity GameObject named Main, as a JSON
	 * string whose event_name field tells Unity which kind of event it is.
	 */
	private static final String DelegatorFuncName = "OnDelegateHandler";

	/**
	 * ERROR CODE : Failure to consume since item is not owned.
	 */
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * ERROR CODE : You already own the item. Instead of attempting to purchase
	 * it again, your app may want to consume the item to make it available for
	 * purchase again.
	 */
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * ERROR CODE : Fatal error during the API action
	 */
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * ERROR CODE : Failure to purchase since item is not available for sale.
	 */
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/**
	 * ERROR CODE : Invalid arguments provided to the API. This error can also
	 * indicate that the application was not correctly signed or properly set
	 * up for in-app billing in Google Play, or does not have the necessary
	 * permissions in its manifest.
	 */
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	/**
	 * ERROR CODE : Billing API version is not supported for the type requested
	 */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * RETURN CODE : User pressed back or canceled a dialog
	 */
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * RETURN CODE : Success
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * GetSkuDetails に渡すプロダクトIDリストの KEY
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * GetSkuDetails 用のアイテムタイプリストの KEY
	 */
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * GetSkuDetails API用 type を表す
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * GetSkuDetails API用のレスポンスが格納される KEY
	 */
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	/**
	 * GetBuyIntent API用の PendingIntent が格納される KEY
	 */
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	/**
	 * In-App Billing APIのレスポンス内容で、 課金処理の成功などのレスポンスコード情報が格納される KEY
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * ログ表示・ログフィルタ用
	 */
	private static final String LOG_TAG = "IAB";

	/**
	 * ログ表示on/offスイッチ
	 */
	private static final boolean DEBUG_LOG = true;

	/**
	 * GetPurchases API用のレスポンスが格納される KEY
	 */
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	/**
	 * This list runs parallel to the purchase data list: the signature at index i belongs to the
	 * purchase data at index i, and updateOwnedProductInfo relies on that when pairing them.
	 */
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * GetPurchases のレスポンスに含まれる継続トークンの KEY
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * intent extra("INAPP_PURCHASE_DATA")
	 * is a JSON structure that represents the purchase information.
	 */
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/**
	 * intent extra ("INAPP_DATA_SIGNATURE") is the signature for the
	 * purchase information.
	 */
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * 登録したプロダクトIDと、取得したプロダクト情報の対応
	 */
	private Map<ProductID, ProductInfo> products;

	/**
	 * consume されていない所有アイテムの情報
	 */
	private List<OwnedProductInfo> ownedProducts;

	/**
	 * Google Play Billing サービスへ接続したインタフェース。 ここを起点にIAB APIsを利用する。
	 */
	private IInAppBillingService iabService;

	/**
	 * Google Play Billing サービスとの接続
	 */
	private ServiceConnection serviceConnection;

	/**
	 * No binding exists yet, and iabService stays null until onServiceConnected runs, so
	 * BindService must come before any method that calls the service.
	 */
	public InAppBillingPlugin() {
		// 初期化
		products = new HashMap<ProductID, ProductInfo>();
		ownedProducts = new ArrayList<OwnedProductInfo>();
		serviceConnection = null;

	}


	public static boolean IsBillingAvailable() {

		PackageManager packageManager = SrzeroAppActivity.currentActivity.getPackageManager(); // Package情報にアクセス
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); // コンポーネント特定のための検索情報(Intent) 今回はgoogle playのIPC向け
		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0); //指定した Intent を処理する できるサービスの一覧を取得
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
}

	/*
	 * IInAppBillingServiceを呼ぶための接続子(ServiceConnection)を生成する。
	 */
	public void BindService() {
		// The connection is reused only when both the binding and the service interface exist; a
		// binding whose service disconnected (iabService cleared by onServiceDisconnected) is
		// released and rebuilt.
		if (serviceConnection != null && iabService != null) {
			// コネクションあるのでconnectionのアクティベート要求だけ
			logDebug("BindService() : service already connected. call requestProductsInfo()");
			// With the service already connected, only the catalogue and ownership refresh is
			// repeated, so calling BindService again after new AddProductID calls reloads details.
			requestProductsInfo();
		} else {
			// コネクション必要なので生成
			if (serviceConnection != null) {
				// コネクションはあるけどIInAppBillingService参照がnullなので、
				// 再生成するためにもいったんコネクション開放
				logDebug("BindService() : unbind serviceConnection to rebind service.");
				// Unbinding first keeps the old connection from staying registered with the
				// activity once the field is overwritten below.
				SrzeroAppActivity.currentActivity.unbindService(serviceConnection);
			}
			logDebug("BindService() : create ServiceConnection");
			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName compName,
						IBinder binder) {
					logDebug("onServiceConnected");
					// The raw binder becomes the AIDL interface, and the catalogue request starts
					// at once, so the IDs registered before this point are the ones fetched.
					iabService = IInAppBillingService.Stub.asInterface(binder);
					requestProductsInfo();
				}

				@Override
				public void onServiceDisconnected(ComponentName compName) {
					// Only the interface is cleared and serviceConnection stays set, which is the
					// half-connected state BindService detects in order to rebind.
					iabService = null;
					logDebug("onServiceDisconnected");
				}
			};

			// コネクション生成後に、bindServiceを呼んでGoogle Play Billingと接続する
			Intent serviceIntent = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			// Restricting the intent to the Play Store package keeps the bind from resolving to
			// any other app declaring the same action.
			serviceIntent.setPackage("com.android.vending");
			// BIND_AUTO_CREATE starts the service if needed; the connection arrives
			// asynchronously, so this method returns before iabService is set.
			SrzeroAppActivity.currentActivity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		logDebug("BindService done.");
	}

	// AppActivityのonDestroyに対応するstore側処理
	public void OnDestroy() {
		// clean up the service
		if (serviceConnection != null) {
			// Setting the field to null after unbinding makes the next BindService build a fresh
			// connection rather than reuse this one.
			SrzeroAppActivity.currentActivity.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	// productsに追加 StringをProductIDでラップして利用
	public void AddProductID(String productID) {
		// The wrapper gives value-based equality, so the same string maps to the same key. A new
		// ID maps to null until getSkuDetails fills it in, and a duplicate ID leaves the existing
		// entry and any loaded details untouched.
		ProductID id = new ProductID(productID);
		if (!products.containsKey(id)) {
			products.put(id, null);
		}
    }

	// productsをクリア
	public void ClearProductID() {
		// Removes both the IDs and their loaded details, so a following refresh requests an empty
		// ID list.
		products.clear();
    }

	/**
	 * Each of these three getters returns null both for an unregistered ID and for a registered ID
	 * whose details have not been loaded yet.
	 */
	public String GetProductPrice(String productID) {
		ProductInfo p = getProductInfo(productID);
		return (p!=null) ? p.Price : null;
    }

	public String GetProductTitle(String productID) {
		ProductInfo p = getProductInfo(productID);
		return (p!=null) ? p.Title : null;
    }

	public String GetProductContent(String productID) {
		ProductInfo p = getProductInfo(productID);
		return (p!=null) ? p.Description : null;
    }

	public String GetOwnedProductOrderID() {
		// Only the first cached purchase is exposed, or null when none is cached. After
		// ConsumePurchase removes that purchase, the next cached one moves to index 0.
		return (ownedProducts.size() > 0) ? ownedProducts.get(0).OrderID : null;
	}

	/**
	 * IInAppBillingService#getBuyIntent で取得した購入画面を起動する。
	 */
	public void BuyProduct(final String productID) {
		// 取得済みのプロダクト情報か確認
		final ProductInfo info = getProductInfo(productID);
		// A product without loaded details cannot be bought, because its price is needed as the
		// developer payload; the failure event carries the product ID as transaction_id.
		if (info == null) {
			UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
		} else {
			// Posting to the main looper runs getBuyIntent and the activity launch on the UI
			// thread; the caller's thread only queues the work.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The first argument 3 is the billing API version. The price string is sent as
					// the developer payload and comes back in the purchase JSON's developerPayload
					// field, which OwnedProductInfo stores.
					try {
						// developerPayload には価格を渡す
						Bundle buyIntentBundle = iabService.getBuyIntent(3, SrzeroAppActivity.currentActivity.getPackageName(), productID, ITEM_TYPE_INAPP, info.Price);

						int response = buyIntentBundle.getInt(RESPONSE_CODE);

						logDebug("BuyProduct responseCode : " + response);
						if (response == BILLING_RESPONSE_RESULT_OK) {

							// The PendingIntent opens the Play purchase screen, and
							// BUY_PRODUCT_REQUEST identifies this flow when the result comes back
							// to the activity.
							PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT); // 「BUY_INTENT」
							SrzeroAppActivity.currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), SrzeroAppActivity.BUY_PRODUCT_REQUEST, new Intent(), 0, 0,
									0);
							// startIntentSenderForResult 時に指定した requestCode が onActivityResult
							// にそのまま返ってくる。
						} else {
							// Any non-zero code ends here, including 7 for an item that is already
							// owned, and is reported to Unity as a failed transaction.
							UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
						}
					} catch (RemoteException e) {
						logError(e.toString());
						UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
					} catch (IntentSender.SendIntentException e) {
						logError(e.toString());
						UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
					} catch (NullPointerException e) {
						// A null iabService ends here and is only logged, so no event is sent to
						// Unity in that case.
						logError(e.toString());
					}
				}
			});
		}
	}

	/**
	 * Failure events carry an empty transaction_id, since nothing here keeps the product ID that
	 * BuyProduct was given.
	 */
	public void OnBuyProductResult(final int resultCode, final Intent data) {
		logDebug("OnBuyProductResult resultCode : " + resultCode);

		if (data == null) {
			logError("OnBuyProductResult : data is null");
			UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + "" + "\"}");
		} else {
			try {
				// A missing RESPONSE_CODE extra defaults to 0, which counts as OK, so the outcome
				// then rests on resultCode alone.
				int response = data.getIntExtra(RESPONSE_CODE, 0);

				logDebug("OnBuyProductResult responseCode : " + response);

				// The activity result is checked before the billing code, so a cancelled dialog
				// reports failure even when the extras claim success.
				if (resultCode != Activity.RESULT_OK) {
					logError("OnBuyProductResult resultCode NG(" + resultCode + ")");
					UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + "" + "\"}");
				} else if (response != BILLING_RESPONSE_RESULT_OK) {
					logError("OnBuyProductResult responseCode NG(" + response + ")");
					UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + "" + "\"}");
				} else {
					String inAppPurchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
					String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
					logDebug(inAppPurchaseData);
					// The data is next parsed into an OwnedProductInfo and then discarded;
					// building it only checks that all required JSON fields exist, and a
					// JSONException jumps to the failure event.
					logDebug(dataSignature);
					// 購入データが解析できるか確認する (不正なら JSONException)
					new OwnedProductInfo(inAppPurchaseData, dataSignature);
					logDebug("OnBuyProductResult dataSignature : " + dataSignature);
					// 購入したアイテムの所有状態を更新
					updateOwnedProductInfo(this, new Handler(Looper.getMainLooper()));
					// Purchased is sent while the owned-list update is still queued on the main
					// looper, so the new order ID becomes visible to GetOwnedProductOrderID only
					// after that posted Runnable has run.
					UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionPurchased\"}");
				}
			} catch (JSONException e) {
				logError("OnBuyProductResult : throws JSONException");
				UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + "" + "\"}");
			}
		}
	}

	// orderIDに紐づく所有アイテムを消費する
	public void ConsumePurchase(String orderID) {
		// Only order IDs in the cached owned list can be consumed; an unknown ID is logged and
		// nothing is sent to Unity.
		OwnedProductInfo info = getOwnedProductInfo(orderID);
		if (info == null) {
			logError("consumePurchase unknown orderID : " + orderID);
		} else {
			try {
				logDebug("ConsumePurchase start. orderID : " + orderID);
				// Consumption is keyed by the purchase token, not the order ID, and this IPC call
				// blocks the calling thread until Play answers.
				int response = iabService.consumePurchase(3, SrzeroAppActivity.currentActivity.getPackageName(), info.PurchaseToken);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logError("consumePurchase failed. orderID : " + orderID);
				} else {
					// The cached entry is dropped only on a 0 response, so a failed consume leaves
					// the order listed and it can be retried with the same ID.
					removeOwnedProductInfo(info);
					logDebug("consumePurchase done. orderID : " + orderID);
				}
			} catch (RemoteException e) {
				logError("consumePurchase failed with RemoteException. orderID : " + orderID);
			}
		}
    }

	public String GetProductID(String orderID) {
		String ret = null;
		// Like the three lookups below, this searches ownedProducts by order ID and logs and
		// returns null when none matches. Purchases without an orderId all share the ID SANDBOX,
		// so among those only the first listed is found.
		OwnedProductInfo info = getOwnedProductInfo(orderID);
		if (info == null) {
			logError("GetProductID unknown orderID : " + orderID);
		} else {
			logDebug("GetProductID found productID : " + info.ID);
			ret = info.ID.toString();
		}
		return ret;
	}

	/*
	 * 所有アイテムのpurchaseTokenを返します。 存在しないorderIDの場合エラーログとnullを返します。
	 */
	public String GetPurchaseToken(String orderID) {
		String ret = null;
		OwnedProductInfo info = getOwnedProductInfo(orderID);
		if (info == null) {
			logError("GetPurchaseToken unknown orderID : " + orderID);
		} else {
			logDebug("GetPurchaseToken found purchaseToken : " + info.PurchaseToken);
			ret = info.PurchaseToken;
		}

		return ret;
	}

	/**
	 * 注文が発生したときの取引に関する情報をかえします
	 * inAppPurchaseData
	 */
	public String GetInAppPurchaseData(String orderID) {
		String ret = null;
		OwnedProductInfo info = getOwnedProductInfo(orderID);
		if (info == null) {
			logError("GetInAppPurchaseData unknown orderID : " + orderID);
		} else {
			logDebug("GetInAppPurchaseData found InAppPurchaseData : " + info.InAppPurchaseData);
			ret = info.InAppPurchaseData;
		}

		return ret;
	}

	// orderIDから所有アイテムのsignatureをかえします
	public String GetSignature(String orderID) {
		String ret = null;
		OwnedProductInfo info = getOwnedProductInfo(orderID);
		if (info == null) {
			logError("GetPurchaseToken unknown orderID : " + orderID);
		} else {
			logDebug("GetSignature found Signature : " + info.Signature);
			ret = info.Signature;
		}

		return ret;
	}

	/**
	 * getSkuDetails で取得したプロダクト情報
	 */
	public class ProductInfo {

		public final ProductID ID;
		public final String Price;
		public final String Type;
		public final String Title;
		public final String Description;

		/**
		 * If productId, type, price, title or description is missing, a JSONException is thrown
		 * and requestProductsInfo skips that product, leaving it absent from products.
		 */
		public ProductInfo(JSONObject productInfoJson) throws JSONException {
			ID = new ProductID(productInfoJson.getString("productId")); // プロダクトID
			Type = productInfoJson.getString("type");
			// Price keeps the display string from the details JSON, and BuyProduct also sends it
			// as the developer payload.
			Price = productInfoJson.getString("price");
			Title = productInfoJson.getString("title");
			Description = productInfoJson.getString("description");
		}
	}

	/**
	 * 所有しているプロダクトの購入情報。
	 * consumePurchase に使う purchaseToken を保持する。
	 */
	public class OwnedProductInfo {

		public final ProductID ID;
		public final String OrderID;
		public final String PurchaseTime;
		public final String PurchaseState;
		public final String DeveloperPayload;
		public final String PurchaseToken;

		public final String InAppPurchaseData;
		public final String Signature;

		/**
		 * The raw JSON and its signature are kept alongside the parsed fields, so
		 * GetInAppPurchaseData and GetSignature return the exact strings Play signed.
		 */
		public OwnedProductInfo(String iapDataValue, String signature) throws JSONException {
			InAppPurchaseData = iapDataValue;
			JSONObject iapData = new JSONObject(iapDataValue);
			if (iapData.has("orderId")) {
				OrderID = iapData.getString("orderId");
			} else {
				// A purchase without an orderId field gets the fixed order ID SANDBOX, so lookups
				// and removal by order ID still have a key to match.
				OrderID = "SANDBOX";
			}
			ID = new ProductID(iapData.getString("productId"));
			PurchaseToken = iapData.getString("purchaseToken");
			// getString also accepts numeric values such as purchaseTime and purchaseState and
			// returns them as text.
			PurchaseTime = iapData.getString("purchaseTime");
			PurchaseState = iapData.getString("purchaseState");
			DeveloperPayload = iapData.getString("developerPayload");
			Signature = signature;//署名データ入れておく
		}
	}

	/**
	 * ProductID専用クラス
	 */
	private class ProductID {

		private final String value;

		public ProductID(String productID) {
			value = productID;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * equals and hashCode both use the wrapped string, which is what makes two wrappers of the
		 * same ID act as one HashMap key.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if (o instanceof ProductID) {
				ProductID id = (ProductID) o;
				ret = value.equals(id.value);
			}
			return ret;
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}
	}

	/**
	 * productIDからproductInfoをかえします
	 */
	private ProductInfo getProductInfo(String productID) {
		ProductID id = new ProductID(productID);
		// An unknown ID and a registered ID without details both come back as null.
		if (products.containsKey(id)) {
			return products.get(id);
		} else {
			return null;
		}
	}

	/**
	 * 所有しているプロダクトリストからorderIDに対応するOwnedProductInfoをかえします。
	 * 存在しないorderIDの場合nullをかえします。
	 */
	private OwnedProductInfo getOwnedProductInfo(String orderId) {
		OwnedProductInfo ret = null;
		for (OwnedProductInfo info : ownedProducts) {
			// The search stops at the first match, and the list keeps the order of the last
			// getPurchases response.
			if (info.OrderID.equals(orderId)) {
				ret = info;
				break;
			}
		}
		return ret;
	}

	/**
	 * OwnedProductInfoを所有リストから削除します。
	 * 存在しないorderIDの場合なにもしません。
	 */
	private void removeOwnedProductInfo(OwnedProductInfo ownedProductInfo) {
		for (int i = 0; i < ownedProducts.size(); i++) {
			OwnedProductInfo info = ownedProducts.get(i);
			// Entries are matched by order ID rather than by object identity, so an entry rebuilt
			// by a newer refresh is still found. Breaking right after remove(i) avoids iterating
			// over the shifted indices.
			if (info.OrderID.equals(ownedProductInfo.OrderID)) {
				ownedProducts.remove(i);
				logDebug("removeOwnedProductInfo : remove orderID " + ownedProductInfo.OrderID);
				break;
			}
		}
	}

	/**
	 * productsに登録された product のItem情報のリクエスト。
	 */
	private void requestProductsInfo() {

		logDebug("requestProductsInfo() called.");

		// This Handler is tied to the main looper whatever thread calls the method, so both posted
		// updates run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		// getSkuDetails and getPurchases are blocking IPC calls, so they run on a new thread
		// rather than the caller's.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					logDebug("requestProductsInfo(): Thread start.");

					// リクエストするプロダクトID群
					final ArrayList<String> requestProductInfoList = new ArrayList<String>();
					// Every registered ID is requested, including IDs whose details are already
					// loaded.
					for (Map.Entry<ProductID, ProductInfo> p : products.entrySet()) {
						logDebug("request product info : " + p.getKey());
						requestProductInfoList.add(p.getKey().toString());
					}

					// getSkuDetails に渡すパラメータ
					Bundle param = new Bundle();
					param.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, requestProductInfoList);

					String packageName = SrzeroAppActivity.currentActivity.getPackageName();
					logDebug("package name : " + packageName);
					Bundle skuDetails = iabService.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, param);


					int response = skuDetails.getInt(RESPONSE_CODE);
					logDebug("getSkuDetails returns " + response);
					// A non-zero code reports ProductsRequestInvalid and skips the ownership
					// refresh entirely.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						JSONObject jsonWriter = new JSONObject();
						jsonWriter.put("event_name", "ProductsRequestInvalid");
						UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, jsonWriter.toString());
					} else {
						final ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

						// UIスレッドで products を更新し、完了を通知
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Clearing and refilling drops every registered ID that Play did
								// not return. For example, if IDs a and b were requested and only
								// a came back, b disappears and later refreshes request only a.
								products.clear(); // 一旦 products をクリア
								for (String thisResponseJson : responseList) {
									try {
										ProductInfo info = new ProductInfo(new JSONObject(thisResponseJson));
										products.put(info.ID, info);
										logDebug("res ID : " + info.ID);
										logDebug("res Title : " + info.Title);
										logDebug("res Price : " + info.Price);
										logDebug("res Type : " + info.Type);
										logDebug("res Description : " + info.Description);
									} catch (JSONException e) {
									}
								}
								logDebug("event_name : ProductRequestCompleted -> " + DelegatorClassName + "." + DelegatorFuncName);
								// Completed is sent only after the map has been rebuilt.
								UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"ProductsRequestCompleted\"}");
							}
						});
						// The refresh runs on this worker thread right after the catalogue update
						// is posted; its own Runnable goes to the same looper and is applied after
						// the products rebuild. A failed refresh sends ProductsRequestInvalid even
						// though ProductsRequestCompleted has been or will be sent.
						boolean isSuccess = updateOwnedProductInfo(InAppBillingPlugin.this, handler);
						if(!isSuccess) {
							UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"ProductsRequestInvalid\"}");
						}
					}

				} catch (RemoteException | JSONException e) {
					// RemoteException comes from getSkuDetails; JSONException can only come from
					// building the error event above, since parse errors are caught inside the
					// posted Runnable.
					UnityPlayer.UnitySendMessage(DelegatorClassName, DelegatorFuncName, "{\"event_name\":\"ProductsRequestInvalid\"}");
				}
			};
		}).start();
	}

	/**
	 * 自分自身 (this) に対して実行する
	 * 所有しているアイテムの情報更新
	 * 成功したらtrueを返す
	 */
	private static boolean updateOwnedProductInfo(final InAppBillingPlugin self, Handler handler) {
		// The method is static and takes the instance explicitly, so both the worker thread and
		// OnBuyProductResult can call it; self.new creates the inner OwnedProductInfo for that
		// instance.
		boolean rc = false;
		Bundle ownedItems;
		try {
			// A null continuation token asks Play for the first page of owned in-app purchases.
			ownedItems = self.iabService.getPurchases(3, SrzeroAppActivity.currentActivity.getPackageName(), ITEM_TYPE_INAPP, null);
			// ここで処理待ちとなる

		} catch (RemoteException e) {
			logError("updateOwnedProductInfo : failed with RemoteException");
			return rc;
		}

		int response = ownedItems.getInt(RESPONSE_CODE);
		logDebug("getPurchases returns " + response);
		// The lists are read on this thread but applied on the main looper; a non-zero code
		// returns false without touching the cached list.
		if (response == BILLING_RESPONSE_RESULT_OK) {

			final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST); // 「INAPP_PURCHASE_DATA_LIST」

			final ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST); // 「INAPP_DATA_SIGNATURE_LIST」

			handler.post(new Runnable() { // Handlerのpost()メソッドにより処理を追加

				@Override
				public void run() {
					//新しく受け取った情報にupdateするので一旦clear
					self.ownedProducts.clear();
					// After the clear, the list holds exactly the entries parsed here, so consumed
					// purchases drop out and new ones appear. Entries with invalid JSON are
					// skipped, and each entry is paired with the signature at the same index.
					for (int i = 0; i < purchaseDataList.size(); i++) {
						try {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);

							OwnedProductInfo info = self.new OwnedProductInfo(purchaseData, signature);
							self.ownedProducts.add(info);
							logDebug("owned orderId : " + info.OrderID);
							logDebug("owned productID : " + info.ID);
							logDebug("owned purchaseTime : " + info.PurchaseTime);
							logDebug("owned purchaseState : " + info.PurchaseState);
							logDebug("owned developerPayload : " + info.DeveloperPayload);
							logDebug("owned purchaseToken : " + info.PurchaseToken);
							logDebug("owned signature : " + info.Signature);
						} catch (JSONException e) {
						}
					}
					logDebug("updateOwnedProductInfo done.");
				}
			});

			// true means only that the query succeeded; the cached list changes later, when the
			// posted Runnable runs.
			rc = true;
		}
		return rc;
	}

	/**
	 * DEBUG_LOG is a compile-time constant, so setting it to false silences all three helpers;
	 * debug messages are written at info level.
	 */
	private static void logDebug(String message) {
		if (DEBUG_LOG)
			Log.i(LOG_TAG, message);
	}

	private static void logError(String message) {
		if (DEBUG_LOG)
			Log.e(LOG_TAG, message);
	}

	private static void logWarn(String message) {
		if (DEBUG_LOG)
			Log.w(LOG_TAG, message);
	}

}
