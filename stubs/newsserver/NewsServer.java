// Stand-in for the app's news server (the placeholder hosts of cms/API.java, answers read by cms/Parser.java).
// Answers every endpoint from content.xml beside this file and the request's parameters; images are placeholders.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class NewsServer {
	public static final String USER_URL = "http://user.service.example", NEWS_URL = "http://news.service.example",
			CONNECT_URL = "http://connect.service.example", TRACKING_URL = "http://tracking.service.example",
			IMAGE_URL = "http://img.service.example", BACKGROUND_URL = "http://bg.service.example",
			MEDIA_URL = "http://media.service.example", WEB_URL = "http://www.service.example";

	/** Sent as CurrentVersion (the app's own version); a test may set a newer one. */
	public static volatile String currentVersion = "1.16";
	/** Settings that replace or add to those of content.xml in GetConfig/GetSession. */
	public static final Map<String, String> settings = new ConcurrentHashMap<>();
	/** Every request's parameters (query and form), with its path under "path". */
	public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	/** Accounts by AccountId. */
	public static final Map<String, Account> accounts = new ConcurrentHashMap<>();

	public static final class Account {
		public String id, provider = "", uid = "", firstName, lastName, email, password = "", tags = "", filter = "", profile = "";
		public int optin, digest, views, moods, shares;
	}

	static final class Art {
		int id, prov, edito, comments, score, photos, region, pos = -1;
		long date;
		boolean video;
		List<Integer> tags = new ArrayList<>();
		int[] rates = new int[16];
		String title, desc, labels;
		Element el;
	}

	static final class Topic {
		int id, region;
		String name, category;
	}

	private static final List<Element> config = new ArrayList<>();
	private static final Map<String, String> base = new LinkedHashMap<>();
	private static final Map<Integer, Element> regions = new LinkedHashMap<>();
	private static final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private static final Map<Integer, Element> provs = new LinkedHashMap<>();
	private static final List<Element> cats = new ArrayList<>();
	private static final List<Art> arts = new ArrayList<>(), slots = new ArrayList<>();
	private static NewsServer running;

	private final HttpServer http;

	private NewsServer(HttpServer http) {
		this.http = http;
	}

	/** Starts a server on 127.0.0.1 (port 0: any free port), with daemon threads. */
	public static NewsServer start(int port) throws Exception {
		load();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "newsserver"); t.setDaemon(true); return t; }));
		NewsServer server = new NewsServer(http);
		http.createContext("/", server::handle);
		Thread t = new Thread(http::start);
		t.setDaemon(true);
		t.start();
		t.join();
		return server;
	}

	/** Starts one server for this JVM (once) and sends the JVM's HTTP requests to it. */
	public static synchronized NewsServer startProxy() throws Exception {
		if (running == null) {
			running = start(0).useAsProxy();
		}
		return running;
	}

	/** Makes HttpURLConnection reach every http:// host through this server. */
	public NewsServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port());
		return this;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Back to the content file's state: no accounts, requests, rates or setting changes. */
	public static synchronized void reset() throws Exception {
		settings.clear();
		requests.clear();
		accounts.clear();
		currentVersion = "1.16";
		load();
	}

	public static List<Map<String, String>> requests(String path) {
		synchronized (requests) {
			return requests.stream().filter(r -> path.equals(r.get("path"))).collect(Collectors.toList());
		}
	}

	public static void main(String[] args) throws Exception {
		NewsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("News server stand-in on 127.0.0.1:" + server.port()
				+ "; use it as HTTP proxy, e.g. curl -x http://127.0.0.1:" + server.port() + " '" + WEB_URL + "/Config/GetConfig?Version=116'");
		Thread.currentThread().join();
	}

	// Content

	private static synchronized void load() throws Exception {
		Element root;
		// Every region, topic, provider and article comes from this one XML file, read on start
		// and on each reset, so the article set stays fixed between loads; a live news feed keeps
		// gaining new stories.
		try (InputStream in = open()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		config.clear(); base.clear(); regions.clear(); topics.clear(); provs.clear(); cats.clear(); arts.clear(); slots.clear();
		long now = System.currentTimeMillis() / 1000 * 1000;
		for (Element e : children(root)) {
			switch (e.getTagName()) {
				case "Setting": base.put(e.getAttribute("name"), e.getAttribute("value")); break;
				case "Region": regions.put(num(e, "RegionId"), e); config.add(e); break;
				case "Link": case "Advert": case "Event": case "EditoType": config.add(e); break;
				case "Category": cats.add(e); break;
				case "Provider": provs.put(num(e, "ProviderId"), e); break;
				case "Topic":
					Topic t = new Topic();
					t.id = num(e, "TagId"); t.region = num(e, "RegionId"); t.name = e.getAttribute("Text"); t.category = e.getAttribute("Category");
					topics.put(t.id, t);
					break;
				case "Slot":
					Art s = new Art();
					s.el = e; s.id = num(e, "ArticleId"); s.pos = num(e, "Position"); s.tags = ints(e.getAttribute("Tags"));
					slots.add(s);
					break;
				case "Article":
					Art a = new Art();
					a.el = e; a.id = num(e, "ArticleId"); a.prov = num(e, "ProviderId"); a.edito = num(e, "EditoType");
					a.comments = num(e, "NbComments"); a.score = num(e, "TrendingScore"); a.photos = num(e, "Photos");
					a.video = num(e, "Video") != 0; a.title = e.getAttribute("Title"); a.desc = e.getAttribute("Description");
					a.labels = e.getAttribute("MoodsLabels");
					// Dates are relative: now, cut to whole seconds, minus the Hours attribute, so
					// an article keeps the same age after each load instead of a fixed publish
					// time. For example, Hours 1.5 gives now minus 5400000 ms.
					a.date = now - (long) (Double.parseDouble(e.getAttribute("Hours")) * 3600000);
					a.tags = ints(e.getAttribute("Tags"));
					List<Integer> m = ints(e.getAttribute("Moods"));
					for (int i = 0; i < m.size() && i < 16; i++) a.rates[i] = m.get(i);
					a.region = topics.get(a.tags.get(0)).region;
					arts.add(a);
					break;
			}
		}
		arts.sort(BY_DATE);
	}

	private static InputStream open() throws IOException {
		String path = System.getProperty("newsserver.content");
		if (path != null) return new FileInputStream(path);
		InputStream in = NewsServer.class.getResourceAsStream("content.xml");
		if (in != null) return in;
		for (String s : new String[] { "stubs/newsserver/content.xml", "content.xml" })
			if (new File(s).isFile()) return new FileInputStream(s);
		throw new FileNotFoundException("stubs/newsserver/content.xml");
	}

	private static final Comparator<Art> BY_DATE = (x, y) -> x.date != y.date ? Long.compare(y.date, x.date) : y.id - x.id;

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) list.add((Element) n);
		return list;
	}

	private static int num(Element e, String name) {
		String s = e.getAttribute(name);
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private static List<Integer> ints(String s) {
		List<Integer> list = new ArrayList<>();
		if (s != null)
			for (String p : s.split(","))
				if (!p.trim().isEmpty()) list.add(Integer.parseInt(p.trim().split("_")[0]));
		return list;
	}

	private static String setting(String name) {
		return settings.getOrDefault(name, base.getOrDefault(name, ""));
	}

	/** Name of the special tag setting whose value is this id, or null. */
	private static String special(int id) {
		Set<String> names = new LinkedHashSet<>(base.keySet());
		names.addAll(settings.keySet());
		for (String name : names)
			if (name.endsWith("TagId") && !name.equals("AddTagId") && setting(name).equals("" + id)) return name;
		return null;
	}

	private static String tagName(int id) {
		Topic t = topics.get(id);
		String s = special(id);
		return t != null ? t.name : s != null ? s.replace("TagId", "").replaceAll("([a-z])([A-Z])", "$1 $2") : null;
	}

	private static int total(Art a) {
		return Arrays.stream(a.rates).sum();
	}

	/** Articles of a topic, or of a special tag in a region, in the tag's order. */
	private static List<Art> select(int id, int region) {
		String s = special(id);
		if (s == null) return arts.stream().filter(a -> a.tags.contains(id)).collect(Collectors.toList());
		Predicate<Art> p = a -> true;
		Comparator<Art> order = BY_DATE;
		switch (s) {
			case "BreakingNewsTagId": p = a -> a.edito == 3; break;
			case "EditorialNewsTagId": p = a -> a.edito != 0; break;
			case "GalleryNewsTagId": p = a -> a.photos >= 2; break;
			case "VideoNewsTagId": p = a -> a.video; break;
			case "MostMoodedNewsTagId": p = a -> total(a) > 0; order = Comparator.comparingInt(a -> -total(a)); break;
			case "TrendingNewsTagId": p = a -> a.score > 0; order = Comparator.comparingInt(a -> -a.score); break;
			case "MostCommentedNewsTagId": p = a -> a.comments > 0; order = Comparator.comparingInt(a -> -a.comments); break;
		}
		return arts.stream().filter(a -> a.region == region).filter(p).sorted(order).collect(Collectors.toList());
	}

	private static boolean sortedTag(int id) {
		String s = special(id);
		return s != null && (s.startsWith("Most") || s.startsWith("Trending"));
	}

	/** Providers hidden by the Filter parameter (negative ids are categories). */
	private static Set<Integer> hidden(Map<String, String> q) {
		Set<Integer> set = new HashSet<>();
		for (int id : ints(q.get("Filter"))) {
			if (id >= 0) set.add(id);
			else for (Element p : provs.values()) if (num(p, "CategoryId") == -id) set.add(num(p, "ProviderId"));
		}
		return set;
	}

	// HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> q = new LinkedHashMap<>();
			parse(q, x.getRequestURI().getRawQuery());
			if ("POST".equals(x.getRequestMethod())) parse(q, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Map<String, String> record = new LinkedHashMap<>(q);
			record.put("path", path);
			requests.add(record);
			String type = "text/xml; charset=utf-8";
			byte[] body;
			if (path.equals("/i.img") || path.equals("/icon.img") || path.startsWith("/media/")) {
				boolean png = path.equals("/icon.img") ? !"j".equals(q.get("f")) : path.startsWith("/media/") ? path.endsWith(".png") : "p".equals(q.get("f"));
				type = png ? "image/png" : "image/jpeg";
				body = image(q, path, png);
			}
			else if (path.startsWith("/article/")) {
				type = "text/html; charset=utf-8";
				body = page(path.substring(9));
			}
			else {
				String xml = answer(path, q);
				body = xml == null ? null : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				x.sendResponseHeaders(404, -1);
				return;
			}
			SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			date.setTimeZone(TimeZone.getTimeZone("GMT"));
			x.getResponseHeaders().set("Content-Type", type);
			x.getResponseHeaders().set("Date", date.format(new Date()));
			x.getResponseHeaders().set("Cache-Control", type.startsWith("image") ? "max-age=86400" : "no-store");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
		}
		catch (Exception e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		}
		finally {
			x.close();
		}
	}

	private static void parse(Map<String, String> q, String s) {
		if (s == null || s.isEmpty()) return;
		for (String p : s.split("&")) {
			int i = p.indexOf('=');
			String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static int num(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name));
		}
		catch (RuntimeException e) {
			return def;
		}
	}

	private static String str(Map<String, String> q, String name) {
		return q.getOrDefault(name, "");
	}

	private static String esc(Object v) {
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
	}

	private static String a(String name, Object v) {
		return v == null || v.toString().isEmpty() ? "" : " " + name + "=\"" + esc(v) + "\"";
	}

	private static void copy(StringBuilder b, Element e) {
		b.append('<').append(e.getTagName());
		NamedNodeMap m = e.getAttributes();
		for (int i = 0; i < m.getLength(); i++) b.append(a(m.item(i).getNodeName(), m.item(i).getNodeValue()));
		List<Element> list = children(e);
		if (list.isEmpty()) {
			b.append("/>");
			return;
		}
		b.append('>');
		for (Element c : list) copy(b, c);
		b.append("</").append(e.getTagName()).append('>');
	}

	private static synchronized String answer(String path, Map<String, String> q) {
		int region = num(q, "RegionId", 0);
		if (!regions.containsKey(region)) region = regions.keySet().iterator().next();
		switch (path) {
			case "/Config/GetConfig": return config(q, false);
			case "/Config/GetSession": return config(q, true);
			case "/Flow/GetHome": return home(q, region);
			case "/Flow/GetArticles": return articles(q, region);
			case "/Flow/GetDigest": return digest(q, region);
			case "/Flow/GetTags": return related(q, region);
			case "/Flow/GetHTCLegacyTags": case "/Flow/GetTagsNames": {
				StringBuilder b = new StringBuilder();
				int n = 0;
				for (int id : ints(q.get("Tags"))) {
					if (tagName(id) == null) continue;
					n++;
					tag(b, id, null, 0);
					if (path.endsWith("Names")) select(id, region).stream().limit(1).forEach(x -> article(b, x, false, false));
				}
				return "<Tags" + a("Nb", n) + ">" + b + "</Tags>";
			}
			case "/Search/GetTopTags": return top(q, region);
			case "/Search/GetTags": {
				String text = str(q, "TextSearch").toLowerCase();
				List<Topic> found = "rss".equals(q.get("TypeSearch")) ? new ArrayList<>() : listed(region).stream()
						.filter(t -> t.name.toLowerCase().contains(text) || t.category.toLowerCase().contains(text)).collect(Collectors.toList());
				return tags(found, num(q, "PageIndex", 0), num(q, "PageSize", 20), null);
			}
			case "/Flow/GetProviders2": {
				StringBuilder b = new StringBuilder("<Providers>");
				for (Element c : cats) {
					copy(b, c);
					for (Element p : provs.values())
						if (num(p, "CategoryId") == num(c, "CategoryId"))
							b.append("<Provider").append(a("ProviderId", p.getAttribute("ProviderId"))).append(a("Name", p.getAttribute("Name")))
									.append(a("Description", p.getAttribute("Description"))).append(a("New", num(p, "New"))).append(" Filter=\"false\"/>");
				}
				return b.append("</Providers>").toString();
			}
			case "/Flow/SaveTag": case "/Flow/RemoveTag": {
				Account c = accounts.get(str(q, "AccountId"));
				if (c != null) {
					Set<String> set = new LinkedHashSet<>(Arrays.asList(str(q, "Tags").split(",")));
					set.remove("0");
					set.remove("");
					if (path.endsWith("SaveTag")) set.add(str(q, "TagId"));
					else set.remove(str(q, "TagId"));
					c.tags = String.join(",", set);
				}
				return "<Ok/>";
			}
			case "/Flow/UpdateProviders": {
				Account c = accounts.get(str(q, "AccountId"));
				if (c != null) c.filter = str(q, "Filter");
				return "<Ok/>";
			}
			case "/Flow/SetArticleRate": {
				int mood = num(q, "Mood", 0), id = num(q, "ArticleId", 0);
				for (Art x : arts)
					if (x.id == id && mood != 0 && Math.abs(mood) <= 16)
						x.rates[Math.abs(mood) - 1] = Math.max(0, x.rates[Math.abs(mood) - 1] + Integer.signum(mood));
				return "<Ok/>";
			}
			case "/Account/Connect": return connect(q);
			case "/Account/UpdateAccount": case "/Account/GetStatus": {
				Account c = accounts.get(str(q, "AccountId"));
				if (c == null) return account(0, "Unknown account", null);
				if (path.endsWith("UpdateAccount")) update(c, q, true);
				return account(1, null, c);
			}
			case "/Account/Disconnect": case "/Account/ForgotPassword": case "/Tracking/SetActivities": case "/Config/SetAuthCode": return "<Ok/>";
			case "/Share/GetTemplate": return template(q);
			default: return null;
		}
	}

	private static Element region(Map<String, String> q, boolean session) {
		Element r = regions.get(num(q, "RegionId", 0));
		if (r == null && !session)
			for (Element e : regions.values())
				if (e.getAttribute("Country").equalsIgnoreCase(str(q, "Country"))) r = e;
		if (r == null && !session)
			for (Element e : regions.values())
				if (r == null && e.getAttribute("Locale").startsWith(str(q, "Language") + "_")) r = e;
		return r != null ? r : regions.values().iterator().next();
	}

	private static String config(Map<String, String> q, boolean session) {
		Element r = region(q, session);
		Map<String, String> s = new LinkedHashMap<>();
		if (session) s.putAll(base);
		s.put("UserService", USER_URL);
		s.put("NewsService", NEWS_URL);
		s.put("ConnectService", CONNECT_URL);
		s.put("TrackingService", TRACKING_URL);
		s.put("ImageServiceCDN", IMAGE_URL);
		s.put("BackgroundService", BACKGROUND_URL);
		s.put("RegionId", r.getAttribute("RegionId"));
		if (session) {
			String user = str(q, "UserId");
			s.put("UserId", user.isEmpty() ? UUID.randomUUID().toString() : user);
			s.put("CurrentVersion", currentVersion);
			s.put("RegionCode", r.getAttribute("RegionCode"));
			s.put("Locale", r.getAttribute("Locale"));
		}
		s.putAll(settings);
		StringBuilder b = new StringBuilder("<Config>");
		s.forEach((k, v) -> b.append("<Setting").append(a("name", k)).append(" value=\"").append(esc(v)).append("\"/>"));
		if (session) for (Element e : config) copy(b, e);
		return b.append("</Config>").toString();
	}

	private static void tag(StringBuilder b, int id, List<Art> list, int last) {
		Topic t = topics.get(id);
		b.append("<Tag").append(a("TagId", id)).append(a("Text", tagName(id))).append(a("RegionId", t != null ? t.region : 0));
		if (list != null) {
			int top = list.stream().mapToInt(x -> x.id).max().orElse(0);
			b.append(a("Nb", list.size())).append(a("New", last > 0 ? list.stream().filter(x -> x.id > last).count() : 0))
					.append(a("TopIndex", top)).append(a("LastIndex", last));
		}
		b.append("/>");
	}

	private static void article(StringBuilder b, Art x, boolean tags, boolean premium) {
		if (x.pos >= 0) {
			b.append("<Article").append(a("ArticleId", x.id)).append(" Type=\"1\" ProviderId=\"0\"").append(a("AdvertiserId", x.el.getAttribute("AdvertiserId")))
					.append(a("PubDate", iso(System.currentTimeMillis()))).append("/>");
			return;
		}
		Element p = provs.get(x.prov);
		String name = p != null ? p.getAttribute("Name") : "", link = WEB_URL + "/article/" + x.id;
		StringBuilder moods = new StringBuilder();
		for (int r : x.rates) moods.append(moods.length() > 0 ? "," : "").append(r);
		b.append("<Article").append(a("ArticleId", x.id)).append(a("Type", 1)).append(a("EditoType", x.edito))
				.append(a("ProviderId", x.prov)).append(a("ProviderName", name)).append(a("Title", x.title))
				.append(a("PubDate", iso(x.date))).append(a("Description", "<p>" + x.desc + "</p><p>" + name + " will update this story.</p>"))
				.append(a("Copyright", name)).append(a("Moods", moods)).append(a("MoodsLabels", x.labels))
				.append(a("Locale", regions.get(x.region).getAttribute("Locale"))).append(a("TrendingScore", x.score))
				.append(a("NbComments", x.comments)).append(a("Link", link)).append(a("ShareLink", link)).append("/>");
		if (x.video)
			b.append("<Media").append(a("Url", MEDIA_URL + "/media/" + x.id + "-video.jpg")).append(" Type=\"video\"")
					.append(a("Link", MEDIA_URL + "/media/" + x.id + ".mp4")).append(" Width=\"640\" Height=\"360\"").append(a("Title", x.title)).append("/>");
		for (int i = 1; i <= x.photos; i++)
			b.append("<Media").append(a("Url", MEDIA_URL + "/media/" + x.id + "-" + i + ".jpg")).append(" Type=\"img\" Width=\"640\" Height=\"360\"")
					.append(a("Title", x.title + (x.photos > 1 ? " (" + i + "/" + x.photos + ")" : ""))).append(a("Author", name + " photo")).append(a("Copyright", name)).append("/>");
		if (tags) for (int id : x.tags) tag(b, id, null, 0);
		if (tags && !premium) for (Element e : children(x.el)) copy(b, e);
	}

	private static String iso(long date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(date));
	}

	/** Tag ids with their last seen index, from Tags; a missing list gives the region's home topics. */
	private static List<int[]> tagList(String s, int region) {
		if (s == null) s = regions.getOrDefault(region, regions.values().iterator().next()).getAttribute("Home");
		List<int[]> list = new ArrayList<>();
		for (String p : s.split(",")) {
			String[] v = p.trim().split("_");
			if (!v[0].isEmpty() && !v[0].equals("0")) list.add(new int[] { Integer.parseInt(v[0]), v.length > 1 ? Integer.parseInt(v[1]) : 0 });
		}
		return list;
	}

	private static String home(Map<String, String> q, int region) {
		Set<Integer> hidden = hidden(q);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int[] t : tagList(q.get("Tags"), region)) {
			if (tagName(t[0]) == null) continue;
			List<Art> list = select(t[0], region).stream().filter(x -> !hidden.contains(x.prov)).collect(Collectors.toList());
			tag(b, t[0], list, t[1]);
			list.stream().limit(num(q, "NbItems", 3)).forEach(x -> article(b, x, false, false));
			n++;
		}
		return "<Tags" + a("Nb", n) + ">" + b + "</Tags>";
	}

	private static String articles(Map<String, String> q, int region) {
		Set<Integer> hidden = hidden(q);
		int id = num(q, "ArticleId", 0);
		List<Art> list;
		if (id != 0) {
			list = arts.stream().filter(x -> x.id == id).collect(Collectors.toList());
		}
		else {
			List<int[]> tags = tagList(str(q, "Tags"), region);
			Set<Art> set = new LinkedHashSet<>();
			if (tags.isEmpty()) arts.stream().filter(x -> x.region == region).forEach(set::add);
			for (int[] t : tags) set.addAll(select(t[0], region));
			list = set.stream().filter(x -> !hidden.contains(x.prov))
					.filter(x -> num(q, "VideoOnly", 0) == 0 || x.video)
					.filter(x -> num(q, "Edito", 1) != 0 || (x.edito != 8 && x.edito != 9)).collect(Collectors.toList());
			int mood = num(q, "Mood", 0);
			if (num(q, "SortBy", 0) == 2)
				list.sort(Comparator.comparingInt((Art x) -> -(mood > 0 && mood <= 16 ? x.rates[mood - 1] : total(x))).thenComparing(BY_DATE));
			else if (tags.size() != 1 || !sortedTag(tags.get(0)[0]))
				list.sort(BY_DATE);
			for (Art s : slots)
				if (num(q, "Premium", 0) == 0 && s.pos <= list.size() && tags.stream().anyMatch(t -> s.tags.contains(t[0])))
					list.add(s.pos, s);
		}
		int total = list.size(), start = 0, bottom = num(q, "BottomArticleId", 0);
		if (bottom > 0) {
			start = total;
			for (int i = 0; i < total; i++)
				if (list.get(i).id == bottom) { start = i + 1; break; }
			if (start == total)
				for (int i = 0; i < total; i++)
					if (list.get(i).id < bottom) { start = i; break; }
		}
		StringBuilder b = new StringBuilder("<Articles" + a("Nb", total) + ">");
		boolean premium = num(q, "Premium", 0) != 0;
		list.stream().skip(start).limit(Math.max(0, num(q, "PageSize", 20))).forEach(x -> article(b, x, true, premium));
		return b.append("</Articles>").toString();
	}

	private static String digest(Map<String, String> q, int region) {
		Set<Integer> hidden = hidden(q);
		List<int[]> tags = tagList(q.get("Tags"), region);
		if (tags.isEmpty()) tags = tagList(null, region);
		Set<Art> used = new HashSet<>();
		StringBuilder b = new StringBuilder("<Sections>");
		for (int[] t : tags) {
			if (tagName(t[0]) == null) continue;
			List<Art> list = select(t[0], region).stream().filter(x -> !hidden.contains(x.prov) && !used.contains(x)).limit(3).collect(Collectors.toList());
			if (list.isEmpty()) continue;
			used.addAll(list);
			b.append("<Section").append(a("TagId", t[0])).append(a("Text", tagName(t[0]))).append("/>");
			for (Art x : list) article(b, x, true, false);
		}
		return b.append("</Sections>").toString();
	}

	private static List<Topic> listed(int region) {
		return topics.values().stream().filter(t -> t.region == region && !t.category.isEmpty()).collect(Collectors.toList());
	}

	private static String tags(List<Topic> list, int page, int size, Map<Integer, Integer> weights) {
		StringBuilder b = new StringBuilder("<Tags" + a("Nb", list.size()) + ">");
		for (Topic t : list.stream().skip((long) Math.max(0, page) * size).limit(Math.max(0, size)).collect(Collectors.toList()))
			topic(b, t, weights != null ? weights.get(t.id) : 0);
		return b.append("</Tags>").toString();
	}

	private static void topic(StringBuilder b, Topic t, int weight) {
		List<Art> list = select(t.id, t.region);
		b.append("<Tag").append(a("TagId", t.id)).append(a("Text", t.name)).append(a("RegionId", t.region)).append(a("Nb", list.size()))
				.append(a("Weight", Math.min(weight, 499))).append(a("TopIndex", list.isEmpty() ? 0 : list.get(0).id))
				.append(a("Url", MEDIA_URL + "/media/tag-" + t.id + ".jpg")).append("/>");
	}

	private static String top(Map<String, String> q, int region) {
		int type = num(q, "TopType", 8);
		List<Topic> list = listed(region);
		Map<Integer, Integer> weights = new HashMap<>();
		if (type == 5) {
			StringBuilder b = new StringBuilder("<Tags>");
			for (String cat : list.stream().map(t -> t.category).distinct().collect(Collectors.toList())) {
				b.append("<Category").append(a("Text", cat)).append("/>");
				for (Topic t : list) if (t.category.equals(cat)) topic(b, t, 0);
			}
			return b.append("</Tags>").toString();
		}
		for (Topic t : list)
			weights.put(t.id, select(t.id, region).stream().mapToInt(x -> type == 7 ? 1 : x.score).sum());
		list.sort(Comparator.comparingInt(t -> -weights.get(t.id)));
		return tags(list, 0, list.size(), weights);
	}

	private static String related(Map<String, String> q, int region) {
		List<Integer> ids = ints(q.get("Tags"));
		ids.remove(Integer.valueOf(0));
		Map<Integer, Integer> weights = new HashMap<>();
		for (Art x : arts)
			if (x.region == region && (ids.isEmpty() || x.tags.stream().anyMatch(ids::contains)))
				for (int id : x.tags) if (!ids.contains(id)) weights.merge(id, 1, Integer::sum);
		List<Topic> list = weights.keySet().stream().map(topics::get).sorted(Comparator.comparingInt(t -> -weights.get(t.id))).collect(Collectors.toList());
		return tags(list, num(q, "PageIndex", 0), num(q, "PageSize", 20), weights);
	}

	// Accounts and sharing

	private static String connect(Map<String, String> q) {
		String prov = str(q, "OAuthProvider"), uid = str(q, "OAuthUID"), email = str(q, "Email"), pwd = str(q, "Password");
		boolean social = !uid.isEmpty();
		Account c = accounts.values().stream().filter(x -> social ? uid.equals(x.uid) && prov.equals(x.provider) : email.equalsIgnoreCase(x.email)).findFirst().orElse(null);
		if (num(q, "ConnectionType", 1) == 0 && c == null) {
			if (email.isEmpty() || str(q, "FirstName").isEmpty() || str(q, "LastName").isEmpty() || (!social && pwd.isEmpty()))
				return account(2, "First name, last name, e-mail address and password are required", null);
			c = new Account();
			// Accounts live only in this map, with ids counting up from 1001, so the first sign-up
			// gets 1001 and reset() forgets every account; a live account service keeps accounts
			// across runs.
			c.id = "" + (1001 + accounts.size());
			c.provider = prov;
			c.uid = uid;
			accounts.put(c.id, c);
			update(c, q, true);
			return account(3, null, c);
		}
		if (c == null) return account(1, "No account for this e-mail address", null);
		if (!social && !pwd.equals(c.password)) return account(6, "Wrong password", null);
		update(c, q, false);
		return account(5, null, c);
	}

	/** Sets the account from the request; a login (!all) only fills what the account lacks. */
	private static void update(Account c, Map<String, String> q, boolean all) {
		if (all) {
			if (q.containsKey("FirstName")) c.firstName = q.get("FirstName");
			if (q.containsKey("LastName")) c.lastName = q.get("LastName");
			if (q.containsKey("Email")) c.email = q.get("Email");
			if (q.containsKey("Password")) c.password = q.get("Password");
			c.optin = num(q, "EmailOptin", c.optin);
			c.digest = num(q, "DailyDigest", c.digest);
		}
		if (q.containsKey("Tags") && (all || c.tags.isEmpty())) c.tags = q.get("Tags").equals("0") ? "" : q.get("Tags");
		if (q.containsKey("Filter") && (all || c.filter.isEmpty())) c.filter = q.get("Filter");
		if (q.containsKey("ReadingProfile") && (all || c.profile.isEmpty())) c.profile = q.get("ReadingProfile");
		if (all || c.views == 0) c.views = num(q, "Views", c.views);
		if (all || c.moods == 0) c.moods = num(q, "Moods", c.moods);
		if (all || c.shares == 0) c.shares = num(q, "Shares", c.shares);
	}

	private static String account(int status, String message, Account c) {
		StringBuilder b = new StringBuilder("<Account").append(a("Status", status)).append(a("Message", message));
		if (c != null)
			b.append(a("AccountId", c.id)).append(a("OAuthProvider", c.provider)).append(a("OAuthUID", c.uid)).append(a("FirstName", c.firstName))
					.append(a("LastName", c.lastName)).append(a("Email", c.email)).append(a("EmailOptin", c.optin)).append(a("DailyDigest", c.digest))
					.append(a("Tags", c.tags)).append(a("Filter", c.filter)).append(a("ReadingProfile", c.profile))
					.append(a("Views", c.views)).append(a("Moods", c.moods)).append(a("Shares", c.shares));
		return b.append("/>").toString();
	}

	private static String template(Map<String, String> q) {
		int type = num(q, "ShareType", 0), id = num(q, "ArticleId", 0);
		Art x = arts.stream().filter(y -> y.id == id).findFirst().orElse(null);
		Map<String, String> t = new LinkedHashMap<>();
		if (x != null) {
			String link = WEB_URL + "/article/" + x.id;
			t.put("Title", type == 3 ? x.title + " " + link : x.title);
			t.put("Description", x.desc + "\n" + link);
			t.put("Link", link);
			t.put("Provider", provs.get(x.prov).getAttribute("Name"));
			if (x.photos > 0) t.put("Media", MEDIA_URL + "/media/" + x.id + "-1.jpg");
		}
		else {
			String link = setting("UrlDownloadAPK");
			t.put("Title", type == 7 ? "All the news in one app: " + link : "All the news in one app");
			t.put("Description", "Your topics, your sources, one app. Get it here: " + link);
			t.put("Link", link);
		}
		StringBuilder b = new StringBuilder("<Template>");
		t.forEach((k, v) -> b.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'));
		return b.append("</Template>").toString();
	}

	/**
	 * Serves only the title and description as a bare page, where a real article page carries the
	 * full story.
	 */
	private static byte[] page(String id) {
		for (Art x : arts)
			if (id.equals("" + x.id))
				return ("<html><head><title>" + esc(x.title) + "</title></head><body><h1>" + esc(x.title) + "</h1><p>" + esc(x.desc) + "</p></body></html>")
						.getBytes(StandardCharsets.UTF_8);
		return null;
	}

	// Images: one solid disc on a plain ground, at the size asked for

	private static byte[] image(Map<String, String> q, String path, boolean png) throws IOException {
		boolean icon = path.equals("/icon.img");
		int w = num(q, "w", -1), h = num(q, "h", -1);
		// Sizes are made up, not taken from a stored picture: missing sizes give 640 by 360, or 64
		// square for icons, and a single given side is copied to the other. Both sides are capped
		// at 2048. For example, w=100 alone gives 100 by 100 with a 66-pixel disc.
		if (w <= 0 && h <= 0) { w = icon ? 64 : 640; h = icon ? 64 : 360; }
		else if (w <= 0) w = h;
		else if (h <= 0) h = w;
		w = Math.min(w, 2048);
		h = Math.min(h, 2048);
		int hash = (icon ? str(q, "t") + str(q, "id") : q.getOrDefault("u", path)).hashCode();
		float hue = (hash & 0xff) / 255f;
		BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor(hue, 0.7f, 0.7f));
		int d = Math.max(1, Math.min(w, h) * 2 / 3);
		g.fillOval((w - d) / 2, (h - d) / 2, d, d);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, png ? "png" : "jpg", out);
		return out.toByteArray();
	}
}
