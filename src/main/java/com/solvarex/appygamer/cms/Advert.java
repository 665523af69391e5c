/*
 * Holds one advert placement from the config or from an article, and passes through a Parcel field
 * by field.
 */
package com.solvarex.appygamer.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Advert implements Parcelable {

	public int id;
	public String type;
	public int tagId;
	public String info1;
	public String info2;
	public int provId;

	Advert() {}

	public static Advert makeAdvert(int id, String type, String info1, String info2) {
		Advert advert = new Advert();
		advert.id = id;
		advert.type = type;
		// Adverts built here have no tag or provider, so both ids stay 0.
		advert.tagId = 0;
		advert.info1 = info1;
		advert.info2 = info2;
		advert.provId = 0;
		return advert;
	}

	/**
	 * Maps a server type name to the codes of AdvertTest: 0 interstitial, 1 banner, 2 rectangle,
	 * 128 search, 256 bottom (affiliation), 512 native. Unknown names give -1.
	 */
	public static int getType(String type) {
		final String[][] NAMES = {
			{ "Full", "FlowInterstitial", "LauncherInterstitial", "VideoInterstitial", "Preroll" },
			{ "Bottom", "BottomHome" }, { "Mrect" }, { "Search" }, { "HTMLInjection" }, { "NativeAd" } };
		final int[] CODES = { 0, 1, 2, 128, 256, 512 };
		// Rows of NAMES pair with CODES by index and case is ignored, so "mrect" gives 2 and
		// "BOTTOMHOME" gives 1; a null type matches nothing and gives -1.
		for (int i = 0; i < NAMES.length; i++)
			for (String name : NAMES[i])
				if (name.equalsIgnoreCase(type))
					return CODES[i];
		return -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match createFromParcel, since a Parcel reads values back in the
		// order they were written.
		dest.writeInt(id);
		dest.writeString(type);
		dest.writeInt(tagId);
		dest.writeString(info1);
		dest.writeString(info2);
		dest.writeInt(provId);
	}

	public static final Parcelable.Creator<Advert> CREATOR
			= new Parcelable.Creator<Advert>() {
		public Advert createFromParcel(Parcel source) {
			Advert advert = new Advert();
			advert.id = source.readInt();
			advert.type = source.readString();
			advert.tagId = source.readInt();
			advert.info1 = source.readString();
			advert.info2 = source.readString();
			advert.provId = source.readInt();
			return advert;
		}

		public Advert[] newArray(int size) {
			return new Advert[size];
		}
	};
}
