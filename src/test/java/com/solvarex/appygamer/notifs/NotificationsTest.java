/*
 * Robolectric tests of push notifications. deliver hands a GCM RECEIVE intent to each receiver the
 * manifest declares for it, then runs each NotificationService those receivers started. push fills
 * in the TagId, TagName and Message extras, delivers the message and returns what
 * NotificationManager then holds, cancelling all so the next call sees only its own. topic opens
 * FlowActivity for a tag and waits until its flow has items before the tests use the notifs menu
 * item that switches that topic on or off. The last test follows the registration id PushReceiver
 * keeps as PushHelper receives registration intents.
 */
package com.solvarex.appygamer.notifs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.gcm.PushReceiver;
import com.localytics.android.helpers.PushHelper;
import com.solvarex.appygamer.AppTest;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.SplashActivity;
import com.solvarex.appygamer.cms.Tag;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationsTest extends AppTest {

	/** Hands the message to the receivers the manifest declares for it, then runs the service they start. */
	protected void deliver(Intent intent) throws Exception {
		// The package and the package-name category limit the query to this app's receivers whose
		// filters list that category.
		intent.setPackage(app.getPackageName());
		intent.addCategory(app.getPackageName());
		// Receivers are created from their class names through a no-argument constructor and
		// called directly, so onReceive has finished before services are looked at.
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
		// This drains every started service, but only NotificationService starts are run (flags 0,
		// start id 1); any other start is dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (started.getComponent().getClassName().equals(NotificationService.class.getName()))
				Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	protected List<Notification> push(String tagId, String name, String message) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("TagId", tagId);
		push.putExtra("TagName", name);
		push.putExtra("Message", message);
		deliver(push);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Cancelling after the list is read leaves the manager empty, so the next push returns
		// only what it posted.
		manager.cancelAll();
		return all;
	}

	protected FlowActivity topic(int id, String name) {
		Intent intent = new Intent(app, FlowActivity.class);
		intent.putExtra("arg0", Tag.makeTag(app, id, name, 1, null));
		FlowActivity flow = start(FlowActivity.class, intent);
		waitFor(() -> flow.m_flow.getCount() > 0);
		return flow;
	}

	@Test
	public void pushForAFollowedTopicIsNotifiedAndOpensTheTopic() throws Exception {
		assertTrue(shadowOf(topic(104, "Football")).clickMenuItem(R.id.notifs));
		List<Notification> posted = push("104", "Football", "City win the derby");
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Football", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("City win the derby", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// Starts left over from earlier are drained first, so the first start seen after the tap's
		// intent launches SplashActivity.Transparent is the one the tap leads to.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		while (nextStarted() != null);
		start(SplashActivity.Transparent.class, tap);
		Intent[] opened = new Intent[1];
		// The one-slot array lets the lambda hand the started intent out, since a captured local
		// must be effectively final.
		waitFor(() -> (opened[0] = nextStarted()) != null);
		assertEquals(FlowActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(104, ((Tag) opened[0].getParcelableExtra("arg0")).id);
		assertEquals("push", opened[0].getStringExtra("source"));
	}

	@Test
	public void onlyTopicsSwitchedOnAreNotified() throws Exception {
		FlowActivity flow = topic(104, "Football");
		// Two clicks switch Football on and then off again, so neither it nor the never-enabled
		// Politics (101) is notified.
		shadowOf(flow).clickMenuItem(R.id.notifs);
		shadowOf(flow).clickMenuItem(R.id.notifs);
		assertTrue(push("104", "Football", "City win").isEmpty());
		assertTrue(push("101", "Politics", "Bill passed").isEmpty());

		// The server's breaking news tag (2) is the app's -1003, whose switch the topic screen offers.
		flow.setNotifications(flow.getFakeFavorite(-1003), true);
		// A push with a null message posts nothing, even for a topic that is switched on.
		assertTrue(push("2", "Breaking news", null).isEmpty());
		List<Notification> posted = push("2", "Breaking news", "Storm warning");
		assertEquals(1, posted.size());
		// The tap's intent carries the topic's own intent in its "intent" extra, and that intent's
		// tag is -1003, not the server's 2.
		Intent topic = shadowOf(posted.get(0).contentIntent).getSavedIntent().getParcelableExtra("intent");
		assertEquals(-1003, ((Tag) topic.getParcelableExtra("arg0")).id);
	}

	@Test
	public void registrationIdIsKeptOnlyWhileLocalyticsHasOne() throws Exception {
		Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1");
		new PushHelper().onReceive(app, registered);
		assertEquals("reg-1", PushReceiver.getRegistrationId(app));
		// Neither an error reply nor an intent with no action clears the stored id; only
		// "unregistered" does.
		new PushHelper().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		new PushHelper().onReceive(app, new Intent());
		assertEquals("reg-1", PushReceiver.getRegistrationId(app));
		new PushHelper().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "1"));
		assertNull(PushReceiver.getRegistrationId(app));

		// Localytics (here without a push id) decides: the stored id is dropped.
		new PushHelper().onReceive(app, registered);
		// The id stored just before is dropped once registerPush runs and isPushEnabled reports
		// false.
		PushHelper.registerPush(app, "sender");
		assertFalse(PushHelper.isPushEnabled(app));
		assertNull(PushReceiver.getRegistrationId(app));
	}
}
