// Stand-in for the Smart AdServer SDK: interstitial; a load shows a plain full-screen placeholder, expanded until a tap hides it.
package com.smartadserver.android.library;

import android.content.Context;
import android.content.DialogInterface;

import com.smartadserver.android.library.ui.SASAdView;

import placeholder.Placeholder;

public class SASInterstitialView extends SASAdView {
	public SASInterstitialView(Context context) {
		super(context);
	}

	@Override
	protected void show() {
		Placeholder.show(getContext(), makePlaceholder(), new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				fireState(StateChangeEvent.VIEW_HIDDEN);
			}
		});
		fireState(StateChangeEvent.VIEW_EXPANDED);
	}
}
