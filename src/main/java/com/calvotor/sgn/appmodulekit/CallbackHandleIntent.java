/*
 * Callback for modules that react to an intent delivered to the activity.
 */
package com.calvotor.sgn.appmodulekit;

import android.content.Intent;

public interface CallbackHandleIntent {
	void handleIntent(Intent intent);
}
