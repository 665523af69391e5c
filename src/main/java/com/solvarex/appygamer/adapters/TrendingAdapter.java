/*
 * Shows trending tags either as full-width list rows (type 0) or as 6-by-4 workspace tiles (type
 * 1). Each item shows the tag's first media darkened, its name and its rank. Preview size is fixed
 * in the constructor from the window size and is used to request images. Tapping an item opens the
 * tag's flow screen.
 */
package com.solvarex.appygamer.adapters;

import android.ext.text.format.NumberFormat;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.Workspace;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;

public class TrendingAdapter extends BaseAdapter<Tag> {

	/**
	 * Multiplies each color channel by 0x80 and adds nothing, roughly halving brightness.
	 */
	private static final ColorFilter DARK_FILTER = new LightingColorFilter(0xFF808080, 0xFF000000);

	private Tag m_tag;
	private int m_type;
	private int m_margin;
	private int m_width;
	private int m_height;

	public TrendingAdapter(BaseActivity activity, Tag tag, int type) {
		super(activity, R.layout.flow_trending_item, null, null);

		m_tag = tag;
		m_type = type;
		m_margin = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
		m_width = computePreviewWidth();
		m_height = computePreviewHeight();
	}

	/**
	 * Type 0 uses the full window width and type 1 half of it; any other type gives 0, as does the
	 * height below.
	 */
	private int computePreviewWidth() {
		int windowWidth = getActivity().getWindowWidth();
		int width = 0;

		switch (m_type) {
		case 0:
			width = windowWidth;
			break;

		case 1:
			width = windowWidth / 2;
			break;
		}

		return width;
	}

	private int computePreviewHeight() {
		int windowHeight = getActivity().getWindowHeight();
		int height = 0;

		switch (m_type) {
		case 0:
			height = getResources().getDimensionPixelSize(R.dimen.flow_trending_topic_height);
			break;

		case 1:
			height = windowHeight / 3;
			break;
		}

		return height;
	}

	/**
	 * The first list row is made taller by the action bar height, matching the extra top padding
	 * set in populateView. Any type other than 0 casts to Workspace params.
	 */
	protected void populateLayoutParams(int type, ViewGroup.LayoutParams params, int position, Tag tag) {
		if (m_type == 0) {
			params.width = m_width;
			int actionBarOffset = (position == 0) ? getActivity().getActionBarHeight() : 0;
			params.height = m_height + actionBarOffset;
		} else {
			Workspace.LayoutParams lp = (Workspace.LayoutParams) params;
			lp.position = -1;
			lp.columnSpan = 6;
			lp.rowSpan = 4;
		}
	}

	@Override
	protected void populateView(int type, View view, int position, final Tag tag) {
		populateLayoutParams(type, view.getLayoutParams(), position, tag);

		if (m_type == 0) {
			int actionBarOffset = (position == 0) ? getActivity().getActionBarHeight() : 0;
			view.setPadding(m_margin, m_margin + actionBarOffset, m_margin, m_margin);
		}

		// The requested image size is the preview minus the margin on each side, even for type 1,
		// where no padding is set.
		int width = m_width - m_margin * 2;
		int height = m_height - m_margin * 2;

		String url = null;

		if (tag.flow.size() > 0 && tag.flow.get(0).medias.size() > 0) {
			url = tag.flow.get(0).medias.get(0).url;
		}

		ImageView img = (ImageView) findViewById(view, R.id.img);
		img.setColorFilter(DARK_FILTER);
		if (url != null && IMAGES) {
			url = API.getImageUrl(getContext(), url, width, height, 34);
			ImageViewUtils.setImageBitmap(img, url);
		} else {
			ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
		}

		TextView name = (TextView) findViewById(view, R.id.name);
		name.setText(tag.name);

		TextView count = (TextView) findViewById(view, R.id.count);
		TextViewUtils.setColorFilter(count, 1, count.getTextColors().getDefaultColor());
		// Rank is the 1-based position, shortened with limit 100.
		count.setText(NumberFormat.ellipsize(position + 1, 100));
	}

	@Override
	protected void recycleView(int type, View view, int position, Tag tag) {
		ImageView img = (ImageView) findViewById(view, R.id.img);
		ImageViewUtils.setImageBitmap(img, null);
	}

	@Override
	protected void onItemClick(int type, View view, Tag tag) {
		// Opens FlowActivity for the clicked tag, passing the "trending" label.
		getActivity().startActivity(FlowActivity.class, new Object[] { tag }, 0, "trending");
	}
}
