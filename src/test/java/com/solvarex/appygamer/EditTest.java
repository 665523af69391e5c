/*
 * Tests the screen that edits favourite topics. A drag is a touch down on one row and a touch up
 * on another, a release near the right edge removes the row, and the sort buttons switch between
 * alphabetical and custom order. Going back saves the order, which Home then uses for its grid and
 * its /Flow/GetHome request.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.ext.widget.GridView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solvarex.appygamer.db.Database;

import org.junit.Test;

public class EditTest extends TopicJobsTest {

	private EditActivity edit;
	private ListView list;

	private void startEdit() {
		// Three favourites in this order give the rows that the drags below move.
		favorites(101, "Politics", 104, "Football", 106, "Technology");
		// as the drawer opens it: startActivity(EditActivity.class)
		edit = start(EditActivity.class, new Intent(app, EditActivity.class));
		list = (ListView) edit.findViewById(R.id.tags);
		// Selecting the last row and idling leaves the rows laid out before row() looks them up.
		list.setSelection(list.getAdapter().getCount() - 1);
		idleFor(100);
	}

	private View row(String name) {
		// A child index plus the first visible position is the adapter position; a name with no
		// visible row gives null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getAdapter().getItem(list.getFirstVisiblePosition() + i).toString().equals(name))
				return list.getChildAt(i);
		return null;
	}

	private void touch(View from, float toX, View to) {
		long t = SystemClock.uptimeMillis();
		// Down at x 20, ten pixels into the first row, then up 300 ms later at toX on the target
		// row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, from.getTop() + 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, to.getTop() + 10, 0));
		settle();
	}

	@Test
	public void movedAndRemovedTopicsAreKeptAndShownOnHome() {
		startEdit();
		touch(row("Technology"), 20, row("Politics"));
		assertEquals("Technology,Politics,Football", names(edit.getFavorites()));
		// Releasing on the same row near the right edge removes Football and sends
		// /Flow/RemoveTag.
		touch(row("Football"), list.getWidth() - 10, row("Football"));
		assertEquals("104", last("/Flow/RemoveTag").get("TagId"));
		edit.onBackPressed();
		assertEquals("Technology,Politics", names(Database.loadFavorites(app)));

		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		settle();
		// The "_digits" suffixes are stripped, so only the order of the remaining ids is compared:
		// the saved order, Technology then Politics.
		assertTrue(last("/Flow/GetHome").get("Tags").replaceAll("_\\d+", "").endsWith(",106,101"));
		GridView grid = (GridView) home.findViewById(R.id.grid_);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			assertNotEquals("Football", grid.getAdapter().getItem(i).toString());
	}

	@Test
	public void aTopicDroppedOnTheLastRowTakesTheLastPlace() {
		startEdit();
		touch(row("Politics"), 20, row("Technology"));
		// Politics, dropped on the last row, moves from first to last.
		assertEquals("Football,Technology,Politics", names(edit.getFavorites()));
	}

	@Test
	public void alphabeticalOrderSortsAndMyOrderComesBack() {
		startEdit();
		touch(row("Technology"), 20, row("Politics"));
		edit.findViewById(R.id.sort_alpha).performClick();
		edit.findViewById(R.id.sort_alpha).performClick(); // tapped again: my order stays
		assertTrue(edit.isAutosort());
		assertEquals("Football,Politics,Technology", names(edit.getFavorites()));
		edit.findViewById(R.id.sort_custom).performClick();
		assertFalse(edit.isAutosort());
		// Custom order brings back the dragged order, and going back saves that order, not the
		// alphabetical one.
		assertEquals("Technology,Politics,Football", names(edit.getFavorites()));
		edit.onBackPressed();
		assertEquals("Technology,Politics,Football", names(Database.loadFavorites(app)));
	}
}
