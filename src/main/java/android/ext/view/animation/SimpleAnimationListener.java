package android.ext.view.animation;

import android.view.animation.Animation;

/**
 * AnimationListener with empty methods, so callers override only the ones they need.
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
