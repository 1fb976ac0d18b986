/*
 * Callback a module implements to run when the activity pauses.
 */
package com.calvotor.sgn.appmodulekit;

public interface CallbackOnPause {
	void onPause();
}
