/*
 * One reader comment with its id, author name, icon URL, publication time and message, passed
 * through a Parcel field by field.
 */
package com.solvarex.appygamer.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

	public String id;
	public String name;
	public String icon;
	public long pubDate;
	public String msg;

	Comment() {}

	public static Comment makeComment(String id, String name, String iconUrl, long pubDate, String msg) {
		// Fields are stored as given, with no checks, so any of them may be null.
		Comment comment = new Comment();
		comment.id = id;
		comment.name = name;
		comment.icon = iconUrl;
		comment.pubDate = pubDate;
		comment.msg = msg;
		return comment;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match createFromParcel, which reads the same five values back in
		// sequence.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeLong(pubDate);
		dest.writeString(msg);
	}

	public static final Parcelable.Creator<Comment> CREATOR
			= new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel source) {
			Comment comment = new Comment();
			comment.id = source.readString();
			comment.name = source.readString();
			comment.icon = source.readString();
			comment.pubDate = source.readLong();
			comment.msg = source.readString();
			return comment;
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
