// Stand-in for the ads service's request (not served on Maven Central): only the calls MainPage makes.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
