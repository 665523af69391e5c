/*
 * Tests GridView placement, drag-to-delete and drag-to-move on a four-column grid of 100-pixel
 * cells with 10-pixel spacing, attached at 440x800. Tiles is an adapter whose item strings give
 * each tile's column span, row span and optional position. attach and assertTile are shared with
 * the Gallery3d and Workspace tests. grid() builds the fixture and logs item updates and
 * deletions. drag() replays a long press, two moves and a release through dispatchTouchEvent, with
 * the main Looper idled between steps.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GridViewTest {
	private Activity activity;
	private final ArrayList<String> log = new ArrayList<String>();

	/**
	 * Items "name:WxH" or "name:WxH@position" give the tiles' spans and positions.
	 */
	static class Tiles extends ArrayAdapter<String> {
		/**
		 * The items are copied into a resizable list.
		 */
		Tiles(Activity activity, String... items) {
			super(activity, new int[] { android.R.layout.simple_list_item_1 }, new ArrayList<String>(Arrays.asList(items)));
		}

		@Override
		protected void populateView(int resource, View view, String item) {
			GridView.LayoutParams lp = (GridView.LayoutParams) view.getLayoutParams();
			// The limit of 4 keeps the hex position whole: "f:2x1@0x203" splits into "f", "2",
			// "1", "0x203".
			String[] s = item.split("[:x@]", 4);
			lp.columnSpan = Integer.parseInt(s[1]);
			lp.rowSpan = Integer.parseInt(s[2]);
			// Integer.decode accepts the 0x prefix, so "0x203" is 515 and "3" is 3; a missing
			// position becomes -1.
			lp.position = s.length > 3 ? Integer.decode(s[3]) : -1;
			// Every tile can be dragged and deleted, so any of them can serve the drag tests.
			lp.draggable = lp.deletable = true;
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static void attach(Activity activity, ViewGroup view, int width, int height) {
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(width, height));
		activity.setContentView(root);
		// Idling runs the pending layout so children have their bounds when attach returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GridView grid() {
		final GridView grid = new GridView(activity, null);
		grid.setNumColumns(4);
		grid.setColumnWidth(100);
		grid.setRowHeight(100);
		grid.setHorizontalSpacing(10);
		grid.setVerticalSpacing(10);
		grid.setDragEnabled(true);
		grid.setAdapter(new Tiles(activity, "a:2x2", "b:1x1", "c:1x1@3", "d:2x1", "e:1x1@3", "f:2x1@0x203"));
		grid.setOnItemUpdatedListener(new GridView.OnItemUpdatedListener() {
			public void onItemUpdated(ViewGroup parent, View view, int position, long id) {
				// The position is logged in hex, so "updated a:2x2 1" reads as row 0, column 1 in
				// the same form as the item strings.
				log.add("updated " + grid.getAdapter().getItem(position) + " " + Integer.toHexString(((GridView.LayoutParams) view.getLayoutParams()).position));
			}
		});
		grid.setOnItemDeletedListener(new GridView.OnItemDeletedListener() {
			public boolean onItemDeleted(ViewGroup parent, View view, int position, long id) {
				log.add("deleted " + grid.getAdapter().getItem(position));
				return true;
			}
		});
		attach(activity, grid, 440, 800);
		return grid;
	}

	static void assertTile(View tile, int left, int top, int width, int height) {
		assertEquals(Arrays.asList(left, top, width, height), Arrays.asList(tile.getLeft(), tile.getTop(), tile.getWidth(), tile.getHeight()));
	}

	/**
	 * The down, moves and up share one down time t, with event times after the one-second pause.
	 */
	private void drag(ViewGroup grid, float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main Looper's clock by a second lets the long-press delay pass before the
		// first move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Moving through the midpoint gives the grid an intermediate position before the final
		// one.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_MOVE, toX, toY, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placesFreePositionsFirstThenFirstFit() {
		GridView grid = grid();
		assertTile(grid.getChildAt(0), 0, 0, 210, 210); // a
		assertTile(grid.getChildAt(1), 220, 0, 100, 100); // b
		assertTile(grid.getChildAt(2), 330, 0, 100, 100); // c at its position (0, 3)
		assertTile(grid.getChildAt(3), 220, 110, 210, 100); // d
		assertTile(grid.getChildAt(4), 0, 220, 100, 100); // e: (0, 3) is taken
		assertTile(grid.getChildAt(5), 110, 220, 210, 100); // f: (2, 3) leaves no room for 2 columns
		// 320 is the bottom edge of the lowest tiles, row 2 at 220 plus 100.
		assertEquals(320, grid.getScrollRange());
	}

	@Test
	public void dropOnDeleteBandOffersTheItem() {
		GridView grid = grid();
		// Grabs b (x 220 to 320, y 0 to 100) and releases at y 790, within the last 10 pixels of
		// the 800-pixel height.
		drag(grid, 270, 50, 270, 790);
		assertEquals(Arrays.asList("deleted b:1x1"), log);
	}

	@Test
	public void dropOnTileMovesItAway() {
		GridView grid = grid();
		// b's corner onto (0, 0): a makes room and settles at (0, 1)
		drag(grid, 270, 50, 50, 50);
		// b is updated first to position 0, then a is pushed to position 1.
		assertEquals(Arrays.asList("updated b:1x1 0", "updated a:2x2 1"), log);
		assertTile(grid.getChildAt(1), 0, 0, 100, 100);
		// a's new left of 110 is column 1, and it keeps its 2x2 size.
		assertTile(grid.getChildAt(0), 110, 0, 210, 210);
	}
}
