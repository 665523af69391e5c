/*
 * Base for adverts created from a Context rather than an Activity, with a simpler flow than
 * AdvertView. request() calls the subclass's load and turns its exceptions into a failure.
 * notifySuccess and notifyFailure call the listener directly on the current thread. There is no
 * request state, no timeout and no single-request check.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.util.Log;
import android.view.View;
import android.view.ViewGroup;

public abstract class AffiliationAdvertView {
	private Context m_context;
	private int m_id;
	private String m_name;
	private AffiliationAdvertListener m_listener;

	public AffiliationAdvertView(Context context, int id, String name) {
		m_context = context;
		m_id = id;
		m_name = name;
	}

	public Context getContext() {
		return m_context;
	}

	public int getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	protected abstract View getView();

	public void attach(ViewGroup parent) {
		// The view must exist before attach. It is added at full width and wrapped height and made
		// non-focusable.
		final View view = getView();
		view.setFocusable(false);
		parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void request(String adSpaceId, String extra) {
		try {
			load(adSpaceId, extra);
		} catch (Throwable e) {
			Log.e(e);
			notifyFailure();
		}
	}

	protected abstract void load(String adSpaceId, String extra);

	protected void notifySuccess() { // Protected interface.
		if (m_listener != null)
			m_listener.onSuccess(this);
	}

	protected void notifyFailure() { // Protected interface.
		if (m_listener != null)
			m_listener.onFailure(this);
	}

	public void setListener(AffiliationAdvertListener listener) {
		m_listener = listener;
	}
}
