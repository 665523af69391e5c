/*
 * Shows a Ligatus ad as a web page. The constructor prepares a WebView with JavaScript on, and
 * load() points it at the placement URL.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.webkit.DefaultWebViewClient;
import android.view.View;
import android.webkit.WebView;

public class LigatusAdvertView extends AffiliationAdvertView
{
    private WebView m_adview;

    public LigatusAdvertView(Context context)
    {
        super(context, 44, "Ligatus");
        m_adview = new WebView(context);
        m_adview.getSettings().setJavaScriptEnabled(true);
        m_adview.setWebViewClient(new DefaultWebViewClient(false));
    }

    public static void getDefaultParams(String[] params, int type)
    {
        params[0] = "58761"; params[1] = null; 
    }

    @Override protected View getView()
    {
        return m_adview;
    }

    @Override protected void load(String placementId, String unused)
    {
        // Success is reported right after loadUrl starts, so a page that later fails to load still
        // counts as success.
        m_adview.loadUrl("http://a.ligatus.com/?ids=" + placementId);
        notifySuccess();
    }
}
