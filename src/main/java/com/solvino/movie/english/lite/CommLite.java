package com.solvino.movie.english.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Hooks of the Lite edition: the store page of the paid edition, and the ads.
 */
public class CommLite {
	/** When the last interstitial ad was shown, in ms. */
	static long lastInterstitialAdShowTime = 0;

	/** Opens the store page of the paid edition, whose package is this one's without ".lite". */
	public static void buy(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
				+ context.getPackageName().replace(".lite", "")));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void addAdView(Activity activity) {
		addAdView(activity, "ca-app-pub-0000000000000000/0000000000");
	}

	/** Puts a banner into the screen's banner place, adLayout. */
	public static void addAdView(Activity activity, String unitId) {
		ViewGroup adLayout = (ViewGroup) activity.findViewById(R.id.adLayout);
		if (adLayout == null) return;
		AdView adView = new AdView(activity);
		adView.setAdUnitId(unitId);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
}
