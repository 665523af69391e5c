/*
 * Lays five 1x1 tiles into a Gallery3d with two rows of 50-pixel cells and 100-pixel columns,
 * inside a 150x110 frame. It checks that tiles fill a column top to bottom before moving right.
 * The visibility listener logs each tile's tag with + or -, so the test can see which tiles the
 * first layout shows and which a horizontal scroll hides or reveals.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Gallery3dTest {
	@Test
	public void fillsColumnsAndReportsItemsScrolledIntoView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Gallery3d gallery = new Gallery3d(activity, null);
		gallery.setRowCount(2);
		gallery.setColumnWidth(100);
		gallery.setRowHeight(50);
		gallery.setHorizontalSpacing(10);
		gallery.setVerticalSpacing(10);
		final ArrayList<String> log = new ArrayList<String>();
		gallery.setOnVisibilityChangeListener(new GridView.OnVisibilityChangeListener() {
			public void onVisibilityChanged(View view, int visibility) {
				log.add(view.getTag() + (visibility == View.VISIBLE ? "+" : "-"));
			}
		});
		// Tiles and attach come from GridViewTest and are shared by the widget tests.
		gallery.setAdapter(new GridViewTest.Tiles(activity, "a:1x1", "b:1x1", "c:1x1", "d:1x1", "e:1x1"));
		GridViewTest.attach(activity, gallery, 150, 110);
		// The tiles are children of the gallery's first child, not of the gallery itself.
		ViewGroup grid = (ViewGroup) gallery.getChildAt(0);
		// d is the second row of column 1: left 100 + 10 = 110, top 50 + 10 = 60.
		GridViewTest.assertTile(grid.getChildAt(3), 110, 60, 100, 50);
		GridViewTest.assertTile(grid.getChildAt(4), 220, 0, 100, 50);
		// e starts at x 220, past the 150-pixel width, so it is reported hidden.
		assertEquals(Arrays.asList("a:1x1+", "b:1x1+", "c:1x1+", "d:1x1+", "e:1x1-"), log);
		log.clear();
		gallery.scrollTo(200, 0);
		// The viewport now spans x 200 to 350: column 0 (a, b, ending at 100) leaves, e at 220
		// enters, and column 1 (110 to 210) stays partly visible, so c and d are not logged.
		assertEquals(Arrays.asList("a:1x1-", "b:1x1-", "e:1x1+"), log);
	}
}
