/*
 * Turns simple HTML into plain text or into framework Spanned text. unescapeHtml decodes entities
 * from a small named table or from decimal codes. stripHtml turns list items, breaks and
 * paragraphs into bullets and newlines, drops every other tag, then decodes entities and trims.
 * fromHtml rewrites lists into bullets and breaks before handing the text to the framework parser.
 */
package android.ext.text;

import android.text.Spanned;

import java.util.HashMap;

public final class Html {
	/**
	 * Named entities that unescapeHtml knows; any other name decodes to "?".
	 */
	private static final HashMap<String, String> ENTITIES = new HashMap<String, String>();

	static {
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("amp", "&");
		ENTITIES.put("nbsp", " ");
		ENTITIES.put("rsquo", "'");
		ENTITIES.put("agrave", "\u00e0");
		ENTITIES.put("ccedil", "\u00e7");
		ENTITIES.put("eacute", "\u00e9");
		ENTITIES.put("egrave", "\u00e8");
	}

	/**
	 * Numeric entities are decimal only: "&#233;" gives "é". Unknown or malformed entities become
	 * "?", and a '&' with no later ';' ends decoding.
	 */
	public static String unescapeHtml(String source) {
		int pos = source.indexOf('&');
		if (pos != -1) {
			StringBuffer buf = new StringBuffer(source);
			while (true) {
				// Each entity runs to the next ';' after the '&', however far away it is.
				int end = buf.indexOf(";", pos + 1);
				if (end == -1)
					break;
				String entity = buf.substring(pos + 1, end);
				String replacement = null;
				if (entity.startsWith("#")) {
					try { // Convert to char the Unicode value
						int code = Integer.parseInt(entity.substring(1));
						// The code becomes a single char, so "&#39;" gives "'".
						replacement = String.valueOf((char) code);
					} catch (NumberFormatException e) {}
				} else // Replace HTML entities
					replacement = ENTITIES.get(entity);
				if (replacement == null)
					replacement = "?";
				buf.replace(pos, end + 1, replacement);
				// This equals pos + 1, so a decoded '&' is not decoded again: "&amp;lt;" gives
				// "&lt;".
				pos = buf.indexOf("&", end - (entity.length() + 1 + 1) + 1 + 1);
				if (pos == -1)
					break;
			}
			source = buf.toString();
		}
		return source;
	}

	public static String stripHtml(String source) {
		source = source.replace("<li>", "\u2022 ")
				.replace("</li>", "\n")
				.replaceAll("\\n*</*br/*>\\n* *", "\n")
				.replaceAll("\\n*</p>\\n* *", "\n\n")
				.replaceAll("<.*?>", "")
				.replace('\u2003', ' ') // EM SPACE
				.replace('\u3000', ' '); // IDEOGRAPHIC SPACE
		// Entities are decoded after tags are removed, so "&lt;b&gt;" ends up as the literal text
		// "<b>".
		return unescapeHtml(source).trim();
	}

	public static String stripHtmlDirty(String source) {
		return source.replaceAll("<.*?>", "");

	}

	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		// List tags are dropped, and each item becomes a bullet line ended by <br/>.
		source = source.replace("<ul>", "")
				.replace("</ul>", "")
				.replace("<li>", "\u2022 ")
				.replace("</li>", "<br/>");
		return android.text.Html.fromHtml(source, imageGetter, tagHandler);
	}

	public interface ImageGetter extends android.text.Html.ImageGetter {}

	public interface TagHandler extends android.text.Html.TagHandler {}

	public static String getColor(int color) {
		// Masks off the alpha byte, so 0x80336699 gives "#336699".
		return String.format("#%06x", color & 0xffffff);
	}
}
