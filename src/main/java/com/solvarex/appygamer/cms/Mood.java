/*
 * A mood choice: id, rate, label and an icon bitmap.
 */
package com.solvarex.appygamer.cms;

import android.graphics.Bitmap;

public class Mood {

	public String id;
	public int rate;
	public String name;
	public Bitmap icon;

	Mood() {}
}
