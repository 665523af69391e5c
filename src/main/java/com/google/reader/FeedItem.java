/*
 * Mutable data holder for one feed entry and its attached media.
 */
package com.google.reader;

public class FeedItem {
	public String title;
	public long timestamp;
	public String summary;
	public String content;
	public String author;
	public String url;
	public long id;
	public FeedItemMedia[] medias;
}
