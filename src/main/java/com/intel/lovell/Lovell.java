/*
 * Reads build-specific ids from string resources. getCustomerId looks anything up only when the
 * package id resource is non-zero; it then reads a static String field named FOR from
 * android.os.Build.VERSION through reflection. It returns null when the id is zero or the field
 * cannot be found or read.
 */
package com.intel.lovell;

import android.content.Context;

import com.solvarex.appygamer.R;

import java.lang.reflect.Field;

public final class Lovell {

    public static String getCustomerId(Context context) {
        String result = null;
        if (getPackageId(context) != 0) {
            try {
                final Class CLASS = Class.forName("android.os.Build$VERSION");
                final Field FIELD = CLASS.getDeclaredField("FOR");
                result = (String)FIELD.get(CLASS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return result;
    }

    public static int getPackageId(Context context) {
        return Integer.parseInt(context.getString(R.string.package_id_intel_lovell));
    }

    public static String getFlurryId(Context context) {
        return context.getString(R.string.flurry_api_key_intel_lovell);
    }
}
