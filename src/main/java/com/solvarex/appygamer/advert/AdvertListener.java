/*
 * Callback pair through which an AdvertView reports a load success or failure.
 */
package com.solvarex.appygamer.advert;

public interface AdvertListener {
	void onSuccess(AdvertView advert);
	void onFailure(AdvertView advert);
}
