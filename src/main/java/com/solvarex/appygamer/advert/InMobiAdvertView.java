/*
 * Adapts the InMobi SDK to AdvertView. A nonzero type builds an IMBanner sized from the full type,
 * while type 0 leaves m_adview null so load() requests a fresh IMInterstitial instead. SDK
 * callbacks map onto the base class: request success or failure calls notifySuccess or
 * notifyFailure, and interstitial show and dismiss call notifyInterstitialShown and
 * notifyInterstitialHidden. The null check on m_adview is what picks the interstitial path in
 * load() and skips cleanup in destroy().
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class InMobiAdvertView extends AdvertView implements IMBannerListener, IMInterstitialListener
{
    /**
     * Built once when the class loads, so every log line carries the SDK version in its tag.
     */
    private static final String LOG = "[InMobi]-" + InMobi.getVersion();

    private IMBanner m_adview;
    private int m_width;
    private int m_height;

    public InMobiAdvertView(Activity parent, int type)
    {
        super(parent, 14, "InMobi", type);
        // The SDK is initialized for every type, before any banner or interstitial is created.
        InMobi.initialize(getActivity(), "dummy");
        if (type == 0) return;

        int width = 0, height = 0, adSize = -1;
        // Each listed full type maps to a size in dp and the adSize passed to IMBanner. Any other
        // value leaves 0 by 0 and -1.
        switch(getFullType()) {
        case 1: width = 320; height = 50; adSize = 15; break;
        case 3: width = 468; height = 60; adSize = 12; break;
        case 4: width = 728; height = 90; adSize = 11; break;
        case 2: width = 300; height = 250; adSize = 10; break;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels with rounding. At density 1.5 the 320 by 50 banner becomes 480 by
        // 75, since 480.5 and 75.5 are truncated.
        m_width = (int) (width * metrics.density + 0.5f);
        m_height = (int) (height * metrics.density + 0.5f);
        m_adview = new IMBanner(getActivity(), "dummy", adSize);
        m_adview.setAnimationType(AnimationType.ANIMATION_OFF);
        m_adview.setRefreshInterval(-1);
        m_adview.setIMBannerListener(this);
    }

    public static void getDefaultParams(String[] params, int type)
    {
        params[0] = "YOUR_INMOBI_APP_ID"; params[1] = null; 
    }

    @Override protected View getView()
    {
        return m_adview;
    }

    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Uses the pixel size from the constructor, centered; for type 0 both values are 0.
        return new FrameLayout.LayoutParams(m_width, m_height, Gravity.CENTER);
    }

    @Override protected void load(String appId, String unused)
    {
        // The base class's location is handed to the SDK before either kind of request.
        InMobi.setCurrentLocation(getLocation());
        if (m_adview == null) {
            // A new interstitial is created on every load and not kept in a field, so destroy()
            // has nothing to release for it.
            IMInterstitial interstitial = new IMInterstitial(getActivity(), appId);
            interstitial.setIMInterstitialListener(this);
            interstitial.loadInterstitial();
        } else {
            m_adview.setAppId(appId);
            m_adview.loadBanner();
        }
    }

    public void onBannerRequestSucceeded(IMBanner adview)
    {
        Log.d(LOG, "Ad banner succeeded");
        notifySuccess();
    }

    public void onBannerRequestFailed(IMBanner adview, IMErrorCode errorCode)
    {
        Log.d(LOG, "Ad banner failed (error=" + errorCode + ")");
        notifyFailure();
    }

    public void onShowBannerScreen(IMBanner adview)
    {
        Log.d(LOG, "Ad banner shown");
    }

    public void onDismissBannerScreen(IMBanner adview)
    {
        Log.d(LOG, "Ad banner dismissed");
    }

    public void onBannerInteraction(IMBanner adview, Map<String,String> params)
    {
        // Left empty intentionally
    }

    public void onLeaveApplication(IMBanner adview)
    {
        // Left empty intentionally
    }

    public void onInterstitialLoaded(IMInterstitial adInterstitial)
    {
        // A loaded interstitial is shown and counted as success only in the READY state. Any other
        // state is reported as failure.
        if (adInterstitial.getState() == IMInterstitial.State.READY) {
            Log.d(LOG, "Ad interstitial ready");
            adInterstitial.show();
            notifySuccess();
        } else {
            Log.d(LOG, "Ad interstitial not ready");
            notifyFailure();
        }
    }

    public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode)
    {
        Log.d(LOG, "Ad interstitial failed (error=" + errorCode + ")");
        notifyFailure();
    }

    public void onShowInterstitialScreen(IMInterstitial adInterstitial)
    {
        Log.d(LOG, "Ad interstitial shown");
        notifyInterstitialShown();
    }

    public void onDismissInterstitialScreen(IMInterstitial adInterstitial)
    {
        Log.d(LOG, "Ad interstitial dismissed");
        notifyInterstitialHidden();
    }

    public void onInterstitialInteraction(IMInterstitial adInterstitial, Map<String,String> params)
    {
        // Left empty intentionally
    }

    public void onLeaveApplication(IMInterstitial adInterstitial)
    {
        // Left empty intentionally
    }

    @Override protected void destroy()
    {
        // Stops any pending banner request before destroying the view. For type 0 there is no
        // banner to release.
        if (m_adview != null) {
            m_adview.stopLoading();
            m_adview.destroy();
        }
    }
}
