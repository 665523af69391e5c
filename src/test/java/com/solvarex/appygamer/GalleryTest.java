/*
 * Drives GalleryActivity under Robolectric against the NewsServer test backend. It reaches the
 * gallery three ways: from a tapped flow item, from an article's image, and from an intent built
 * by hand with a tag, a parcelled list and a start position. Each test reads the shown caption and
 * the ViewSlider state, and some tests check the requests the backend logged. FlowTest.session
 * opens the shared session before every test. Each test assigns `gallery` before the helpers that
 * read it run.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.ext.os.ParcelableReference;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;

public class GalleryTest extends AppTest {

	/**
	 * Assigned by each test before title() or slider() is called, since both helpers dereference
	 * it.
	 */
	private GalleryActivity gallery;

	@Before
	public void session() throws Exception {
		FlowTest.session(this);
	}

	private String title() {
		return ((TextView) gallery.findViewById(R.id.title)).getText().toString();
	}

	private ViewSlider slider() {
		return (ViewSlider) gallery.findViewById(R.id.slider);
	}

	@Test
	public void aPhotosTopicFullScreenSwipedAndZoomed() throws Exception {
		FlowActivity flow = FlowTest.flow(this, 110, "In Pictures");
		gallery = start(GalleryActivity.class, FlowTest.tap(flow, 1021));
		assertEquals(1, slider().getCurrentViewIndex());
		assertTrue(title().startsWith("In pictures: lanterns light up the harbour"));
		// The tapped photo opened at index 1, so index 2 is the photo after it.
		slider().setCurrentView(2);
		assertTrue(title().startsWith("In pictures: the first snow in the hills"));
		ZoomImageView img = (ZoomImageView) slider().getCurrentView().findViewById(R.id.img);
		// The image loads in the background, so the request-log check below only holds once a
		// drawable is set.
		waitFor(() -> img.getDrawable() != null);
		assertTrue(NewsServer.requests("/i.img").stream().anyMatch(q -> q.get("u").endsWith("/1008-1.jpg") && q.get("w").equals("470")));
		float fit = img.getScale();
		// Two clicks in a row, then a second of idle time, must move the scale away from the
		// fitted scale by more than the 0.01 tolerance.
		img.performClick();
		img.performClick();
		idleFor(1000);
		assertNotEquals(fit, img.getScale(), 0.01f);
	}

	@Test
	public void anArticlesPhotosOneAfterAnother() throws Exception {
		NewsActivity news = start(NewsActivity.class, FlowTest.tap(FlowTest.flow(this, 104, "Football"), 1039));
		ViewSlider pages = (ViewSlider) news.findViewById(R.id.slider);
		pages.getCurrentView().findViewById(R.id.image).performClick();
		gallery = start(GalleryActivity.class, nextStarted());
		assertEquals(2, slider().getViewCount());
		slider().setCurrentView(1);
		assertTrue(title().startsWith("City win the derby in the last minute (2/2)"));
	}

	@Test
	public void theTopicsNextPageFollowsItsFirstPhotos() throws Exception {
		// Tag -1008 is built directly and only its first three items are fetched, so the gallery
		// starts with part of the topic and must load the rest itself.
		Tag tag = Tag.makeTag(app, -1008, null, 0, null);
		ArrayList<News> three = API.getFlow(app, tag, 1, 0, 3, false);
		Intent intent = new Intent(app, GalleryActivity.class);
		intent.putExtra("arg0", tag);
		intent.putExtra("arg1", new ParcelableReference(app, three));
		intent.putExtra("arg2", 2);
		gallery = start(GalleryActivity.class, intent);
		// Passes once the slider holds tag.count views, which means the gallery has paged in the
		// items beyond the three it was given.
		waitFor(() -> slider().getViewCount() == tag.count);
		// Index 1 is taken as the gallery's own paging request, made after the one API.getFlow
		// sent; it must continue from the last passed item, three.get(2).
		Map<String, String> next = NewsServer.requests("/Flow/GetArticles").get(1);
		assertEquals("" + three.get(2).id, next.get("BottomArticleId"));
		slider().setCurrentView(3);
		assertTrue(title().startsWith("In pictures: the week around the world"));
	}
}
