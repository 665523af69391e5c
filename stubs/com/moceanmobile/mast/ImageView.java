// Stand-in for the Mocean MAST SDK's image view (its GIF decoder is never used here).
package com.moceanmobile.mast;

import android.content.Context;

public class ImageView extends android.widget.ImageView {

	public ImageView(Context context) {
		super(context);
	}

	public void setImageGifDecoder(Object decoder) {}
}
