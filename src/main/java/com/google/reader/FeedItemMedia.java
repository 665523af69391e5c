/*
 * Data holder for one media attachment: address, content type and dimensions.
 */
package com.google.reader;

public class FeedItemMedia {
	public String url;
	public String contentType;
	public int width;
	public int height;
}
