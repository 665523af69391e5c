/*
 * An Activity that, each time its window attaches, sets the window to low profile, not fullscreen,
 * not interactive and not kept on. It offers setters and getters backed by window flags and decor
 * view settings.
 */
package android.ext.dreams;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class DreamService extends Activity {

	private boolean m_interactive;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// These defaults run on every attach and overwrite any setter calls made before it.
		setLowProfile(true);
		setFullscreen(false);
		setInteractive(false);
		setScreenBright(false);
	}

	private void setLowProfile(boolean lowProfile) {
		getWindow().getDecorView().setSystemUiVisibility(
				lowProfile ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
	}

	private boolean isLowProfile() {
		// True only when the visibility equals exactly the low-profile flag; any other flag set
		// alongside it makes this false.
		return getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
	}

	public void setFullscreen(boolean fullscreen) {
		if (fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public boolean isFullscreen() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public void setInteractive(boolean interactive) {
		// Only stored here; within this class it is read back only by isInteractive.
		m_interactive = interactive;
	}

	public boolean isInteractive() {
		return m_interactive;
	}

	public void setScreenBright(boolean screenBright) {
		// Brightness is kept as the decor view's keep-screen-on property, so isScreenBright reads
		// the same property back.
		getWindow().getDecorView().setKeepScreenOn(screenBright);
	}

	public boolean isScreenBright() {
		return getWindow().getDecorView().getKeepScreenOn();
	}

}
