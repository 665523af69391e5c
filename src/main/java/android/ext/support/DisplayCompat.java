/*
 * Reports the metrics of the default display, using the real size where the API allows it.
 */
package android.ext.support;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayCompat {

	/**
	 * Metrics of the whole display, system bars included (below API 17, without them).
	 */
	public static DisplayMetrics getRealMetrics(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics exists from API 17. Earlier versions fall back to getMetrics, which
		// leaves out areas such as the system bars.
		if (Build.VERSION.SDK_INT >= 17)
			display.getRealMetrics(metrics);
		else
			display.getMetrics(metrics);
		return metrics;
	}
}
