/*
 * Models a CMS news item as a Parcelable with public fields, plus comparators that sort item lists
 * by id, date, rank, comment count or rating. Items are either built locally by makeNews, which
 * fills in defaults, or rebuilt by CREATOR, which reads fields in exactly the order writeToParcel
 * writes them. The capability checks combine type, editoType, id ranges and the given section tag
 * to decide which actions apply to an item. Equality and hashing depend on id alone, so two items
 * with the same id are interchangeable in sets and maps.
 */
package com.solvarex.appygamer.cms;

import android.ext.util.LocaleUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygamer.advert.NativeAd;
import com.solvarex.appygamer.social.RSS;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class News implements Parcelable {

	/**
	 * Puts null entries after non-null ones and equal ids together, then sorts by descending
	 * absolute id, e.g. ids 3 and -7 give 7 - 3 = 4, so -7 sorts first.
	 */
	public static final Comparator<News> ORDER_BY_ID = new Comparator<News>() {
		@Override
		public int compare(News news1, News news2) {
			int result;
			if (news1 == null || news2 == null) {
				result = news2 != null ? 1 : (news1 != null ? -1 : 0);
			} else if (news1.id == news2.id) {
				result = 0;
			} else {
				result = Math.abs(news2.id) - Math.abs(news1.id);
			}
			return result;
		}
	};

	/**
	 * Newest pubDate first; only items with the same date fall back to descending absolute id, the
	 * same tie-break as ORDER_BY_ID.
	 */
	public static final Comparator<News> ORDER_BY_DATE = new Comparator<News>() {
		@Override
		public int compare(News news1, News news2) {
			int result;
			if (news1 == null || news2 == null) {
				result = news2 != null ? 1 : (news1 != null ? -1 : 0);
			} else if (news1.id == news2.id) {
				result = 0;
			} else if (news1.pubDate != news2.pubDate) {
				result = news2.pubDate < news1.pubDate ? -1 : 1;
			} else {
				result = Math.abs(news2.id) - Math.abs(news1.id);
			}
			return result;
		}
	};

	/**
	 * Higher rank first, with descending absolute id as the tie-break.
	 */
	public static final Comparator<News> ORDER_BY_RANK = new Comparator<News>() {
		@Override
		public int compare(News news1, News news2) {
			int result;
			if (news1 == null || news2 == null) {
				result = news2 != null ? 1 : (news1 != null ? -1 : 0);
			} else if (news1.id == news2.id) {
				result = 0;
			} else if (news1.rank != news2.rank) {
				result = news2.rank - news1.rank;
			} else {
				result = Math.abs(news2.id) - Math.abs(news1.id);
			}
			return result;
		}
	};

	/**
	 * Higher nbComments first, with descending absolute id as the tie-break.
	 */
	public static final Comparator<News> ORDER_BY_COMMENTS = new Comparator<News>() {
		@Override
		public int compare(News news1, News news2) {
			int result;
			if (news1 == null || news2 == null) {
				result = news2 != null ? 1 : (news1 != null ? -1 : 0);
			} else if (news1.id == news2.id) {
				result = 0;
			} else if (news1.nbComments != news2.nbComments) {
				result = news2.nbComments - news1.nbComments;
			} else {
				result = Math.abs(news2.id) - Math.abs(news1.id);
			}
			return result;
		}
	};

	/**
	 * A class rather than a constant because it carries the choice to sort by; rate is 1-based, so
	 * rate 3 compares rates[2], while zero or a negative rate compares total ratings instead.
	 */
	public static class ORDER_BY_RATE implements Comparator<News> {
		private int rate;
		
		public ORDER_BY_RATE(int rate) {
			this.rate = rate;
		}
		
		@Override
		public int compare(News news1, News news2) {
			int result;
			if (news1 == null || news2 == null) {
				result = news2 != null ? 1 : (news1 != null ? -1 : 0);
			} else if (news1.id == news2.id) {
				result = 0;
			} else {
				// A positive rate must not exceed rates.length or the array read throws.
				result = rate > 0 ? news2.rates[rate-1] - news1.rates[rate-1] : news2.ratings - news1.ratings;
				result = result != 0 ? result : Math.abs(news2.id) - Math.abs(news1.id);
			}
			return result;
		}
	}

	public int id;
	public int type;
	public int editoType;
	public int provId;
	public String provName;
	public String provIcon;
	public int advertId;
	public String title;
	public long pubDate;
	public String desc;
	public String copyright;
	/**
	 * hasMedias and isVideo read this list without a null check; makeNews and CREATOR both always
	 * set it.
	 */
	public ArrayList<Media> medias;
	public ArrayList<Tag> tags;
	public ArrayList<Advert> adverts;
	public int ratings;
	/**
	 * Per-choice counts indexed from zero while choices are numbered from one; makeNews allocates
	 * 16 slots.
	 */
	public int[] rates;
	public String[] choices;
	public Locale locale;
	public int position;
	public int rank;
	/**
	 * In makeNews and after unparcelling, -1 means no comment list is held.
	 */
	public int nbComments;
	public ArrayList<Comment> comments;
	public Tag section;
	public boolean visible;
	public String link;
	public String shareLink;
	public String trackerFlow;
	public String trackerNews;
	public String trackerVideo;

	// for native ad
	public NativeAd ad;

	News() {}

	/**
	 * Builds a type 1 item stamped with the current time; a non-null imageThumb becomes the sole,
	 * zero-sized image media.
	 */
	public static News makeNews(int provId, String provName, String title, String desc, String imageThumb, String link) {
		News news = new News();
		news.id = 0;
		news.type = 1;
		news.editoType = 0;
		news.provId = provId;
		news.provName = provName;
		news.provIcon = null;
		news.advertId = 0;
		news.title = title;
		news.pubDate = System.currentTimeMillis();
		news.desc = desc;
		news.copyright = null;
		news.medias = new ArrayList<Media>();
		news.tags = new ArrayList<Tag>();
		news.adverts = new ArrayList<Advert>();
		if (imageThumb != null) {
			Media media = Media.makeImage(imageThumb, 0, 0);
			news.medias.add(media);
		}
		news.ratings = 0;
		news.rates = new int[16];
		news.choices = null;
		news.locale = null;
		news.position = 0;
		news.rank = 0;
		news.nbComments = -1;
		news.comments = null;
		news.section = null;
		news.visible = true;
		news.link = link;
		// Copying link here makes isShareable true whenever link is non-null.
		news.shareLink = news.link;
		news.trackerFlow = null;
		news.trackerNews = null;
		news.trackerVideo = null;
		return news;
	}

	public boolean hasMedias() {
		return medias.size() > 0;
	}

	public boolean isVideo() {
		// Only the first media decides, so a gallery with a later video is not a video item.
		return hasMedias() && medias.get(0).isVideo();
	}

	public boolean isSurvey() {
		return type == 2;
	}

	public boolean isSponsored() {
		return editoType == 9;
	}

	public boolean isNativeAd() {
		// Any id from 0 through 4 counts as a native ad slot.
		return id < 5 && id >= 0;
	}

	public boolean isRSS() {
		return RSS.isNews(id);
	}

	/**
	 * section must be non-null; every section-taking check here except isShareable reads it and
	 * throws on null.
	 */
	public boolean isRateable(Tag section) {
		return !isSurvey() && !isSponsored() && !isRSS() && section.id != -1002;
	}

	public boolean isSaveable(Tag section) {
		return !isSurvey() && !isNativeAd() && section.id != -1002;
	}

	public boolean isShareable(Tag section) {
		return shareLink != null;
	}

	public boolean isCommentable(Tag section) {
		return !isSponsored() && !isRSS() && section.id != -1002;
	}

	public boolean isTaggable(Tag section) {
		return tags.size() > 0 && !section.isInternational();
	}

	public boolean isProfilable() {
		return !isSponsored();
	}

	public boolean isLinkifiable(Tag section) {
		return !isSurvey() && !isNativeAd() && !isRSS() && !section.isInternational();
	}

	public boolean isPushable(Tag section) {
		return !isSponsored() && !isRSS() && !section.isInternational();
	}

	/**
	 * Returns the 1-based index of the largest count, keeping the earliest on ties because of the
	 * strict comparison, e.g. {0, 5, 5} gives 2; all-zero or empty counts give 0.
	 */
	public int maxRate() {
		int max = 0;
		int rate = 0;
		for (int i = 0; i < rates.length; i++) {
			if (rates[i] > rate) {
				max = i+1;
				rate = rates[i];
			}
		}
		return max;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof News) && ((News) o).id == id;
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
		dest.writeInt(id);
		dest.writeInt(type);
		dest.writeInt(editoType);
		dest.writeInt(provId);
		dest.writeString(provName);
		dest.writeString(provIcon);
		dest.writeInt(advertId);
		dest.writeString(title);
		dest.writeLong(pubDate);
		dest.writeString(desc);
		dest.writeString(copyright);
		dest.writeList(medias);
		dest.writeList(tags);
		dest.writeList(adverts);
		dest.writeInt(ratings);
		dest.writeIntArray(rates);
		dest.writeStringArray(choices);
		dest.writeString(locale != null ? LocaleUtils.toString(locale) : null);
		dest.writeInt(position);
		dest.writeInt(rank);
		// The count slot tells the reader whether a list follows; -1 means none is written.
		dest.writeInt(comments != null ? comments.size() : -1);
		if (comments != null) {
			dest.writeList(comments);
		}
		dest.writeParcelable(section, 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeString(link);
		dest.writeString(shareLink);
		dest.writeString(trackerFlow);
		dest.writeString(trackerNews);
		dest.writeString(trackerVideo);
	}

	@Override
	public String toString() {
		return title;
	}

	public static final Creator<News> CREATOR = new Creator<News>() {

		@Override
		public News createFromParcel(Parcel source) {
			// Reads back in writeToParcel's order, using the creator's class loader to resolve
			// list and section elements.
			News news = new News();
			news.id = source.readInt();
			news.type = source.readInt();
			news.editoType = source.readInt();
			news.provId = source.readInt();
			news.provName = source.readString();
			news.provIcon = source.readString();
			news.advertId = source.readInt();
			news.title = source.readString();
			news.pubDate = source.readLong();
			news.desc = source.readString();
			news.copyright = source.readString();
			news.medias = new ArrayList<Media>();
			source.readList(news.medias, getClass().getClassLoader());
			news.tags = new ArrayList<Tag>();
			source.readList(news.tags, getClass().getClassLoader());
			news.adverts = new ArrayList<Advert>();
			source.readList(news.adverts, getClass().getClassLoader());
			news.ratings = source.readInt();
			news.rates = source.createIntArray();
			news.choices = source.createStringArray();
			String str = source.readString();
			news.locale = str != null ? LocaleUtils.parseLocale(str) : null;
			news.position = source.readInt();
			news.rank = source.readInt();
			news.nbComments = source.readInt();
			// Only a value other than -1 means a comment list was written and must be consumed
			// before the section.
			if (news.nbComments != -1) {
				news.comments = new ArrayList<Comment>();
				source.readList(news.comments, getClass().getClassLoader());
			}
			news.section = (Tag) source.readParcelable(getClass().getClassLoader());
			news.visible = source.readInt() != 0;
			news.link = source.readString();
			news.shareLink = source.readString();
			news.trackerFlow = source.readString();
			news.trackerNews = source.readString();
			news.trackerVideo = source.readString();
			return news;
		}

		@Override
		public News[] newArray(int size) {
			return new News[size];
		}
	};

}
