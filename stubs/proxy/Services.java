package proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the rendering proxy server's own services (which can't be had), beside its pages:
 * the search providers of the client's search bar (tag 80) and its searches ({@code <GS id len
 * words>}), the operator's favourites (tag 79; a chosen one comes back as {@code <SID 0 id>} and its
 * address), the server menu (tag 85; a chosen entry comes back as {@code <SID 1 sid>} and its
 * address; the entry whose target is "favourite" adds the page shown to the favourites, tag 69),
 * the feeds (the client's list at start-up, {@code <LR (time)url ..>}, answered with each feed's
 * status, tag 70: 0 when it reads as a feed, 1 when not; a feed shown as a page with the subscribe
 * sprite, tag 9; a page's feed links, tag 43) and invitations
 * ({@code <SM ..>}). The providers, favourites and menu are read from the small files in
 * stubs/proxy/data; each goes to the client when the checksum it holds ({@code <FS>}, {@code <SF>},
 * {@code <MA>}) is not the file's (CRC-32), so a changed file reaches it at its next start.
 */
final class Services {

	/** The data files, when run from the project's root. */
	static final File DATA = new File("stubs/proxy/data");

	/** The text of the subscribe sprite that a feed page starts with. */
	static final String SUBSCRIBE = "Subscribe";

	/**
	 * Lines of a data file (Packs' too), without comments, blank lines and trailing blanks; none
	 * when there is no such file (run away from the project's root: nothing to offer).
	 */
	static List<String> lines(String name) {
		List<String> out = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
					out.add(line.replaceFirst("\\s+$", ""));
				}
			}
		} catch (IOException e) {
			// no such file
		}
		return out;
	}

	/** The lines of one of this class's data files, split into their fields at '|'. */
	private static List<String[]> fields(String name) {
		List<String[]> out = new ArrayList<String[]>();
		for (String line : lines(name)) {
			out.add(line.split("\\|", -1));
		}
		return out;
	}

	/** The checksum of a data file that the client keeps and sends back, 0 when there is none. */
	private static int checksum(String name) {
		try {
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(new File(DATA, name).toPath()));
			return (int) crc.getValue() | 1;
		} catch (IOException e) {
			return 0;
		}
	}

	/** A target of a data file: relative ones are on the stand-in's sample site. */
	private static String target(String ref, String site) {
		ref = ref.trim();
		if (site == null || ref.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			return ref;
		}
		return site.replaceAll("/site/.*", "") + ref;
	}

	private static int number(String s) {
		try {
			return Integer.decode(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- blobs: a 4-byte big-endian checksum, then varints and strings ----------------------

	private static ByteArrayOutputStream blob(int checksum) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(checksum >>> 24);
		out.write(checksum >>> 16);
		out.write(checksum >>> 8);
		out.write(checksum);
		return out;
	}

	/** Tag 80: the search providers of providers.txt (id|name|search address with {q}). */
	private static byte[] providers() {
		List<String[]> list = fields("providers.txt");
		ByteArrayOutputStream out = blob(checksum("providers.txt"));
		Response.varint(out, list.size());
		for (String[] p : list) {
			Response.string(out, p[1]);
			Response.varint(out, number(p[0]));
			Response.varint(out, 0);
		}
		return out.toByteArray();
	}

	/** Tag 79: the operator's favourites of favourites.txt (title|colour, then id|name|address). */
	private static byte[] favourites(String site) {
		List<String[]> list = fields("favourites.txt");
		ByteArrayOutputStream out = blob(checksum("favourites.txt"));
		Response.varint(out, list.isEmpty() ? 0 : number(list.get(0)[1]));
		if (list.isEmpty()) {
			return out.toByteArray();
		}
		Response.string(out, list.get(0)[0]);
		Response.varint(out, list.size() - 1);
		for (String[] f : list.subList(1, list.size())) {
			Response.string(out, f[1]);
			Response.string(out, target(f[2], site));
			Response.varint(out, number(f[0]));
			Response.varint(out, 0);
		}
		return out.toByteArray();
	}

	/**
	 * The menu records of menu.txt: sid|title|target, a child line indented under its entry. An
	 * entry with children is a submenu (type 2), one without a single entry (type 1).
	 */
	private static List<List<String[]>> menu() {
		List<List<String[]>> records = new ArrayList<List<String[]>>();
		for (String[] m : fields("menu.txt")) {
			if (m[0].startsWith(" ") && !records.isEmpty()) {
				records.get(records.size() - 1).add(m);
			} else {
				List<String[]> r = new ArrayList<String[]>();
				r.add(m);
				records.add(r);
			}
		}
		return records;
	}

	/** Tag 85: the version, then per record its type, title, address and sid, and its children. */
	private static byte[] menuRecords(String site) {
		List<List<String[]>> records = menu();
		ByteArrayOutputStream out = blob(checksum("menu.txt"));
		Response.varint(out, records.size());
		for (List<String[]> r : records) {
			Response.varint(out, r.size() > 1 ? 2 : 1);
			for (int i = 0; i < r.size(); i++) {
				String[] m = r.get(i);
				if (i == 1) {
					Response.varint(out, r.size() - 1);
				}
				Response.string(out, m[1].trim());
				Response.string(out, m.length > 2 ? target(m[2], site) : "");
				Response.varint(out, number(m[0]));
			}
		}
		return out.toByteArray();
	}

	/** What a menu entry with this sid does, or null. */
	private static String menuTarget(int sid) {
		for (List<String[]> r : menu()) {
			for (String[] m : r) {
				if (number(m[0]) == sid && m.length > 2) {
					return m[2].trim();
				}
			}
		}
		return null;
	}

	// ---- requests ----------------------------------------------------------------------------

	/**
	 * The start-up tags: the feed list ({@code <LR>}) is answered with the feeds' status; the
	 * providers, favourites and menu go out when the client's checksum differs.
	 */
	static void startup(Response r, List<String[]> tags, String site) {
		for (String[] tag : tags) {
			if (tag[0].equals("LR")) {
				List<String[]> status = new ArrayList<String[]>();
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((\\d+)\\)(\\S+)").matcher(tag[1]);
				while (m.find()) {
					status.add(new String[] { m.group(2), readable(m.group(2)) ? "0" : "1" });
				}
				r.feedStatus(status);
			} else if (tag[0].equals("FS") && number(tag[1]) != checksum("providers.txt")) {
				r.blob(80, providers());
			} else if (tag[0].equals("SF") && number(tag[1]) != checksum("favourites.txt")) {
				r.blob(79, favourites(site));
			} else if (tag[0].equals("MA") && number(tag[1]) != checksum("menu.txt")) {
				r.blob(85, menuRecords(site));
			}
		}
	}

	/**
	 * Answers the service requests: a search opens its results, a menu entry that adds the page
	 * shown to the favourites sends it (tag 69), an invitation is confirmed. Returns false for any
	 * other request, which the session answers (a feed read from the list, {@code <nr>} and its
	 * address, is opened like any address; {@code <RR url >} and {@code <RD>} are acknowledged).
	 */
	static boolean answer(Session s, Response r, List<String[]> tags, int from, String site) {
		String[] gs = Session.find(tags, "GS");
		String[] sid = Session.find(tags, "SID");
		if (gs != null) {
			// <GS id length words>
			String[] f = gs[1].trim().split(" ", 3);
			s.open(r, from, search(number(f[0]), f.length > 2 ? f[2] : "", site));
			return true;
		}
		if (sid != null && sid[1].trim().startsWith("1 ") && "favourite".equals(menuTarget(number(sid[1].trim().substring(2))))) {
			Layout.Page shown = s.page(from);
			if (shown == null) {
				r.ack();
			} else {
				r.favourite(shown.url, shown.title);
				r.message("Added " + shown.title + " to your favourites.");
			}
			return true;
		}
		if (Session.find(tags, "SM") != null) {
			// <SM friend's-e-mail your-e-mail phone note >, each field percent-encoded
			String[] f = Session.find(tags, "SM")[1].split(" ", -1);
			String to = f.length > 0 && f[0].contains("@") ? f[0] : f.length > 2 ? f[2] : "";
			r.message("Your invitation was sent to " + decode(to) + ".");
			return true;
		}
		return false;
	}

	/** A field the client percent-encoded (GraphicsUtil.encodeField: {@code <SM ..>}, {@code <SE ..>}), decoded. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return s;
		}
	}

	/** The address of the search for words with provider id (the first provider if there is no such). */
	static String search(int id, String words, String site) {
		List<String[]> list = fields("providers.txt");
		String[] p = list.isEmpty() ? new String[] { "0", "", "/site/search?q={q}" } : list.get(0);
		for (String[] q : list) {
			if (number(q[0]) == id) {
				p = q;
			}
		}
		return target(p[2].replace("{q}", Session.encode(words)), site);
	}

	// ---- the sample site's search ------------------------------------------------------------

	/**
	 * The sample site's search page: the pages of site that hold all the words (in their text, or
	 * with in=title in their title), each a link with its title.
	 */
	static byte[] searchPage(File site, String query) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String[] pair : Server.form(query)) {
			q.put(pair[0], pair[1]);
		}
		String words = q.containsKey("q") ? q.get("q").trim() : "";
		boolean titles = "title".equals(q.get("in"));
		StringBuilder found = new StringBuilder();
		int count = 0;
		File[] files = site.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().endsWith(".html")) {
				continue;
			}
			String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			java.util.regex.Matcher t = java.util.regex.Pattern.compile("(?is)<title>(.*?)</title>").matcher(html);
			String title = t.find() ? Layout.decode(t.group(1)).trim() : f.getName();
			String text = (titles ? title : Layout.decode(html.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " ")
					.replaceAll("<[^>]*>", " "))).toLowerCase(Locale.ROOT);
			boolean all = words.length() > 0;
			for (String w : words.toLowerCase(Locale.ROOT).split("\\s+")) {
				all &= text.contains(w);
			}
			if (all) {
				count++;
				found.append("<li><a href=\"").append(Layout.escape(f.getName())).append("\">").append(Layout.escape(title)).append("</a></li>");
			}
		}
		return Layout.html("Search: " + words, "<p>" + count + (count == 1 ? " page" : " pages") + " with \"" + Layout.escape(words) + "\""
				+ (titles ? " in the title" : "") + "</p><ul>" + found + "</ul>").getBytes(StandardCharsets.UTF_8);
	}

	// ---- feeds -------------------------------------------------------------------------------

	/** The items of an RSS (0.9x, 1.0, 2.0) or Atom document: title, link, text. */
	private static List<String[]> items(Document d) {
		List<String[]> out = new ArrayList<String[]>();
		boolean atom = d.getDocumentElement().getTagName().equals("feed");
		NodeList list = d.getElementsByTagName(atom ? "entry" : "item");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String link = child(e, "link");
			if (atom) {
				NodeList links = e.getElementsByTagName("link");
				link = links.getLength() > 0 ? ((Element) links.item(0)).getAttribute("href") : "";
			}
			String text = child(e, atom ? "summary" : "description");
			if (atom && text.length() == 0) {
				text = child(e, "content");
			}
			out.add(new String[] { child(e, "title"), link.trim(), text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() });
		}
		return out;
	}

	private static String child(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
	}

	/** The document as a feed, or null when it is none. */
	private static Document feed(byte[] data) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
			String root = d.getDocumentElement().getTagName();
			return root.equals("rss") || root.equals("feed") || root.equals("rdf:RDF") ? d : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the feed at url can be fetched and read as a feed. */
	private static boolean readable(String url) {
		try {
			return feed(Layout.fetch(Session.absolute(url), null).data) != null;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * A feed document as the page the client shows: its title, the subscribe sprite, and each item
	 * as a link with its text. Any other document is given back as it is.
	 */
	static Layout.Doc asPage(Layout.Doc doc) {
		String type = doc.type == null ? "" : doc.type.toLowerCase(Locale.ROOT);
		Document d = type.contains("xml") || type.contains("rss") || type.contains("atom") ? feed(doc.data) : null;
		if (d == null) {
			return doc;
		}
		NodeList titles = d.getElementsByTagName("title");
		String title = titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : doc.url;
		StringBuilder html = new StringBuilder("<p>").append(SUBSCRIBE).append("</p>");
		for (String[] item : items(d)) {
			html.append("<p><a href=\"").append(Layout.escape(item[1])).append("\">").append(Layout.escape(item[0])).append("</a>");
			if (item[2].length() > 0) {
				html.append("<br>").append(Layout.escape(item[2].length() > 200 ? item[2].substring(0, 197) + "..." : item[2]));
			}
			html.append("</p>");
		}
		Layout.Doc page = Session.page(doc.url, title, html.toString());
		page.feed = true;
		return page;
	}
}
