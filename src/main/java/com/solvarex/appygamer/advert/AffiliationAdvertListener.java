/*
 * Callback pair through which an AffiliationAdvertView reports a load success or failure.
 */
package com.solvarex.appygamer.advert;

public interface AffiliationAdvertListener {
	void onSuccess(AffiliationAdvertView advert);
	void onFailure(AffiliationAdvertView advert);
}
