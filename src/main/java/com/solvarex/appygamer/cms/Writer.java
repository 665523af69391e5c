/*
 * Each public method opens a document with start, adds elements through attr, which leaves out
 * null values, and finishes with end. Every element except the root is closed right after its
 * attributes, so the output is flat: the sections of an event and the medias, tags and adverts of
 * an article are written as siblings straight after it. Null list entries become empty Null
 * elements, except inside a tag's flow, where they are skipped. The caller owns the stream: end
 * flushes it but never closes it.
 */
package com.solvarex.appygamer.cms;

import android.ext.util.IntArray;
import android.ext.util.LocaleUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the XML that Parser reads back: config, tags, flow and providers.
 */
public final class Writer {

	/**
	 * Writes times in UTC with no zone suffix and no milliseconds, so a written time loses its
	 * fraction of a second.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	static {
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Writer() {}

	/**
	 * Turns a factory or serializer setup failure into IOException, so callers handle one
	 * exception type. The root tag is left open for the elements that follow and for end.
	 */
	private static XmlSerializer start(OutputStream out, String root) throws IOException {
		try {
			XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
			xml.setOutput(out, "utf-8");
			xml.startDocument("utf-8", null);
			xml.startTag(null, root);
			return xml;
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Must be called once per start, after the last element; flushing pushes buffered output into
	 * the stream, which stays open.
	 */
	private static void end(XmlSerializer xml, String root) throws IOException {
		xml.endTag(null, root);
		xml.endDocument();
		xml.flush();
	}

	/** Null values are left out, so Parser falls back to its defaults. */
	private static void attr(XmlSerializer xml, String name, Object value) throws IOException {
		// Numbers and booleans arrive boxed and are never null, so an int 0 is still written as
		// "0".
		if (value != null)
			xml.attribute(null, name, value.toString());
	}

	/**
	 * Writes an element with no attributes and no content, marking a null entry of a list.
	 */
	private static void empty(XmlSerializer xml, String name) throws IOException {
		xml.startTag(null, name);
		xml.endTag(null, name);
	}

	/**
	 * SimpleDateFormat keeps state while formatting, so the one shared FORMAT is only used under
	 * the class lock.
	 */
	private static synchronized String formatDate(long date) {
		return FORMAT.format(date);
	}

//
// Config
//

	public static void writeConfig(OutputStream out, Properties settings, ArrayList<Region> regions,
			ArrayList<Link> links, ArrayList<Advert> adverts, ArrayList<Event> events,
			SparseArray<String> editos) throws IOException {
		XmlSerializer xml = start(out, "Config");
		// propertyNames also lists keys that exist only in the defaults of settings, and
		// getProperty reads those defaults, so they are written too.
		for (Enumeration<?> e = settings.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			xml.startTag(null, "Setting");
			attr(xml, "name", name);
			attr(xml, "value", settings.getProperty(name));
			xml.endTag(null, "Setting");
		}
		// Regions, links, adverts, events and edito types are written in this fixed order, each
		// group after the whole previous group.
		for (Region region : regions) {
			xml.startTag(null, "Region");
			attr(xml, "RegionId", region.id);
			attr(xml, "Label", region.name);
			attr(xml, "IconUrl", region.iconUrl);
			attr(xml, "RegionCode", region.code);
			attr(xml, "Locale", region.locale != null ? LocaleUtils.toString(region.locale) : null);
			xml.endTag(null, "Region");
		}
		for (Link link : links) {
			xml.startTag(null, "Link");
			attr(xml, "LinkId", link.id);
			attr(xml, "Type", link.type);
			attr(xml, "Label", link.title);
			attr(xml, "Description", link.desc);
			attr(xml, "Url", link.url);
			xml.endTag(null, "Link");
		}
		for (Advert advert : adverts)
			writeAdvert(xml, advert);
		for (Event event : events) {
			xml.startTag(null, "Event");
			attr(xml, "TagId", event.tagId);
			attr(xml, "Name", event.name);
			attr(xml, "Tile", event.mediaUrl);
			attr(xml, "Icon", event.iconUrl);
			attr(xml, "Header", event.headerUrl);
			attr(xml, "HeaderInverse", event.headerInverseUrl);
			xml.endTag(null, "Event");
			// Sections follow their event, as Parser expects
			for (Section section : event.sections) {
				xml.startTag(null, "Section");
				attr(xml, "TagId", section.tagId);
				attr(xml, "Name", section.name);
				attr(xml, "Url", section.url);
				xml.endTag(null, "Section");
			}
		}
		// SparseArray indexes follow ascending keys, so edito types come out sorted by id.
		for (int i = 0; i < editos.size(); i++) {
			xml.startTag(null, "EditoType");
			attr(xml, "Id", editos.keyAt(i));
			attr(xml, "Label", editos.valueAt(i));
			xml.endTag(null, "EditoType");
		}
		end(xml, "Config");
	}

	/**
	 * Used both in the config and after articles; provId is not written.
	 */
	private static void writeAdvert(XmlSerializer xml, Advert advert) throws IOException {
		xml.startTag(null, "Advert");
		attr(xml, "AdvertiserId", advert.id);
		attr(xml, "Type", advert.type);
		attr(xml, "TagId", advert.tagId);
		attr(xml, "Info1", advert.info1);
		attr(xml, "Info2", advert.info2);
		xml.endTag(null, "Advert");
	}

//
// Tags
//

	/** Never writes Url, which Parser would turn into a placeholder article. */
	private static void writeTag(XmlSerializer xml, Tag tag) throws IOException {
		// The tag's flow is not written here; writeTags follows the tag with its articles.
		xml.startTag(null, "Tag");
		attr(xml, "TagId", tag.id);
		attr(xml, "Text", tag.name);
		attr(xml, "RegionId", tag.regionId);
		attr(xml, "Nb", tag.count);
		attr(xml, "New", tag.newCount);
		attr(xml, "Weight", tag.weight);
		attr(xml, "Position2", tag.position);
		attr(xml, "Width", tag.width);
		attr(xml, "Height", tag.height);
		attr(xml, "TopIndex", tag.topIdx);
		attr(xml, "LastIndex", tag.lastIdx);
		xml.endTag(null, "Tag");
	}

	public static void writeTags(OutputStream out, ArrayList<Tag> tags) throws IOException {
		XmlSerializer xml = start(out, "Tags");
		for (Tag tag : tags) {
			if (tag == null) {
				// A null tag keeps its place as a Null element.
				empty(xml, "Null");
				continue;
			}
			writeTag(xml, tag);
			// Articles go out without their own tags, since false is passed.
			if (tag.flow != null)
				for (News news : tag.flow)
					if (news != null)
						writeNews(xml, news, false);
		}
		end(xml, "Tags");
	}

//
// Flow
//

	/**
	 * Always writes PubDate; never Section, so saved articles keep no section. An article's tags
	 * are left out inside a tag list, where Parser would read them as tags of the list.
	 */
	private static void writeNews(XmlSerializer xml, News news, boolean tags) throws IOException {
		xml.startTag(null, "Article");
		attr(xml, "ArticleId", news.id);
		attr(xml, "Type", news.type);
		attr(xml, "EditoType", news.editoType);
		attr(xml, "ProviderId", news.provId);
		attr(xml, "ProviderName", news.provName);
		attr(xml, "ProviderIcon", news.provIcon);
		attr(xml, "AdvertiserId", news.advertId);
		attr(xml, "Title", news.title);
		// A round trip therefore drops the milliseconds of pubDate.
		attr(xml, "PubDate", formatDate(news.pubDate));
		attr(xml, "Description", news.desc);
		attr(xml, "Copyright", news.copyright);
		attr(xml, "Moods", news.rates != null ? IntArray.toString(news.rates, ",") : null);
		// Labels are joined with '|', so ["Wow", "Meh"] gives "Wow|Meh"; an empty choices list
		// gives an empty string, which is still written.
		attr(xml, "MoodsLabels", news.choices != null ? TextUtils.join("|", news.choices) : null);
		attr(xml, "Locale", news.locale != null ? LocaleUtils.toString(news.locale) : null);
		attr(xml, "TrendingScore", news.rank);
		attr(xml, "NbComments", news.nbComments);
		attr(xml, "Link", news.link);
		attr(xml, "ShareLink", news.shareLink);
		attr(xml, "ListImpressionUrl", news.trackerFlow);
		attr(xml, "ArticleImpressionUrl", news.trackerNews);
		attr(xml, "VideoImpressionUrl", news.trackerVideo);
		xml.endTag(null, "Article");
		// Children follow their article, in the order Parser attaches them
		for (Media media : news.medias) {
			xml.startTag(null, "Media");
			attr(xml, "Url", media.url);
			attr(xml, "Type", media.contentType);
			attr(xml, "Link", media.link);
			attr(xml, "Width", media.width);
			attr(xml, "Height", media.height);
			attr(xml, "Title", media.title);
			attr(xml, "Copyright", media.copyright);
			xml.endTag(null, "Media");
		}
		// Tags come between medias and adverts, and only when the caller asks for them.
		if (tags)
			for (Tag tag : news.tags)
				writeTag(xml, tag);
		for (Advert advert : news.adverts)
			writeAdvert(xml, advert);
	}

	public static void writeFlow(OutputStream out, ArrayList<News> flow) throws IOException {
		XmlSerializer xml = start(out, "Articles");
		// Unlike writeTags, a null article here is kept as a Null element, and each article is
		// followed by its tags.
		for (News news : flow) {
			if (news != null)
				writeNews(xml, news, true);
			else
				empty(xml, "Null");
		}
		end(xml, "Articles");
	}

//
// Providers
//

	public static void writeProviders(OutputStream out, ArrayList<Provider> providers) throws IOException {
		XmlSerializer xml = start(out, "Providers");
		for (Provider provider : providers) {
			if (provider.isCategory()) {
				xml.startTag(null, "Category");
				attr(xml, "CategoryId", -provider.id);
				// The id is negated on write, so a category with id -3 is written as CategoryId 3.
				attr(xml, "Name", provider.name);
				xml.endTag(null, "Category");
			} else {
				xml.startTag(null, "Provider");
				attr(xml, "ProviderId", provider.id);
				attr(xml, "Name", provider.name);
				attr(xml, "Description", provider.desc);
				// Written as 1 or 0, not as true or false.
				attr(xml, "New", provider.new_ ? 1 : 0);
				attr(xml, "Filter", provider.filter);
				xml.endTag(null, "Provider");
			}
		}
		end(xml, "Providers");
	}
}
