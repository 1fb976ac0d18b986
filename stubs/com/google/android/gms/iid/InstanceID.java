/*
 * Tokens are random UUIDs kept on the device, unlike Google Play services, which gets them from
 * Google's servers.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' client: a token made on the device for each sender and scope,
 * kept until deleteToken.
 */
public class InstanceID {
	private final SharedPreferences tokens;

	private InstanceID(Context context) {
		tokens = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty())
			throw new IOException("INVALID_PARAMETERS");
		String key = authorizedEntity + "|" + scope;
		if (!tokens.contains(key))
			tokens.edit().putString(key, UUID.randomUUID().toString()).apply();
		return tokens.getString(key, null);
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		tokens.edit().remove(authorizedEntity + "|" + scope).apply();
	}
}
