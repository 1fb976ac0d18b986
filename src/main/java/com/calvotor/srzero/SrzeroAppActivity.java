package com.calvotor.srzero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.config.DefinitionFactory;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.calvotor.srzero.purchase.InAppBillingPlugin;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity Android starts. It joins the modules: AppModuleHook hands the lifecycle, intents and
 * activity results to the registered callbacks, and the billing plug-in gets its buy results.
 */
public class SrzeroAppActivity extends UnityPlayerActivity {
	/** Request code with which InAppBillingPlugin.BuyProduct starts the buy screen. */
	public static final int BUY_PRODUCT_REQUEST = 10001;

	public static Activity currentActivity;

	/** The billing plug-in that Unity's scripts call. */
	public static final InAppBillingPlugin inAppBillingPlugin = new InAppBillingPlugin();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		AppModuleHook hook = AppModuleHook.Create(this, new DefinitionFactory());
		PnoteHandler.Create(hook);
		hook.onCreate();
		hook.handleIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppModuleHook.Instance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppModuleHook.Instance().onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		AppModuleHook.Instance().handleIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BUY_PRODUCT_REQUEST) {
			inAppBillingPlugin.OnBuyProductResult(resultCode, data);
		} else if (!AppModuleHook.Instance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		inAppBillingPlugin.OnDestroy();
		PnoteHandler.Destroy();
		AppModuleHook.Destroy();
		super.onDestroy();
	}
}
