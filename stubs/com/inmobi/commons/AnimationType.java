// Stand-in for the InMobi SDK's banner animation types.
package com.inmobi.commons;

public enum AnimationType {
	ANIMATION_OFF
}
