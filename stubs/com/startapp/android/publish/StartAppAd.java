package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the ad service's SDK, which is not rebuilt here: it shows no ad and only logs each
 * call under the tag {@link #TAG}, so that a run can see when the app asks for one.
 */
public class StartAppAd {

	public static final String TAG = "StartAppStub";

	public StartAppAd(Context context) {
		Log.i(TAG, "StartAppAd");
	}

	/**
	 * Ignores both arguments and shows nothing, whereas the StartApp SDK shows a splash screen
	 * over the activity.
	 */
	public static void showSplash(Activity activity, Bundle savedInstanceState) {
		Log.i(TAG, "showSplash");
	}

	public static void showSlider(Activity activity) {
		Log.i(TAG, "showSlider");
	}

	public void showAd() {
		Log.i(TAG, "showAd");
	}

	public void loadAd() {
		Log.i(TAG, "loadAd");
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
	}
}
