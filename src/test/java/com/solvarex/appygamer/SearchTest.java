/*
 * Drives SearchActivity's topic box. Text of two or more letters queries /Search/GetTags and fills
 * the completion list, while shorter text queries nothing and leaves no adapter. Picking a
 * suggestion finishes the search screen and starts FlowActivity for that topic, where the
 * favourite menu entry saves it. search() sets `edit`, so each test calls it first.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import newsserver.NewsServer;

import org.junit.Test;

public class SearchTest extends TopicJobsTest {

	private AutoCompleteTextView edit;

	private SearchActivity search() {
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		edit = (AutoCompleteTextView) search.findViewById(R.id.edit);
		return search;
	}

	@Test
	public void typedTextListsMatchingTopicsAndTheChosenOneBecomesAFavourite() {
		SearchActivity search = search();
		edit.setText("ten");
		settle();
		assertEquals("ten", last("/Search/GetTags").get("TextSearch"));
		assertEquals(1, edit.getAdapter().getCount());
		assertEquals("Tennis", edit.getAdapter().getItem(0).toString());

		edit.setListSelection(0);
		edit.performCompletion();
		Intent next = nextStarted();
		assertEquals(FlowActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(search.isFinishing());

		FlowActivity flow = start(FlowActivity.class, next);
		settle();
		shadowOf(flow).clickMenuItem(R.id.favorite);
		settle();
		assertEquals("105", last("/Flow/SaveTag").get("TagId"));
		assertEquals("[Politics, Football, Tennis]", flow.getFavorites().toString());
	}

	@Test
	public void emptyOrOneLetterTextAsksNothingAndClearsTheList() {
		search();
		edit.setText("t");
		settle();
		edit.setText("fo");
		// Clearing the box within 500 ms of typing "fo" must drop that lookup, since the log stays
		// empty.
		idleFor(500);
		edit.setText("");
		settle();
		assertTrue(NewsServer.requests("/Search/GetTags").isEmpty());
		assertNull(edit.getAdapter());

		edit.setText("foot");
		settle();
		assertEquals(1, edit.getAdapter().getCount());
		edit.setText("");
		settle();
		assertNull(edit.getAdapter());
		// Only the "foot" lookup reached the server; clearing afterwards removes the adapter
		// without a new request.
		assertEquals(1, NewsServer.requests("/Search/GetTags").size());
	}
}
