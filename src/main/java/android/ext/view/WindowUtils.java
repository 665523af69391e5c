/*
 * Window helpers: reading the system-bar insets as a Rect through SystemBarTintManager, and
 * placing a shadow image over the activity content at a given y offset.
 */
package android.ext.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvarex.appygamer.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public final class WindowUtils
{
	public static Rect getWindowInsets(Activity activity)
	{
		SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(activity).getConfig();

		// Left is always 0; the false argument asks for the top inset without the action bar
		// height.
		return new Rect(0,
			config.getPixelInsetTop(false),
			config.getPixelInsetRight(),
			config.getPixelInsetBottom()
		);
	}

	public static void addContentOverlay(Activity activity, int y)
	{
		ImageView overlay = new ImageView(activity);

		overlay.setId(R.id.content_overlay);

		overlay.setImageDrawable(
			activity.getResources().getDrawable(R.drawable.shadow_down)
		);

		activity.addContentView(overlay, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));

		// This must come after addContentView: the plain LayoutParams passed above carry no
		// margins, and setMargins casts whatever params the view holds once it has been added.
		ViewUtils.setMargins(overlay, 0, y, 0, 0);
	}
}
