/*
 * Holds a region entry with a name, icon, code and locale that is parcelled field by field,
 * compared by normalized name and identified only by id. makeRegion builds a minimal region from
 * just an id and a name.
 */
package com.solvarex.appygamer.cms;

import android.ext.text.StringUtils;
import android.ext.util.LocaleUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Locale;

public class Region implements Parcelable {

	/**
	 * Nulls sort last; regions whose names compare equal after normalization are ordered by
	 * ascending id.
	 */
	public static final Comparator<Region> ORDER_BY_NAME = new Comparator<Region>() {
		@Override
		public int compare(Region region1, Region region2) {
			int result;
			if (region1 == null || region2 == null) {
				result = region2 != null ? 1 : (region1 != null ? -1 : 0);
			} else if (region1.id == region2.id) {
				result = 0;
			} else {
				int cmp = StringUtils.compareToNormalized(region1.name, region2.name);
				result = cmp != 0 ? cmp : region1.id - region2.id;
			}
			return result;
		}
	};

	public int id;
	public String name;
	public String iconUrl;
	public String code;
	public Locale locale;

	Region() {}

	/**
	 * Only id and name are set; icon, code and locale stay null.
	 */
	public static Region makeRegion(int regionId, String name) {
		Region region = new Region();
		region.id = regionId;
		region.name = name;
		region.iconUrl = null;
		region.code = null;
		region.locale = null;
		return region;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Region) && ((Region) o).id == id;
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
		// Write order must match createFromParcel; unlike News, the locale is handed to
		// LocaleUtils without a null check.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeString(code);
		dest.writeString(LocaleUtils.toString(locale));
	}

	@Override
	public String toString() {
		return name;
	}

	public static final Parcelable.Creator<Region> CREATOR
			= new Parcelable.Creator<Region>() {
		public Region createFromParcel(Parcel source) {
			Region region = new Region();
			region.id = source.readInt();
			region.name = source.readString();
			region.iconUrl = source.readString();
			region.code = source.readString();
			region.locale = LocaleUtils.parseLocale(source.readString());
			return region;
		}

		public Region[] newArray(int size) {
			return new Region[size];
		}
	};
}
