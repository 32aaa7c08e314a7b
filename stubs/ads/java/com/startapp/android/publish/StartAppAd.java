// Stand-in for the ad SDK, which is not served here: it shows no ads and never stops a job.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	/**
	 * Empty here, unlike StartApp's showAd, which displays an ad.
	 */
	public void showAd() {
	}

	public void loadAd() {
	}
}
