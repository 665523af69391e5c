/*
 * Resolves the alertDialogTheme attribute from the given context's theme and wraps the context in
 * that theme. Both the adapter's rows and views from inflate() then use this themed context.
 */
package android.ext.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

/**
 * An ArrayAdapter whose rows, like the views from inflate(), take the alert dialog theme.
 */
public class DialogAdapter<T> extends ArrayAdapter<T> {
	public DialogAdapter(Context context, int resource, ArrayList<T> items) {
		super(getDialogContext(context), resource, items);
	}

	public DialogAdapter(Context context, int[] resources, ArrayList<T> items) {
		super(getDialogContext(context), resources, items);
	}

	public static View inflate(Context context, int resource) {
		return LayoutInflater.from(getDialogContext(context)).inflate(resource, null);
	}

	private static Context getDialogContext(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true);
		// resourceId stays 0 when the attribute does not resolve to a resource, and the caller's
		// context is then used unchanged.
		return value.resourceId != 0 ? new ContextThemeWrapper(context, value.resourceId) : context;
	}
}
