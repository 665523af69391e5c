package com.solvarex.appygamer.advert;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solvarex.appygamer.R;

/**
 * What the Google and Yahoo native ads share: cached, served for one hour unless the SDK says
 * otherwise, and marked as sponsored with the AdChoices icon.
 */
abstract class SponsoredNativeAd extends NativeAd {
	SponsoredNativeAd(Context context, int id, String name) {
		super(context, id, name);
	}

	@Override
	public boolean allowCaching() {
		return true;
	}

	@Override
	public boolean isExpired(long time) {
		return System.currentTimeMillis() >= (time + 60 * 60 * 1000);
	}

	@Override
	public String getInformationMessage() {
		return getResources().getString(R.string.edito_sponsored);
	}

	@Override
	public Drawable getInformationIcon() {
		return getResources().getDrawable(R.drawable.ic_adchoices);
	}
}
