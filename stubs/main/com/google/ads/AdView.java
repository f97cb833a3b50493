/*
 * Stand-in for the ad SDK's AdView (the ad service is not served here). It holds only what
 * MainActivity2 calls: destroy(), which releases nothing because no ad is ever loaded.
 */
package com.google.ads;

public class AdView {

	public void destroy() {
	}
}
