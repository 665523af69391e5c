/*
 * Checks that SliderTabStrip starts with no current tab (-1). It also checks that the change
 * listener is called once per actual change, whether the tab is set in code or clicked, and that
 * removeAllTabs returns the strip to -1.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SliderTabStripTest {
	@Test
	public void reportsEachNewTabOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SliderTabStrip tabs = new SliderTabStrip(activity);
		final ArrayList<Integer> log = new ArrayList<Integer>();
		tabs.addTextTab("one");
		tabs.addTextTab("two");
		tabs.setOnTabChangeListener(new SliderTabStrip.OnTabChangeListener() {
			public void onTabChanged(int index) {
				log.add(index);
			}
		});
		// Two tabs added but none selected yet.
		assertEquals(-1, tabs.getCurrentTab());
		tabs.setCurrentTab(0);
		// Setting the tab that is already current must not call the listener again.
		tabs.setCurrentTab(0);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick(); // the tab "two"
		// One entry from the first setCurrentTab and one from the click; the repeated call adds
		// nothing.
		assertEquals(Arrays.asList(0, 1), log);
		tabs.removeAllTabs();
		assertEquals(-1, tabs.getCurrentTab());
	}
}
