package android.ext.widget;

/**
 * A view whose vertical scroll offset can be read and set (ScrollHandler moves the action bar with
 * it).
 */
public interface Scrollable {
	void setScrollOffset(int offset);

	int getScrollOffset();

	int getScrollRange();

	int getScrollExtent();

	interface OnScrollChangedListener {
		void onScrollChanged(Scrollable scrollable, int offset);
	}
}
