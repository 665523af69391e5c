/*
 * Robolectric tests of offline reading against NewsServer. A topic chosen in Home's offline
 * chooser, or saved from its topic screen, is downloaded by OfflineService. With the network off,
 * FlowActivity, Home's grid and API.getFlow must then serve it without reaching the article or
 * home endpoints. setNetwork fakes connectivity by nulling HttpClient's static fields, setting the
 * shadow ConnectivityManager's active network and broadcasting CONNECTIVITY_ACTION. Before each
 * test, favorites makes Football (104) the saved favorite, empties the bitmap memory cache and
 * turns the network on. runService then plays a started OfflineService through until it stops
 * itself.
 */
package com.solvarex.appygamer.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.net.HttpClient;
import android.ext.widget.GridView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.solvarex.appygamer.AppTest;
import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.HomeActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class OfflineTest extends AppTest {

	/**
	 * Rebuilt before each test; it is the tag opened by topic() and read by API.getFlow, and its
	 * count is compared with the offline flow's size.
	 */
	private Tag football;

	/** Network on or off, as the connectivity broadcast tells HttpClient (its manager is kept from an earlier test). */
	protected void setNetwork(boolean on) {
		forgetNetwork();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi NetworkInfo stands for "on". A null active network stands for "off".
		shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		HttpClient.isConnected(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(10);
	}

	/**
	 * Also runs after every test, so HttpClient's static m_manager and m_active never carry one
	 * test's values into the next.
	 */
	@After
	public void forgetNetwork() {
		ReflectionHelpers.setStaticField(HttpClient.class, "m_manager", null);
		ReflectionHelpers.setStaticField(HttpClient.class, "m_active", null);
	}

	@Before
	public void favorites() {
		BaseActivity.clearFavorites(app);
		football = Tag.makeTag(app, 104, "Football", 1, null);
		Database.saveFavorites(app, new ArrayList<>(java.util.Arrays.asList(football)));
		BitmapMemoryCache.clear();
		setNetwork(true);
	}

	/** Opens the chooser from Home's menu and ticks Football (when given) on or off. */
	protected AlertDialog chooser(HomeActivity home, boolean tick) {
		shadowOf(home).clickMenuItem(R.id.offline);
		idleFor(10);
		ListView list = ((AlertDialog) dialog()).getListView();
		// Rows are matched by their label text. With tick false nothing is clicked, so the dialog
		// shows the choice saved earlier.
		for (int i = 0; i < list.getCount(); i++)
			if (tick && "Football".equals(list.getItemAtPosition(i).toString()))
				shadowOf(list).performItemClick(i);
		return (AlertDialog) dialog();
	}

	protected FlowActivity topic() {
		Intent intent = new Intent(app, FlowActivity.class);
		intent.putExtra("arg0", football);
		FlowActivity flow = start(FlowActivity.class, intent);
		waitFor(() -> flow.m_flow.getCount() > 0);
		return flow;
	}

	/** Runs the offline service if one was started, to its end; false when none was. */
	protected boolean runService() {
		idleFor(10);
		// Started services are drained in order, and only the first OfflineService start is run.
		// It counts as finished when the shadow reports it stopped itself.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (started.getComponent().getClassName().equals(OfflineService.class.getName())) {
				Service service = Robolectric.buildService(OfflineService.class, started).create().startCommand(0, 1).get();
				waitFor(() -> shadowOf(service).isStoppedBySelf());
				return true;
			}
		return false;
	}

	protected ArrayList<String> titles(ArrayList<News> flow) {
		ArrayList<String> titles = new ArrayList<>();
		// Null entries in a flow are skipped, so the list holds only real titles.
		for (News news : flow)
			if (news != null)
				titles.add(news.title);
		return titles;
	}

	@Test
	public void chosenTopicIsDownloadedAndReadOffline() {
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		chooser(home, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runService());
		assertEquals("104", NewsServer.requests("/Flow/GetArticles").get(0).get("Tags"));
		// Only image requests whose w and h both equal the preferred size count as downloaded. For
		// a size of, say, 480, that means w=480 and h=480.
		String size = "" + Offline.getPreferredImageSize(app);
		List<String> images = NewsServer.requests("/i.img").stream().filter(r -> size.equals(r.get("w")) && size.equals(r.get("h")))
				.map(r -> r.get("u")).collect(Collectors.toList());

		setNetwork(false);
		// With the network off, asking for the service starts no OfflineService.
		Offline.startService(app);
		assertFalse(runService());
		NewsServer.requests.clear();
		FlowActivity flow = topic();
		assertEquals("City win the derby in the last minute", titles(flow.m_flow.getItems()).get(0));
		// Every item with media must point its first media at an image that was fetched while
		// online.
		for (News news : flow.m_flow.getItems())
			assertTrue(news == null || !news.hasMedias() || images.contains(news.medias.get(0).url));
		HomeActivity offline = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		idleFor(1000);
		GridView grid = (GridView) offline.findViewById(R.id.grid_);
		boolean shown = false;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Tag tile = (Tag) grid.getAdapter().getItem(i);
			// The grid may hold null tiles; it passes if any Football tile's own flow holds the
			// downloaded headline.
			shown |= tile != null && tile.id == 104 && titles(tile.flow).contains("City win the derby in the last minute");
		}
		assertTrue(shown);
		assertTrue(NewsServer.requests("/Flow/GetArticles").isEmpty());
		assertTrue(NewsServer.requests("/Flow/GetHome").isEmpty());
	}

	@Test
	public void chooserOffersOfflinableFavoritesAndDownloadsOnlyWhatIsChosen() {
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		AlertDialog chooser = chooser(home, true);
		ArrayList<String> offered = new ArrayList<>();
		for (int i = 0; i < chooser.getListView().getCount(); i++)
			offered.add(chooser.getListView().getItemAtPosition(i).toString());
		// The chooser lists offlinable favorites such as Football and All news, but not Videos.
		assertTrue(offered.contains("Football") && offered.contains("All news"));
		assertFalse(offered.contains("Videos"));
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runService());

		// Opening the chooser without a click shows Football still ticked from the first download.
		chooser = chooser(home, false);
		assertTrue(chooser.getListView().isItemChecked(offered.indexOf("Football")));
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runService());
		chooser(home, true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(runService());
		// Football is already ticked, so this click unticks it, and OK then starts no download.
		chooser(home, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(runService());
	}

	@Test
	public void savedTopicPagesOfflineAsTheServerDoes() throws Exception {
		FlowActivity flow = topic();
		// Before the topic is saved offline, asking for the service starts nothing.
		Offline.startService(app);
		assertFalse(runService());
		shadowOf(flow).clickMenuItem(R.id.offline);
		assertTrue(runService());

		setNetwork(false);
		NewsServer.requests.clear();
		// The fourth argument continues after a given id. The asserts expect the second page to
		// start below the last id of the first page, so pages run by falling id.
		ArrayList<News> first = API.getFlow(app, football, 1, 0, 2, true);
		ArrayList<News> next = API.getFlow(app, football, 1, first.get(1).id, 2, true);
		assertEquals(2, first.size());
		assertTrue(next.size() > 0 && next.get(0).id < first.get(1).id);
		// Fetching up to 50 items offline must return exactly as many titles as the tag's count.
		assertEquals(titles(API.getFlow(app, football, 1, 0, 50, true)).size(), football.count);
		ArrayList<News> videos = API.getFlow(app, football, 0x100, 0, 50, true);
		assertEquals("Watch: the five best goals of the weekend", videos.get(0).title);
		for (News video : videos)
			assertTrue(video.isVideo());
		assertTrue(NewsServer.requests.isEmpty());
	}
}
