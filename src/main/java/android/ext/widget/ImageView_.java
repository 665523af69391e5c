/*
 * An ImageView that can round its corners and that passes its visibility on to the drawable on
 * older API levels. A positive radius, read from the styled attributes or set through setRadius,
 * makes draw() render the view into a reused offscreen bitmap. That bitmap is then painted through
 * a BitmapShader as a rounded rectangle.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.ext.graphics.BitmapFactory;
import android.ext.util.Config;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solvarex.appygamer.R;

public class ImageView_ extends ImageView {

	public ImageView_(Context context) {
		this(context, null);
	}

	public ImageView_(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG);

	private RectF m_rect = new RectF();

	private Bitmap bmp = null;
	private BitmapShader shader = null;
	private int m_radius;

	public ImageView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int radius = 0;

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageView, defStyle, 0);
		// R.styleable.ImageView_android_radius is read as the corner radius in pixels. 0, the
		// default, draws without rounding.
		radius = a.getDimensionPixelSize(R.styleable.ImageView_android_radius, radius);
		a.recycle();

		setRadius(radius);
	}

	public void setRadius(int radius) {
		m_radius = radius;
	}

	public int getRadius() {
		return m_radius;
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		updateDrawable(d);
	}

	private void updateDrawable(Drawable d) {
		// Below API 19, a newly set drawable starts with the view's current visibility.
		if (Config.API_LEVEL < 19 && d != null) {
			d.setVisible(getVisibility() == VISIBLE,
					true);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		showDrawable(visibility == VISIBLE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		showDrawable(getVisibility() == VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		showDrawable(false);
	}

	private void showDrawable(boolean visible) {
		// At API 14 or lower, attach, detach and setVisibility also push the visible state to the
		// drawable.
		if (Config.API_LEVEL <= 14) {
			final Drawable d = getDrawable();
			if (d != null) {
				d.setVisible(visible,
						true);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		BitmapFactory.getMaximumSize(canvas);
		if (m_radius > 0) {
			canvas.save();

			// render into an offscreen bitmap, then draw it with rounded corners
			if (bmp == null || bmp.getWidth() != getWidth()
					|| bmp.getHeight() != getHeight()) {
				// The bitmap and its shader are created only when the view's size changes. Between
				// resizes, the shader keeps pointing at the same bitmap that each frame redraws.
				bmp = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				shader = new BitmapShader(bmp, Shader.TileMode.CLAMP,
						Shader.TileMode.CLAMP);
			}

			// The previous frame is erased so that transparent areas of the image do not keep old
			// pixels.
			bmp.eraseColor(Color.TRANSPARENT);
			super.draw(new Canvas(bmp));
			m_paint.setShader(shader);
			m_rect.set(0, 0, getWidth(), getHeight());

			// The shader samples the bitmap from the view's origin, so the rounded rectangle
			// covering 0,0 to the view's size lines the image up with the view. For example, a
			// radius of 8 rounds each corner by 8 pixels.
			canvas.drawRoundRect(m_rect, m_radius, m_radius, m_paint);

			canvas.restore();
		} else {
			super.draw(canvas);
		}
	}
}
