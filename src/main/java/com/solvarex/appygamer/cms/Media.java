/*
 * One image or video of an article, written by Writer as a Media element and passed through a
 * Parcel with the same seven fields.
 */
package com.solvarex.appygamer.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {

	public String url;
	public String contentType;
	public String link;
	public String title;
	public String copyright;
	public int width;
	public int height;

	Media() {}

	public static Media makeImage(String url, int width, int height) {
		Media media = new Media();
		media.url = url;
		media.contentType = "img";
		media.width = width;
		media.height = height;
		return media;
	}

	/**
	 * A video's url is its preview image and its link the video itself. Type "video" or any
	 * video MIME type marks one.
	 */
	public boolean isVideo() {
		// The match is case-sensitive and a null type gives false; "video/mp4" counts, but "Video"
		// and "img" do not.
		return contentType != null && contentType.startsWith("video");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel, which reads the values back in sequence.
		dest.writeString(url);
		dest.writeString(contentType);
		dest.writeString(link);
		dest.writeString(title);
		dest.writeString(copyright);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<Media> CREATOR
			= new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel source) {
			Media media = new Media();
			media.url = source.readString();
			media.contentType = source.readString();
			media.link = source.readString();
			media.title = source.readString();
			media.copyright = source.readString();
			media.width = source.readInt();
			media.height = source.readInt();
			return media;
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
