/*
 * Passes debug messages straight to Android's Log.d with the given tag.
 */
package com.calvotor.sgn.appmodulekit.debug;

import android.util.Log;

public class DebugLog {
	public static void d(String tag, String msg){
		Log.d(tag, msg);
	}
}
