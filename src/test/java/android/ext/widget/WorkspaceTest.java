/*
 * Lays tiles into a workspace of 4x2 cells per 400x200 page, so each cell is 100 pixels square. A
 * 2x2 static view is fixed to page 1. The test checks that adapter tiles flow around it and that a
 * 3x1 tile moves to a later page when pages 0 and 1 lack room. It also checks that t4's explicit
 * position places it.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
	@Test
	public void fillsPagesAroundTheStaticView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Workspace workspace = new Workspace(activity, null);
		workspace.setColumnCount(4);
		workspace.setRowCount(2);
		View advert = new View(activity);
		Workspace.LayoutParams lp = new Workspace.LayoutParams();
		lp.position = 1 << 16; // page 1, row 0, column 0
		lp.columnSpan = 2;
		lp.rowSpan = 2;
		advert.setLayoutParams(lp);
		workspace.setStaticView(advert);
		workspace.setAdapter(new GridViewTest.Tiles(activity, "t0:2x2", "t1:2x2", "t2:2x2", "t3:3x1", "t4:2x1@0x20102"));
		GridViewTest.attach(activity, workspace, 400, 200);

		// t0 and t1 fill page 0 side by side.
		GridViewTest.assertTile(workspace.getChildAt(0), 0, 0, 200, 200);
		GridViewTest.assertTile(workspace.getChildAt(1), 200, 0, 200, 200);
		// The static view takes the left half of page 1, at 400 + 0, so t2 fills the right half at
		// 600.
		GridViewTest.assertTile(advert, 400, 0, 200, 200);
		GridViewTest.assertTile(workspace.getChildAt(2), 600, 0, 200, 200);
		GridViewTest.assertTile(workspace.getChildAt(3), 800, 0, 300, 100); // pages 0 and 1 are full
		GridViewTest.assertTile(workspace.getChildAt(4), 1000, 100, 200, 100); // its position: page 2, row 1, column 2
		// Pages 0 and 1 are full and t3 and t4 share page 2.
		assertEquals(3, workspace.getPageCount());
	}
}
