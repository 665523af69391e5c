package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.view.View;

/**
 * Stands in for an advert that cannot be created: it has no view and every request fails, so the
 * next advert of the list is tried.
 */
public class FakeAdvertView extends AdvertView {

	public FakeAdvertView(Activity activity, int type) {
		super(activity, 0, "Fake", type);
	}

	public static void getDefaultParams(String[] params, int type) {
		params[0] = null;
		params[1] = null;
	}

	@Override
	protected View getView() {
		return null;
	}

	@Override
	protected void load(String adSpaceId, String extra) {
		notifyFailure();
	}
}
