/*
 * Tests the catalog screen: the categories of a region come from /Search/GetTopTags as tabs, a
 * tab's topics as a grid in a slider, ticking or unticking a topic saves or removes a favourite,
 * another region brings other tabs, and the providers screen sends its filter only when it is
 * left. tabs() and items() join labels and adapter items with commas so a whole screen is checked
 * in one string.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CatalogTest extends TopicJobsTest {

	private CatalogActivity catalog;

	private void startCatalog() {
		catalog = start(CatalogActivity.class, new Intent(app, CatalogActivity.class));
		settle();
	}

	private String tabs() {
		// The tabs are the children of the tab bar's first child, read in order.
		ViewGroup strip = (ViewGroup) catalog.getTabsBar().getChildAt(0);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++)
			b.append(i > 0 ? "," : "").append(((TextView) strip.getChildAt(i)).getText());
		return b.toString();
	}

	private GridView category(int i) {
		// Category i is the i-th page of the categories slider, each page being a GridView.
		return (GridView) ((ViewSlider) catalog.findViewById(R.id.categories)).getChildAt(i);
	}

	private static String items(GridView grid) {
		StringBuilder b = new StringBuilder();
		// Items are read from the adapter rather than from child views, so a topic that is not
		// laid out is still listed.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			b.append(i > 0 ? "," : "").append(grid.getAdapter().getItem(i));
		return b.toString();
	}

	@Test
	public void categoriesComeAsTabsAndTickingATopicMakesItAFavourite() {
		startCatalog();
		assertEquals("5", last("/Search/GetTopTags").get("TopType"));
		assertEquals("News,Sport,Tech & Science,Entertainment", tabs());
		((ViewGroup) catalog.getTabsBar().getChildAt(0)).getChildAt(1).performClick();
		frames(catalog);
		GridView sport = category(1);
		// Clicking the second tab must also move the slider to page 1.
		assertEquals(1, ((ViewSlider) catalog.findViewById(R.id.categories)).getCurrentViewIndex());
		assertEquals("Football,Tennis,Summer Games", items(sport));

		// Position 1 is Tennis, which is saved as a favourite; position 0, Football, was already a
		// favourite, so tapping it removes it.
		sport.performItemClick(sport.getChildAt(1), 1, 0);
		settle();
		assertEquals("105", last("/Flow/SaveTag").get("TagId"));
		sport.performItemClick(sport.getChildAt(0), 0, 0);
		settle();
		assertEquals("104", last("/Flow/RemoveTag").get("TagId"));
		assertEquals("Politics,Tennis", names(catalog.getFavorites()));
		// The tick follows the favourite state: Tennis, saved above, stays checked.
		assertTrue(((CheckedTextView) sport.getChildAt(1).findViewById(R.id.check)).isChecked());
	}

	@Test
	public void anotherRegionShowsItsOwnCategories() {
		startCatalog();
		ActionBar bar = catalog.getSupportActionBar();
		assertEquals(1, bar.getSelectedNavigationIndex()); // France, United Kingdom
		bar.setSelectedNavigationItem(0);
		settle();
		// Choosing navigation item 0 reloads the categories with that region's id.
		assertEquals("2", last("/Search/GetTopTags").get("RegionId"));
		assertEquals("Actualité,Sport,Culture", tabs());
		assertEquals("Politique", items(category(0)));
	}

	@Test
	public void theProvidersScreenSendsTheUntickedProviderOnLeaving() {
		startCatalog();
		shadowOf(catalog).clickMenuItem(R.id.providers);
		Intent next = nextStarted();
		// The providers screen is built from the intent the menu item started, as Android would
		// build it.
		ActivityController<ProvidersActivity> controller = Robolectric.buildActivity(ProvidersActivity.class, next).setup();
		settle();
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		ListView list = (ListView) content.getChildAt(0);
		assertEquals("Daily Courier", list.getAdapter().getItem(2).toString());
		assertTrue(((CheckedTextView) list.getChildAt(2).findViewById(R.id.check)).isChecked());
		list.performItemClick(list.getChildAt(2), 2, 0);
		idleFor(100);
		assertFalse(((CheckedTextView) list.getChildAt(2).findViewById(R.id.check)).isChecked());
		// Unticking sends nothing by itself; the filter goes to the server only when the screen
		// pauses.
		assertNull(last("/Flow/UpdateProviders"));
		controller.pause();
		settle();
		assertEquals("11", last("/Flow/UpdateProviders").get("Filter"));
	}
}
