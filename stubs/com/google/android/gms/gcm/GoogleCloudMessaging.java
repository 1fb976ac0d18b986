package com.google.android.gms.gcm;

import android.content.Context;

/**
 * Stand-in for Google Play services' client: the messaging entry point and its token scope.
 */
public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}
}
