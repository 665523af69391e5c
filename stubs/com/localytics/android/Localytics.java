// Stand-in for the Localytics SDK: no push registration is made here, so there is no push id.
package com.localytics.android;

public final class Localytics {

	public static String getPushRegistrationId() {
		return null;
	}

	public static void setPushDisabled(boolean disabled) {}

	public static void registerPush(String senderId) {}
}
