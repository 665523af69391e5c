/*
 * Plain data holder for a feed's title, address and numeric id.
 */
package com.google.reader;

public class Feed {
    public String title;
    public String url;
    public int id;
}
