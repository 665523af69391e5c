/*
 * A WebViewClient that hands URLs to Activity.platformRequest unless they use the data or about
 * schemes, or are http(s) and shouldOpenUrlLocally allows them. onPageStarted and onPageFinished
 * keep m_loading current, so onLoadResource re-checks URLs only between page loads. It skips image
 * extensions, and a URL sent out to another app stops the WebView.
 */
package android.ext.webkit;

import android.ext.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DefaultWebViewClient extends WebViewClient
{
	private static final String[] RESOURCES_EXTENSIONS =
	{
		".jpg",
		".jpeg",
		".png",
		".gif",
		".ico"
	};

	private boolean m_loading;
	private boolean m_local;

	public DefaultWebViewClient(boolean localBrowsing)
	{
		m_local = localBrowsing;
		m_loading = false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		m_loading = true;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		m_loading = false;
	}

	private boolean isLoading()
	{
		return m_loading;
	}

	private static final boolean isResource(String url)
	{
		boolean found = false;

		for (String ext : RESOURCES_EXTENSIONS)
		{
			// The match is case-sensitive and must be at the very end, so ".PNG" or a query string
			// after the extension does not count as a resource.
			if (url.endsWith(ext))
			{
				found = true;
				break;
			}
		}

		return found;
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		if (!isLoading() && !isResource(url))
		{
			if (shouldOverrideUrlLoading(view, url))
			{
				view.stopLoading();
			}
		}
	}

	/**
	 * Subclasses can decide per URL; this version ignores the url and returns the constructor
	 * flag.
	 */
	public boolean shouldOpenUrlLocally(String url)
	{
		return m_local;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean handled = false;

		if (!url.startsWith("data") && !url.startsWith("about"))
		{
			// The "http" prefix also covers https; other schemes such as mailto always go out, and
			// returning true tells the WebView not to load the URL itself.
			if (!url.startsWith("http") || !shouldOpenUrlLocally(url))
			{
				Activity.platformRequest(view.getContext(), url);

				handled = true;
			}
		}

		return handled;
	}
}
