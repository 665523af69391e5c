/*
 * Tests TutorialActivity, the tips shown over other screens. Each type from 0 to 8 opens a window
 * dimmed at 0.8 behind it, and a tap on its content finishes it. A tap on type 3 then opens the
 * catalogue and on type 4 the cloud for the given topic. With a String as arg1, as the developer
 * options pass, a tap only closes, and type 9 finishes at once. A last test runs
 * TextUtils.replaceAll where the replacement contains the searched text.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.WindowManager;

import com.solvarex.appygamer.cms.Tag;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TutorialTest extends AppTest {

	/** The tip as the screens start it: its type, then the topic for types 4 and 5. */
	private TutorialActivity open(int type, Object arg1) {
		Intent intent = new Intent(app, TutorialActivity.class).putExtra("arg0", type);
		// A String goes in as a String extra and anything else non-null is cast to Tag, so another
		// type would throw ClassCastException.
		if (arg1 instanceof String)
			intent.putExtra("arg1", (String) arg1);
		else if (arg1 != null)
			intent.putExtra("arg1", (Tag) arg1);
		return start(TutorialActivity.class, intent);
	}

	@Test
	public void eachTipOpensOverItsScreenAndATapClosesIt() {
		Tag tag = Tag.makeTag(app, 101, "Politics", 1, null);
		for (int type = 0; type <= 8; type++) {
			TutorialActivity tip = open(type, type == 4 || type == 5 ? tag : null);
			assertFalse("type " + type, tip.isFinishing());
			assertNotNull("type " + type, tip.findViewById(R.id.tutorial));
			WindowManager.LayoutParams window = tip.getWindow().getAttributes();
			// Both the dim flag and a dimAmount of exactly 0.8f are required.
			assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0 && window.dimAmount == 0.8f);
			tip.findViewById(android.R.id.content).performClick();
			assertTrue("type " + type, tip.isFinishing());
			Intent next = nextStarted();
			assertEquals("type " + type, type == 3 ? ".CatalogActivity" : type == 4 ? ".CloudActivity" : null,
					next == null ? null : next.getComponent().getShortClassName());
			// Type 4 hands the topic it was opened with to the cloud screen as arg0.
			if (type == 4)
				assertEquals(tag, next.getExtras().get("arg0"));
		}
	}

	@Test
	public void fromTheDeveloperOptionsATapOnlyClosesAndAnUnknownTipClosesAtOnce() {
		for (int type : new int[] { 3, 4 }) {
			TutorialActivity tip = open(type, "test");
			tip.findViewById(android.R.id.content).performClick();
			assertTrue(tip.isFinishing());
			assertNull(nextStarted());
		}
		assertTrue(open(9, null).isFinishing());
	}

	@Test
	public void aMarkTextReplacedByItselfInBracketsIsReplacedOnceEach() throws Exception {
		// On a daemon thread with a 20 s limit, a replacement that never ends fails the test with
		// a TimeoutException instead of stalling the whole run.
		FutureTask<CharSequence> task = new FutureTask<>(() -> android.ext.text.TextUtils.replaceAll("TM Game TM", "TM", "(TM)"));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		assertEquals("(TM) Game (TM)", "" + task.get(20, TimeUnit.SECONDS));
	}
}
