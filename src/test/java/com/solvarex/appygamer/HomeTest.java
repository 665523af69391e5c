/*
 * Exercises HomeActivity's tile grid, tabs, drawer and menu against NewsServer. The activity is
 * started through an ActivityController so that a test can tear it down and start it again.
 * startHome fills `controller`, `home` and `grid`, which tile(), tab() and drawer() read, so it
 * must run first. Assertions check what is shown and the parameters of the last request logged for
 * an endpoint. Before a restart, tests destroy the activity and clear the app's favourites, so the
 * second start shows only what the first start stored or cached.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.ext.widget.GridView;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;
import com.solvarex.appygamer.tasks.HomeTask;

import java.net.ServerSocket;
import java.util.ArrayList;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends TopicJobsTest {

	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private GridView grid;

	private void startHome() {
		// setup() runs the activity through create, start and resume. settle() then lets
		// background loading finish before any tile is read.
		controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
		home = controller.get();
		grid = (GridView) home.findViewById(R.id.grid_);
		settle();
	}

	/**
	 * Scans the adapter for an item whose toString equals the name. It returns null when no tile
	 * has that name, so a missing tile surfaces as a NullPointerException in the caller.
	 */
	private Tag tile(String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (name.equals(grid.getAdapter().getItem(i).toString()))
				return (Tag) grid.getAdapter().getItem(i);
		return null;
	}

	@Test
	public void homeShowsTheFavouritesWithTheirArticlesAndATapOpensTheTopic() {
		startHome();
		// The _digits suffixes are stripped from the sent tag list before checking that it ends
		// with 101 and 104.
		assertTrue(last("/Flow/GetHome").get("Tags").replaceAll("_\\d+", "").endsWith(",101,104"));
		assertEquals("[Parliament passes the new transport bill, Budget: what changes for households, Should the voting age be lowered to 16?]",
				tile("Politics").flow.toString());

		// a tap during the tiles' slide-in is dropped: wait it out, in real time as the app counts it
		HomeTask task = ReflectionHelpers.getField(home, "m_home");
		waitFor(() -> !task.isAnimating());
		// The tile's adapter position doubles as its child index in the grid.
		int i = grid.getAdapter().getPosition(tile("Politics"));
		((ViewGroup) grid.getChildAt(i)).getChildAt(0).performClick();
		// Robolectric draws no frames: the tiles' slide-out ends here as it would on screen
		grid.getLayoutAnimationListener().onAnimationEnd(null);
		Intent next = nextStarted();
		assertEquals(FlowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Politics", next.getExtras().get("arg0").toString());
	}

	@Test
	public void untickedNewProviderIsSentAndItsArticlesLeaveTheTilesOnRefresh() throws Exception {
		favorites(107, "Science");
		ArrayList<Provider> known = API.getProviders(app, false);
		// Provider 31 is left out of the saved filter, so on start the app finds it new and asks
		// about it in a dialog listing only that provider.
		known.removeIf(p -> p.id == 31);
		Database.saveFilter(app, known);
		startHome();
		AlertDialog dialog = (AlertDialog) dialog();
		ListView list = dialog.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// Unticking the single listed provider and confirming must send its id, 31, as the filter.
		list.performItemClick(list.getChildAt(0), 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("31", last("/Flow/UpdateProviders").get("Filter"));

		// A pull-to-refresh must send the same filter, drop that provider's articles from the
		// Science tile and end with the spinner stopped.
		home.getRefreshLayout().onRefresh();
		settle();
		assertEquals("31", last("/Flow/GetHome").get("Filter"));
		assertEquals("[Bees use the sun to find their way home]", tile("Science").flow.toString());
		assertFalse(home.getRefreshLayout().isRefreshing());
	}

	@Test
	public void withoutNetworkTheTilesShowWhatTheCacheHolds() throws Exception {
		// Fills the cache for Politics while still online. Removing the network and emptying the
		// request log lets a null last() prove that the start sent nothing.
		API.getFlow(app, Tag.makeTag(app, 101, "Politics", 1, null), 0, 0, 20, true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NewsServer.requests.clear();
		startHome();
		assertNull(last("/Flow/GetHome"));
		assertTrue(tile("Politics").flow.toString().contains("Budget: what changes for households"));
		// Football was never fetched, so its tile has no articles.
		assertEquals(0, tile("Football").flow.size());
	}

	@Test
	public void withTheServerUnreachableTheTilesKeepTheArticlesOfTheLastVisit() throws Exception {
		startHome();
		controller.pause().stop().destroy();
		BaseActivity.clearFavorites(app);
		// The port of a socket that was just opened and closed has nothing listening, so HTTP
		// requests routed through the proxy fail to connect.
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		try {
			startHome();
		} finally {
			// Restored in finally so that later tests reach the server again even if the start
			// throws.
			System.setProperty("http.proxyPort", port);
		}
		// With the server unreachable, the tiles must show what the first start fetched.
		assertEquals("[Parliament passes the new transport bill, Budget: what changes for households, Should the voting age be lowered to 16?]",
				tile("Politics").flow.toString());
	}

	@Test
	public void tabsShowTheOneFeedAndTheDigestOfTheFavourites() throws Exception {
		embeddedActivities();
		startHome();
		ViewGroup tabs = (ViewGroup) home.getTabsBar().getChildAt(0);
		tabs.getChildAt(0).performClick();
		frames(home);
		assertEquals("1", last("/Flow/GetArticles").get("OneFeed"));
		// The first tab asks for OneFeed over the favourites; the third tab asks for the digest of
		// the same tags.
		assertEquals("101,104", last("/Flow/GetArticles").get("Tags"));
		assertEquals("Parliament passes the new transport bill", tab(0).getItem(0).toString());
		tabs.getChildAt(2).performClick();
		frames(home);
		assertEquals("101,104", last("/Flow/GetDigest").get("Tags"));
		assertEquals("City win the derby in the last minute", tab(2).getItem(2).toString());
	}

	/**
	 * Index i is both the tab and the slider child that holds that tab's list.
	 */
	private Adapter tab(int i) {
		return ((AbsListView) ((ViewGroup) home.findViewById(R.id.slider)).getChildAt(i).findViewById(R.id.list)).getAdapter();
	}

	@Test
	public void theDrawerAndTheMenuOpenTheOtherScreens() {
		startHome();
		assertEquals(EditActivity.class.getName(), drawer(R.id.edit).getComponent().getClassName());
		assertEquals(CatalogActivity.class.getName(), drawer(R.id.more).getComponent().getClassName());
		assertEquals("Football", drawer(104).getExtras().get("arg0").toString());
		shadowOf(home).clickMenuItem(R.id.search);
		assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
		home.findViewById(R.id.more).performClick();
		assertEquals(CatalogActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Clicks every entry in either drawer list whose item id equals id, whether that is a view id
	 * or a tag id such as 104. Returns the next started intent.
	 */
	private Intent drawer(int id) {
		for (int l : new int[] { R.id.drawer_list1, R.id.drawer_list2 }) {
			ListView list = (ListView) home.findViewById(l);
			for (int p = 0; p < list.getAdapter().getCount(); p++)
				if (list.getAdapter().getItemId(p) == id)
					list.performItemClick(null, p, id);
		}
		return nextStarted();
	}

	@Test
	@Config(qualifiers = "h900dp") // every tile on screen
	public void aTileDraggedToTheTopKeepsItsPlaceAfterARestartUntilAReset() {
		startHome();
		View cell = grid.getChildAt(grid.getAdapter().getPosition(tile("Politics")));
		View first = grid.getChildAt(0);
		// 20 px into each cell puts the touch inside it.
		float x = cell.getLeft() + 20, y = cell.getTop() + 20, toX = first.getLeft() + 20, toY = first.getTop() + 20;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger stays down for a second of idle time, and the move and up events carry times
		// after that second, so the grid sees a held press before the drag.
		idleFor(1000);
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, toX, toY, 0));
		settle();
		controller.pause().stop().destroy();
		BaseActivity.clearFavorites(app);
		startHome();
		assertEquals("Politics", grid.getAdapter().getItem(0).toString());
		// The first cell's top must match its top before the restart, so the grid opens at the
		// same scroll position.
		assertEquals(first.getTop(), grid.getChildAt(0).getTop());

		// Reset asks for confirmation; once confirmed, the default order returns with Top news
		// first.
		shadowOf(home).clickMenuItem(R.id.reset);
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Top news", grid.getAdapter().getItem(0).toString());
	}
}
