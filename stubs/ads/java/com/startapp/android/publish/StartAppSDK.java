// Stand-in for the ad SDK, which is not served here: it shows no ads and never stops a job.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	/**
	 * Does nothing here, unlike StartApp's init, which sets up the SDK with the app ID.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
