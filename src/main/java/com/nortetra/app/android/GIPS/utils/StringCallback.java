/*
 * Callback that delivers a single string result to its caller.
 */
package com.nortetra.app.android.GIPS.utils;

public interface StringCallback {

	void onResult(String result);
}
