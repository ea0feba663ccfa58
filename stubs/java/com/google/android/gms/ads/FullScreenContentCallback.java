// Stand-in for the ads library's full-screen callback; never called, since no ad is ever served.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}
}
