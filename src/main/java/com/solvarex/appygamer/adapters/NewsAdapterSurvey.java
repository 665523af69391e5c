/*
 * Renders one survey news card: a header with provider icon, name, date and an uppercased label,
 * then the first media image if any, then the survey, shares and comments sections. Until the user
 * has voted, each choice is a plain tappable row; after voting, each row shows a percentage bar,
 * and the chosen row gets a pressed-style background. Tapping a different choice unrates the old
 * vote, rates the new one and re-runs populateView on the whole card, which rebuilds the survey
 * rows from scratch. recycleView clears the image and comments when the view is reused.
 */
package com.solvarex.appygamer.adapters;

import android.content.res.ColorStateList;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.net.NetworkError;
import android.ext.text.Html;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.ImageViewUtils;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Media;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;

public class NewsAdapterSurvey extends NewsAdapterNormal
{
	public NewsAdapterSurvey(NewsAdapter adapter, Tag tag)
	{
		super(adapter, tag);
	}
	
	// estimated pixel width needed to display the string
	private int stringWidth(String s)
	{
		return dip(32+s.length()*6);
	}
	
	/**
	 * Widest estimate over all strings, or 0 for an empty array.
	 */
	private int stringWidth(String[] a)
	{
		int w = 0;
		for (String s : a)
			w = Math.max(w, stringWidth(s));
		return w;
	}
	
	private int results(boolean inverse)
	{
		return getResources().getColor(!inverse ? R.color.results : R.color.results_inverse);
	}
	
	private int list_selector(boolean inverse)
	{
		return getResources().getColor(!inverse ? R.color.list_selector_pressed : R.color.list_selector_inverse_pressed);
	}
	
	/**
	 * A pressed row gets a solid colour, wrapped in a ripple on API 21 and above, using the same
	 * drawable as content and mask; other rows get the theme's list selector. Padding is saved and
	 * restored because setting a background drawable can replace the view's padding with the
	 * drawable's.
	 */
	private void setSelector(View item, boolean pressed, boolean isBlack)
	{
		Drawable selector = ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector);
		
		if (pressed)
		{
			selector = new ColorDrawable(list_selector(isBlack));
			
			if (Activity.API_LEVEL >= 21)
				selector = new RippleDrawable(ColorStateList.valueOf(list_selector(isBlack)), selector, selector);
		}
		
		Rect padding = new Rect(item.getPaddingLeft(), item.getPaddingTop(), item.getPaddingRight(), item.getPaddingBottom());
		item.setBackgroundDrawable(selector);
		item.setPadding(padding.left, padding.top, padding.right, padding.bottom);
	}
	
	void setupSurvey(final View view, final News item)
	{
		// The rate is a 1-based choice index, and 0 means no vote, so rates[rate-1] is the chosen
		// choice's count. If that count is still 0, both it and the total are bumped in the item
		// itself so the user's vote is counted.
		final int rate = getActivity().getNewsRate(item);
		if (rate > 0)
			if (item.rates[rate-1] == 0)
			{
				item.ratings++;
				item.rates[rate-1]++;
			}
		
		// This is built after the local adjustment above, so the shown count includes the user's vote.
		final String votes = "<font color=\"" + Html.getColor(results(isBlack())) + "\">" + NumberFormat.format(item.ratings) + "</font>";
		
		TextView tx = (TextView)findViewById(view, R.id.survey_question);
		tx.setTextSize(getActivity().getFontSize()*1.6f);
		tx.setText(item.title);
		
		tx = (TextView)findViewById(view, R.id.survey_result);
		tx.setText(rate > 0 ? Html.fromHtml(getResources().getString(R.string.survey_result, votes)) : getResources().getString(R.string.survey_hint));
		
		// On tablets the list has a fixed width from resources; otherwise it matches its parent,
		// and m_width2 is used only to size the bars.
		int list_width = m_width2; if (isTablet()) list_width = getResources().getDimensionPixelSize(R.dimen.survey_list_width);
		ViewGroup layout = (ViewGroup)findViewById(view, R.id.survey_list);
		layout.getLayoutParams().width = isTablet() ? list_width : ViewGroup.LayoutParams.MATCH_PARENT;
		layout.removeAllViews();
		View v = inflate(layout, R.layout.divider); layout.addView(v);
		int i = 0;
		
		// Choices fall back to a resource array, and item.rates is indexed in the same order, so
		// it must have at least as many entries as there are choices.
		String[] a = item.choices != null ? item.choices : getResources().getStringArray(R.array.survey_choices);
		final int text_width = stringWidth(a);
		final int percent_width = stringWidth("100%");
		// Space for the bar row, which the text cell is capped against below.
		int max_bar_width = list_width - dip(50);
		
		for (final String choice : a)
		{
			if (rate == 0)
			{
				v = inflate(layout, R.layout.survey_item); populateView(v, item, choice);
			}
			else
			{
				v = inflate(layout, R.layout.survey_result_item); populateView(v, item, choice, rate == i+1, item.rates[i], item.ratings, text_width, percent_width, max_bar_width);
			}
			
			// Copied per row so each listener keeps its own choice; newRate is the 1-based index
			// of this row.
			final int oldRate = rate, newRate = i+1;
			
			v.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Tapping the current choice does nothing, and with no connection only a toast
					// is shown and the vote is unchanged.
					if (oldRate != newRate)
					{
						if (!HttpClient.isConnected(getContext()))
							getActivity().makeToast(NetworkError.getLocalizedMessage(3));
						else
						{
							if (oldRate != 0)
							{
								getActivity().unrateNews(item, oldRate); Stats.onUnrateNews(item, oldRate);
							}
							
							getActivity().rateNews(item, newRate); Stats.onRateNews(item, newRate);
							// Repopulates the whole card, which re-reads the stored rate and
							// rebuilds the survey in result mode.
							populateView(view, item);
						}
					}
				}
			});
			
			layout.addView(v);
			
			v = inflate(layout, R.layout.divider); layout.addView(v);
			
			i++;
		}
	}
	
	/**
	 * Unvoted row: default selector and the choice text only.
	 */
	private void populateView(View view, News item, String choice)
	{
		setSelector(view, false, isBlack());
		
		TextView tx = (TextView)findViewById(view, R.id.text);
		if (tx != null) tx.setText(choice);
	}
	
	private void populateView(View view, News item, String choice, boolean selected, int rate, int total, int text_width, int percent_width, int max_bar_width)
	{
		setSelector(view, selected, isBlack());
		
		TextView tx = (TextView)findViewById(view, R.id.text);
		// Caps the label so the label plus the percent cell fit in the bar area.
		if (tx != null) tx.getLayoutParams().width = Math.min(text_width, max_bar_width - percent_width);
		if (tx != null) tx.setText(choice);
		
		// Rounded share of the total, e.g. 3 of 8 votes gives round(37.5) = 38; with no votes it
		// is 0.
		int percent = total > 0 ? Math.round(100f * (float)rate / (float)total) : 0;
		
		// The bar weights sum to 100, so 38% gives weights 38 and 62.
		View v = findViewById(view, R.id.bar1); if (v != null) ((LinearLayout.LayoutParams)v.getLayoutParams()).weight = percent;
		v = findViewById(view, R.id.bar2); if (v != null) ((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 100-percent;
		tx = (TextView)findViewById(view, R.id.result); if (v != null) tx.getLayoutParams().width = percent_width;
		tx.setText(percent+"%");
	}
	
	@Override
	public void populateView(View view, final News item)
	{
		setupScroll(view);
		
		// header part
		
		ImageView img = (ImageView)findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(img, API.getProviderIconUrl(getContext(), item, 30));
		TextView tx = (TextView)findViewById(view, R.id.provider);
		tx.setText(item.provName);
		tx = (TextView)findViewById(view, R.id.date);
		tx.setText(DateUtils.formatDateTime(getContext(), item.pubDate));
		tx = (TextView)findViewById(view, R.id.edito);
		tx.setText(getResources().getString(R.string.edito_survey).toUpperCase());
		tx.setVisibility(View.VISIBLE);
		
		// image part
		
		View image = findViewById(view, R.id.image);
		img = (ImageView)findViewById(image, R.id.img);
		
		// Only the first media is shown, sized to m_width by m_height and requested at those
		// dimensions; the activity handles the click.
		if (item.medias.size() > 0)
		{
			Media media = item.medias.get(0);
			String url;
			
			url = media.url;
			
			image.getLayoutParams().width = m_width;
			image.getLayoutParams().height = m_height;
			
			url = API.getImageUrl(getContext(), url, m_width, m_height, 50);
			ImageViewUtils.setImageBitmap(img, url);
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(getActivity());
		}
		else
		{
			// Clearing the bitmap keeps a recycled view from showing a previous item's image.
			image.setVisibility(View.GONE);
			ImageViewUtils.setImageBitmap(img, null);
		}
		
		// survey part
		
		setupSurvey(view, item);
		
		// shares part
		
		setupShares(view, item);
		
		// comments part
		
		setupComments(view, item);
	}
	
	@Override
	public void recycleView(View view, News item)
	{
		// image part
		
		View image = findViewById(view, R.id.image);
		ImageView img = (ImageView)findViewById(image, R.id.img);
		
		ImageViewUtils.setImageBitmap(img, null);
		
		// comments part
		
		setupComments(view, null);
	}
}
