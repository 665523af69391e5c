package com.solvarex.appygamer.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.android.vending.billing.InAppBillingService;

import java.util.HashSet;

/**
 * The app's side of in-app billing: asks the store and keeps the products bought in the
 * preferences file "billing", which isPurchased reads.
 */
public class BillingClient {

	private final SharedPreferences m_prefs;

	public BillingClient(Context context) {
		m_prefs = Preferences.getSharedPreferences(context, "billing");
	}

	/** Reloads the products bought from the store; listener may be null. */
	public void refresh(BillingListener listener) {
		m_prefs.edit().putStringSet("purchases", new HashSet<String>(InAppBillingService.getPurchases())).apply();
		if (listener != null)
			listener.onSuccess();
	}

	public void purchase(Activity activity, String sku, boolean subscription, BillingListener listener) {
		if (InAppBillingService.purchase(sku, subscription)) {
			HashSet<String> purchases = new HashSet<String>(m_prefs.getStringSet("purchases", new HashSet<String>()));
			purchases.add(sku);
			m_prefs.edit().putStringSet("purchases", purchases).apply();
			listener.onSuccess();
		} else {
			listener.onFailure("Purchase not completed");
		}
	}

	public boolean isPurchased(String sku) {
		return m_prefs.getStringSet("purchases", new HashSet<String>()).contains(sku);
	}
}
