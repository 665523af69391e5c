package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new row when one does not fit. Spacings come
 * from android:horizontalSpacing and android:verticalSpacing.
 */
public class FlowLayout extends ViewGroup {
	private static final int[] ATTRS = { android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing };

	private int m_horizontalSpacing;
	private int m_verticalSpacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		m_horizontalSpacing = a.getDimensionPixelSize(0, 0);
		m_verticalSpacing = a.getDimensionPixelSize(1, 0);
		a.recycle();
	}

	public int getHorizontalSpacing() {
		return m_horizontalSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = layout(width, widthMeasureSpec, heightMeasureSpec, false);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout(r - l, 0, 0, true);
	}

	/**
	 * Measures (or places) the visible children and returns the height they take.
	 */
	private int layout(int width, int widthMeasureSpec, int heightMeasureSpec, boolean place) {
		int right = width - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0, l = getChildCount(); i < l; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			if (!place)
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// A child wider than the row still gets a row of its own.
			if (x + w > right && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight + m_verticalSpacing;
				rowHeight = 0;
			}
			if (place)
				child.layout(x, y, x + w, y + h);
			x += w + m_horizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight + getPaddingBottom();
	}
}
