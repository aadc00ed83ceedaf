package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

/** Stand-in for the ad service's SDK entry point (see StartAppAd): it only logs the call. */
public class StartAppSDK {

	/**
	 * Keeps neither ID, whereas the StartApp SDK uses them for its ad requests.
	 */
	public static void init(Context context, String developerId, String appId) {
		Log.i(StartAppAd.TAG, "init " + developerId + " " + appId);
	}
}
