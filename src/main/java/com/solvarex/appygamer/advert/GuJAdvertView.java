/*
 * Wraps an external ad SDK as an AdvertView. load() either broadcasts an intent to the SDK's
 * interstitial receiver or builds a GuJEMSAdView banner inside a FrameLayout. The SDK's success,
 * empty and error callbacks become the base class's notifySuccess or notifyFailure. For
 * interstitials, callbacks arrive through the static one-slot wrapper _GuJEMSAdListener, so only
 * one interstitial request can be pending at a time. m_layout is created only for a nonzero type,
 * and getView returns null otherwise. destroy() detaches the banner from its view tree observer.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.ext.util.Config;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.solvarex.appygamer.R;

import de.qualatra.ems.mobile.sdk.controllers.InterstitialSwitchReceiver;
import de.qualatra.ems.mobile.sdk.util.SdkUtil;
import de.qualatra.ems.mobile.sdk.views.GuJEMSAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GuJAdvertView extends AdvertView implements GuJEMSAdListener
{
    private FrameLayout m_layout;

    public GuJAdvertView(Activity parent, int type)
    {
        super(parent, 29, "G+J", type);
        // The SDK's utility class is given the application context, not the activity, before any
        // view or intent is built.
        SdkUtil.setContext(parent.getApplicationContext());
        if (type != 0) m_layout = new FrameLayout(getContext());
    }

    /**
     * Fills params[0] with the default zone for the type, picking a tablet or phone value for
     * types 0 and 1, and sets params[1] to null. params needs at least two slots, and any other
     * type leaves it untouched.
     */
    public static void getDefaultParams(String[] params, int type)
    {
        switch (type) {
        case 0:  params[0] = isTablet() ? "16150" : "16146"; params[1] = null; break;
        case 1:  params[0] = isTablet() ? "16148" : "16144"; params[1] = null; break;
        case 2:  params[0] = "16039"; params[1] = null; break;
        }
    }

    @Override protected View getView()
    {
        return m_layout;
    }

    @Override protected void load(String appId, String zoneId)
    {
        // Below API level 8 the request fails at once through notifyFailure, and nothing is sent
        // to the SDK.
        if (Config.API_LEVEL < 8) {
            Log.w("G+J", "Android 2.2 required");
            notifyFailure();
            return;
        }
        // For example, load(baseUrl, "16146") goes on with appId "16146" and zoneId null. Any
        // other value starting with http throws IllegalArgumentException before anything is
        // requested.
        if (appId.startsWith("http")) {
            if (appId.equals(getContext().getString(R.string.baseUrl))) {
                // Only the application's base URL is accepted; the zone then comes as second parameter
                appId = zoneId; zoneId = null;
            } else throw new IllegalArgumentException("Unsupported server URL: " + appId);
        }
        if (zoneId != null) {
            int pos = zoneId.indexOf('/');
            if (pos != -1) {
                String userId = zoneId.substring(0, pos);
                String authString = zoneId.substring(pos + 1);
            }
        }
        if (isInterstitial()) {
            // The wrapper takes the static slot. If an earlier interstitial request has not yet
            // had a callback, its constructor throws IllegalStateException.
            GuJEMSAdListener listener = makeSerializable(this);
            Context context = getContext();
            // Interstitial settings travel as extras of a broadcast to the SDK's
            // InterstitialSwitchReceiver: the zone, a timeout, the flags, and the same wrapped
            // listener for all three outcomes.
            Intent intent = new Intent(context, InterstitialSwitchReceiver.class);
            intent.putExtra("timeout", Integer.valueOf(7000));
            intent.putExtra("ems_uid", Boolean.valueOf(true));
            intent.putExtra("ems_geo", Boolean.valueOf(false));
            intent.putExtra("ems_kw", Boolean.valueOf(false));
            intent.putExtra("ems_nkw", Boolean.valueOf(false));
            intent.putExtra("ems_zoneId", appId);
            intent.putExtra("ems_onAdSuccess", listener);
            intent.putExtra("ems_onAdEmpty", listener);
            intent.putExtra("ems_onAdError", listener);
            getContext().sendBroadcast(intent);
        } else {
            Map<String,String> params = new HashMap<String,String>();
            params.put("as", appId);
            ArrayList<String> keywords = getKeywords();
            // At most five keywords are passed, each URI-encoded. With seven keywords the array
            // holds the first five; with null it is empty.
            String[] _keywords = new String[(keywords != null) ? Math.min(keywords.size(), 5) : 0];
            for (int i = 0; i < _keywords.length; i++) _keywords[i] = Uri.encode(keywords.get(i));

            Activity activity = getActivity();
            // The banner is inflated with the guj_advert layout and given the guj_advert id, and
            // this object receives all three outcomes. Adding it to m_layout makes it visible
            // through getView.
            GuJEMSAdView adview = new GuJEMSAdView(activity, params, _keywords, null, R.layout.guj_advert);
            adview.setId(R.id.guj_advert);
            adview.setOnAdSuccessListener(this);
            adview.setOnAdEmptyListener(this);
            adview.setOnAdErrorListener(this);
            m_layout.addView(adview);
        }
    }

    public void onAdSuccess()
    {
        Log.d("G+J", "Ad success");
        notifySuccess();
    }

    public void onAdEmpty()
    {
        Log.d("G+J", "Ad empty");
        notifyFailure();
    }

    public void onAdError(String error)
    {
        Log.d("G+J", "Ad error (" + error + ")");
        notifyFailure();
    }

    /**
     * Unlike the one-argument form, this logs the exception rather than the error string.
     */
    public void onAdError(String error, Throwable exception)
    {
        Log.d("G+J", "Ad error (" + exception + ")");
        notifyFailure();
    }

    @Override protected void destroy()
    {
        // Only the first child is treated as the banner, since load adds the GuJEMSAdView there;
        // the cast assumes nothing else was added to m_layout.
        if ((m_layout != null) && (m_layout.getChildCount() > 0)) destroy((GuJEMSAdView) m_layout.getChildAt(0));
    }

    private void destroy(GuJEMSAdView adview)
    {
        // The ad view is itself an OnGlobalLayoutListener, and removing it from its view tree
        // observer stops further layout callbacks to it.
        adview.getViewTreeObserver().removeGlobalOnLayoutListener(adview);
    }

    // Wraps a listener so it can be passed to the EMS interstitial receiver

    private static GuJEMSAdListener makeSerializable(GuJEMSAdListener listener)
    {
        return new _GuJEMSAdListener(listener);
    }

    /**
     * NOTE: Only one wrapped listener may exist at a time (kept in a static
     * field), and only the first callback is forwarded to it. Later calls
     * are logged and ignored.
     */
    private static class _GuJEMSAdListener implements GuJEMSAdListener
    {
        /**
         * Holds the listener of the single pending interstitial request. It is set by the
         * constructor and cleared by the first forwarded callback.
         */
        private static GuJEMSAdListener LISTENER;

        public _GuJEMSAdListener(GuJEMSAdListener listener)
        {
            if (LISTENER != null) throw new IllegalStateException("Listener already exists");
            LISTENER = listener; 
        }

        private GuJEMSAdListener getListener()
        {
            // Reads and clears the slot in one step, so the first callback wins. Any later one
            // finds null and throws, which each forwarding method catches and logs.
            GuJEMSAdListener listener = LISTENER;
            if (listener == null) throw new IllegalStateException("Listener already called");
            LISTENER = null;
            return listener;
        }
        public void onAdSuccess()
        {
            try {
                getListener().onAdSuccess();
            } catch (IllegalStateException e) {
                Log.e("G+J", "Unexpected onAdSuccess() call");
            }
        }
        public void onAdEmpty()
        {
            try {
                getListener().onAdEmpty();
            } catch (IllegalStateException e) {
                Log.e("G+J", "Unexpected onAdEmpty() call");
            }
        }
        public void onAdError(String error)
        {
            try {
                getListener().onAdError(error);
            } catch (IllegalStateException e) {
                Log.e("G+J", "Unexpected onAdError() call: " + error);
            }
        }
        public void onAdError(String error, Throwable exception)
        {
            try {
                getListener().onAdError(error, exception);
            } catch (IllegalStateException e) {
                Log.e("G+J", "Unexpected onAdError() call: " + exception.toString());
            }
        }
    }
}
