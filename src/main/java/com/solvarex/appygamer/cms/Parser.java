/*
 * Turns XML responses into the app's CMS model objects: configuration, tag catalogs and lists,
 * news flows, providers, accounts and templates. Each public parse method makes a pull parser over
 * the stream and checks the root element's name. It then walks the start tags in document order
 * and hands each known element name to a private builder, which reads attributes into a new
 * object. Elements such as Section, Article, Media, Tag and Advert attach to the most recently
 * built parent, so element order, not nesting, carries the structure. Helpers apply defaults for
 * absent or empty attributes and turn bad values into ParseException, which the public methods
 * rethrow as NetworkError code 7.
 */
package com.solvarex.appygamer.cms;

import android.ext.net.NetworkError;
import android.ext.text.Html;
import android.ext.util.ArrayMap;
import android.ext.util.IntArray;
import android.ext.util.LocaleUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Parser {
	/**
	 * One factory is shared by every call and hands out a fresh parser per stream, so no parser
	 * state is kept between documents.
	 */
	private static final XmlPullParserFactory FACTORY;

	static {
		try {
			// If no pull parser implementation is available, class initialization fails with this
			// RuntimeException and Parser cannot be used at all.
			FACTORY = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The pattern has no zone or fraction part, so timestamps are read as plain year-month-day, T,
	 * hour:minute:second values interpreted in UTC. The shared instance is why parseDate is
	 * synchronized: SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	static {
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

//
// Common
//

	/** Create new parser from input stream. */
	private static XmlPullParser newPullParser(InputStream in) throws XmlPullParserException {
		// Creates a new parser for each stream, so calls on separate threads do not share parser
		// state.
		XmlPullParser parser = FACTORY.newPullParser();
		// Wraps the stream only when it is not already buffered, which avoids double buffering for
		// callers that buffer themselves.
		if (!(in instanceof BufferedInputStream))
			in = new BufferedInputStream(in);
		// A null encoding lets the pull parser detect the encoding from the XML declaration or
		// byte order mark.
		parser.setInput(in, null);
		return parser;
	}

	/** Parse boolean value. */
	private static boolean parseBoolean(String s, boolean defValue) throws ParseException {
		// Null and empty strings both count as absent and yield the default; any other text is
		// parsed strictly.
		if (s != null && s.length() > 0)
			return parseBoolean(s);
		return defValue;
	}

	/** Parse boolean value. */
	private static boolean parseBoolean(String s) throws ParseException {
		try {
			// Boolean.parseBoolean yields true only for "true" in any letter case, and false for
			// everything else.
			return Boolean.parseBoolean(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid boolean value: " + s, 0);
		}
	}

	/** Parse integer value. */
	private static int parseInteger(String s, int defValue) throws ParseException {
		// An absent or empty attribute gives defValue, so "" and a missing attribute behave the
		// same.
		if (s != null && s.length() > 0)
			return parseInteger(s);
		return defValue;
	}

	/** Parse integer value. */
	private static int parseInteger(String s) throws ParseException {
		try {
			// Integer.parseInt also rejects null with NumberFormatException, so the one-argument
			// form turns a missing required attribute into a ParseException.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid integer value: " + s, 0);
		}
	}

	/** Parse integer array. */
	private static int[] parseIntegers(String s, int[] defValue) throws ParseException {
		if (s != null && s.length() > 0)
			return parseIntegers(s);
		return defValue;
	}

	/** Parse integer array. */
	private static int[] parseIntegers(String s) throws ParseException {
		try {
			// Splits on commas, so "1,2,3" becomes {1,2,3}; a malformed element surfaces as
			// ParseException.
			return IntArray.parse(s, ",");
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid integer array: " + s, 0);
		}
	}

	/** Parse string list. */
	private static String[] parseStrings(String s, String[] defValue) throws ParseException {
		if (s != null && s.length() > 0)
			return parseStrings(s);
		return defValue;
	}

	/** Parse string list. */
	private static String[] parseStrings(String s) throws ParseException {
		// Splits on a literal pipe (the backslashes escape the regex), so "a|b" gives {"a","b"};
		// String.split drops trailing empty pieces, so "a|" gives {"a"}.
		if (s.length() > 0)
			return s.split("\\|");
		return new String[0];
	}

	/** Parse date. */
	private static synchronized long parseDate(String s) throws ParseException {
		try {
			// The caught ParseException is replaced by one whose message shows the offending text,
			// with offset 0.
			return FORMAT.parse(s).getTime();
		} catch (ParseException e) {
			throw new ParseException("Invalid date format: " + s, 0);
		}
	}

	/** Parse byte array. */
	private static byte[] parseByteArray(String s, byte[] defValue) throws ParseException {
		if (s != null && s.length() > 0)
			return parseByteArray(s);
		return defValue;
	}

	/** Parse byte array. */
	private static byte[] parseByteArray(String s) throws ParseException {
		try {
			// Decodes standard Base64; Android's decoder reports bad input with
			// IllegalArgumentException, which becomes ParseException here.
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid encoded data: " + s, 0);
		}
	}

	/**
	 * Trims only non-empty input, so a whitespace-only value comes back as "" rather than the
	 * default.
	 */
	private static String fixString(String s, String defValue) {
		if (s != null && s.length() > 0)
			return s.trim();
		return defValue;
	}

	private static String fixString(String s) {
		// Used for attributes the callers need present. With null or empty input the inner call
		// returns null, and toString() then throws NullPointerException instead of returning.
		return fixString(s, null).toString();
	}

	/**
	 * Absent or empty input skips the HTML stripping and returns defValue unchanged.
	 */
	private static String fixHtml(String s, String defValue) {
		if (s != null && s.length() > 0)
			return fixHtml(s);
		return defValue;
	}

	private static String fixHtml(String s) {
		// Removes HTML markup with the platform extension's Html.stripHtml; unlike fixString it
		// does not trim.
		return Html.stripHtml(s);
	}

//
// Config
//

	private static Region parseRegion(XmlPullParser parser) throws ParseException {
		// Builds a Region from one Region element's attributes; RegionId, RegionCode and Locale
		// are required, while a missing Label becomes "" and a missing IconUrl stays null.
		Region region = new Region();
		region.id = parseInteger(parser.getAttributeValue(null, "RegionId"));
		region.name = fixString(parser.getAttributeValue(null, "Label"), "");
		region.iconUrl = fixString(parser.getAttributeValue(null, "IconUrl"), null);
		region.code = fixString(parser.getAttributeValue(null, "RegionCode"));
		// The locale string comes from the required Locale attribute and is converted by
		// LocaleUtils.parseLocale.
		region.locale = LocaleUtils.parseLocale(fixString(parser.getAttributeValue(null, "Locale")));
		return region;
	}

	private static Link parseLink(XmlPullParser parser) throws ParseException {
		// LinkId and Url are required; Type, Label and Description default to "".
		Link link = new Link();
		link.id = parseInteger(parser.getAttributeValue(null, "LinkId"));
		link.type = fixString(parser.getAttributeValue(null, "Type"), "");
		link.title = fixString(parser.getAttributeValue(null, "Label"), "");
		link.desc = fixString(parser.getAttributeValue(null, "Description"), "");
		link.url = fixString(parser.getAttributeValue(null, "Url"));
		return link;
	}

	private static Advert parseAdvert(XmlPullParser parser) throws ParseException {
		Advert advert = new Advert();
		// Missing attributes get fixed defaults: advertiser id 1, type "Bottom" and tag id 0.
		advert.id = parseInteger(parser.getAttributeValue(null, "AdvertiserId"), 1);
		advert.type = fixString(parser.getAttributeValue(null, "Type"), "Bottom");
		advert.tagId = parseInteger(parser.getAttributeValue(null, "TagId"), 0);
		advert.info1 = fixString(parser.getAttributeValue(null, "Info1"), null);
		advert.info2 = fixString(parser.getAttributeValue(null, "Info2"), null);
		// The provider id is not in the element; parseFlow overwrites it with the owning article's
		// provider id.
		advert.provId = 0;
		return advert;
	}

	private static Event parseEvent(XmlPullParser parser) throws ParseException {
		Event event = new Event();
		// TagId is required; the image URLs are optional and stay null when absent.
		event.tagId = parseInteger(parser.getAttributeValue(null, "TagId"));
		event.name = fixString(parser.getAttributeValue(null, "Name"), "");
		event.mediaUrl = fixString(parser.getAttributeValue(null, "Tile"), null);
		event.iconUrl = fixString(parser.getAttributeValue(null, "Icon"), null);
		event.headerUrl = fixString(parser.getAttributeValue(null, "Header"), null);
		// When HeaderInverse is missing, the normal header URL is reused, so both fields hold the
		// same URL.
		event.headerInverseUrl = fixString(parser.getAttributeValue(null, "HeaderInverse"), event.headerUrl);
		// Starts an empty section list that parseConfig fills from the Section elements following
		// this Event.
		event.sections = new ArrayList<Section>();
		return event;
	}

	private static Section parseSection(XmlPullParser parser, String defaultName) throws ParseException {
		Section section = new Section();
		// A missing TagId gives 0; a missing Name inherits defaultName, which parseConfig passes
		// as the owning event's name.
		section.tagId = parseInteger(parser.getAttributeValue(null, "TagId"), 0);
		section.name = fixString(parser.getAttributeValue(null, "Name"), defaultName);
		section.url = fixString(parser.getAttributeValue(null, "Url"), null);
		return section;
	}

	/**
	 * Reads a Tag element as an Event with only id, name and icon. The media and header URLs are
	 * null, and the section list starts empty so later Section elements can attach to it.
	 */
	private static Event parseTagIcon(XmlPullParser parser) throws ParseException {
		Event event = new Event();
		event.tagId = parseInteger(parser.getAttributeValue(null, "TagId"));
		event.name = fixString(parser.getAttributeValue(null, "TagName"), "");
		event.mediaUrl = null;
		event.iconUrl = fixString(parser.getAttributeValue(null, "IconUrl"), null);
		event.headerUrl = null;
		event.headerInverseUrl = null;
		event.sections = new ArrayList<Section>();
		return event;
	}

	/** Parse configuration. */
	public static Properties parseConfig(InputStream in, ArrayList<Region> regions,
			ArrayList<Link> links, ArrayList<Advert> adverts, ArrayList<Event> events,
			SparseArray<String> editos) throws IOException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				Properties settings = new Properties();
				Event event = null;
				// The loop stops at END_DOCUMENT and only looks at START_TAG events; text and end
				// tags are skipped.
				for (int event_type=parser.getEventType(); event_type!=XmlPullParser.END_DOCUMENT; event_type=parser.next()) {
					if (event_type == XmlPullParser.START_TAG) {
						// Depth 1 is the root element; everything deeper is matched by name only,
						// whatever its nesting.
						if (parser.getDepth() == 1) {
							if (!parser.getName().equals("Config"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
						} else if (parser.getName().equals("Setting")) {
							// The setting name is required (fixString without default), while a
							// missing value is stored as "".
							String name  = fixString(parser.getAttributeValue(null, "name"));
							String value = fixString(parser.getAttributeValue(null, "value"), "");
							// Properties keeps one value per name, so a repeated Setting name
							// keeps the last value read.
							settings.setProperty(name, value);
						} else if (parser.getName().equals("Region")) {
							// Every element is parsed even when its output list is null, so bad
							// attributes still abort the whole config.
							Region region = parseRegion(parser);
							if (regions != null)
								regions.add(region);
						} else if (parser.getName().equals("Link")) {
							Link link = parseLink(parser);
							if (links != null)
								links.add(link);
						} else if (parser.getName().equals("Advert")) {
							Advert advert = parseAdvert(parser);
							if (adverts != null)
								adverts.add(advert);
						} else if (parser.getName().equals("Event")) {
							// Event and Tag elements both become the current event, which later
							// Section elements attach to.
							event = parseEvent(parser);
							if (events != null)
								events.add(event);
						} else if (parser.getName().equals("Tag")) {
							event = parseTagIcon(parser);
							if (events != null)
								events.add(event);
						} else if (parser.getName().equals("Section")) {
							// A Section must come after an Event or Tag element, since it is added
							// to the most recent one and inherits its name when it has none.
							Section section = parseSection(parser, event.name);
							event.sections.add(section);
						} else if (parser.getName().equals("EditoType")) {
							// Edito labels are keyed by their required integer Id; a repeated Id
							// replaces the earlier label.
							int id = parseInteger(parser.getAttributeValue(null, "Id"));
							String name = fixString(parser.getAttributeValue(null, "Label"), "");
							if (editos != null)
								editos.put(id, name);
						}
					}
				}
				return settings;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse config (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			// All parse failures, whether from bad values or bad XML structure, reach callers as
			// NetworkError with code 7 and the ParseException as cause.
			throw new NetworkError(7, e);
		}
	}

//
// Tags
//

	private static void parseSize(XmlPullParser parser, int[] size) throws ParseException {
		// Stores the root's Nb attribute in size[0], or 0 when absent; callers later use 0 to mean
		// the count was not given.
		size[0] = parseInteger(parser.getAttributeValue(null, "Nb"), 0);
	}

	private static String parseCategory(XmlPullParser parser) throws ParseException {
		// The category key is its Text attribute, "" when missing.
		return fixString(parser.getAttributeValue(null, "Text"), "");
	}

	private static Tag parseTag(XmlPullParser parser) throws ParseException {
		Tag tag = new Tag();
		// TagId is required; the numeric attributes default to 0, except position, width and
		// height, which default to -1.
		tag.id = parseInteger(parser.getAttributeValue(null, "TagId"));
		tag.name = fixString(parser.getAttributeValue(null, "Text"), "");
		tag.regionId = parseInteger(parser.getAttributeValue(null, "RegionId"), 0);
		// A region id that is 0 or absent falls back to API.getRegionId().
		if (tag.regionId == 0)
			tag.regionId = API.getRegionId();
		tag.count = parseInteger(parser.getAttributeValue(null, "Nb"), 0);
		tag.newCount = parseInteger(parser.getAttributeValue(null, "New"), 0);
		tag.weight = parseInteger(parser.getAttributeValue(null, "Weight"), 0);
		tag.position = parseInteger(parser.getAttributeValue(null, "Position2"), -1);
		tag.width = parseInteger(parser.getAttributeValue(null, "Width"), -1);
		tag.height = parseInteger(parser.getAttributeValue(null, "Height"), -1);
		tag.flow = new ArrayList<News>();
		// A Url attribute seeds the tag's flow with one News built by News.makeNews that carries
		// only that URL, id 0 and empty strings.
		String tagUrl = fixString(parser.getAttributeValue(null, "Url"), null);
		if (tagUrl != null) {
			News news = News.makeNews(0, "", "", "", tagUrl, null);
			tag.flow.add(news);
		}
		// TopIndex and LastIndex default to 0 when absent.
		tag.topIdx = parseInteger(parser.getAttributeValue(null, "TopIndex"), 0);
		tag.lastIdx = parseInteger(parser.getAttributeValue(null, "LastIndex"), 0);
		return tag;
	}

	/** Parse catalog. i.e., category indexed tag collections. */
	public static ArrayMap<String, ArrayList<Tag>> parseCatalog(InputStream in) throws IOException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				ArrayMap<String, ArrayList<Tag>> catalog = new ArrayMap<String, ArrayList<Tag>>();
				ArrayList<Tag> tags = null;
				for (int event_type=parser.getEventType(); event_type!=XmlPullParser.END_DOCUMENT; event_type=parser.next()) {
					if (event_type == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1) {
							if (!parser.getName().equals("Tags"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
						} else if (parser.getName().equals("Category")) {
							// Each Category starts a new list that later Tag elements fill; a
							// repeated category name makes the catalog map point to the newer
							// list.
							String category = parseCategory(parser);
							tags = new ArrayList<Tag>();
							catalog.put(category, tags);
						} else if (parser.getName().equals("Tag")) {
							// A Tag must follow a Category element. A Tag whose attributes fail to
							// parse is dropped alone, so one bad tag does not discard the catalog.
							try {
								Tag tag = parseTag(parser);
								tags.add(tag);
							} catch (ParseException e) {
								// ignore
							}
						}
					}
				}
				return catalog;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse catalog (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			throw new NetworkError(7, e);
		}
	}

	/** Parse tag collection, or simple tag list. */
	public static ArrayList<Tag> parseTags(InputStream in, int[] size) throws IOException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				ArrayList<Tag> tags = new ArrayList<Tag>();
				Tag tag = null;
				for (int event_type=parser.getEventType(); event_type!=XmlPullParser.END_DOCUMENT; event_type=parser.next()) {
					if (event_type == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1) {
							if (!parser.getName().equals("Tags"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
							// The root's Nb count is read only when the caller supplies a size
							// array.
							if (size != null)
								parseSize(parser, size);
						} else if (parser.getName().equals("Tag")) {
							// A Tag with no attributes is skipped and does not become the current
							// tag, so Articles after it join the previous tag's flow.
							if (parser.getAttributeCount() > 0) { // skip empty tags
								tag = parseTag(parser);
								tags.add(tag);
							}
						} else if (parser.getName().equals("Article")) {
							News news = parseNews(parser);
							// An Article must come after a non-empty Tag and is appended to that
							// tag's flow.
							tag.flow.add(news);
						} else if (parser.getName().equals("Media")) {
							Media media = parseMedia(parser);
							// Media goes to the last News in the current tag's flow. That can be
							// the URL-only entry from parseTag when no Article came first, and an
							// empty flow makes get(-1) throw IndexOutOfBoundsException.
							tag.flow.get(tag.flow.size() - 1).medias.add(media);
						} else if (parser.getName().equals("Null")) {
							// A null entry keeps a slot in the list so positions line up with what
							// the server counted.
							tags.add(null); // placeholder
						}
					}
				}
				// Without an Nb count, size falls back to the list length, including null
				// placeholders and tags with no articles.
				if (size != null && size[0] == 0)
					size[0] = tags.size();
				return tags;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse tags (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			throw new NetworkError(7, e);
		}
	}

//
// Flow
//

	private static Media parseMedia(XmlPullParser parser) throws ParseException {
		Media media = new Media();
		// Url is required; Type defaults to "img", width and height to 0, and the title is
		// stripped of HTML.
		media.url = fixString(parser.getAttributeValue(null, "Url"));
		media.contentType = fixString(parser.getAttributeValue(null, "Type"), "img");
		media.link = fixString(parser.getAttributeValue(null, "Link"), null);
		media.width = parseInteger(parser.getAttributeValue(null, "Width"), 0);
		media.height = parseInteger(parser.getAttributeValue(null, "Height"), 0);
		media.title = fixHtml(parser.getAttributeValue(null, "Title"), null);
		String author = fixString(parser.getAttributeValue(null, "Author"), null);
		media.copyright = fixString(parser.getAttributeValue(null, "Copyright"), null);
		if (author != null) {
			if (media.copyright != null) media.copyright += "/";
			else                         media.copyright = "";
			media.copyright += author;
		}
		return media;
	}

	private static News parseNews(XmlPullParser parser) throws ParseException {
		News news = new News();
		// ArticleId, ProviderId and PubDate are required; a missing date reaches FORMAT.parse as
		// null.
		news.id = parseInteger(parser.getAttributeValue(null, "ArticleId"));
		news.type = parseInteger(parser.getAttributeValue(null, "Type"), 1);
		news.editoType = parseInteger(parser.getAttributeValue(null, "EditoType"), 0);
		news.provId = parseInteger(parser.getAttributeValue(null, "ProviderId"));
		news.provName = fixString(parser.getAttributeValue(null, "ProviderName"), "");
		news.provIcon = fixString(parser.getAttributeValue(null, "ProviderIcon"), null);
		news.advertId = parseInteger(parser.getAttributeValue(null, "AdvertiserId"), 0);
		news.title = fixHtml(parser.getAttributeValue(null, "Title"), "");
		news.pubDate = parseDate(parser.getAttributeValue(null, "PubDate"));
		news.desc = fixString(parser.getAttributeValue(null, "Description"), "");
		news.copyright = fixString(parser.getAttributeValue(null, "Copyright"), null);
		news.medias = new ArrayList<Media>();
		news.tags = new ArrayList<Tag>();
		news.adverts = new ArrayList<Advert>();
		// Moods is a comma list of counts; when absent the article gets 16 zero counts.
		news.rates = parseIntegers(parser.getAttributeValue(null, "Moods"), null);
		if (news.rates == null)
			news.rates = new int[16];
		// ratings is the sum of all mood counts, so Moods "1,2,3" gives 6.
		news.ratings = 0;
		for (int x : news.rates)
			news.ratings += x;
		// MoodsLabels holds pipe-separated labels and stays null when absent.
		news.choices = parseStrings(parser.getAttributeValue(null, "MoodsLabels"), null);
		String lang = fixString(parser.getAttributeValue(null, "Locale"), null);
		// The locale is set only when the Locale attribute is present; otherwise the field keeps
		// whatever News sets by default.
		if (lang != null)
			news.locale = LocaleUtils.parseLocale(lang);
		news.position = 0;
		news.rank = parseInteger(parser.getAttributeValue(null, "TrendingScore"), 0);
		// -1 marks a missing comment count, so it differs from a real count of 0.
		news.nbComments = parseInteger(parser.getAttributeValue(null, "NbComments"), -1);
		news.comments = null;
		// section and visibility are placeholders that parseFlow overwrites for each article.
		news.section = null;
		news.visible = true;
		news.link = fixString(parser.getAttributeValue(null, "Link"), null);
		// ShareLink falls back to Link, so both are null when neither is given.
		news.shareLink = fixString(parser.getAttributeValue(null, "ShareLink"), news.link);
		news.trackerFlow = fixString(parser.getAttributeValue(null, "ListImpressionUrl"), null);
		news.trackerNews = fixString(parser.getAttributeValue(null, "ArticleImpressionUrl"), null);
		news.trackerVideo = fixString(parser.getAttributeValue(null, "VideoImpressionUrl"), null);
		return news;
	}

	/** Parse flow of news. */
	public static ArrayList<News> parseFlow(InputStream in, int[] size) throws IOException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				ArrayList<News> flow = new ArrayList<News>();
				News news = null;
				Tag section = null;
				// pos counts articles in the current section and decides their visibility.
				for (int event_type=parser.getEventType(), pos=0; event_type!=XmlPullParser.END_DOCUMENT; event_type=parser.next()) {
					if (event_type == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1) {
							if (!parser.getName().equals("Articles") &&
								!parser.getName().equals("Sections"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
							if (size != null)
								parseSize(parser, size);
						} else if (parser.getName().equals("Section")) {
							Tag sec = parseTag(parser);
							// A new section starts only when the parsed Section is not equal to
							// the current one under Tag.equals, so a repeated identical Section
							// keeps counting.
							if (!sec.equals(section)) {
								section = sec; pos = 0; // new section
							}
						} else if (parser.getName().equals("Article")) {
							news = parseNews(parser); // requires order
							news.section = section;
							// pos is incremented before the test, so only the first two articles
							// of each section are visible: pos 1 and 2 pass, pos 3 does not.
							pos++; news.visible = (pos < 3);
							flow.add(news);
						} else if (parser.getName().equals("Media")) {
							// Media, Tag and Advert elements must come after an Article, since
							// they attach to the most recent one.
							Media media = parseMedia(parser); // requires order
							news.medias.add(media);
						} else if (parser.getName().equals("Tag")) {
							Tag tag = parseTag(parser); // requires order
							news.tags.add(tag);
						} else if (parser.getName().equals("Advert")) {
							Advert advert = parseAdvert(parser); // requires order
							// The advert takes the provider id of the article it belongs to,
							// replacing the 0 set by parseAdvert.
							advert.provId = news.provId; // add provider id
							news.adverts.add(advert);
						} else if (parser.getName().equals("Null")) {
							flow.add(null); // placeholder
						}
					}
				}
				// When the root gave no Nb count, size reports the number of entries, null
				// placeholders included.
				if (size != null && size[0] == 0)
					size[0] = flow.size();
				return flow;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse flow (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			throw new NetworkError(7, e);
		}
	}

//
// Providers
//

	private static Provider parseCategory(XmlPullParser parser, boolean defaultFilter) throws ParseException {
		Provider provider = new Provider();
		// The id is the negated CategoryId, so CategoryId 4 is stored as -4.
		provider.id = - parseInteger(parser.getAttributeValue(null, "CategoryId"));
		provider.name = fixString(parser.getAttributeValue(null, "Name"), "");
		provider.category = null;
		provider.desc = null;
		provider.new_ = false;
		// The filter flag is not read from the element; parseProviders always passes false for
		// categories.
		provider.filter = defaultFilter;
		return provider;
	}

	private static Provider parseProvider(XmlPullParser parser, boolean defaultFilter) throws ParseException {
		Provider provider = new Provider();
		provider.id = parseInteger(parser.getAttributeValue(null, "ProviderId"));
		provider.name = fixString(parser.getAttributeValue(null, "Name"), "");
		provider.category = null; // set by parent
		provider.desc = fixString(parser.getAttributeValue(null, "Description"), "");
		// Any non-zero New value marks the provider as new; absent means 0, not new.
		provider.new_ = parseInteger(parser.getAttributeValue(null, "New"), 0) != 0;
		// Filter is read as a boolean and takes defaultFilter when absent or empty.
		provider.filter = parseBoolean(parser.getAttributeValue(null, "Filter"), defaultFilter);
		return provider;
	}

	/** Parse provider collection, or simple provider list. */
	public static ArrayList<Provider> parseProviders(InputStream in, boolean defaultFilter) throws IOException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				ArrayList<Provider> providers = new ArrayList<Provider>();
				Provider category = null;
				for (int event_type=parser.getEventType(); event_type!=XmlPullParser.END_DOCUMENT; event_type=parser.next()) {
					if (event_type == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1) {
							if (!parser.getName().equals("Providers") && 
								!parser.getName().equals("Categories"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
						} else if (parser.getName().equals("Category")) {
							// Categories go into the same flat list as providers, each one ahead
							// of the providers after it.
							category = parseCategory(parser, false); // WARNING: requires providers order
							providers.add(category);
						} else if (parser.getName().equals("Provider")) {
							Provider provider = parseProvider(parser, defaultFilter); // WARNING: requires providers order
							// A provider takes the name of the latest Category element before it,
							// or null when none came first.
							provider.category = (category != null) ? category.name : null;
							providers.add(provider);
						}
					}
				}
				return providers;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse providers (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			throw new NetworkError(7, e);
		}
	}

//
// Accounts
//

	private static Account parseAccount(XmlPullParser parser, boolean connect) throws ParseException, AccountException {
		boolean success;
		// Status is required; a missing or non-numeric value becomes ParseException.
		int status = parseInteger(parser.getAttributeValue(null, "Status"));
		String error = fixString(parser.getAttributeValue(null, "Message"), null);
		if (connect) {
			// In connect mode only status 3 or 5 counts as success, and a missing message is
			// filled from AccountException.getDefaultErrorMessage(status).
			switch (status) {
				case 3:
				case 5:
					success = true;  break; // valid response
				default:
					success = false; break; // account error
			}
			if (error == null)
				error = AccountException.getDefaultErrorMessage(status);
		} else {
			// Outside connect mode only status 1 succeeds; a missing message becomes "OK" on
			// success and "Unknown error" otherwise.
			success = status == 1;
			if (error == null)
				error = success ? "OK" : "Unknown error";
		}
		if (!success)
			throw new AccountException(status, error);
		Account account = new Account();
		account.status = status;
		account.errorMessage = error;
		// AccountId, FirstName, LastName, Email, EmailOptin and DailyDigest are required; the rest
		// are optional.
		account.id = fixString(parser.getAttributeValue(null, "AccountId"));
		account.provider = fixString(parser.getAttributeValue(null, "OAuthProvider"), null);
		account.uid = fixString(parser.getAttributeValue(null, "OAuthUID"), null);
		account.firstName = fixString(parser.getAttributeValue(null, "FirstName"));
		account.lastName = fixString(parser.getAttributeValue(null, "LastName"));
		account.email = fixString(parser.getAttributeValue(null, "Email"));
		account.password = fixString(parser.getAttributeValue(null, "Password"), null);
		// Any non-zero EmailOptin or DailyDigest value turns the flag on.
		account.newsletter = parseInteger(parser.getAttributeValue(null, "EmailOptin")) != 0;
		account.digest = parseInteger(parser.getAttributeValue(null, "DailyDigest")) != 0;
		account.tags = parseIntegers(parser.getAttributeValue(null, "Tags"), null);
		account.filter = parseIntegers(parser.getAttributeValue(null, "Filter"), null);
		// ReadingProfile is Base64 data; when absent the profile stays null.
		account.profileData = parseByteArray(parser.getAttributeValue(null, "ReadingProfile"), null);
		account.nbRead = parseInteger(parser.getAttributeValue(null, "Views"), 0);
		account.nbRate = parseInteger(parser.getAttributeValue(null, "Moods"), 0);
		account.nbShare = parseInteger(parser.getAttributeValue(null, "Shares"), 0);
		return account;
	}

	/** Parse account. */
	public static Account parseAccount(InputStream in, boolean connect) throws IOException, AccountException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				Account account = null;
				for (int event_type=parser.getEventType(); event_type!=XmlPullParser.END_DOCUMENT; event_type=parser.next()) {
					if (event_type == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1) {
							// Only the root element is read; the whole account comes from its
							// attributes, and other elements are ignored.
							if (!parser.getName().equals("Account"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
							account = parseAccount(parser, connect);
						}
					}
				}
				// An error-free document always has a root, so this is the account built from it.
				return account;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse account (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			throw new NetworkError(7, e);
		}
	}

//
// Template
//

	/** Parse template. */
	public static Properties parseTemplate(InputStream in) throws IOException {
		try {
			try {
				XmlPullParser parser = newPullParser(in);
				// Each child element with text directly inside becomes one property, mapping
				// element name to text, so <Title>Hi</Title> gives Title=Hi.
				Properties template = new Properties();
				int event_type = parser.getEventType();
				while (event_type != XmlPullParser.END_DOCUMENT) {
					if (event_type == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1) {
							if (!parser.getName().equals("Template"))
								throw new ParseException("Unexpected tag: " + parser.getName(), 0);
						} else {
							String name = parser.getName();
							// not a text node: examine the new event without advancing
							if ((event_type = parser.next()) != XmlPullParser.TEXT) continue;
							// getText returns the text exactly as read, with no trimming or HTML
							// stripping.
							String value = parser.getText();
							template.setProperty(name, value);
						}
					}
					// Advances past the current event; the continue above skips this so the event
					// already read is not lost.
					event_type = parser.next();
				}
				return template;
			} catch (XmlPullParserException e) {
				// XML structure error
				throw new ParseException("Could not parse template (" + e.getMessage() + ")", 0);
			}
		} catch (ParseException e) {
			throw new NetworkError(7, e);
		}
	}
}
