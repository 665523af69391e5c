package android.ext.os;

/**
 * Policy 0 turns strict mode on (logging), 1 turns it off, 2 applies the current choice again.
 */
public final class StrictMode {
	private static int s_policy = 1;

	public static void setPolicy(int policy) {
		if (policy != 2)
			s_policy = policy;
		if (s_policy == 0) {
			android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		} else {
			android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX);
			android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
		}
	}
}
