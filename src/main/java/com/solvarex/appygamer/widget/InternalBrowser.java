/*
 * Shows the web page named in the intent extras inside a WebView, with a tinted back arrow and a
 * menu action that hands the current page to the platform. onCreate builds all of it and stores
 * the WebView in m_webview, which the lifecycle, menu and BACK handlers then use, so they rely on
 * onCreate having completed. The title follows loading: it shows a loading string when a page
 * starts and the page title once it is received or the page finishes.
 */
package com.solvarex.appygamer.widget;

import android.content.pm.PackageManager;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.preference.Preferences;
import android.ext.support.TintManager;
import android.ext.util.Config;
import android.ext.view.WindowUtils;
import android.ext.webkit.DefaultWebViewClient;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvarex.appygamer.R;

import java.util.HashMap;

public class InternalBrowser extends Activity {

    /**
     * Set at the end of onCreate; onPause, onResume, onDestroy, the browse action and BACK all use
     * it.
     */
    private WebView m_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {

        setTitle(getString(R.string.loading));

        // The theme is switched before setContentView, so the views created afterwards take the
        // dark theme.
        if (isNightMode()) {
            setTheme(R.style.Theme_Black);
        }

        // Set activity content view

        WebView webview = new WebView(this);

        setContentView(webview);

        // Toolbar elevation, and content overlay before Lollipop

        int elevation = getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);
        getSupportActionBar().setElevation(elevation);

        if (Config.API_LEVEL < Build.VERSION_CODES.LOLLIPOP) {
            WindowUtils.addContentOverlay(this, 0);
        }

        // Set Toolbar default back arrow

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tint the back arrow with the title button color

        Toolbar actionbar = (Toolbar) findViewById(R.id.action_bar);
        // The navigation icon is replaced so that it carries the same windowTitleButtonColor tint
        // as the browse menu icon.
        actionbar.setNavigationIcon(getTintedDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));

        // Set WebView properties

        final WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        // Sets the title to the loading string at each page start and to the page title at finish,
        // then delegates to the base client.
        webview.setWebViewClient(new DefaultWebViewClient(true) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setTitle(getString(R.string.loading));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setTitle(view.getTitle());
                super.onPageFinished(view, url);
            }
        });

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        // Zoom buttons are drawn only when the device lacks multitouch, since pinch zoom needs it.
        settings.setDisplayZoomControls(!isMultitouchSupported());

        // Updates the title as soon as the page reports one, which can come before onPageFinished.
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });

        // Get URL and referer from launching intent

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("browser.intent.extra.URL");
        String referer = bundle.getString("browser.intent.extra.REFERER");

        HashMap<String, String> additionalHttpHeaders = new HashMap<>();

        // The referer header is sent only when that extra is present; otherwise the header map
        // stays empty.
        if (referer != null) {
            additionalHttpHeaders.put("referer", referer);
        }
        webview.loadUrl(url, additionalHttpHeaders);

        m_webview = webview;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The WebView is paused after the activity pauses and resumed after it resumes, so the
        // page follows the activity's lifecycle.
        m_webview.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        m_webview.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Releases the WebView after the activity's own teardown; it must not be used after this.
        m_webview.destroy();
    }

    private boolean isMultitouchSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    /**
     * Reads the "night" flag from the default preferences, false when it is unset.
     */
    public boolean isNightMode() {
        return Preferences.getSharedPreferences(this).getBoolean("night", false);
    }

    private Drawable getTintedDrawable(int resId) {

        // The color comes from a theme attribute and is applied with SRC_ATOP, so only the
        // drawable's opaque pixels take it.
        int color = ResourcesUtils.getColor(this, R.attr.windowTitleButtonColor);

        return TintManager.getDrawable(this, resId, color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;

        // Removing the item first keeps a single browse item when the menu is prepared again.
        menu.removeItem(R.id.browse);
        item = menu.add(1, R.id.browse, 0, R.string.options_browse);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(getTintedDrawable(R.drawable.ic_btn_browse));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.browse:
                // Hands the page currently shown, not the starting URL, to the platform.
                Activity.platformRequest(this, m_webview.getUrl());
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    @Override
    public void onBackPressed() {

        // After tap BACK key, if WebView has been visited, come back to visited pages

        if (m_webview.canGoBack()) {
            m_webview.goBack();
        }
        else {
            // With no history left, BACK falls back to the default behaviour.
            super.onBackPressed();
        }
    }
}
