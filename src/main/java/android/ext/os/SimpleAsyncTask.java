package android.ext.os;

/**
 * A background job with no context and nothing to deliver on the UI thread.
 */
public abstract class SimpleAsyncTask extends AsyncTask<Void> {
	public SimpleAsyncTask() {
		super(null);
	}
}
