// Stand-in for the G+J EMS SDK's ad view: shows a plain placeholder and reports it loaded.
package de.qualatra.ems.mobile.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import de.qualatra.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.qualatra.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.qualatra.ems.mobile.sdk.controllers.IOnAdSuccessListener;

import java.util.Map;

public class GuJEMSAdView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {

	private IOnAdSuccessListener m_success;

	public GuJEMSAdView(Context context, Map<String, ?> params, String[] keywords, String[] negativeKeywords, int resId) {
		super(context);
		setText("G+J ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		// Always posts success and drops the empty and error listeners; the EMS SDK requests an
		// ad, which can fail.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_success != null) m_success.onAdSuccess();
			}
		});
	}

	public void setOnAdSuccessListener(IOnAdSuccessListener listener) {
		m_success = listener;
	}

	public void setOnAdEmptyListener(IOnAdEmptyListener listener) {}

	public void setOnAdErrorListener(IOnAdErrorListener listener) {}

	@Override
	public void onGlobalLayout() {}
}
