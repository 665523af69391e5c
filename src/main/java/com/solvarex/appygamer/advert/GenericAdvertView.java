package com.solvarex.appygamer.advert;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvarex.appygamer.BaseActivity;

/**
 * Affiliation advert given as HTML code in the advert's first field, shown in a JavaScript-enabled
 * WebView; its links open in the browser.
 */
public class GenericAdvertView extends AffiliationAdvertView {
	private WebView m_adview;

	public GenericAdvertView(Context context) {
		// Loads an affiliation advert whose HTML arrives as the first load argument and renders it
		// in a WebView with JavaScript on. Any link tapped in the page goes to
		// BaseActivity.openBrowser instead of the WebView.
		super(context, 45, "Generic");
		m_adview = new WebView(context);
		m_adview.getSettings().setJavaScriptEnabled(true);
		m_adview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				BaseActivity.openBrowser(getContext(), url, null);
				// Returning true stops the WebView from loading the URL itself.
				return true;
			}
		});
	}

	public static void getDefaultParams(String[] params, int type) {
		params[0] = "<p style=\"text-align:center\">Advert</p>";
		params[1] = null;
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void load(String html, String unused) {
		if (html == null)
			notifyFailure();
		else {
			m_adview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			// Success is reported as soon as the HTML is handed over, without waiting for the page
			// to finish.
			notifySuccess();
		}
	}
}
