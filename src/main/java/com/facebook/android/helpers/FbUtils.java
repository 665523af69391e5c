/*
 * Builds the Graph API profile picture URL for a user id.
 */
package com.facebook.android.helpers;

public final class FbUtils {

	public static String getProfileIconUrl(String uid) {
		return "https://graph.facebook.com/" + uid + "/picture";
	}
}
