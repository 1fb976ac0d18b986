/*
 * Callback run at creation with the activity and its definition factory.
 */
package com.calvotor.sgn.appmodulekit;

import android.app.Activity;

public interface CallbackOnCreate {
	void onCreate(Activity activity, DefinitionFactoryInterface defFactory);
}
