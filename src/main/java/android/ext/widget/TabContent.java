package android.ext.widget;

/**
 * What a TabWidget switches: set up with the widget, then told each newly selected tab.
 */
public interface TabContent {
	void setup(TabWidget widget);

	void setCurrentTab(int index);
}
