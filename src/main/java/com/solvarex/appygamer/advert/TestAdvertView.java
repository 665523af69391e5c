/*
 * Builds one yellow TextView in the constructor and relabels it on every load with the advert type
 * name and the ad space id. A banner shows it through getView. An interstitial puts it in a new
 * full-screen dialog, reports shown at once, and reports hidden from the dialog's dismiss
 * listener.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Test advert of the developer options: a plain box naming the advert type, or for an
 * interstitial a full-screen box closed by a tap. It always loads.
 */
public class TestAdvertView extends AdvertView {
	private TextView m_adview;

	public TestAdvertView(Activity activity, int type) {
		super(activity, 99, "Test", type);
		m_adview = new TextView(activity);
		m_adview.setGravity(Gravity.CENTER);
		m_adview.setTextColor(Color.BLACK);
		m_adview.setBackgroundColor(Color.YELLOW);
		// 50dp rounded to whole pixels, so density 3.0 gives 150 px.
		m_adview.setMinHeight((int) (50 * getResources().getDisplayMetrics().density + 0.5f));
	}

	public static void getDefaultParams(String[] params, int type) {
		// The same values for every type, with no extra.
		params[0] = "test";
		params[1] = null;
	}

	@Override
	protected View getView() {
		// Null for interstitials, whose box is shown in the dialog instead.
		return isInterstitial() ? null : m_adview;
	}

	@Override
	protected void load(String adSpaceId, String extra) {
		m_adview.setText("Test " + AdvertTest.getTypeName(getType()) + " (" + adSpaceId + ")");
		if (isInterstitial()) {
			final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			m_adview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(m_adview);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					notifyInterstitialHidden();
				}
			});
			dialog.show();
			notifyInterstitialShown();
		}
		notifySuccess();
	}
}
