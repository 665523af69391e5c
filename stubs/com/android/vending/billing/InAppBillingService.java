// Stand-in for Google Play's in-app billing service (the store the app buys its subscription
// from). Nothing is ever paid here: a product is owned only when a test's own call set it.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;

public final class InAppBillingService {

	private static final HashSet<String> OWNED = new HashSet<String>();

	private InAppBillingService() {}

	/** For tests only. */
	public static synchronized void setPurchased(String sku, boolean owned) {
		if (owned)
			OWNED.add(sku);
		else
			OWNED.remove(sku);
	}

	public static synchronized ArrayList<String> getPurchases() {
		return new ArrayList<String>(OWNED);
	}

	/** The store takes no payment: the purchase goes through only for a product already owned. */
	public static synchronized boolean purchase(String sku, boolean subscription) {
		return OWNED.contains(sku);
	}
}
