/*
 * Layout helpers for views. setMargins and getMarginLeft cast the view's layout params to margin
 * params. scale multiplies a view tree's pixel sizes by a factor, changing the layout params in
 * place and then descending into the children after the parent.
 */
package android.ext.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewUtils
{
	private static String DEFAULT_PACKAGE = "";

	private static float DENSITY = 1f;

	public static void setMargins(View view, int left, int top, int right, int bottom)
	{
		// Throws ClassCastException if the view's params do not carry margins.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

		lp.setMargins(left, top, right, bottom);
	}

	public static int getMarginLeft(View view)
	{
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

		return lp.leftMargin;
	}

	/**
	 * Scales a view's width, height, margins, padding, compound drawable
	 * padding and, recursively, its children's metrics by the given scale.
	 *
	 * @param view The base view to scale.
	 *
	 * @param scale The scale to apply to the view's metrics.
	 */
	public static void scale(View view, float scale)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();

		// Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are left
		// as they are.
		if (lp.width > 0)
		{
			lp.width = scale(lp.width, scale);
		}

		if (lp.height > 0)
		{
			lp.height = scale(lp.height, scale);
		}

		if (lp instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)lp;

			// Margins are scaled without a sign check, so negative margins are scaled as well.
			marginParams.setMargins(
				scale(marginParams.leftMargin,   scale),
				scale(marginParams.topMargin,    scale),
				scale(marginParams.rightMargin,  scale),
				scale(marginParams.bottomMargin, scale)
			);
		}

		view.setPadding(
			scale(view.getPaddingLeft(),   scale),
			scale(view.getPaddingTop(),    scale),
			scale(view.getPaddingRight(),  scale),
			scale(view.getPaddingBottom(), scale)
		);

		if (view instanceof TextView)
		{
			TextView text = (TextView)view;

			text.setCompoundDrawablePadding(
				scale(text.getCompoundDrawablePadding(), scale)
			);
		}

		if (view instanceof ImageView)
		{
			ImageView imageView = (ImageView)view;
		}

		if (view instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup)view;

			int l = parent.getChildCount();

			for (int i = 0; i < l; i++)
			{
				View child = parent.getChildAt(i);

				// Each child goes through the same steps, so the whole subtree is scaled
				// depth-first.
				scale(child, scale);
			}
		}

		view.invalidate();
	}

	private static int scale(float value, float scale)
	{
		// The cast truncates toward zero, so 15 scaled by 1.5 gives 22, and repeated scaling can
		// lose pixels.
		return (int)(value * scale);
	}
}
