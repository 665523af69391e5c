package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework's ViewFlipper, under this package for the layouts that use it.
 */
public class ViewFlipper extends android.widget.ViewFlipper {

	public ViewFlipper(Context context) {
		super(context);
	}

	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
