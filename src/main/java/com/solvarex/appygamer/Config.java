/*
 * App configuration: a build counts as preloaded when it is a system app or the Huawei helper
 * reports a preload.
 */
package com.solvarex.appygamer;

import android.content.Context;

import com.huawei.Huawei;

public final class Config extends android.ext.util.Config {

	public static final String REFERER = null;

	public static boolean isPreload(Context context) {
		return isSystem(context) || Huawei.isPreload(context);
	}

}
