// Stand-in for the Helpshift SDK's metadata callback.
package com.helpshift;

import java.util.HashMap;

public interface HSCallable {
	HashMap call();
}
