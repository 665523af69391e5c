/*
 * Holds a content provider entry that is parcelled field by field, compared by normalized name and
 * identified only by id. Negative ids mark categories, and RSS membership, decided by
 * RSS.isProvider, rules out filtering.
 */
package com.solvarex.appygamer.cms;

import android.ext.text.StringUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygamer.social.RSS;

import java.util.Comparator;

public class Provider implements Parcelable {

	/**
	 * Nulls sort last; providers with equal normalized names are ordered by ascending id, so the
	 * order is stable for duplicate names.
	 */
	public static final Comparator<Provider> ORDER_BY_NAME = new Comparator<Provider>() {
		@Override
		public int compare(Provider provider1, Provider provider2) {
			int result;
			if (provider1 == null || provider2 == null) {
				result = provider2 != null ? 1 : (provider1 != null ? -1 : 0);
			} else if (provider1.id == provider2.id) {
				result = 0;
			} else {
				int cmp = StringUtils.compareToNormalized(provider1.name, provider2.name);
				result = cmp != 0 ? cmp : provider1.id - provider2.id;
			}
			return result;
		}
	};

	public int id;
	public String name;
	public String category;
	public String desc;
	public boolean new_;
	public boolean filter;

	Provider() {}

	public boolean isCategory() {
		// A negative id marks a category entry rather than a single provider.
		return id < 0;
	}

	public boolean isRSS() {
		return RSS.isProvider(id);
	}

	public boolean isFilterable() {
		// Every provider that is not an RSS source can be filtered.
		return !isRSS();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Provider) && ((Provider) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go out as 1 or 0 ints, and the order must match createFromParcel.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(category);
		dest.writeString(desc);
		dest.writeInt(new_ ? 1 : 0);
		dest.writeInt(filter ? 1 : 0);
	}

	@Override
	public String toString() {
		return name;
	}

	public static final Parcelable.Creator<Provider> CREATOR
			= new Parcelable.Creator<Provider>() {
		public Provider createFromParcel(Parcel source) {
			Provider provider = new Provider();
			provider.id = source.readInt();
			provider.name = source.readString();
			provider.category = source.readString();
			provider.desc = source.readString();
			provider.new_ = source.readInt() != 0;
			provider.filter = source.readInt() != 0;
			return provider;
		}

		public Provider[] newArray(int size) {
			return new Provider[size];
		}
	};
}
