/*
 * A Button that draws its own background from a fill color, a corner radius and a stroke width,
 * using alpha levels that depend on state. On API 21 and later it uses a ripple; before that it
 * layers a pressed/focused selector over the fill. An optional image sits above the text and is
 * tinted with the text color. With a positive elevation it loads a state animator, and on API 21
 * and later its outline follows the rounded corners. Each setter rebuilds the background only when
 * the value changes.
 */
package android.ext.widget;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.content.res.ResourcesUtils;
import android.ext.support.DrawableCompat;
import android.ext.util.Config;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.solvarex.appygamer.R;

public class Button extends android.widget.Button {
	private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed };
	private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
	private static final int[] STATE_NORMAL = new int[] { android.R.attr.state_enabled };
	/**
	 * An empty state set matches any state, so as the last entry it covers the disabled case.
	 */
	private static final int[] STATE_DISABLED = new int[] {};

	/**
	 * Entries pair with the alphas by index: pressed 0x20, focused 0x10, normal 0xFF and disabled
	 * 0x80.
	 */
	private int[][] SELECTOR_STATES = new int[][] { STATE_PRESSED, STATE_FOCUSED };
	private int[][] CONTENT_STATES = new int[][] { STATE_NORMAL, STATE_DISABLED };

	private int[] SELECTOR_ALPHAS = new int[] { 0x20, 0x10 };
	private int[] CONTENT_ALPHAS = new int[] { 0xFF, 0x80 };

	private int m_color;
	private int m_radius;
	private int m_elevation;
	private int m_stroke;

	public Button(Context context) {
		this(context, null);
	}

	public Button(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);

		// The starting color comes from the background set by the style, before updateBackground
		// replaces that background.
		m_color = DrawableCompat.getColor(getBackground());
		m_radius = attributes.getDimensionPixelSize(R.styleable.Button_android_radius, 0);
		// Elevation is read only on API 21 and later; otherwise it stays 0.
		m_elevation = Config.API_LEVEL >= 21 ? attributes.getDimensionPixelSize(R.styleable.Button_android_elevation, 0) : 0;
		m_stroke = attributes.getDimensionPixelSize(R.styleable.Button_stroke, 0);
		Drawable image = attributes.getDrawable(R.styleable.Button_android_src);
		attributes.recycle();

		if (image != null)
			setImageDrawable(image);

		// Runs after all the attributes are read, since it depends on color, radius and stroke.
		updateBackground();
		updateElevation();
	}

	@Override
	public void setBackgroundColor(int color) {
		// Overrides the base method, so a color change rebuilds the rounded background instead of
		// setting a plain color.
		if (color != m_color) {
			m_color = color;
			updateBackground();
		}
	}

	public int getBackgroundColor() {
		return m_color;
	}

	public void setImageDrawable(Drawable drawable) {
		// The image goes in the top compound slot, index 1, which getDrawable reads back.
		setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

		if (drawable != null) {
			int color = getTextColors().getDefaultColor();
			setColorFilter(color);
		}
	}

	public void setImageResource(int resId) {
		setImageDrawable(getResources().getDrawable(resId));
	}

	public Drawable getDrawable() {
		return getCompoundDrawables()[1];
	}

	public void setColorFilter(int color) {
		TextViewUtils.setColorFilter(this, 1, color);
	}

	public ColorFilter getColorFilter() {
		Drawable drawable = getDrawable();
		return drawable == null ? null : drawable.getColorFilter();
	}

	public void setRadius(int radius) {
		if (radius != m_radius) {
			m_radius = radius;
			updateBackground();
		}
	}

	public int getRadius() {
		return m_radius;
	}

	public void setStroke(int stroke) {
		if (stroke != m_stroke) {
			m_stroke = stroke;
			updateBackground();
		}
	}

	public int getStroke() {
		return m_stroke;
	}

	private void updateBackground() {
		int selectorColor = ResourcesUtils.getColor(getContext(), android.R.attr.colorForeground);
		Drawable contentDrawable = null;

		// With a stroke, the fill is one outlined rectangle and the ripple uses the theme
		// foreground color. Without a stroke but with a nonzero color, the fill is a
		// normal/disabled state list and the ripple uses the text color. A color of 0 leaves only
		// the ripple or selector.
		if (m_stroke > 0) {
			int strokeColor = getTextColors().getDefaultColor();
			contentDrawable = new_RoundRectDrawable(m_color, m_radius, m_stroke, strokeColor);
		} else if (m_color != 0) {
			selectorColor = getTextColors().getDefaultColor();
			contentDrawable = getStateListDrawable(CONTENT_STATES, CONTENT_ALPHAS, m_color, m_radius);
		}

		// Setting a background can replace the padding with the drawable's padding, so the padding
		// is saved here and restored afterwards.
		Rect oldPadding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

		Drawable drawable = new_RippleDrawable(selectorColor, contentDrawable);
		setBackgroundDrawable(drawable);

		setPadding(oldPadding.left, oldPadding.top, oldPadding.right, oldPadding.bottom);
	}

	@SuppressWarnings("deprecation")
	private Drawable new_RippleDrawable(int color, Drawable content) {
		if (Config.API_LEVEL < 21) {
			// Before API 21 there is no ripple, so the pressed/focused selector is layered above
			// the content.
			Drawable selector = getStateListDrawable(SELECTOR_STATES, SELECTOR_ALPHAS, color, m_radius);
			return content == null ? selector : new LayerDrawable(new Drawable[] { content, selector });
		} else {
			// The alpha is 0x20*2 = 0x40, so a color of 0xFF336699 gives 0x40336699.
			int hiliteColor =
				(SELECTOR_ALPHAS[0] * 2) << 24 /* alpha */ |
				(0x00FFFFFF & color); /* rgb */
			ColorStateList hilite = ColorStateList.valueOf(hiliteColor);

			// An opaque rounded mask keeps the ripple inside the corners.
			Drawable mask = new_RoundRectDrawable(0xFFFFFFFF, m_radius, 0, 0);

			return new RippleDrawable(hilite, content, mask);
		}
	}

	private Drawable getStateListDrawable(int[][] states, int[] alphas, int color, int radius) {
		StateListDrawable selector = new StateListDrawable();

		for (int i = 0; i < states.length; i++)
			selector.addState(states[i], getRoundRectDrawable(alphas[i], color, radius));

		return selector;
	}

	/**
	 * The given alpha replaces the color's own alpha: alpha 0x80 with 0xFF112233 gives 0x80112233.
	 */
	private Drawable getRoundRectDrawable(int alpha, int color, int radius) {
		return new_RoundRectDrawable(
			(alpha << 24) | /* alpha */
			(0x00FFFFFF & color), /* rgb */
			radius, 0, 0);
	}

	private Drawable new_RoundRectDrawable(int color, int radius, int strokeWidth, int strokeColor) {
		GradientDrawable gd = new GradientDrawable();

		gd.setColor(color);
		// Eight values, an x and a y radius for each of the four corners.
		gd.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		// A stroke width of 0 draws no outline.
		gd.setStroke(strokeWidth, strokeColor);

		return gd;
	}

	@TargetApi(21)
	private void updateElevation() {
		if (Config.API_LEVEL < 21)
			return;

		if (m_elevation > 0) {
			Context context = getContext();
			StateListAnimator animator = AnimatorInflater.loadStateListAnimator(context, R.anim.elevator);

			setStateListAnimator(animator);
		}

		// The outline is set whether or not elevation is used.
		setOutlineProvider(new ViewOutlineProvider() {
			public void getOutline(View view, Outline outline) {
				// A disabled button gets an empty outline and so casts no shadow.
				if (isEnabled())
					outline.setRoundRect(0, 0, getWidth(), getHeight(), m_radius);
				else
					outline.setEmpty();
			}
		});
	}
}
