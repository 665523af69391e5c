package com.solvarex.appygamer.cms;

import android.content.Context;
import android.ext.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The offline store that API reads when there is no network: each topic's latest articles and
 * single articles, kept as files through Writer and Parser.
 */
public final class Cache {

	private static final int MAX_SIZE = 100;
	private static final long MAX_AGE = 7 * 24 * 3600 * 1000L;

	private Cache() {}

	private static File getDir(Context context) {
		File dir = new File(context.getFilesDir(), "offline");
		dir.mkdirs();
		return dir;
	}

	private static String getFlowName(Tag tag) {
		return "flow." + tag.id + ".xml";
	}

	private static String getNewsName(int newsId) {
		return "news." + newsId + ".xml";
	}

	private static synchronized ArrayList<News> load(Context context, String name) {
		ArrayList<News> flow = new ArrayList<News>();
		try {
			InputStream in = new FileInputStream(new File(getDir(context), name));
			try {
				for (News news : Parser.parseFlow(in, null))
					if (news != null)
						flow.add(news);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException ignore) {
		} catch (Exception e) {
			Log.e(e);
		}
		return flow;
	}

	private static synchronized void save(Context context, String name, ArrayList<News> flow) {
		try {
			OutputStream out = new FileOutputStream(new File(getDir(context), name));
			try {
				Writer.writeFlow(out, flow);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public static synchronized void clear(Context context) {
		for (File file : getDir(context).listFiles())
			file.delete();
	}

	/** Drops what was not refreshed for a week. */
	public static synchronized void clean(Context context) {
		long now = System.currentTimeMillis();
		for (File file : getDir(context).listFiles())
			if (now - file.lastModified() > MAX_AGE)
				file.delete();
	}

	/** Each tag comes with the first nbNews cached articles of its topic. */
	public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, int nbNews, boolean counters) {
		ArrayList<Tag> results = new ArrayList<Tag>();
		if (tags != null) {
			for (Tag tag : tags) {
				ArrayList<News> flow = load(context, getFlowName(tag));
				Tag result = Tag.makeTag(context, tag.id, tag.name, tag.regionId, flow);
				result.weight = tag.weight;
				result.flow = Tag.getFlow(flow, nbNews);
				results.add(Tag.updateTag(result, tag));
			}
		}
		return results;
	}

	/**
	 * Pages as the server does: the articles after startId (0 for the first page), at most size.
	 * Bit 0x100 of sort keeps videos only; edito false drops editorial articles.
	 */
	public static ArrayList<News> getFlow(Context context, Tag tag, int sort, int startId, int size, boolean edito) {
		boolean videos = (Math.abs(sort) & 0x100) != 0 || tag.isVideos();
		ArrayList<News> flow = new ArrayList<News>();
		boolean started = startId == 0;
		tag.count = 0;
		for (News news : load(context, getFlowName(tag))) {
			if ((edito || news.editoType == 0) && (!videos || news.isVideo())) {
				tag.count++;
				if (started && flow.size() < size)
					flow.add(news);
			}
			started |= news.id == startId;
		}
		return flow;
	}

	/** Merges the fetched articles into the topic's cached ones, newest first. */
	public static synchronized void saveFlow(Context context, Tag tag, ArrayList<News> flow) {
		ArrayList<News> cached = load(context, getFlowName(tag));
		for (News news : flow) {
			if (news != null) {
				cached.remove(news);
				cached.add(news);
			}
		}
		Collections.sort(cached, News.ORDER_BY_ID);
		while (cached.size() > MAX_SIZE)
			cached.remove(cached.size() - 1);
		save(context, getFlowName(tag), cached);
	}

	public static News getNews(Context context, Tag tag, int newsId) {
		ArrayList<News> flow = load(context, getNewsName(newsId));
		if (flow.isEmpty())
			flow = load(context, getFlowName(tag));
		for (News news : flow)
			if (news.id == newsId)
				return news;
		return null;
	}

	public static void saveNews(Context context, Tag tag, News news) {
		if (news != null) {
			ArrayList<News> flow = new ArrayList<News>();
			flow.add(news);
			save(context, getNewsName(news.id), flow);
		}
	}
}
