package android.ext.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

/**
 * Layout animation of the tile grids (GridView, Workspace).
 */
public final class GridLayout {

	/**
	 * Child i starts after ((i + origin) % modulo) delays, a delay being a fraction of the
	 * animation's duration. With modulo = columns + 1 the children start in diagonal waves, and
	 * origin = modulo * k - n makes child n start first.
	 */
	public static class GridLayoutAnimationController extends LayoutAnimationController {
		private final int m_origin;
		private final int m_modulo;

		public GridLayoutAnimationController(Animation animation, float delay, int origin, int modulo) {
			super(animation, delay);
			m_origin = origin;
			m_modulo = modulo;
		}

		@Override
		protected long getDelayForView(View view) {
			AnimationParameters params = view.getLayoutParams().layoutAnimationParameters;
			int order = params != null ? (params.index + m_origin) % m_modulo : 0;
			return (long) (order * getDelay() * getAnimation().getDuration());
		}

		/**
		 * Time from the start until the last child has finished.
		 */
		public long getDuration() {
			return (long) ((1 + (m_modulo - 1) * getDelay()) * getAnimation().getDuration());
		}
	}
}
