/*
 * Tests the screen of topics related to one topic: it loads them with /Flow/GetTags for that
 * topic's id, the keys step through the cloud, and Enter opens the current topic's flow and closes
 * the cloud, unless the cloud holds only the placeholder shown when there is nothing related.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;

import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.widget.Cloud3dView;

import java.util.TreeSet;

import org.junit.Test;

public class CloudTest extends TopicJobsTest {

	private CloudActivity cloud;
	private Cloud3dView view;

	private void startCloud(int id, String name) {
		// as FlowActivity opens it: startActivity(CloudActivity.class, m_tag)
		Intent intent = new Intent(app, CloudActivity.class);
		intent.putExtra("arg0", Tag.makeTag(app, id, name, 1, null));
		cloud = start(CloudActivity.class, intent);
		view = (Cloud3dView) cloud.findViewById(R.id.cloud);
		settle();
	}

	private void key(int code) {
		view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** The names in the cloud, stepped through with the keys. */
	private String names() {
		TreeSet<String> names = new TreeSet<String>();
		// Ten right steps are collected into a TreeSet, so names met more than once count once and
		// the result does not depend on where the cloud starts.
		for (int i = 0; i < 10; i++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			names.add(view.getCurrentTag().name);
		}
		return names.toString();
	}

	@Test
	public void theCloudShowsTheRelatedTopicsAndOpensTheChosenOne() {
		startCloud(106, "Technology");
		assertEquals("106", last("/Flow/GetTags").get("Tags"));
		assertEquals("[Business, Science]", names());

		key(KeyEvent.KEYCODE_ENTER);
		String chosen = view.getCurrentTag().name;
		// The 600 ms idle lets the delayed start of the chosen topic happen before it is checked.
		idleFor(600);
		Intent next = nextStarted();
		assertEquals(FlowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(chosen, next.getExtras().get("arg0").toString());
		assertTrue(cloud.isFinishing());
	}

	@Test
	public void aTopicWithoutRelatedTopicsShowsAPlaceholderThatOpensNothing() {
		startCloud(104, "Football");
		assertEquals("[No topics found]", names());
		key(KeyEvent.KEYCODE_ENTER);
		idleFor(600);
		// Pressing Enter on the placeholder starts nothing and leaves the cloud open.
		assertNull(nextStarted());
		assertFalse(cloud.isFinishing());
	}
}
