/*
 * An interpolator that returns 1 minus the wrapped interpolator's output, or 1 minus the input
 * when none is given, so a linear input of 0.25 yields 0.75.
 */
package android.ext.view.animation;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator
{
	private Interpolator m_interpolator;

	public ReverseInterpolator()
	{
		this(null);
	}

	public ReverseInterpolator(Interpolator interpolator)
	{
		m_interpolator = interpolator;
	}

	@Override
	public float getInterpolation(final float input)
	{
		return 1.0f - ((m_interpolator != null) ? m_interpolator.getInterpolation(input) : input);
	}
}
