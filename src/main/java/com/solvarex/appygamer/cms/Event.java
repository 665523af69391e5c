/*
 * An event topic; Writer writes its sections as siblings right after it.
 */
package com.solvarex.appygamer.cms;

import java.util.ArrayList;

public class Event {

	public int tagId;
	public String name;
	public String mediaUrl;
	public String iconUrl;
	public String headerUrl;
	public String headerInverseUrl;
	public ArrayList<Section> sections;

	Event() {}
}
