// Stand-in for the INFOnline SDK's event types.
package de.infonline.lib;

public enum IOLEventType {
	ViewAppeared
}
