/*
 * Holds one tag's id, display name, region, item counts, layout slot and a short preview list of
 * news items. Instances come from makeTag, which fills defaults and builds the preview. updateTag
 * then merges in layout and index state from an earlier instance of the same tag. Four comparators
 * order tags by name, layout position, count or weight; all treat equal ids as equal and put nulls
 * last. The boolean predicates choose which features apply, from the id, the weight and API
 * lookups.
 */
package com.solvarex.appygamer.cms;

import android.content.Context;
import android.ext.text.StringUtils;
import android.ext.util.IntArray;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygamer.Config;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.social.RSS;

import java.util.ArrayList;
import java.util.Comparator;

public class Tag implements Parcelable {
    public int id;
    public String name;
    public int regionId;
    /**
     * Set to -1 by makeTag when no news list was given, so an unknown count differs from an empty
     * one.
     */
    public int count;
    public int newCount;
    public int weight;
    /**
     * Packed layout slot read by ORDER_BY_POSITION according to device form; -1 means no slot.
     */
    public int position;
    /**
     * Secondary ordering key used when packed positions tie; it is not written to a Parcel, so an
     * unparcelled tag has 0 here.
     */
    public int _position;
    public int width;
    public int height;
    /**
     * Id with the largest magnitude among the tag's news; see getTopIdx.
     */
    public int topIdx;
    public int lastIdx;
    public ArrayList<News> flow;
    public static final Comparator<Tag> ORDER_BY_NAME = new Comparator<Tag>() {
        public int compare(Tag lhs, Tag rhs) {
            int result = 0;
            if (lhs != null && rhs != null) {
                if (lhs.id != rhs.id) {
                    // Equal ids give 0 before names are compared, which keeps this ordering
                    // consistent with equals.
                    result = StringUtils.compareToNormalized(lhs.name, rhs.name);
                    // Same normalized name but different ids: the smaller id sorts first, so
                    // distinct tags never compare equal.
                    if (result == 0) result = lhs.id - rhs.id;
                }
            } else if (rhs != null) {
                // A null sorts after any non-null tag.
                result = 1;
            } else if (lhs != null) {
                result = -1;
            }
            return result;
        }
    };
    public static class ORDER_BY_POSITION implements Comparator<Tag> {
        // bit 1: tablet, bit 0: landscape
        private int type;
        public ORDER_BY_POSITION(Context context) {
            // The type code is fixed at construction, so a new comparator is needed after the
            // device configuration changes.
            boolean isTablet = Config.isTablet(context);
            boolean isLandscape = Config.isLandscape(context);
            if (isTablet) type |= 2;
            if (isLandscape) type |= 1;
        }
        // Exchanges the two lowest bytes, keeping the upper part
        private static int swap(int position) {
            // Arithmetic shift keeps the sign, so a position of -1 swaps back to -1 and still
            // means unplaced.
            int p = position >> 16;
            int x = position & 0xff;
            int y = position >> 8 & 0xff;
            return p << 16 | x << 8 | y;
        }
        private static int left(int position) {
            // Upper half as a signed short, e.g. 0x00030005 gives 3 (phone portrait); -1 gives -1.
            return (short) ((position & 0xffff0000) >> 16);
        }
        private static int right(int position) {
            // Lower half as a signed short, e.g. 0x00030005 gives 5 (phone landscape).
            return (short) (position & 0x0000ffff);
        }
        private int position(Tag tag) {
            int position = -1;
            switch (type) {
                case 0: position = left(tag.position); break;
                case 1: position = right(tag.position); break;
                case 2: position = tag.position; break;
                // Tablet landscape, e.g. 0x00030005 becomes 0x00030500.
                case 3: position = swap(tag.position); break;
            }
            return position;
        }
        public int compare(Tag lhs, Tag rhs) {
            int result = 0;
            if (lhs != null && rhs != null) {
                if (lhs.id != rhs.id) {
                    int lhs_position = position(lhs);
                    int rhs_position = position(rhs);
                    // Placed tags come first in ascending slot order and unplaced (-1) tags after
                    // them. Ties fall back to _position, then to name.
                    if (lhs_position != -1 && rhs_position != -1) {
                        if (lhs_position != rhs_position) {
                            result = lhs_position - rhs_position;
                        }
                    } else if (lhs_position != -1) {
                        result = -1;
                    } else if (rhs_position != -1) {
                        result = 1;
                    }
                    if (result == 0) {
                        result = lhs._position != rhs._position ? lhs._position - rhs._position : ORDER_BY_NAME.compare(lhs, rhs);
                    }
                }
            } else if (rhs == null) {
                result = lhs != null ? -1 : 0;
            } else {
                result = 1;
            }
            return result;
        }
    }
    public static final Comparator<Tag> ORDER_BY_COUNT = new Comparator<Tag>() {
        public int compare(Tag lhs, Tag rhs) {
            int result = 0;
            if (lhs != null && rhs != null) {
                if (lhs.id != rhs.id) {
                    // Descending by count, e.g. counts 10 and 4 give 4 - 10 = -6, so the larger
                    // count sorts first.
                    result = lhs.count != rhs.count ? rhs.count - lhs.count : ORDER_BY_NAME.compare(lhs, rhs);
                }
            } else if (rhs != null) {
                result = 1;
            } else if (lhs != null) {
                result = -1;
            }
            return result;
        }
    };
    public static final Comparator<Tag> ORDER_BY_WEIGHT = new Comparator<Tag>() {
        public int compare(Tag lhs, Tag rhs) {
            int result = 0;
            if (lhs != null && rhs != null) {
                if (lhs.id != rhs.id) {
                    // Descending by weight; equal weights fall back to name order.
                    result = lhs.weight != rhs.weight ? rhs.weight - lhs.weight : ORDER_BY_NAME.compare(lhs, rhs);
                }
            } else if (rhs != null) {
                result = 1;
            } else if (lhs != null) {
                result = -1;
            }
            return result;
        }
    };
    // Indexed by -id - 1000 for fake tags
    private static final int[] NAME_IDS = new int[] {
        R.string.tag_all_news,
        R.string.tag_scan,
        R.string.tag_saved_news,
        R.string.tag_breaking_news,
        0,
        R.string.tag_top_news,
        R.string.tag_most_rated,
        0,
        R.string.tag_photos,
        R.string.tag_videos,
        0,
        0,
        0,
        0,
        R.string.tag_one_feed,
        R.string.tag_digest,
        R.string.tag_profile,
        R.string.tag_trending,
        R.string.tag_most_commented,
        R.string.tag_trending,
        R.string.tag_top10_news,
        R.string.tag_top10_topics,
        R.string.tag_video_news,
        R.string.tag_startup_news,
        R.string.tag_videos
    };

    /**
     * Package-private, so outside code gets tags from makeTag or CREATOR.
     */
    Tag() {

    }

    /**
     * Only the ids -1020, -1006 and -1022 have a subtitle; every other tag returns null. For
     * -1006, a positive moodIdx looks up the mood's name, and 0 or below shows the generic all
     * label.
     */
    public String getSubtitle(Context context, int moodIdx) {
        String result = null;
        switch (id) {
            case -1020:
                result = context.getString(moodIdx == 0 ? R.string.tag_top10_news_subtitle : R.string.tag_top10_topics_subtitle);
                break;
            case -1006:
                result = moodIdx > 0 ? API.getMood(context, moodIdx).name : context.getString(R.string.all);
                break;
            case -1022:
                result = context.getString(R.string.tag_video_news_subtitle);
                break;
        }
        return result;
    }

    /**
     * Fake tags are a subset of special ones: -1005 is both, while -5 is special but not fake.
     */
    public boolean isFake() { return id <= -1000; }
    public boolean isSpecial() { return id < 0; }
    public boolean isCategory() { return weight == 1000; }
    public boolean isManual() { return weight == 500; }
    public boolean isAggregate() { return id == -1014 || id == -1015
                                       || id == -1009 || id == -1001; }
    public boolean isSorted() { return id == -1015 || id == -1006 || id == -1024 || id == -1022
                                    || isTrending() || id == -1018 || id == -1016; }
    public boolean isPhotos() { return id == -1008 || IntArray.indexOf(API.getGalleryTagIds(), id) != -1; }
    public boolean isVideos() { return id == -1009 || id == -1024 || id == -1022; }
    /**
     * Id -1022 counts as videos but is excluded from galleries.
     */
    public boolean isGallery() { return (isPhotos() || isVideos()) && id != -1022; }
    public boolean isTrending() { return id == -1017 || id == -1020; }
    /**
     * An event counts here only when it has no flag icon; isInternational treats a tag with a flag
     * icon as international instead.
     */
    public boolean isEvent() { return API.getEvent(this) != null && API.getTagFlagIconUrl(this) == null; }
    /**
     * A web event is an event with exactly one section, and that section carries a url.
     */
    public boolean isWebEvent() { Event event; return (event = API.getEvent(this)) != null && event.sections.size() == 1 && event.sections.get(0).url != null; }
    public boolean isInternational() { return regionId != API.getRegionId() || API.getTagFlagIconUrl(this) != null; }
    public boolean isRainbow() { return id == -1020 || id == -1022
            || id == -1023; }
    public boolean isRSS() { return RSS.isTag(id); }

    public boolean isAdvertisable() { return id != -1015 && !isGallery() && id != -1020
            && id != -1002 && !isRSS(); }
    public boolean isAggregable() { return !isFake() && !isGallery() && !isWebEvent() && !isRSS(); }
    public boolean isFavoritable() { return id != -1014 && id != -1015 && id != -1024
            && id != -1016 && id != -1019 && id != -1021 && id != -1002; }
    public boolean isTaggable() { return id != -1014 && id != -1015 && id != -1006
            && !isTrending() && !isGallery() && id != -1018
            && !isWebEvent() && !isInternational() && !isRSS(); }
    public boolean isProfilable() { return true; }
    public boolean isFilterable() { return id != -1015 && id != -1006
            && !isTrending() && !isPhotos() && id != -1018 && id != -1016
            && id != -1002 && !isWebEvent() && !isRSS(); }
    public boolean isExtendable() { return !isSpecial() && !isGallery() && !isEvent() && !isInternational() && !isRSS(); }
    /**
     * Because && binds tighter than ||, ids -1015 and -1003 always qualify. Any other tag must be
     * neither aggregate nor sorted, must not be -1002 and must not be a web event.
     */
    public boolean isNotifiable() { return id == -1015
            || id == -1003
            || (!isAggregate() && !isSorted()) && id != -1002 && !isWebEvent(); }
    public boolean isOfflinable() { return !isVideos() && id != -1002 && !isWebEvent(); }

    public static ArrayList<News> getFlow(ArrayList<News> news, int size) {
        // index counts entries examined only while the flow is not full, so only the very first
        // entry can be dropped as editorial.
        ArrayList<News> flow = new ArrayList<News>(); int index = 0;
        for (News flash : news) {
            if (flow.size() < size) {
                // the first item is skipped when it is an editorial one
                if (index++ == 0 && flash != null && flash.editoType != 0);
                else if (flash != null && flash.medias.size() > 0 && !flash.isSponsored()) flow.add(flash);
            } else break;
        }
        return flow;
    }

    public static int getTopIdx(ArrayList<News> news) {
        int topIdx = 0;
        for (News flash : news) {
            // Keeps the signed id with the largest magnitude, e.g. ids 5, -12 and 8 give -12; an
            // empty list gives 0.
            if (flash != null && Math.abs(flash.id) > Math.abs(topIdx)) topIdx = flash.id;
        }
        return topIdx;
    }

    public static Tag makeTag(Context context, int id, String name, int regionId, ArrayList<News> news) {
        Tag tag = new Tag();
        tag.id = id;
        // Fake ids take a localized name from NAME_IDS, e.g. id -1020 reads index 20; ids above
        // -1000 keep the given name.
        tag.name = id > -1000 ? name : context.getString(NAME_IDS[-id - 1000]);
        // A regionId of 0 means the current API region.
        tag.regionId = regionId != 0 ? regionId : API.getRegionId();
        tag.count = news != null ? news.size() : -1;
        tag.newCount = 0;
        tag.weight = 0;
        tag.position = -1;
        tag.width = -1;
        tag.height = -1;
        // The preview keeps up to three qualifying items.
        tag.flow = news != null ? getFlow(news, 3) : new ArrayList<News>();
        // lastIdx starts equal to topIdx; updateTag can later raise either by magnitude.
        tag.topIdx = tag.count > 0 ? getTopIdx(news) : 0;
        tag.lastIdx = tag.topIdx;
        return tag;
    }

    /**
     * Mutates and returns tag, taking layout values from thisTag only where tag still holds its -1
     * or empty default. _position is always copied from thisTag. For topIdx and lastIdx the value
     * with the larger magnitude wins, so merging never lowers them.
     */
    public static Tag updateTag(Tag tag, Tag thisTag) {
        tag.position = tag.position == -1 ? thisTag.position : tag.position;
        tag._position = thisTag._position;
        tag.width = tag.width == -1 ? thisTag.width : tag.width;
        tag.height = tag.height == -1 ? thisTag.height : tag.height;
        tag.flow = tag.flow.size() == 0 ? thisTag.flow : tag.flow;
        tag.topIdx = Math.abs(tag.topIdx) > Math.abs(thisTag.topIdx) ? tag.topIdx : thisTag.topIdx;
        tag.lastIdx = Math.abs(tag.lastIdx) > Math.abs(thisTag.lastIdx) ? tag.lastIdx : thisTag.lastIdx;
        return tag;
    }

    @Override
    public boolean equals(Object object) {
        // Identity is by id alone, matching hashCode and the comparators' equal-id rule.
        return object instanceof Tag && ((Tag) object).id == this.id;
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
        // Field order here must match the read order in CREATOR exactly; _position and flow are
        // not written.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(regionId);
        dest.writeInt(count);
        dest.writeInt(newCount);
        dest.writeInt(weight);
        dest.writeInt(position);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(topIdx);
        dest.writeInt(lastIdx);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel in) {
            Tag tag = new Tag();
            tag.id = in.readInt();
            tag.name = in.readString();
            tag.regionId = in.readInt();
            tag.count = in.readInt();
            tag.newCount = in.readInt();
            tag.weight = in.readInt();
            tag.position = in.readInt();
            tag.width = in.readInt();
            tag.height = in.readInt();
            // the flow is not parcelled
            tag.flow = new ArrayList<News>();
            // topIdx and lastIdx are read after width and height, the same order writeToParcel
            // used.
            tag.topIdx = in.readInt();
            tag.lastIdx = in.readInt();
            return tag;
        }
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public String toString() {
        // String conversion yields the display name, which may be null for a tag built from a
        // Parcel with no name.
        return this.name;
    }
}
