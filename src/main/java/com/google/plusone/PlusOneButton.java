/*
 * Shows a +1 widget inside a WebView by loading a small HTML page that pulls in the widget script,
 * then takes control of where that page navigates. Any link the widget follows opens a dialog that
 * holds a second WebView. In that dialog, once a URL containing "auth=" starts loading, the button
 * page is reloaded and the dialog is closed. Other links in the dialog are sent to the system as
 * ACTION_VIEW intents. Set the size and annotation before calling setLink, because setLink reads
 * them only once, when it builds the page.
 */
package com.google.plusone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.ext.support.ConfigurationCompat;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PlusOneButton extends WebView {
    public static final String SIZE_STANDARD = "standard";
    public static final String SIZE_SMALL = "small";
    public static final String SIZE_MEDIUM = "medium";
    public static final String SIZE_TALL = "tall";

    public static final String ANNOTATION_BUBBLE = "bubble";
    public static final String ANNOTATION_NONE = "none";
    public static final String ANNOTATION_INLINE = "inline";

    /**
     * Read only when setLink builds the page, so changing it later has no effect until setLink is
     * called again.
     */
    private String m_size = PlusOneButton.SIZE_STANDARD;
    private String m_annotation = PlusOneButton.ANNOTATION_BUBBLE;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public PlusOneButton(Context context) {
        this(context, null);
    }

    public void setSize(String size) {
        m_size = size;
    }

    public void setAnnotation(String annotation) {
    	m_annotation = annotation;
    }

    /**
     * A null link clears the view. Any other link rebuilds the page from scratch with the current
     * size and annotation.
     */
    public void setLink(String url) {
        if (url == null) {
            clearView();
        } else {
            setupWebView(this, url, m_size, m_annotation);
        }
    }

    /**
     * The size and annotation become attributes of the g:plusone tag. The zero margin and padding
     * keep the widget flush with the view's top-left corner.
     */
    private String getContent(String url, String size, String annotation) {
        StringBuffer html = new StringBuffer();
        html.append("<body style=\"margin: 0; padding: 0;\">");
        html.append("<script type=\"text/javascript\" src=\"https://apis.google.com/js/plusone.js\"></script>");
        // the link is escaped so it cannot break out of the href attribute
        html.append("<g:plusone size=\"" + size + "\" annotation=\"" + annotation + "\" href=\"" + TextUtils.htmlEncode(url) + "\"></g:plusone>");
        html.append("</body>");
        return html.toString();
    }

    private void setupWebView(final WebView webview, final String url, final String size, final String annotation) {
        webview.setFocusable(false);
        webview.setFocusableInTouchMode(false);
        // Every link the widget tries to follow is caught here and opened in the popup. Returning
        // true keeps the button view on its own page.
        webview.setWebViewClient(new BaseWebViewClient()  {
            @Override
            public void onPageStartedImpl(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
                openPopup(url);
                return true;
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        // The script host is used as the base URL, so the generated page runs with that origin
        // rather than as bare data.
        webview.loadDataWithBaseURL("https://apis.google.com/", getContent(url, size, annotation), "text/html", "utf-8", null);
    }

    private void openPopup(String url) {
        final WebView webview = new WebView(getContext());
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
        Configuration config = getResources().getConfiguration();
        // On screens larger than normal, the dialog is half the long side by half the short side.
        // For example, a 1280x800 display gives a 640x400 dialog. Smaller screens get the full
        // display width and height.
        if ((ConfigurationCompat.screenLayout(config) & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            lp.width = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
            lp.height = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
        } else {
            lp.width = metrics.widthPixels;
            lp.height = metrics.heightPixels;
        }
        final Dialog dlg = new Dialog(getContext());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(webview, lp);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        webview.setWebChromeClient(new WebChromeClient() {
           @Override
           public void onReceivedTitle(WebView view, String title) {
               dlg.setTitle(title);
           }

           @Override
           public void onCloseWindow(WebView window) {
               dlg.dismiss();
           }
        });
        webview.setWebViewClient(new BaseWebViewClient() {
            @Override
            public void onPageStartedImpl(WebView view, String url) {
                // Fires on every page start, including redirects. reload() here acts on the button
                // itself, not on the popup's WebView.
                if (url.indexOf("auth=") != -1) {
                    reload();
                    dlg.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
                // Links followed inside the popup leave the app as ACTION_VIEW intents instead of
                // loading in the dialog.
                platformRequest(url);
                return true;
            }
        });
        // If the context's window can no longer host a dialog, show throws BadTokenException. The
        // popup is then abandoned before any URL loads.
        try {
            dlg.show();
        } catch (WindowManager.BadTokenException e1) {
            return;
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
    }

    private void platformRequest(String url) {
        Context ctx = getContext();
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ctx.startActivity(it);
    }

    /**
     * Tracks whether a load is already under way, so that a second onPageStarted before
     * onPageFinished counts as a redirect. The framework callbacks are final, so subclasses hook
     * in through the Impl methods.
     */
    private class BaseWebViewClient extends WebViewClient {
        private boolean m_started = false;
        private boolean m_redirect = false;

        public BaseWebViewClient() {
        	// Makes sure the CookieSyncManager instance exists before onPageFinished calls
        	// getInstance.
        	CookieSyncManager.createInstance(getContext());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // For example, start A then start B marks a redirect, and the flag stays set until
            // onPageFinished clears both flags.
            if (m_started) {
            	m_redirect = true;
            }
        	m_started = true;

        	onPageStartedImpl(view, url);
        }

        protected void onPageStartedImpl(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
        	m_started = false;
        	m_redirect = false;

        	// Writes the cookies the page set to storage after each finished load.
        	CookieSyncManager.getInstance().sync();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// While a redirect is in progress, returning false lets the WebView follow it itself
        	// rather than handing it to the Impl hook.
        	return m_redirect ? false : shouldOverrideUrlLoadingImpl(view, url);
        }

        /**
         * By default, the URL is handed to the system as an intent.
         */
        public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
        	platformRequest(url);
            return true;
        }
    }
}
