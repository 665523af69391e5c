// Stand-in for the Smart AdServer SDK: interstitial; a load shows a plain full-screen placeholder, expanded until a tap hides it.
package com.smartadserver.android.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {
	public SASInterstitialView(Context context) {
		super(context);
	}

	@Override
	protected void show() {
		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final TextView placeholder = makePlaceholder();
		placeholder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				fireState(StateChangeEvent.VIEW_HIDDEN);
			}
		});
		dialog.show();
		fireState(StateChangeEvent.VIEW_EXPANDED);
	}
}
