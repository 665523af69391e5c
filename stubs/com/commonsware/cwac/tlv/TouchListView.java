// Stand-in for CommonsWare's TouchListView: a press on one row released on another drops it there; a sideways swipe over half the width removes it.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener m_dropListener;
	private RemoveListener m_removeListener;
	private int m_from = INVALID_POSITION;
	private float m_x;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		m_dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		m_removeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_from = position;
				m_x = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
				if (m_from != INVALID_POSITION) {
					// Unlike the library, which drags a floating copy of the row by its grabber,
					// this only compares where the press began and ended.
					if (m_removeListener != null && Math.abs(ev.getX() - m_x) > getWidth() / 2)
						m_removeListener.remove(m_from);
					else if (m_dropListener != null && position != INVALID_POSITION && position != m_from)
						m_dropListener.drop(m_from, position);
				}
				m_from = INVALID_POSITION;
				break;
			case MotionEvent.ACTION_CANCEL:
				m_from = INVALID_POSITION;
				break;
		}
		return super.onTouchEvent(ev);
	}
}
