// Stand-in for the ads library's load error, the answer to every load since no ad is ever served.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	public LoadAdError(String message) {
		super(message);
	}
}
