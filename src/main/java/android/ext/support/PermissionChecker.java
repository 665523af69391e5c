/*
 * Wraps runtime permission requests behind callbacks. requestPermissions answers at once when
 * every permission is granted or the API level is below 23. Otherwise it stores the listener under
 * a key built from the permission names and asks the activity with request code 1234. The activity
 * must forward its result to onRequestPermissionsResult, which removes the listener by the same
 * key and reports one combined GRANTED or DENIED.
 */
package android.ext.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.util.ArrayUtils;
import android.ext.util.Config;

import java.util.HashMap;

public final class PermissionChecker {
	/**
	 * Holds one pending listener per joined permission list, from the request until its result
	 * arrives.
	 */
	private static final HashMap<String, OnRequestPermissionsResultListener> LISTENERS = new HashMap<String, OnRequestPermissionsResultListener>();

	public static int checkSelfPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName());
	}

	/**
	 * Returns GRANTED only if every permission is granted, and an empty array gives GRANTED.
	 */
	public static int checkSelfPermissions(Context context, String[] permissions) {
		int result = PackageManager.PERMISSION_GRANTED;
		for (String permission : permissions) {
			if (checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				result = PackageManager.PERMISSION_DENIED;
				break;
			}
		}
		return result;
	}

	public static void requestPermission(Activity activity, String permission, final OnRequestPermissionResultListener listener) {
		OnRequestPermissionsResultListener internalListener = new OnRequestPermissionsResultListener() {
			@Override
			public void onRequestPermissionsResult(String[] permissions, int result) {
				if (listener != null)
					listener.onRequestPermissionResult(permissions[0], result);
			}
		};
		requestPermissions(activity, new String[] { permission }, internalListener);
	}

	public static void requestPermissions(Activity activity, String[] permissions, OnRequestPermissionsResultListener listener) {
		int result = checkSelfPermissions(activity, permissions);
		// Below API 23, the checked result is reported as it is, without prompting.
		if (result == PackageManager.PERMISSION_GRANTED || Config.API_LEVEL < 23) {
			if (listener != null)
				listener.onRequestPermissionsResult(permissions, result);
		} else {
			for (String permission : permissions)
				if (activity.shouldShowRequestPermissionRationale(permission)) {}
			String key = getKey(permissions);
			// If a request for the same permissions is still pending, this one gets DENIED at once
			// instead of prompting twice.
			if (LISTENERS.containsKey(key)) {
				if (listener != null)
					listener.onRequestPermissionsResult(permissions, PackageManager.PERMISSION_DENIED);
			} else {
				LISTENERS.put(key, listener);
				activity.requestPermissions(permissions, 1234);
			}
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1234) {
			// The key is the permission names joined with ';', so the lookup finds the listener
			// only if the permissions come back in the order they were requested.
			String key = getKey(permissions);
			OnRequestPermissionsResultListener listener = LISTENERS.remove(key);
			if (listener != null)
				listener.onRequestPermissionsResult(permissions, getResult(grantResults));
		}
	}

	private static String getKey(String[] permissions) {
		return ArrayUtils.toString(permissions, ";");
	}

	/**
	 * Combines the returned grant codes the same way checkSelfPermissions combines its checks.
	 */
	private static int getResult(int[] grantResults) {
		int result = PackageManager.PERMISSION_GRANTED;
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				result = PackageManager.PERMISSION_DENIED;
				break;
			}
		}
		return result;
	}

	public interface OnRequestPermissionResultListener {
		public void onRequestPermissionResult(String permission, int result);
	}

	public interface OnRequestPermissionsResultListener {
		public void onRequestPermissionsResult(String[] permissions, int result);
	}
}
