/*
 * Stand-in for the ads SDK, which is not served here: only the members this app calls.
 * There is no ad server, so nothing ever loads.
 */
package com.google.android.gms.ads;

public class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}
}
