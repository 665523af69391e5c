/*
 * One configured link, written by Writer as a Link element.
 */
package com.solvarex.appygamer.cms;

public class Link {

	public int id;
	public String type;
	public String title;
	public String desc;
	public String url;

	Link() {}
}
