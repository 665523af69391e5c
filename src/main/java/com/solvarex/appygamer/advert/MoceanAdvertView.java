/*
 * Adapts the Mocean MAST SDK to AdvertView, with one MASTAdView created for every type. load()
 * fills the view's ad request parameter map with zone, size limits, location, app version and
 * keywords, attaches this object as listener and calls update(). onReceivedAd then shows an
 * interstitial when needed and reports success. Banner sizes are kept in dp in m_width and
 * m_height and converted to pixels when requests and layout params are built. Interstitials are
 * never placed in the layout, because getView returns null for them.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.ext.util.Config;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.moceanmobile.mast.ImageView;
import com.moceanmobile.mast.MASTAdView;
import com.moceanmobile.mast.MASTAdViewDelegate;

import java.util.Map;

public class MoceanAdvertView extends AdvertView implements MASTAdViewDelegate.ActivityListener, MASTAdViewDelegate.RequestListener
{
    private MASTAdView m_adview;
    private int m_width;
    private int m_height;

    public MoceanAdvertView(Activity parent, int type)
    {
        super(parent, 27, "Mocean", type);
        // Created before the early return, so type 0 still has a view for interstitial requests
        // but leaves m_width and m_height at 0.
        m_adview = new MASTAdView(parent, type == 0);
        if (type == 0) return;

        switch (getFullType()) {
        case 1:
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Full type 1 takes the whole screen width in dp. A 480 pixel wide screen at density
            // 1.5 gives 480/1.5+0.5=320.5, stored as 320.
            m_width = (int) (metrics.widthPixels / metrics.density + 0.5f);
            m_height = 50;
            break;
        case 3: m_width = 468; m_height = 60; break;
        case 4: m_width = 728; m_height = 90; break;
        case 2: m_width = 300; m_height = 250; break;
        }
    }

    public static void getDefaultParams(String[] params, int type)
    {
        // load does not use params[0]. params[1] is the zone, which load parses as an int.
        params[0] = "unused";
        params[1]  = (type == 0) ? "88269" : (type == 1) ? "156775" : "156778";
    }

    @Override protected View getView()
    {
        // Returning null for interstitials keeps the view out of the layout; they appear through
        // showInterstitial instead.
        return !isInterstitial() ? m_adview : null;
    }

    private void setMinSize(MASTAdView adview, int width, int height)
    {
        // Sizes are stored as strings in the request map, so a later call overwrites the earlier
        // value for the same key.
        adview.getAdRequestParameters().put("min_size_x", "" + width);
        adview.getAdRequestParameters().put("min_size_y", "" + height);
    }

    private void setMaxSize(MASTAdView adview, int width, int height)
    {
        adview.getAdRequestParameters().put("size_x", "" + width);
        adview.getAdRequestParameters().put("size_y", "" + height);
    }

    private void setLocation(MASTAdView adview, Location loc)
    {
        // With no location, any existing lat and long entries are left as they are.
        if (loc != null) {
            adview.getAdRequestParameters().put("lat", "" + loc.getLatitude());
            adview.getAdRequestParameters().put("long", "" + loc.getLongitude());
        }
    }

    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width fills the parent, and height is m_height in pixels. For example, 50 dp at density
        // 2 gives 100.
        int height = (int) (m_height * metrics.density + 0.5f);
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    @Override protected void load(String siteId, String zoneId)
    {
        if (Config.API_LEVEL < 8) {
            Log.w("Mocean", "Android 2.2 required");
            notifyFailure();
        } else {
        // Throws NumberFormatException if the zone is not a decimal integer.
        m_adview.setZone(Integer.parseInt(zoneId));
        m_adview.setUseInternalBrowser(false);
        m_adview.setUpdateInterval(0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The max size always takes the larger of the dp and pixel values and the min size the
        // smaller, since pixels exceed dp only at density 1 or above. A 300 by 250 ad at density 2
        // gets min 300 by 250 and max 600 by 500. At density 0.75 it gets min 225 by 188 and max
        // 300 by 250.
        if (getType() != 0) { // Sets min and max sizes of the ad
            int req_w = (int) (m_width * metrics.density + 0.5f);
            int req_h = (int) (m_height * metrics.density + 0.5f);
            if (getType() == 1) {
                if (metrics.density < 1) setMaxSize(m_adview, m_width, m_height);
                else setMaxSize(m_adview, req_w, req_h);
            } else {
                if (metrics.density < 1) {
                    setMinSize(m_adview, req_w, req_h);
                    setMaxSize(m_adview, m_width, m_height);
                } else {
                    setMinSize(m_adview, m_width, m_height);
                    setMaxSize(m_adview, req_w, req_h);
                }
            }
        } else {
            // For type 0 the limit is the whole screen, again in whichever unit gives the larger
            // numbers.
            int width = (int) (metrics.widthPixels / metrics.density + 0.5f);
            int height = (int) (metrics.heightPixels / metrics.density + 0.5f);
            if (metrics.density < 1) setMaxSize(m_adview, width, height);
            else setMaxSize(m_adview, metrics.widthPixels, metrics.heightPixels);
            // Interstitials use the app's closebox drawable as the close button, shown with no
            // delay.
            m_adview.setCloseButtonCustomDrawable(getResources().getDrawable(R.drawable.closebox));
            m_adview.setCloseButtonDelay(0);
            m_adview.setShowCloseButton(true);
        }
        // The SDK's own location detection is off, so only the location from the base class is
        // sent.
        m_adview.setLocationDetectionEnabled(false);
        setLocation(m_adview, getLocation());

        String version = "" + BaseActivity.getPackageInfo(getContext()).versionCode;
        m_adview.getAdRequestParameters().put("app_version", version);

        if (getKeywords() != null) {
            // Joins at most five keywords with commas, so keywords a through f become "a,b,c,d,e".
            // An empty list still puts an empty string.
            StringBuffer buffer = new StringBuffer(); int i = 0;
            for (String keyword : getKeywords()) {
                if (buffer.length() > 0) buffer.append(',');
                buffer.append(keyword);
                if (++i == 5) break;
            }
            m_adview.getAdRequestParameters().put("keywords", buffer.toString());
        }

        // Listeners are attached before update() starts the request, so its result reaches this
        // object.
        m_adview.setRequestListener(this);
        m_adview.setActivityListener(this);
        m_adview.update();
        }
    }

    public void onReceivedAd(MASTAdView adview)
    {
        Log.d("Mocean", "Ad received");
        // The interstitial is shown only while this view is not destroyed, but success is reported
        // in either case.
        if (isInterstitial() && !isDestroyed()) {
            adview.showInterstitial();
            notifyInterstitialShown();
        }
        notifySuccess();
    }

    public void onFailedToReceiveAd(MASTAdView adview, Exception exception)
    {
        Log.d("Mocean", "Ad failed (" + exception + ")");
        notifyFailure();
    }

    public void onReceivedThirdPartyRequest(MASTAdView adview, Map<String,String> params, Map<String,String> headers)
    {
        // Third-party requests go through the failure path, so they end in notifyFailure.
        onFailedToReceiveAd(adview, new Exception("Third party requests are not supported"));
    }

    public boolean onOpenUrl(MASTAdView adview, String url)
    {
        return false;
    }

    public boolean onCloseButtonClick(MASTAdView adview)
    {
        Log.d("Mocean", "Ad closed");
        // Closing acts only on a live interstitial, and true is returned in every case.
        if (isInterstitial() && !isDestroyed()) {
            adview.closeInterstitial();
            notifyInterstitialHidden();
        }
        return true;
    }

    public void onLeavingApplication(MASTAdView adview)
    {
        // Left empty intentionally
    }

    @Override protected void destroy()
    {
        if (m_adview != null) destroy(m_adview);
    }

    private void destroy(MASTAdView adview)
    {
        // Clears the GIF decoder of each direct ImageView child of the ad view; other children are
        // left alone.
        int count = adview.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = adview.getChildAt(i);
            if (child instanceof ImageView) ((ImageView) child).setImageGifDecoder(null);
        }
    }
}
