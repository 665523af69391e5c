/*
 * Reports whether the app counts as preloaded. The static initializer tries once to load the
 * native library "newsrep" and records whether that worked. isPreload also requires the package id
 * string resource to parse to a non-zero integer.
 */
package com.huawei;

import android.content.Context;

import com.solvarex.appygamer.R;

public final class Huawei {

    private static final boolean PRELOAD;

    static {
        boolean success = false;
        try {
            System.loadLibrary("newsrep");
            success = true;
        } catch (UnsatisfiedLinkError e) {
        }
        PRELOAD = success;
    }

    public static boolean isPreload(Context context) {
        return PRELOAD && (getPackageId(context) != 0);
    }

    public static int getPackageId(Context context) {
        return Integer.parseInt(context.getString(R.string.package_id_huawei));
    }
}
