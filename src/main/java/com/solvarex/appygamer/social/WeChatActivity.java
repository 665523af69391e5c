/*
 * Sends the incoming share extras to WeChat as a plain-text ACTION_SEND aimed at one screen of the
 * com.tencent.mm package. Subclasses pick that screen by overriding getTarget, as Moments does.
 */
package com.solvarex.appygamer.social;

import android.content.ComponentName;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;

/**
 * Hands a share to the WeChat app: to a chat, or with Moments to the user's timeline.
 */
public class WeChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// The extras bundle must be present: it is read before the try, so a missing bundle throws
		// out of onCreate.
		Bundle extras = getIntent().getExtras();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// An explicit component opens that screen directly; if it cannot be started, startActivity
		// throws and the catch shows the error instead of finishing.
		intent.setComponent(new ComponentName("com.tencent.mm", getTarget()));
		intent.putExtra(Intent.EXTRA_SUBJECT, extras.getString(Intent.EXTRA_SUBJECT));
		// The text repeats the subject ahead of the body, joined by one space, and a missing extra
		// shows up as "null".
		intent.putExtra(Intent.EXTRA_TEXT, extras.getString(Intent.EXTRA_SUBJECT) + " " + extras.getString(Intent.EXTRA_TEXT));
		intent.putExtra("Kdescription", extras.getString("social.intent.extra.DESCRIPTION"));
		try {
			startActivity(intent);
			finish();
		} catch (Exception e) {
			Log.e(e);
			showErrorMessage(e.getMessage(), true);
		}
	}

	protected String getTarget() {
		return "com.tencent.mm.ui.tools.ShareImgUI";
	}

	public static class Moments extends WeChatActivity {
		@Override
		protected String getTarget() {
			return "com.tencent.mm.ui.tools.ShareToTimeLineUI";
		}
	}
}
