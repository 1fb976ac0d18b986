package com.calvotor.sgn.appmodulekit;

import android.content.Intent;

/**
 * Returns true when the callback claims the result, so AppModuleHook stops there.
 */
public interface CallbackHandleActivityResult {
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
