/*
 * Adapts the MoPub SDK to AdvertView. A nonzero type creates a MoPubView banner with auto-refresh
 * off and a pixel size from the full type, while type 0 leaves m_adview null so load() builds a
 * MoPubInterstitial. Load results from either become notifySuccess or notifyFailure. destroy()
 * releases whichever object exists and clears its listeners.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class MoPubAdvertView extends AdvertView implements MoPubView.OnAdFailedListener, MoPubView.OnAdLoadedListener,
    MoPubInterstitial.MoPubInterstitialListener
{
    private int m_width;
    private int m_height;
    private MoPubView m_adview;
    private MoPubInterstitial m_interstitial;

    public MoPubAdvertView(Activity parent, int type)
    {
        super(parent, 17, "MoPub", type);
        if (type == 0) return;

        m_adview = new MoPubView(getActivity());
        m_adview.setFacebookSupported(false);
        m_adview.setAutorefreshEnabled(false);
        m_adview.setOnAdLoadedListener(this);
        m_adview.setOnAdFailedListener(this);

        int width = 0, height = 0;
        // Sizes are in dp and converted below; full types not listed keep 0 by 0. For example, 728
        // by 90 at density 2 gives 1456 by 180.
        switch(getFullType()) {
        case 1: width = 320; height = 50; break;
        case 3: width = 468; height = 60; break;
        case 4: width = 728; height = 90; break;
        case 2: width = 300; height = 250; break;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        m_width = (int) (width * metrics.density + 0.5f);
        m_height = (int) (height * metrics.density + 0.5f);
    }

    public static void getDefaultParams(String[] params, int type)
    {
        // Types 0 and 1 get their own unit id, and every other type falls through to the third.
        params[0] = (type == 0) ? "YOUR_MOPUB_AD_UNIT_ID_0" :
            (type == 1) ? "YOUR_MOPUB_AD_UNIT_ID_1" : "YOUR_MOPUB_AD_UNIT_ID_2"; params[1] = null;
    }

    @Override protected View getView()
    {
        return m_adview;
    }

    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Interstitials fill the parent, while banners use the fixed pixel size from the
        // constructor.
        int width = isInterstitial() ? ViewGroup.LayoutParams.MATCH_PARENT : m_width;
        int height = isInterstitial() ? ViewGroup.LayoutParams.MATCH_PARENT : m_height;
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }

    @Override protected void load(String adUnitId, String unused)
    {
        if (m_adview == null) {
            // Each load replaces m_interstitial with a new instance. OnInterstitialLoaded reads
            // this field, so the callback acts on the latest request.
            m_interstitial = new MoPubInterstitial(getActivity(), adUnitId);
            m_interstitial.setFacebookSupported(false);
            m_interstitial.setListener(this);
            m_interstitial.load();
        } else {
            m_adview.setAdUnitId(adUnitId);
            m_adview.setLocation(getLocation());
            m_adview.loadAd();
        }
    }

    public void OnInterstitialLoaded()
    {
        // Success is reported only when the interstitial is ready and has been told to show.
        // Otherwise the load counts as failure.
        if (m_interstitial.isReady()) {
            Log.d("MoPub", "Ad interstitial ready");
            m_interstitial.show();
            notifySuccess();
        } else {
            Log.d("MoPub", "Ad interstitial not ready");
            notifyFailure();
        }
    }

    public void OnInterstitialFailed()
    {
        Log.d("MoPub", "Ad interstitial failed");
        notifyFailure();
    }

    public void OnAdLoaded(MoPubView adview)
    {
        Log.d("MoPub", "Ad loaded");
        notifySuccess();
    }

    public void OnAdFailed(MoPubView adview)
    {
        Log.d("MoPub", "Ad failed");
        notifyFailure();
    }

    @Override protected void destroy()
    {
        // Each object is destroyed first, and then its listeners are cleared so no late callback
        // reaches this view.
        if (m_interstitial != null) {
            m_interstitial.destroy();
            m_interstitial.setListener(null);
        }
        if (m_adview != null) {
            m_adview.destroy();
            m_adview.setOnAdLoadedListener(null);
            m_adview.setOnAdFailedListener(null);
        }
    }
}
