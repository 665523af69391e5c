/*
 * Keeps a static reference to the most recently constructed instance of an activity that finishes
 * as soon as it is created. getInstance returns that instance, or, before one exists, starts it
 * and returns the caller's activity instead.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DummyActivity extends Activity {
	
	private static Activity m_singleton;
	
	public DummyActivity() {
		m_singleton = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
	
	public static Activity getInstance(Activity activity) {
		if (m_singleton == null) {
			Intent intent = new Intent(activity, DummyActivity.class);
			activity.startActivity(intent);
		} else {
			activity = m_singleton;
		}
		return activity;
	}

}
