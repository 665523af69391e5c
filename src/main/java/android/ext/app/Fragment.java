/*
 * Hosts a second activity inside the current one through a LocalActivityManager. start(id, intent,
 * layoutId) launches it under an id and swaps a placeholder view for its window's decor view, and
 * destroy swaps the placeholder back. The other lifecycle methods read m_activity, so that start
 * must come first. One static bundle, filled by restoreInstanceState, feeds every later start.
 */
package android.ext.app;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class Fragment {
	/**
	 * Shared by all instances; stays null until restoreInstanceState is called.
	 */
	private static Bundle m_state = null;

	private LocalActivityManager m_manager;
	private Activity m_context;
	private String m_id;
	private Activity m_activity;
	private View m_layout;
	
	public Fragment(Activity context) {
		m_context = context;
		m_manager = new LocalActivityManager(context, false);
	}
	
	/**
	 * Inserts newView at oldView's index with oldView's layout params so it takes the same slot;
	 * oldView must have a ViewGroup parent.
	 */
	private static void replaceView(View oldView, View newView) {
		ViewGroup viewGroup = (ViewGroup) oldView.getParent();
		int index = viewGroup.indexOfChild(oldView);
		viewGroup.removeView(oldView);
		viewGroup.addView(newView, index, oldView.getLayoutParams());
	}
	
	public void start(String id, Intent intent, int layoutId) {
		m_manager.dispatchCreate(m_state);
		if(m_state != null) {
			m_state.putBundle(id, null);
		}
		Window window = m_manager.startActivity(id, intent);
		// The hosted activity must be this package's Activity type, or the cast fails.
		Activity activity = (Activity) m_manager.getActivity(id);
		
		m_manager.dispatchResume();
		
		m_id = id;
		m_activity = activity;
		m_layout = m_context.findViewById(layoutId);
		replaceView(m_layout, window.getDecorView());
	}
	
	public Activity getActivity() {
		return m_activity;
	}
	
	public void pause() {
		if(!m_activity.isPaused()) {
			m_manager.dispatchPause(m_context.isFinishing());
		}
	}
	
	public void resume() {
		if(m_activity.isPaused()) {
			m_manager.dispatchResume();
		}
	}
	
	public void start() {
		if(!m_activity.isStarted()) {
			m_activity.dispatchStart();
		}
	}
	
	public void stop() {
		// A running activity is paused first so the stop always follows a pause.
		if(!m_activity.isPaused()) {
			m_manager.dispatchPause(m_context.isFinishing());
		}
		
		m_manager.dispatchStop();
	}
	
	public void destroy() {
		m_manager.destroyActivity(m_id, true);
		
		Window window = m_activity.getWindow();
		replaceView(window.getDecorView(), m_layout);
		
		m_id = null;
		m_activity = null;
		m_layout = null;
	}

	public void saveInstanceState(Bundle state) {
		state.putAll(m_manager.saveInstanceState());
	}
	
	public static void restoreInstanceState(Bundle state) {
		m_state = state;
	}

}
