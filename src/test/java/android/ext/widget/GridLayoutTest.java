/*
 * Builds a GridLayoutAnimationController set up, as its comment says, for four columns with tile 3
 * clicked. It checks the start delay computed for each of eight views, and the controller's total
 * duration, against fixed values.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridLayoutTest {
	@Test
	public void clickedTileStartsFirstInWavesOfModulo() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(300);
		// as HomeTask: 4 columns, tile 3 clicked
		GridLayout.GridLayoutAnimationController controller = new GridLayout.GridLayoutAnimationController(anim, 0.25f, 5 * 1000 - 3, 5);
		long[] delays = new long[8];
		for (int i = 0; i < delays.length; i++) {
			View view = new View(activity);
			// getDelayForView reads the index and count from layoutAnimationParameters, which live
			// on the view's layout params.
			view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
			LayoutAnimationController.AnimationParameters params = new LayoutAnimationController.AnimationParameters();
			params.index = i;
			params.count = delays.length;
			view.getLayoutParams().layoutAnimationParameters = params;
			delays[i] = controller.getDelayForView(view);
		}
		// Step is 0.25 × 300 = 75 ms counted from view 3; the step index wraps every five, so view
		// 0 gets (0 − 3) mod 5 = 2 steps = 150 and view 7 gets 4 steps = 300.
		assertEquals("[150, 225, 300, 0, 75, 150, 225, 300]", java.util.Arrays.toString(delays));
		// 600 is the largest delay, 300, plus the 300 ms animation.
		assertEquals(600, controller.getDuration());
	}
}
