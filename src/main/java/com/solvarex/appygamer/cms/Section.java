/*
 * Holds a named section with a url and a tag id, identified and hashed by tagId alone and
 * parcelled in a fixed order.
 */
package com.solvarex.appygamer.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Section implements Parcelable {

	public String url;
	public int tagId;
	public String name;

	Section() {}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Section) && ((Section) o).tagId == tagId;
	}

	@Override
	public int hashCode() {
		return tagId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as tagId, name, url rather than in declaration order, and createFromParcel reads
		// the same order back.
		dest.writeInt(tagId);
		dest.writeString(name);
		dest.writeString(url);
	}

	@Override
	public String toString() {
		return name;
	}

	public static final Parcelable.Creator<Section> CREATOR
			= new Parcelable.Creator<Section>() {
		public Section createFromParcel(Parcel source) {
			Section section = new Section();
			section.tagId = source.readInt();
			section.name = source.readString();
			section.url = source.readString();
			return section;
		}

		public Section[] newArray(int size) {
			return new Section[size];
		}
	};
}
