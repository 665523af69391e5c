/*
 * Lists the edition's providers, loaded on a background task and sorted by name, with a check mark
 * on each one whose articles are shown. Tapping a row flips the provider's filter flag, records
 * the select or unselect in the stats and marks the list as changed. onPause then sends the filter
 * to the server once for each batch of changes. If loading fails, the error is only logged and the
 * list stays empty.
 */
package com.solvarex.appygamer;

import android.content.Context;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.ext.widget.ImageViewUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The providers of the edition, each checked while its articles are shown; the filter is sent to
 * the server when leaving.
 */
public class ProvidersActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ProvidersAdapter m_adapter;
	private boolean m_changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		setTitle(R.string.options_providers);
		ListView list = new ListView(this);
		list.setOnItemClickListener(this);
		setContentView(list);
		// The adapter starts empty so the list is on screen while the providers load; rows are
		// added when the background result arrives.
		m_adapter = new ProvidersAdapter(this, new ArrayList<Provider>());
		list.setAdapter(m_adapter);
		new BaseTask<ArrayList<Provider>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				try {
					ArrayList<Provider> providers = API.getProviders(ProvidersActivity.this, false);
					Collections.sort(providers, Provider.ORDER_BY_NAME);
					// Hands the sorted list to onProgressUpdate, so the adapter is filled there
					// rather than on the background thread.
					publishProgress(providers);
				} catch (Exception e) {
					Log.e(e);
				}
			}

			@Override
			protected void onProgressUpdate(ArrayList<Provider> providers) {
				// The screen may already be destroyed when the load ends; its adapter is then left
				// untouched.
				if (!isDestroyed()) {
					for (Provider provider : providers) {
						// The filter flag is set before the row is added, so the check mark drawn
						// from it (checked means not filtered) is right from the start.
						provider.filter = isFiltered(provider);
						m_adapter.add(provider);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Provider provider = m_adapter.getItem(position);
		// After the flip, true means the row was just unchecked: a shown provider (filter false)
		// that is tapped becomes filtered and goes through unselectProvider.
		provider.filter = !provider.filter;
		if (provider.filter) {
			unselectProvider(provider);
			Stats.onUnselectProvider(provider);
		} else {
			selectProvider(provider);
			Stats.onSelectProvider(provider);
		}
		m_changed = true;
		m_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// The flag is cleared once sent, so a later pause sends nothing unless more rows were
		// tapped.
		if (m_changed) {
			API.updateFilter(this, getFilter());
			m_changed = false;
		}
		super.onPause();
	}

	private static class ProvidersAdapter extends DialogAdapter<Provider> {
		public ProvidersAdapter(Context context, ArrayList<Provider> items) {
			super(context, R.layout.provider_item, items);
		}

		@Override
		protected void populateView(int resource, View row, Provider item) {
			// The icon URL is built from the provider id at size 40.
			ImageViewUtils.setImageBitmap((ImageView) row.findViewById(R.id.icon), API.getProviderIconUrl(getContext(), item.id, 40));
			((TextView) row.findViewById(R.id.name)).setText(item.name);
			row.findViewById(R.id.new_).setVisibility(item.new_ ? View.VISIBLE : View.GONE);
			((TextView) row.findViewById(R.id.desc)).setText(item.desc);
			((CheckedTextView) row.findViewById(R.id.check)).setChecked(!item.filter);
		}
	}
}
