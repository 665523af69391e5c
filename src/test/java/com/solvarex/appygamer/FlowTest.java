/*
 * Tests a topic's flow of articles against the news server: ordering, paging at the end of the
 * list, sort, video and mood filters, an event's section tabs, relative dates across the new year,
 * and a tablet showing the tapped article beside the list and keeping it after a turn. The static
 * helpers take the running test so other test classes can open flows and tap articles the same
 * way; a fresh session for region 1 is made before each test.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ext.preference.Preferences;
import android.ext.text.format.DateUtils;
import android.ext.widget.ListView;
import android.ext.widget.ViewSlider;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class FlowTest extends AppTest {

	/** The session after the region is chosen: no favourites, saved news or providers filter left. */
	static void session(AppTest test) throws Exception {
		API.getConfig(test.app, 1);
		// The session comes after the config, so it belongs to region 1.
		API.getSession(test.app, null);
	}

	@Before
	public void session() throws Exception {
		session(this);
	}

	/** A topic's flow as Home opens it. */
	static FlowActivity flow(AppTest test, int id, String name) throws Exception {
		Intent intent = new Intent(test.app, FlowActivity.class);
		intent.putExtra("arg0", Tag.makeTag(test.app, id, name, 0, null));
		FlowActivity flow = test.start(FlowActivity.class, intent);
		// The wait ends when articles arrive, except for id -1002, which does not wait for any.
		test.waitFor(() -> flow.m_flow.getCount() > 0 || id == -1002);
		return flow;
	}

	private FlowActivity flow(int id, String name) throws Exception {
		return flow(this, id, name);
	}

	static ArrayList<Integer> ids(FlowActivity flow) {
		ArrayList<Integer> ids = new ArrayList<>();
		for (News news : flow.m_flow.getItems())
			ids.add(news == null ? null : news.isNativeAd() ? 0 : news.id);
		return ids;
	}

	/** Taps an article's row in the list; gives the screen it starts. */
	static Intent tap(FlowActivity flow, int id) {
		View grid = flow.findViewById(R.id.grid);
		// The grid is used when it is visible, otherwise the list.
		AdapterView list = (AdapterView) (grid != null && grid.getVisibility() == View.VISIBLE ? grid : flow.findViewById(R.id.list));
		int i = ids(flow).indexOf(id);
		// Position i is mapped to a child index by subtracting the first visible position, or the
		// wrong row would be tapped after a scroll.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, id);
		return shadowOf(flow).getNextStartedActivity();
	}

	private Map<String, String> reload(FlowActivity flow, int menuItem) {
		// Clearing the requests means index 0 is the one the menu item caused.
		NewsServer.requests.clear();
		shadowOf(flow).clickMenuItem(menuItem);
		waitFor(() -> flow.m_flow.getCount() > 0);
		return NewsServer.requests("/Flow/GetArticles").get(0);
	}

	@Test
	public void topicListsItsArticlesNewestFirst() throws Exception {
		FlowActivity flow = flow(104, "Football");
		assertEquals("104", NewsServer.requests("/Flow/GetArticles").get(0).get("Tags"));
		assertEquals(java.util.Arrays.asList(1039, 1036, 1023, 1016), ids(flow));
		ListView list = (ListView) flow.findViewById(R.id.list);
		assertEquals("City win the derby in the last minute", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void scrollingToTheEndLoadsTheArticlesAfterTheLastOne() throws Exception {
		FlowActivity flow = flow(-1000, null);
		ArrayList<Integer> first = ids(flow);
		assertEquals(21, first.size());
		// The 21st entry is null while more articles remain to load.
		assertNull("more to come", first.get(20));
		ListView list = (ListView) flow.findViewById(R.id.list);
		list.setSelection(list.getCount() - 1);
		waitFor(() -> flow.m_flow.getCount() > 20);
		Map<String, String> next = NewsServer.requests("/Flow/GetArticles").get(1);
		// The next page asks for the articles after item 19, the last real article of the first
		// page.
		assertEquals("" + first.get(19), next.get("BottomArticleId"));
		ArrayList<Integer> all = ids(flow);
		assertEquals(33, all.size());
		assertFalse("the end is reached", all.contains(null));
		assertEquals(first.subList(0, 20), all.subList(0, 20));
		list.setSelection(list.getCount() - 1);
		idleFor(500);
		// Once the end is reached, scrolling down again sends no third request.
		assertEquals(2, NewsServer.requests("/Flow/GetArticles").size());
	}

	@Test
	public void sortByRateByMoodAndVideosOnly() throws Exception {
		FlowActivity flow = flow(101, "Politics");
		Map<String, String> q = reload(flow, R.id.filter_by_rate);
		assertEquals("2", q.get("SortBy"));
		ArrayList<Integer> ids = ids(flow);
		// The cast makes remove drop the value 0, the native ad, instead of the element at index
		// 0.
		ids.remove((Integer) 0);
		assertEquals(java.util.Arrays.asList(1024, 1040, 1033, 1012), ids);
		FlowActivity football = flow(104, "Football");
		q = reload(football, R.id.filter_by_video);
		assertEquals("1", q.get("VideoOnly"));
		assertEquals(1036, (int) ids(football).get(0));
		assertFalse(ids(football).contains(1039));

		FlowActivity moods = flow(-1006, null);
		NewsServer.requests.clear();
		// Tab 2 sends Mood 2.
		moods.getTabsBar().setCurrentTab(2);
		waitFor(() -> moods.m_flow.getCount() > 0);
		q = NewsServer.requests("/Flow/GetArticles").get(0);
		assertEquals("2", q.get("Mood"));
		assertEquals(1024, (int) ids(moods).get(0));
		assertEquals(1033, (int) ids(moods).get(1));
	}

	@Test
	public void articleDatesCountCalendarDaysOverTheNewYear() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			long hour = 3600000, newYear2024 = 1704067200000L, newYear2025 = 1735689600000L;
			// One hour before midnight of the new year, seen ten hours after it, is still
			// "Yesterday" across the change of year.
			assertEquals("Yesterday", DateUtils.getRelativeTimeSpanString(app, newYear2024 - hour, newYear2024 + 10 * hour));
			assertEquals("Yesterday", DateUtils.getRelativeTimeSpanString(app, newYear2025 - hour, newYear2025 + hour));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void anEventShowsEachSectionInItsTab() throws Exception {
		FlowActivity flow = flow(150, "Summer Games");
		assertEquals(3, flow.getTabsBar().getTabCount());
		NewsServer.requests.clear();
		flow.getTabsBar().setCurrentTab(1);
		waitFor(() -> flow.m_flow.getCount() > 0);
		// Tab 1 of the event loads the section of id 151.
		assertEquals("151", NewsServer.requests("/Flow/GetArticles").get(0).get("Tags"));
		assertEquals(java.util.Arrays.asList(1031, 1011), ids(flow));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aTabletShowsTheTappedArticleBesideTheListAfterATurnToo() throws Exception {
		// Turning "mag" off before the screen is built decides how the tapped article is shown.
		Preferences.getSharedPreferences(app).edit().putBoolean("mag", false).commit();
		ActivityController<FlowActivity> screen = Robolectric.buildActivity(FlowActivity.class, flow(104, "Football").getIntent()).setup();
		waitFor(() -> screen.get().m_flow.getCount() > 0);
		// On the tablet a tap starts no screen: the article opens beside the list.
		assertNull(tap(screen.get(), 1023));
		shadowOf(screen.get()).clickMenuItem(R.id.save);
		assertEquals(1023, screen.get().getSavedNews().get(0).id);
		Bundle state = new Bundle();
		screen.saveInstanceState(state);
		// The saved state must hold the view hierarchy, or the article would be lost after
		// recreate.
		assertNotNull(state.getBundle("android:viewHierarchyState"));
		screen.recreate();
		ViewSlider pages = (ViewSlider) screen.get().findViewById(R.id.slider);
		assertEquals("Manager signs a two-year extension", ((TextView) pages.getCurrentView().findViewById(R.id.title)).getText().toString());
	}
}
