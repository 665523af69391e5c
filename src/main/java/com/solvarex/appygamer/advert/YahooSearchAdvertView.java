package com.solvarex.appygamer.advert;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.yahoo.search.ads.SearchAdView;

/**
 * Yahoo search ads under an article. The first field is the search text (the article's first plain
 * tag, see NewsAdapterNormal); without one there is nothing to request.
 */
public class YahooSearchAdvertView extends AffiliationAdvertView implements SearchAdView.Listener {
	private static final String LOG = "YahooSearch";

	private SearchAdView m_adview;

	public YahooSearchAdvertView(Context context) {
		super(context, 52, "Yahoo");
		m_adview = new SearchAdView(context);
		m_adview.setListener(this);
	}

	public static void getDefaultParams(String[] params, int type) {
		params[0] = "news";
		params[1] = null;
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void load(String query, String unused) {
		if (query == null)
			notifyFailure();
		else
			m_adview.loadAds(query);
	}

	@Override
	public void onAdsLoaded(SearchAdView view, int count) {
		Log.d(LOG, "Ads loaded (" + count + ")");
		if (count > 0)
			notifySuccess();
		else
			notifyFailure();
	}

	@Override
	public void onAdsFailed(SearchAdView view, int errorCode) {
		Log.d(LOG, "Ads failed (error=" + errorCode + ")");
		notifyFailure();
	}
}
