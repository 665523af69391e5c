package android.ext.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame on a rounded rectangle whose corners are set one by one.
 */
public class CardView extends FrameLayout {
	private final GradientDrawable m_shape = new GradientDrawable();

	public CardView(Context context) {
		this(context, null);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A plain colour background from the layout becomes the shape's colour.
		Drawable background = getBackground();
		m_shape.setColor(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0);
		setBackgroundDrawable(m_shape);
	}

	/**
	 * Radii in pixels, clockwise from the top left corner.
	 */
	public void setRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		m_shape.setCornerRadii(new float[] { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft });
	}

	@Override
	public void setBackgroundColor(int color) {
		m_shape.setColor(color);
	}
}
