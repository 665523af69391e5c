package com.solvarex.appygamer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (mvn -q test -Dtest=Start): with the news server stand-in up, starts the
 * manifest's launcher as Android would, then each screen it opens, up to the first screen after it,
 * printing what each shows.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int n = 0; n < 2 && intent != null; n++) {
			Activity screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			String shown = "";
			// The launcher runs until it leaves; the next screen until nothing changes for 2 s.
			for (long quiet = 0, end = System.currentTimeMillis() + 30000; !screen.isFinishing() && (n == 0 || quiet < 2000)
					&& System.currentTimeMillis() < end; ) {
				idleFor(100);
				Thread.sleep(50);
				String now = show(screen);
				quiet = now.equals(shown) ? quiet + 100 : 0;
				if (quiet == 0)
					System.out.println(shown = now);
			}
			intent = nextStarted();
		}
	}

	private String show(Activity screen) {
		StringBuilder b = new StringBuilder("== " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\":");
		texts(screen.getWindow().getDecorView(), b);
		Dialog d = dialog();
		if (d != null && d.isShowing())
			texts(d.getWindow().getDecorView(), b.append("\n   dialog:"));
		return b.toString();
	}

	private void texts(View view, StringBuilder b) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			b.append("\n   ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), b);
	}
}
