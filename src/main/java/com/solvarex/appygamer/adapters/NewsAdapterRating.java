/*
 * Fills one rating item view from a news entry: it resets the scroll position when the view now
 * shows a different entry, then sets the provider icon and name, the first media image if there is
 * one, the title and a clickable HTML link. It finishes by handing the view to the survey setup it
 * inherits. The constructor loads the preview width and height from dimension resources, and
 * populateView uses them to size the image request.
 */
package com.solvarex.appygamer.adapters;

import android.ext.widget.ImageViewUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

public class NewsAdapterRating extends NewsAdapterSurvey {

	public NewsAdapterRating(NewsAdapter newsAdapter, Tag tag) {
		super(newsAdapter, tag);
		
		// These pixel sizes go into every image URL that populateView builds, so the server
		// returns previews at this size.
		m_width = getResources().getDimensionPixelSize(R.dimen.rating_preview_width);
		m_height = getResources().getDimensionPixelSize(R.dimen.rating_preview_height);
	}

	@Override
	public void populateView(View view, News news) {
		final ScrollView scroller = (ScrollView) view.findViewById(R.id.scroller);
		// This is a reference comparison, so the view keeps its scroll position only when it is
		// rebound to the very same News object.
		if (view.getTag() != news) {
			scroller.scrollTo(0, 0);
		}

		final ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news.provId, 20));

		final TextView provider = (TextView) view.findViewById(R.id.provider);
		provider.setText(news.provName);

		final View image = view.findViewById(R.id.image);
		final ImageView img = (ImageView) image.findViewById(R.id.img);
		// With no media, the image block is hidden and its bitmap is cleared, so a recycled view
		// does not keep showing the previous entry's picture.
		if (news.medias.size() > 0) {
			image.setVisibility(View.VISIBLE);
			final String url = API.getImageUrl(getContext(), news.medias.get(0).url, m_width, m_height, 2);
			ImageViewUtils.setImageBitmap(img, url);
		} else {
			image.setVisibility(View.GONE);
			ImageViewUtils.setImageBitmap(img, null);
		}

		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(news.title);

		final TextView link = (TextView) view.findViewById(R.id.link);
		link.setText(Html.fromHtml(news.link));
		// Without LinkMovementMethod, the anchors from Html.fromHtml would show as styled text but
		// would not respond to taps.
		link.setMovementMethod(LinkMovementMethod.getInstance());

		setupSurvey(view, news);
	}

}
