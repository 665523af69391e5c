package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.ext.widget.GridView;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;

import java.util.ArrayList;

import newsserver.NewsServer;

import org.junit.Test;

public class HomeTest extends TopicJobsTest {

	private HomeActivity home;
	private GridView grid;

	private void startHome() {
		home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		grid = (GridView) home.findViewById(R.id.grid_);
		settle();
	}

	private Tag tile(String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (name.equals(grid.getAdapter().getItem(i).toString()))
				return (Tag) grid.getAdapter().getItem(i);
		return null;
	}

	@Test
	public void homeShowsTheFavouritesWithTheirArticlesAndATapOpensTheTopic() {
		startHome();
		assertTrue(last("/Flow/GetHome").get("Tags").endsWith(",101_0,104_0"));
		assertEquals("[Parliament passes the new transport bill, Budget: what changes for households, Should the voting age be lowered to 16?]",
				tile("Politics").flow.toString());
		assertEquals(3, tile("Football").flow.size());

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
		known.removeIf(p -> p.id == 31);
		Database.saveFilter(app, known);
		startHome();
		AlertDialog dialog = (AlertDialog) dialog();
		ListView list = dialog.getListView();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("31", last("/Flow/UpdateProviders").get("Filter"));

		home.getRefreshLayout().onRefresh();
		settle();
		assertEquals("31", last("/Flow/GetHome").get("Filter"));
		assertEquals("[Bees use the sun to find their way home]", tile("Science").flow.toString());
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			for (News news : ((Tag) grid.getAdapter().getItem(i)).flow)
				assertNotEquals(news.title, 31, news.provId);
		assertFalse(home.getRefreshLayout().isRefreshing());
	}

	@Test
	public void withoutNetworkTheTilesShowWhatTheCacheHolds() throws Exception {
		API.getFlow(app, Tag.makeTag(app, 101, "Politics", 1, null), 0, 0, 20, true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NewsServer.requests.clear();
		startHome();
		assertNull(last("/Flow/GetHome"));
		assertTrue(tile("Politics").flow.toString().contains("Budget: what changes for households"));
		assertEquals(0, tile("Football").flow.size());
	}
}
