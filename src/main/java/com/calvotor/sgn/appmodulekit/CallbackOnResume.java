/*
 * Callback a module implements to run when the activity resumes.
 */
package com.calvotor.sgn.appmodulekit;

public interface CallbackOnResume {
	void onResume();
}
