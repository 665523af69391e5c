/*
 * Opens article 1036 from the Football flow before every test, then drives NewsActivity's slider,
 * its save menu entry and its mood dialog against NewsServer. title() reads the shown view and
 * current() reads the adapter item at the slider's index, so both follow setCurrentView. Saving
 * writes to the local Database, and the saved flow reads it back. Rating sends SetArticleRate
 * requests and updates the item's counters.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.widget.TextView;

import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.db.Database;

import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;

public class NewsTest extends AppTest {

	private FlowActivity flow;
	private NewsActivity news;
	private ViewSlider slider;

	@Before
	public void openSecondFootballArticle() throws Exception {
		FlowTest.session(this);
		flow = FlowTest.flow(this, 104, "Football");
		// The tapped article opens at slider index 1, which the swipe test relies on.
		news = start(NewsActivity.class, FlowTest.tap(flow, 1036));
		slider = (ViewSlider) news.findViewById(R.id.slider);
	}

	private String title() {
		return ((TextView) slider.getCurrentView().findViewById(R.id.title)).getText().toString();
	}

	private News current() {
		return (News) slider.getAdapter().getItem(slider.getCurrentViewIndex());
	}

	@Test
	public void swipesThroughTheTopicAndOpensTheLink() {
		assertEquals("Watch: the five best goals of the weekend", title());
		slider.setCurrentView(2);
		assertEquals("Manager signs a two-year extension", title());
		slider.setCurrentView(1);
		assertEquals("Watch: the five best goals of the weekend", title());
		slider.getCurrentView().findViewById(R.id.more).performClick();
		Intent browser = nextStarted();
		assertEquals(NewsServer.WEB_URL + "/article/1036", browser.getStringExtra("browser.intent.extra.URL"));
	}

	@Test
	public void savedNewsAreKeptAndShownInTheSavedFlow() throws Exception {
		shadowOf(news).clickMenuItem(R.id.save);
		List<News> stored = Database.loadNews(app);
		assertEquals(1, stored.size());
		assertEquals(1036, stored.get(0).id);
		assertEquals("Watch: the five best goals of the weekend", stored.get(0).title);
		assertTrue(stored.get(0).isVideo());
		assertEquals(15, stored.get(0).rates[0]);
		// Flow -1002 lists the saved articles. The same screen is read again after the second save
		// click, which toggles the article out and must leave the list empty.
		FlowActivity saved = FlowTest.flow(this, -1002, null);
		assertEquals(java.util.Arrays.asList(1036), FlowTest.ids(saved));
		shadowOf(news).clickMenuItem(R.id.save);
		assertTrue(Database.loadNews(app).isEmpty());
		assertTrue(FlowTest.ids(saved).isEmpty());
	}

	private void rate(int mood) {
		slider.getCurrentView().findViewById(R.id.rate).performClick();
		// Moods count from 1 and list rows from 0, so mood 3 taps row 2.
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(mood - 1);
	}

	@Test
	public void aNewMoodUndoesTheLastOneOnTheServerToo() {
		News item = current();
		rate(3);
		waitFor(() -> NewsServer.requests("/Flow/SetArticleRate").size() == 1);
		assertEquals(3, news.getNewsRate(item));
		// Mood 3 is counted in rates[2], and the item's ratings become 19.
		assertEquals(1, item.rates[2]);
		assertEquals(19, item.ratings);
		// Switching to mood 1 sends an undo of 3 plus the new mood, three requests in total.
		// rates[2] falls back to 0, rates[0] rises from 15 to 16, and ratings stays 19 because one
		// mood replaced another.
		rate(1);
		waitFor(() -> NewsServer.requests("/Flow/SetArticleRate").size() == 3);
		List<Map<String, String>> sent = NewsServer.requests("/Flow/SetArticleRate");
		assertEquals("1036", sent.get(0).get("ArticleId"));
		assertEquals("3", sent.get(0).get("Mood"));
		// the undo and the new mood go out on separate background tasks, in either order
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("-3", "1")), new java.util.HashSet<>(java.util.Arrays.asList(sent.get(1).get("Mood"), sent.get(2).get("Mood"))));
		// The low byte of the stored flags holds the current mood, 1.
		assertEquals(1, Database.loadNewsFlags(app).get(1036) & 0xff);
		assertEquals(0, item.rates[2]);
		assertEquals(16, item.rates[0]);
		assertEquals(19, item.ratings);
	}
}
