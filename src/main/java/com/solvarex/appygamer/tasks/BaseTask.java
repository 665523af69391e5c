/*
 * Runs tasks tied to a BaseActivity. The activity's progress view, plus an optional one found
 * inside a given view, is shown before work and hidden after it. execute() always runs the base
 * AsyncTask, while refresh(false) runs it only after a minute has passed. execute(T) calls the
 * pre, progress and post callbacks directly with a result the caller already has, so nothing is
 * fetched.
 */
package com.solvarex.appygamer.tasks;

import android.content.res.Resources;
import android.ext.os.AsyncTask;
import android.view.View;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;

public abstract class BaseTask<T> extends AsyncTask<T> {
    /**
     * Start time in milliseconds of the last run begun through refresh() or execute(T). Its value
     * of 0 makes the first unforced refresh() run.
     */
    private long m_time = 0;

    private BaseActivity m_activity;

    private View m_progress;
    private View m_viewProgress;

    public BaseTask(BaseActivity activity) {
        this(activity, null);
    }

    public BaseTask(BaseActivity activity, View view) {
        super(activity);

        m_activity = activity;
        m_progress = activity.findViewById(R.id.progress);
        if (view != null)
            m_viewProgress = view.findViewById(R.id.progress);
    }

    public BaseActivity getActivity() {
        return m_activity;
    }

    public Resources getResources() {
        return m_activity.getResources();
    }

    @Override
    protected void onPreExecute() {
        if (m_progress != null)
            m_progress.setVisibility(View.VISIBLE);
        if (m_viewProgress != null)
            m_viewProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute() {
        if (m_progress != null)
            m_progress.setVisibility(View.GONE);
        if (m_viewProgress != null)
            m_viewProgress.setVisibility(View.GONE);
    }

    @Override
    public void execute() {
        refresh(true);
    }

    public void execute(T result) {
        m_time = System.currentTimeMillis();
        onPreExecute();
        onProgressUpdate(result);
        onPostExecute();
    }

    public void refresh(boolean force) {
        long time = System.currentTimeMillis();
        // If m_time is 100000, an unforced call at 159999 is skipped and one at 160000 runs.
        if (force || time >= m_time + 60 * 1000L) {
            m_time = time;
            super.execute();
        }
    }
}
