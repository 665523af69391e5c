/*
 * A CompoundButton that draws its button drawable on the right and paints an on or off label over
 * it. setButtonDrawable stores the drawable and places it as the right compound drawable. onDraw
 * positions the label against that drawable's width, and setChecked forces a redraw so the label
 * follows the state.
 */
package android.ext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.solvarex.appygamer.R;

public class Switch extends CompoundButton {

	private Drawable m_button;
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect m_rect = new Rect();
	private String m_on;
	private String m_off;
	private boolean m_checked;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.switchStyle);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_on = getResources().getString(R.string.switch_on);
		m_off = getResources().getString(R.string.switch_off);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so that onDraw paints the label for the new state.
		invalidate();
	}

	@Override
	public void setButtonDrawable(int resid) {
		setButtonDrawable(getResources().getDrawable(resid));
	}

	@Override
	public void setButtonDrawable(Drawable d) {
		m_button = d;
		setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// m_button must have been set through setButtonDrawable before the first draw.
		int ww = m_button.getIntrinsicWidth();
		// The on label is centred 30% into the drawable and the off label 70% in: for a 100-pixel
		// drawable, at x + 30 and x + 70.
		int wh = (int)(ww * 0.3f);
		int x = getWidth() - getPaddingRight() - ww;
		int y = getHeight() / 2;
		// Label text is one third of the view height.
		int fh = getHeight() / 3;
		// XOR shows the other state's label while the button is pressed.
		if(isChecked() ^ isPressed()) {
			m_paint.setTextSize(fh);
			m_paint.setColor(Color.BLACK);
			drawText(c, m_on, x + wh, y, m_paint);
		} else {
			m_paint.setTextSize(fh);
			m_paint.setColor(Color.WHITE);
			drawText(c, m_off, x + (ww - wh), y, m_paint);
		}
	}

	private void drawText(Canvas c, String text, float x, float y, Paint paint) {
		getDrawingRect(m_rect);
		// Shifting by half the text width centres the label on x, and 0.4 of the ascent lowers the
		// baseline so the text sits near the vertical middle.
		x -= paint.measureText(text, 0, text.length()) / 2;
		y += (int)(-paint.ascent() * 0.4f);
		c.drawText(text, 0, text.length(), m_rect.left + x, m_rect.top + y, paint);
	}

}
