package com.solvarex.appygamer;

import android.os.Bundle;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;

/**
 * Shows one interstitial from the adverts in arg0, answering RESULT_OK once it was shown and
 * closed, -2 when none could be shown, RESULT_CANCELED when left with back. The splash screen
 * extends it to show its own interstitial.
 */
public class InterstitialActivity extends BaseActivity {
	// Interstitials left to skip: after one is shown, the next "interstitial_capping" - 1 are.
	private static int CAPPING = 0;
	private boolean m_capping = false;
	private boolean m_shown = false;
	private boolean m_closed = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		setContentView(R.layout.interstitial);
		if (!setupAdvert(R.id.interstitial, (ArrayList<Advert>) args[0], null, false))
			interstitialClosed();
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		// An interstitial that pauses this screen is closed when it resumes it.
		if (restart && m_shown)
			interstitialClosed();
	}

	protected void initCapping() {
		m_capping = CAPPING > 0;
		if (m_capping)
			CAPPING--;
	}

	@Override
	public boolean setupAdvert(int id, ArrayList<Advert> adverts, ArrayList<Tag> tags, boolean keep) {
		return !m_capping && super.setupAdvert(id, adverts, tags, keep);
	}

	/**
	 * An interstitial that closes by itself (autoclose) leaves this screen at once.
	 */
	void interstitialShown(boolean autoclose) {
		m_shown = true;
		if (getClass() == InterstitialActivity.class)
			VideoActivity.resetCapping();
		else
			CAPPING = API.getInt("interstitial_capping") - 1;
		onInterstitialShown();
		if (autoclose)
			interstitialClosed();
	}

	void interstitialClosed() {
		if (!m_closed) {
			m_closed = true;
			onInterstitialClosed();
		}
	}

	protected void onInterstitialShown() {}

	protected void onInterstitialClosed() {
		setResult(m_shown ? RESULT_OK : -2);
		finish();
	}
}
