package android.ext.os;

import android.content.Context;
import android.ext.util.Log;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A re-runnable task: onPreExecute runs in execute(), doInBackground on the executor, then
 * onProgressUpdate (for each publishProgress) and onPostExecute on the UI thread, the latter also
 * after an exception. cancel() drops what a run started before it still has to deliver.
 */
public abstract class AsyncTask<T> {
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private final Context m_context;
	private final Executor m_executor;
	private final ThreadLocal<Integer> m_current = new ThreadLocal<Integer>();
	private volatile int m_run;

	public AsyncTask(Context context) {
		this(context, android.os.AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public AsyncTask(Context context, Executor executor) {
		m_context = context;
		m_executor = executor;
	}

	public Context getContext() {
		return m_context;
	}

	protected abstract void doInBackground() throws Exception;

	protected void onPreExecute() {}

	protected void onProgressUpdate(T progress) {}

	protected void onPostExecute() {}

	public void execute() {
		final int run = m_run;
		onPreExecute();
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				m_current.set(run);
				try {
					doInBackground();
				} catch (Exception e) {
					Log.e("Task failed", e);
				} finally {
					m_current.remove();
				}
				post(run, new Runnable() {
					@Override
					public void run() {
						onPostExecute();
					}
				});
			}
		});
	}

	protected void publishProgress(final T progress) {
		final Integer run = m_current.get();
		post(run != null ? run : m_run, new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(progress);
			}
		});
	}

	private void post(final int run, final Runnable r) {
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if (run == m_run)
					r.run();
			}
		});
	}

	/** Results of runs started before this call are dropped; a later execute() runs anew. */
	public void cancel() {
		m_run++;
	}
}
