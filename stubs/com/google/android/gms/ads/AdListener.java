// Stand-in for the ads service's listener (not served on Maven Central): only the calls MainPage makes.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
