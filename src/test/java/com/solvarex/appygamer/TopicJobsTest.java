package com.solvarex.appygamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the home, search, catalogue, cloud and edit tests: the session as the splash screen
 * leaves it, and favourite topics as the wizard stores them (Politics, Football).
 */
public abstract class TopicJobsTest extends AppTest {

	@Before
	public void session() throws Exception {
		NewsServer.settings.put("AddTagId", "0"); // no featured-topic offer over Home
		API.getSession(app, "launch");
		BaseActivity.clearFilter(app);
		favorites(101, "Politics", 104, "Football");
	}

	/** Leaves no cached favourites or filter to the next tests, as a new process. */
	@After
	public void forget() {
		BaseActivity.clearFavorites(app);
		BaseActivity.clearFilter(app);
	}

	/** Stores these favourites (id, name, ...) as the only ones, as after a new start of the app. */
	protected void favorites(Object... idsAndNames) {
		BaseActivity.clearFavorites(app);
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < idsAndNames.length; i += 2)
			tags.add(Tag.makeTag(app, (Integer) idsAndNames[i], (String) idsAndNames[i + 1], 1, null));
		Database.saveFavorites(app, tags);
		NewsServer.requests.clear();
	}

	/** Lets background tasks and delayed posts (e.g. the search's one-second wait) run. */
	protected void settle() {
		for (int i = 0; i < 15; i++) {
			idleFor(100);
			try { Thread.sleep(30); } catch (InterruptedException e) { return; }
		}
	}

	/** Draws frames, as the screen would, so that scrolling animations move on. */
	protected void frames(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			idleFor(20);
			root.draw(canvas);
		}
		settle();
	}

	protected static Map<String, String> last(String path) {
		List<Map<String, String>> list = NewsServer.requests(path);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	protected static String names(List<Tag> tags) {
		StringBuilder b = new StringBuilder();
		for (Tag tag : tags)
			b.append(b.length() > 0 ? "," : "").append(tag.name);
		return b.toString();
	}

	/**
	 * Lets Robolectric host the tabs' embedded activities (LocalActivityManager) as Android does: no
	 * SDK-sandbox check needing a system context, and getParent() giving the real parent.
	 */
	protected void embeddedActivities() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS",
				Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (p, m, a) -> false));
		Class<?> callbacks = Application.ActivityLifecycleCallbacks.class;
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				callbacks.getClassLoader(), new Class<?>[] { callbacks }, (p, m, a) -> {
					if (m.getName().equals("onActivityPreCreated"))
						shadowOf((Activity) a[0]).setParent(ReflectionHelpers.getField(a[0], "mParent"));
					return null;
				}));
	}
}
