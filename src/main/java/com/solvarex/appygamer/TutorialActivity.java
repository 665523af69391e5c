/*
 * Shows one tutorial overlay chosen by an index in extras[0] into a table of layouts, with phone,
 * tablet, portrait and landscape variants. An optional second extra of "test" turns off any
 * follow-up navigation. Some indices get extra view changes, the panel is scaled by the tutorial
 * font size over 18dp, and a tap anywhere closes it, with indices 3 and 4 first opening the
 * catalog or cloud screen.
 */
package com.solvarex.appygamer;

import android.ext.text.TextUtils;
import android.ext.view.ViewUtils;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;

public class TutorialActivity extends BaseActivity
{
	private boolean m_test = false;
	private int     m_type;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] extras)
	{
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		setWindowDimAmount(0.8f);

		int[] LAYOUTS = new int[]
        {
			R.layout.tuto_home_changes,

			!isTablet() ?
					 (isLandscape() ? R.layout.tuto_home_edit_land        : R.layout.tuto_home_edit) :
			         (isLandscape() ? R.layout.tuto_home_edit_tablet_land : R.layout.tuto_home_edit_tablet),

			R.layout.tuto_home_trained,
			R.layout.tuto_home_catalog,
			R.layout.tuto_list_cloud,
			R.layout.tuto_list_favorite,
			R.layout.tuto_list_trained,
			!isTablet() ? R.layout.tuto_news_swipe : R.layout.tuto_news_swipe_tablet,
			R.layout.tuto_videos_changes
		};

		// The index must be inside LAYOUTS; one outside it throws inside the try below, and the
		// activity just finishes.
		m_type = (Integer)extras[0];
		m_test = (extras.length > 1 && "test".equals(extras[1]));

		try
		{
			setContentView(LAYOUTS[m_type]);
		}
		catch(Throwable e)
		{
			finish();
			return;
		}

		switch (m_type)
		{
			case 4:
				TextView message1 = (TextView)findViewById(R.id.message1);
				// Swaps the "(TM)" text for the trademark sign.
				message1.setText(TextUtils.replaceAll(message1.getText(), "(TM)", "\u2122"));
				break;

			case 5:
				if (!m_test)
				{
					// Outside test mode, the second extra must be a Tag; for an untaggable tag,
					// the button's margins are cleared.
					Tag tag = (Tag)extras[1];
					if (!tag.isTaggable())
						ViewUtils.setMargins(findViewById(R.id.button), 0, 0, 0, 0);
				}
				break;

			case 6:
				for (int i = 0; i < 4; i++)
				{
					ImageView interest = (ImageView)findViewById(R.id.interest0+i);
					// Gives the four images levels 2500, 5000, 7500 and 10000.
					interest.setImageLevel(10000 * (i+1) / 4);
				}
				break;
		}

		View padding = findViewById(R.id.padding);
		if (padding != null)
		{
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)findViewById(R.id.button).getLayoutParams();
			int rightPadding = padding.getPaddingRight();
			// Left padding is the right padding plus the button's width and right margin. For
			// example, 8 + 40 + 4 = 52.
			int leftPadding = rightPadding + params.width + params.rightMargin;
			padding.setPadding(leftPadding, 0, rightPadding, 0);
		}

		//Setup main tutorial panel size
		View tutorial = findViewById(R.id.tutorial);
		ViewUtils.scale(tutorial, computeScale(this));

		//Setup activity close event
		findViewById(android.R.id.content).setOnClickListener(this);
	}

	@Override
	protected void onResume(boolean restart)
	{
		super.onResume(restart);
		Stats.onOpenDialog("tutorial", true);
	}

	@Override
	public boolean isDialog()
	{
		return false;
	}

	public static float computeScale(BaseActivity context)
	{
		float size = context.getResources().getDimensionPixelSize(R.dimen.tuto_font_size);
		// The ratio of the tutorial font size in pixels to 18dp in pixels. For example, 36px over
		// 27px gives 1.33, and equal sizes give 1.0.
		return size / context.dip(18);
	}

	//****************************************************************************************************************

	@Override
	protected boolean onClick(int id)
	{
		boolean res = true;
		switch (id)
		{
			case android.R.id.content:
				// Test mode only closes the overlay.
				if (!m_test)
				switch (m_type)
				{
					default:
						break;

					case 3:
					{
						startActivity(CatalogActivity.class);
						break;
					}

					case 4:
					{
						// The tag is read from the intent's "arg1" extra, not from the extras
						// array.
						Tag tag = (Tag)getIntent().getExtras().get("arg1");
						startActivity(CloudActivity.class, tag);
						break;
					}
				}

				finish();
				break;

			default:
				res = false;
				break;
		}

		return res;
	}
}
