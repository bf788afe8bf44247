package proxy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the real rendering proxy server (which can't be had): one client run, from its
 * first query (request type 5) to {@code <QT>}. Keeps the client's width, text size and font
 * widths, the history (one entry per tag-38 index), and what was sent for each page, so that a
 * click ({@code <mc,x,y,ox,oy,panel>}, the centre of the element the client tapped) can be
 * resolved: a link is followed, a box toggled, a field or select given its value
 * ({@code <tf,..>}, {@code <dm,i>}, {@code <lm,i>}), a button submits its form. A link with
 * target="_blank" opens a pop-up window with its own history ({@code <CN n>} switches windows).
 *
 * It also keeps the client's settings (text size, image quality, user agent, display language,
 * font packs) and answers their changes; it asks before it follows a page that forwards
 * elsewhere (tag 33) or a link from an https page to one that is not (tag 34), tells the client to
 * ask again while a page is slow to come (tag 35), offers a problem report when a site fails
 * (tags 73, 36), takes the reports ({@code <SE ..>}) and forgets the session's private data on
 * {@code <KD>}. More settings ({@code <BS>}) shows a page of the settings it keeps.
 */
final class Session {

	static final String TERMS = "THJava stand-in proxy. It stands in for the rendering proxy server "
			+ "and opens only what this machine holds: local http addresses and files. "
			+ "What you send stays in this stand-in's memory until you quit. Accept to continue.";

	/** The URL the stand-in gives its own start page. */
	private static final String START = "about:start";

	/** The page of the settings the stand-in keeps for the session ({@code <BS>}: More settings). */
	private static final String SETTINGS = "about:settings";

	/** Addresses that ask the stand-in to switch the client's server host / set its user agent to what follows. */
	static final String HOST = "about:host?", AGENT = "about:agent?";

	/** The key-stream URL given to a client (tag 92) is this and its session id. */
	private static final String KEYS = "about:keys?";

	/** The device properties this stand-in asks for (tag 81), as survey number SURVEY. */
	private static final String DEVICE = "~microedition.platform~microedition.locale|user.language~microedition.encoding|file.encoding~";
	private static final int SURVEY = 1;

	private static final int BLACK = 0x000000, LINK = 0x0000EE, RULE = 0x999999, WHITE = 0xFFFFFF, MARK = 0xFFFF00;

	final String id;
	/** URL of the sample site, linked from the start page, or null. */
	private final String site;
	/** {@code <TW,..>}: the layout width in half pixels, 2 * (canvas width - 6). */
	int textWidth = 2 * (176 - 6);
	/** {@code <FZ,size,..>}: the client's text size 1..6. */
	int textSize = 1;
	/** {@code <ZE 1>}: the client reads compressed answers. */
	boolean deflate = true;
	/** {@code <FW ..>}: the client's widths of characters 32..126, per font band. */
	private int[][] widths;
	/** The text size the client's layouts were last built for (tag 2 + 90), 0 before the first page. */
	private int layoutSize;
	/** {@code <VNS ver ..>}: the client's MIDlet-Version; offered tells that the update offer went out. */
	private String version;
	private boolean offered;
	boolean closed;
	/** {@code <IQ n>}: image quality, 0 no images, 1 low, 2 medium, 3 high. */
	private int quality = 2;
	/** {@code <UA hexlen ua>}: the user agent pages are fetched with. */
	private String userAgent;
	/** The cookies the sites set for this session. */
	private CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/** The display language the client shows, as far as the stand-in knows (its list position). */
	private int language;
	/** Whether the client has the language list (tag 77). */
	private boolean listSent;
	/**
	 * The stand-in's open question (tag 33 or 34): on yes it opens askUrl (with askPost) as the
	 * entry after askFrom; on no it shows entry askShow, or nothing when that is -1.
	 */
	private String askUrl;
	private byte[] askPost;
	private int askFrom, askShow = -1;
	/** The history entry still being fetched after tag 35, or -1. */
	private int waiting = -1;

	/** How long a page may take before the client is told to ask again (tag 35). */
	static final long WAIT = 2000;
	private static final ExecutorService FETCHES = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "proxy stand-in fetch");
		t.setDaemon(true);
		return t;
	});

	/** A history entry: how its page is fetched again, and what was sent for it. */
	private static final class Entry {
		String url;
		byte[] post;
		/** An image alone at a chosen size ({@code <mp ..>}): width and height. */
		int[] fit;
		Layout.Page page;
		/** The fetch of its page, until the page is sent; null: fetched anew when shown. */
		Future<Layout.Doc> loading;
	}

	private List<Entry> history = new ArrayList<Entry>();
	private int current = -1;

	/** A window that is not shown: its history and the entry it shows. */
	private static final class Window {
		final List<Entry> history;
		final int current;

		Window(List<Entry> history, int current) {
			this.history = history;
			this.current = current;
		}
	}

	/**
	 * The windows, each with its own history: 0 the main one, then the pop-ups that links with
	 * target="_blank" opened. The one shown keeps its history in history and current.
	 */
	private final List<Window> windows = new ArrayList<Window>();
	private int window;

	Session(String id, String site) {
		this.id = id;
		this.site = site;
	}

	/** A request's tags: {name, text between the separator after the name and the closing '>'}. */
	static List<String[]> parse(String s) {
		List<String[]> tags = new ArrayList<String[]>();
		int i = 0;
		while ((i = s.indexOf('<', i)) >= 0) {
			int j = i + 1;
			while (j < s.length() && Character.isLetterOrDigit(s.charAt(j))) {
				j++;
			}
			if (j >= s.length()) {
				break;
			}
			String name = s.substring(i + 1, j);
			int from = s.charAt(j) == '>' ? j : j + 1;
			int end;
			String arg;
			int comma = s.indexOf(',', from);
			if (name.equals("tf") && comma > 0) {
				// <tf,HEXLEN,text>: the text may hold '>', so it is taken by its length (chars)
				int len;
				try {
					len = Integer.parseInt(s.substring(from, comma), 16);
				} catch (NumberFormatException e) {
					len = 0;
				}
				int stop = Math.min(s.length(), comma + 1 + len);
				arg = s.substring(comma + 1, stop);
				end = s.indexOf('>', stop);
			} else {
				end = s.indexOf(">\r\n", from);
				if (end < 0) {
					end = s.indexOf('>', from);
				}
				arg = s.substring(from, end < 0 ? s.length() : end);
			}
			tags.add(new String[] { name, arg });
			i = end < 0 ? s.length() : end + 1;
		}
		return tags;
	}

	/** The first tag of that name, or null. */
	static String[] find(List<String[]> tags, String name) {
		for (String[] tag : tags) {
			if (tag[0].equals(name)) {
				return tag;
			}
		}
		return null;
	}

	private static int[] numbers(String arg) {
		String[] parts = arg.trim().split("[ ,]+");
		int[] n = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				n[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				n[i] = 0;
			}
		}
		return n;
	}

	/**
	 * A layout for the client's width and text font, whose band is its text size's (sizes 1-2 draw
	 * with its small font, 3-4 medium, 5-6 large), and for its image quality, user agent and cookies.
	 */
	private Layout layout() {
		int band = textSize <= 2 ? 0 : textSize <= 4 ? 1 : 2;
		Layout layout = new Layout(textWidth / 2, band, widths == null ? null : widths[band]);
		layout.quality = quality;
		layout.agent = userAgent;
		layout.cookies = cookies;
		return layout;
	}

	/** Takes the client's settings from the tags that carry them. */
	private void settings(List<String[]> tags) {
		for (String[] tag : tags) {
			if (tag[0].equals("TW")) {
				textWidth = Math.max(40, numbers(tag[1])[0]);
			} else if (tag[0].equals("FZ")) {
				textSize = Math.min(6, Math.max(1, numbers(tag[1])[0]));
			} else if (tag[0].equals("IQ")) {
				quality = numbers(tag[1])[0];
			} else if (tag[0].equals("UA") && tag[1].indexOf(' ') > 0) {
				userAgent = tag[1].substring(tag[1].indexOf(' ') + 1);
			} else if (tag[0].equals("VNS")) {
				version = tag[1].trim().split(" ")[0];
			} else if (tag[0].equals("ZE")) {
				deflate = numbers(tag[1])[0] == 1;
			} else if (tag[0].equals("FW")) {
				String[] chars = tag[1].trim().split(";");
				int[][] w = new int[3][chars.length];
				for (int c = 0; c < chars.length; c++) {
					int[] sizes = numbers(chars[c].replace(':', ' '));
					for (int b = 0; b < 3 && b < sizes.length; b++) {
						w[b][c] = sizes[b];
					}
				}
				widths = w;
			}
		}
	}

	/**
	 * The answer to one request. The first query (query true) gets the session id and, from a
	 * device that has not answered this stand-in's survey, tag 81 (the client then sends its
	 * properties and the start-up tail it held back); a key stream without its URL gets tag 92;
	 * then, like any request: the terms for {@code <EU>}, the acknowledgement for {@code <QT>}, a
	 * page for {@code <url,..>} (after tag 21 or 32 for {@link #HOST} or {@link #AGENT}), a click,
	 * {@code <GB>}/{@code <GF>}/{@code <RF>} or the start-up tail ({@code <MA ..>}), else the
	 * acknowledgement byte.
	 */
	Response answer(List<String[]> tags, boolean query) {
		Response r = new Response();
		settings(tags);
		if (query) {
			r.session(id);
			// a device that has not answered this stand-in's survey is asked (its start-up tail waits for it)
			String[] dd = find(tags, "DD");
			if (dd == null || numbers(dd[1])[0] != SURVEY) {
				r.askDevice(SURVEY, DEVICE);
			}
			// <CL,name>: the client has the language list and shows that language
			String[] cl = find(tags, "CL");
			language = cl == null ? 0 : Math.max(0, Packs.DATA.language(cl[1]));
			listSent = cl != null;
		}
		String[] ks = find(tags, "KS");
		if (ks != null && numbers(ks[1])[0] == 0) {
			// a key stream without the client's key-stream URL: give it one
			r.setting(92, KEYS + id);
		}
		Services.startup(r, tags, site);
		if (find(tags, "EU") != null) {
			r.terms(TERMS);
			return r;
		}
		if (find(tags, "QT") != null) {
			closed = true;
			r.ack();
			return r;
		}
		packs(r, tags);
		if (query && find(tags, "MA") == null) {
			return r;
		}
		int from = current;
		String[] fb = find(tags, "FB");
		if (fb != null) {
			from = Math.min(numbers(fb[1])[0], history.size() - 1);
		}
		String[] url = find(tags, "url");
		String[] fo = find(tags, "FO");
		String[] answer = find(tags, "DR") != null ? find(tags, "DR") : find(tags, "SR");
		if (Services.answer(this, r, tags, from, site)) {
			return r;
		} else if (find(tags, "SE") != null) {
			report(r, find(tags, "SE")[1]);
		} else if (find(tags, "KD") != null) {
			forget();
			r.ack();
		} else if (answer != null) {
			answer(r, numbers(answer[1])[0] == 1);
		} else if (find(tags, "NT") != null && waiting >= 0) {
			show(r, waiting);
		} else if (url != null && find(tags, "IQ") != null && from >= 0 && absolute(url[1]).equals(history.get(from).url)) {
			// a new image quality: the page shown comes again
			show(r, from);
		} else if (url != null) {
			String target = absolute(url[1]);
			if (target.startsWith(HOST) || target.startsWith(AGENT)) {
				// the server moves the client to another host (tag 21) or sets its user agent (tag 32)
				r.setting(target.startsWith(HOST) ? 21 : 32, target.substring(target.indexOf('?') + 1));
				userAgent = target.startsWith(AGENT) ? target.substring(AGENT.length()) : userAgent;
				target = START;
			}
			navigate(r, from, target.equals(START) ? null : target, null);
		} else if (find(tags, "mc") != null) {
			click(r, tags, from);
		} else if (find(tags, "mp") != null) {
			imageAtSize(r, numbers(find(tags, "mp")[1]), from);
		} else if (find(tags, "PM") != null) {
			findOnPage(r, find(tags, "PM")[1], from);
		} else if (find(tags, "BS") != null) {
			navigate(r, from, SETTINGS, null);
		} else if (find(tags, "CN") != null) {
			switchWindow(r, numbers(find(tags, "CN")[1])[0]);
		} else if (find(tags, "GB") != null) {
			show(r, from - 1);
		} else if (find(tags, "GF") != null) {
			show(r, from + 1);
		} else if (find(tags, "RF") != null) {
			show(r, from);
		} else if (fo != null && fo[1].matches("[0-9]+")) {
			// <FO,i> after a text size change: page i laid out again in the new size
			show(r, Math.min(Integer.parseInt(fo[1]), history.size() - 1));
		} else if (find(tags, "MA") != null || find(tags, "FID") != null) {
			navigate(r, -1, null, null);
		} else if (find(tags, "UA") != null) {
			// a new user agent: the page shown, fetched anew with it
			show(r, from);
		} else {
			r.ack();
		}
		if (layoutSize != 0 && layoutSize != textSize) {
			// a new text size and no page in the answer: the client takes it and builds its fonts again
			r.textSize(textSize);
			r.fontsDone();
			layoutSize = textSize;
		}
		return r;
	}

	/** A typed address: a path is a file, one without a scheme (www.., host:port/..) is http. */
	static String absolute(String url) {
		url = url.trim();
		if (url.startsWith("/")) {
			int hash = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
			return new File(url.substring(0, hash)).toURI() + url.substring(hash);
		}
		if (url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") && !url.matches("[^:/]+:[0-9]+.*")) {
			return url;
		}
		return "http://" + url;
	}

	/** Opens url as the entry after index from. */
	void open(Response r, int from, String url) {
		navigate(r, from, url, null);
	}

	/** The page shown at history index i, or null. */
	Layout.Page page(int i) {
		return i >= 0 && i < history.size() ? history.get(i).page : null;
	}

	/** Opens url (null: the start page) as the entry after index from; later entries go. */
	private void navigate(Response r, int from, String url, byte[] post) {
		navigate(r, from, url, post, null);
	}

	/**
	 * Opens url as {@link #navigate(Response, int, String, byte[])} does, unless the phone is to
	 * handle it: a mailto: link (tag 40), audio or video (tag 42, to play), or a document the
	 * stand-in cannot lay out (tag 30, offered to the phone's browser). Those leave the history.
	 */
	private void navigate(Response r, int from, String url, byte[] post, int[] fit) {
		if (url != null && url.toLowerCase(Locale.ROOT).startsWith("mailto:")) {
			r.handOver(url);
			return;
		}
		Future<Layout.Doc> loading = url == null || url.equals(SETTINGS) ? null : fetch(url, post);
		boolean slow = false;
		if (loading != null && post == null) {
			Layout.Doc doc;
			try {
				doc = loading.get(WAIT, TimeUnit.MILLISECONDS);
			} catch (TimeoutException ex) {
				slow = true;
				doc = null;
			} catch (ExecutionException | InterruptedException ex) {
				// the error page tells
				doc = null;
			}
			String type = doc == null || doc.type == null ? "" : doc.type.toLowerCase(Locale.ROOT);
			if (type.startsWith("audio/") || type.startsWith("video/")) {
				r.media(url);
				return;
			}
			if (type.length() > 0 && !type.startsWith("text/") && !type.startsWith("image/") && !type.contains("xml")) {
				r.cannotShow(url);
				return;
			}
		}
		while (history.size() > from + 1) {
			history.remove(history.size() - 1);
		}
		Entry e = new Entry();
		e.url = url;
		e.post = post;
		e.fit = fit;
		e.loading = loading;
		history.add(e);
		if (slow) {
			// not there yet: the client asks again (tag 35, <NT>)
			waiting = history.size() - 1;
			r.notYet();
			return;
		}
		show(r, history.size() - 1);
	}

	/** Fetches url (with post) in the background, with the session's user agent and cookies. */
	private Future<Layout.Doc> fetch(final String url, final byte[] post) {
		final String agent = userAgent;
		final CookieManager jar = cookies;
		return FETCHES.submit(() -> Layout.fetch(url, post, agent, jar));
	}

	/** Sends history entry i again (fetched anew), or only the acknowledgement if there is none. */
	private void show(Response r, int i) {
		show(r, i, true, null);
	}

	/**
	 * Sends history entry i, as its fetch under way gives it, or fetched anew; with find, the first
	 * text run holding it is marked and scrolled to. A fetch that takes longer than WAIT is
	 * answered with tag 35 and goes on (the client asks again with {@code <NT>}). With ask, a page
	 * that forwards elsewhere is not sent but asked about (tag 33). A site that fails (status 500
	 * and up) gets a problem report offer (tag 36), an answer that broke off one that asks first
	 * (tags 73, 36).
	 */
	private void show(Response r, int i, boolean ask, String find) {
		if (i < 0 || i >= history.size()) {
			r.ack();
			return;
		}
		Entry e = history.get(i);
		Layout layout = layout();
		layout.fit = e.fit;
		Layout.Doc doc;
		String report = null;
		if (e.url == null) {
			doc = page(START, "THJava stand-in", "<p>This stand-in for the rendering proxy opens local http addresses and files.</p>"
					+ (site == null ? "" : "<p><a href=\"" + Layout.escape(site) + "\">The sample site</a></p>"));
		} else if (e.url.equals(SETTINGS)) {
			doc = settingsPage();
		} else {
			if (e.loading == null) {
				e.loading = fetch(e.url, e.post);
			}
			try {
				doc = Services.asPage(e.loading.get(WAIT, TimeUnit.MILLISECONDS));
				report = doc.status >= 500 ? doc.url : null;
			} catch (TimeoutException ex) {
				waiting = i;
				r.notYet();
				return;
			} catch (ExecutionException | InterruptedException | RuntimeException ex) {
				Throwable cause = ex instanceof ExecutionException ? ex.getCause() : ex;
				cause = cause instanceof Layout.Cut ? cause.getCause() : cause;
				doc = page(e.url, "Error", "<p>Cannot open " + Layout.escape(e.url) + "</p><p>" + Layout.escape(String.valueOf(cause)) + "</p>");
				report = ex.getCause() instanceof Layout.Cut ? "" : null;
			}
			e.loading = null;
		}
		waiting = -1;
		String forward = ask ? forward(doc) : null;
		if (forward != null) {
			// OK opens it in place of this page, Cancel shows this page
			boolean away = e.url == null || !host(forward).equals(host(e.url));
			question(r, away ? 2 : 1, "This page forwards you to " + (away ? "another site: " : "") + forward + ". Go there?", i - 1,
					forward, null, i);
			return;
		}
		current = i;
		e.page = layout.layout(doc);
		write(r, e.page, i, history.size() - 1, find, report);
	}


	/** The address a page forwards to at once or after a while ({@code <meta http-equiv="refresh" content="n; url=X">}), or null. */
	private static String forward(Layout.Doc doc) {
		if (doc.type == null || !doc.type.toLowerCase().startsWith("text/html")) {
			return null;
		}
		Matcher m = REFRESH.matcher(new String(doc.data, StandardCharsets.ISO_8859_1));
		if (!m.find()) {
			return null;
		}
		try {
			return URI.create(doc.url).resolve(m.group(1).trim()).toString();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static final Pattern REFRESH = Pattern.compile(
			"(?is)<meta[^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*content\\s*=\\s*[\"'][^\"'>]*?url\\s*=\\s*'?([^\"'>]+)");

	private static String host(String url) {
		try {
			String host = URI.create(url).getHost();
			return host == null ? "" : host;
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** Asks (tag 33 of kind, or tag 34 for kind -1) and remembers what yes and no then do. */
	private void question(Response r, int kind, String text, int from, String url, byte[] post, int stay) {
		askFrom = from;
		askUrl = url;
		askPost = post;
		askShow = stay;
		if (kind < 0) {
			r.security(text);
		} else {
			r.question(kind, text);
		}
	}

	/** {@code <DR n>} or {@code <SR n>}: the answer to the stand-in's question, if one is open. */
	private void answer(Response r, boolean yes) {
		String url = askUrl;
		askUrl = null;
		if (url == null) {
			r.ack();
		} else if (yes) {
			navigate(r, askFrom, url, askPost);
		} else {
			show(r, askShow, false, null);
		}
	}

	/**
	 * Asks before a link or form leads from an https page to an address that is not https (tag
	 * 34), and returns true if it asked.
	 */
	private boolean leaving(Response r, int from, String url, byte[] post) {
		String page = from >= 0 && from < history.size() ? history.get(from).url : null;
		if (page == null || !page.startsWith("https:") || url.startsWith("https:")) {
			return false;
		}
		question(r, -1, "You are leaving a secure page for " + url + ".", from, url, post, -1);
		return true;
	}

	/**
	 * {@code <LN ..>}, {@code <FZ,..>}, {@code <LP ..>}: the language list, a language's texts, the
	 * default font's records, the font pack list, a pack's font records.
	 */
	private void packs(Response r, List<String[]> tags) {
		Packs data = Packs.DATA;
		boolean fonts = false;
		for (String[] tag : tags) {
			int[] n = numbers(tag[1]);
			if (tag[0].equals("LN") && n.length == 3) {
				// <LN 0 3 v>: the client's list version; <LN 1 3 k>: it has no texts of language k
				if (n[0] == 0 && n[2] != data.languagesVersion || n[0] == 1 && !listSent) {
					r.languages(data.languagesVersion, data.languageList());
					listSent = true;
				}
				if (n[0] == 1 && n[2] >= 0 && n[2] < data.languages.size()) {
					r.language(n[2], data.languagePack(n[2]));
					language = n[2];
				}
			} else if (tag[0].equals("FZ")) {
				// <FZ,size,vibrate,sizes..>: the sizes of the default font (layout 0) the client has;
				// no tag 90: before the first page it would have the client show one
				missing(r, 0, Packs.DEFAULT, n, 2);
			} else if (tag[0].equals("LP") && n.length >= 2 && n[0] == 0 && n[1] != data.fontsVersion) {
				// <LP 0 v>: the client's font pack list version
				r.fontPacks(data.fontsVersion, data.fonts.size(), data.fontList());
			} else if (tag[0].equals("LP") && n.length >= 3 && n[0] == 1 && data.font(n[1]) != null) {
				// <LP 1 kind count size..>: the sizes of the pack the client has
				fonts |= missing(r, n[1], data.font(n[1]), n, 3);
			}
		}
		if (fonts) {
			r.fontsDone();
		}
	}

	/**
	 * Sends the records of font p (layout) in the sizes of the client's text size that it lacks:
	 * those that n lists from index from on it has. Returns true if it sent any.
	 */
	private boolean missing(Response r, int layout, Packs.FontPack p, int[] n, int from) {
		boolean sent = false;
		for (int size : Packs.sizes(textSize)) {
			boolean has = false;
			for (int k = from; k < n.length; k++) {
				has |= n[k] == size;
			}
			if (!has) {
				r.font(textSize, layout, size, Packs.fontRecord(p, size));
				sent = true;
			}
		}
		return sent;
	}

	/** {@code <SE kind email comment >}: a problem report or feedback (kind 1 memory, 2 site problem, 3 feedback). */
	private void report(Response r, String arg) {
		String[] f = arg.split(" ", -1);
		String[] fields = new String[3];
		for (int k = 0; k < 3; k++) {
			fields[k] = k < f.length ? Services.decode(f[k]) : "";
		}
		reports++;
		System.out.println("proxy stand-in: report " + reports + " of " + id + ": kind " + fields[0] + ", from " + fields[1] + ": " + fields[2]);
		r.message("Thank you. Report " + reports + " has reached the stand-in" + (fields[2].length() > 0 ? ": " + fields[2] : "."));
	}

	private int reports;

	/**
	 * {@code <KD>}: forgets the private data it keeps for the session: the cookies the sites set,
	 * an open question, a fetch under way, the reports. The history stays: its indexes are the
	 * client's (tag 38), which keeps its own.
	 */
	private void forget() {
		cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		askUrl = null;
		waiting = -1;
		reports = 0;
	}

	/** The settings the stand-in keeps for this session, as they are now. */
	private Layout.Doc settingsPage() {
		String[] qualities = { "no images", "low", "medium", "high" };
		StringBuilder sites = new StringBuilder();
		for (URI u : cookies.getCookieStore().getURIs()) {
			sites.append(sites.length() > 0 ? ", " : "").append(u.getHost());
		}
		return page(SETTINGS, "Settings on the server", "<p>User agent: " + Layout.escape(String.valueOf(userAgent)) + "</p><p>Image quality: "
				+ qualities[Math.max(0, Math.min(3, quality))] + "</p><p>Text size: " + textSize + "</p><p>Display language: "
				+ Layout.escape(Packs.DATA.languages.get(language).name) + "</p><p>Cookies of: "
				+ (sites.length() > 0 ? Layout.escape(sites.toString()) : "no site") + "</p>");
	}

	/** A page of the stand-in's own at url. */
	static Layout.Doc page(String url, String title, String body) {
		Layout.Doc doc = new Layout.Doc();
		doc.url = url;
		doc.type = "text/html; charset=UTF-8";
		doc.data = Layout.html(title, body).getBytes(StandardCharsets.UTF_8);
		return doc;
	}

	/**
	 * The page's commands: title and URL, root panel, background, images, items in order, end. The
	 * title comes first: with the client's settings changed (the layout block) it builds the
	 * client's toolbar, whose height the client adds to every item below it.
	 */
	private void write(Response r, Layout.Page p, int index, int last, String find, String report) {
		r.page(index, last);
		// -Dproxy.version=X.Y: the newest version; a client older than that is offered it once, with its first page
		String newest = System.getProperty("proxy.version");
		if (!offered && newest != null && version != null && older(version, newest)) {
			r.update(newest, System.getProperty("proxy.download", "http://localhost/THJava.jad"));
			offered = true;
		}
		if (windows.size() > 1) {
			// tag 17: 1 a pop-up is shown, 2 the main window while pop-ups are open; how many are
			r.windows(window > 0 ? 1 : 2, windows.size() - 1);
		}
		if (layoutSize != textSize) {
			r.layouts(textSize);
			r.askWidths(32, 126);
			layoutSize = textSize;
		}
		r.title(p.title, p.url);
		for (String[] feed : p.feeds) {
			r.pageFeed(feed[0], feed[1]);
		}
		r.root(p.width, p.height);
		r.background(WHITE);
		r.rect(0, 0, p.width, p.height);
		imageData(r, p.items);
		r.items();
		p.frames.clear();
		int[] at = writeItems(r, p, p.items, 0, 0, find == null ? null : find.toLowerCase(Locale.ROOT));
		String fragment = p.url == null || p.url.indexOf('#') < 0 ? null : p.url.substring(p.url.indexOf('#') + 1);
		if (at == null && fragment != null && p.anchors.containsKey(fragment)) {
			at = new int[] { 0, p.anchors.get(fragment) };
		}
		if (at != null) {
			r.scrollTo(0, at[1]);
		}
		if (report != null) {
			if (report.length() == 0) {
				r.interrupted();
			}
			r.problem(report);
		}
		r.pageEnd();
	}

	/** Tag 12 for the images of items, those in frames too. */
	private static void imageData(Response r, List<Layout.Item> items) {
		for (Layout.Item it : items) {
			if (it.kind == Layout.Item.IMAGE) {
				r.imageData(it.id, it.w, it.h, it.png);
			} else if (it.kind == Layout.Item.FRAME) {
				imageData(r, it.frame.items);
			}
		}
	}

	/**
	 * The commands of items (placed in a frame at x0,y0 of the page, or on the page), the frames
	 * as panels of their own (tag 29) numbered into p.frames. With find (lower case), the first run
	 * on the page that holds it gets a yellow mark behind it, and its place is returned.
	 */
	private int[] writeItems(Response r, Layout.Page p, List<Layout.Item> items, int x0, int y0, String find) {
		int[] found = null;
		for (Layout.Item it : items) {
			switch (it.kind) {
			case Layout.Item.FRAME:
				it.fx = x0 + it.x;
				it.fy = y0 + it.y;
				p.frames.add(it);
				r.frame(it.x, it.y, it.w, it.h, it.frame.width, it.frame.height);
				writeItems(r, p, it.frame.items, it.fx, it.fy, null);
				r.frameEnd();
				break;
			case Layout.Item.TEXT:
				int match = find == null || found != null ? -1 : it.text.toLowerCase(Locale.ROOT).indexOf(find);
				if (match >= 0) {
					Layout m = layout();
					r.colour(MARK);
					r.rect(it.x + m.measure(it.text.substring(0, match)), it.y, m.measure(it.text.substring(match, match + find.length())), it.h);
					found = new int[] { it.x, it.y };
				}
				if (it.href != null && it.href.startsWith("tel:")) {
					// a phone number: the client offers to call it or send it a text
					r.colour(BLACK);
					r.phone(it.x, it.y + it.h - 1, it.text, it.href.substring(4));
					break;
				}
				r.colour(it.href != null || it == p.subscribe ? LINK : BLACK);
				if (it == p.subscribe) {
					r.feedSprite(it.x, it.y + it.h - 1, it.text);
				} else {
					r.text(it.href != null, it.x, it.y + it.h - 1, it.text);
				}
				break;
			case Layout.Item.RULE:
				r.colour(RULE);
				r.rect(it.x, it.y, it.w, it.h);
				break;
			case Layout.Item.INPUT:
			case Layout.Item.PASSWORD:
				r.field(it.kind == Layout.Item.PASSWORD, it.x, it.y, it.w, it.h, it.maxLength, it.value);
				break;
			case Layout.Item.AREA:
				r.area(it.x, it.y, it.w, it.h, it.maxLength, it.value);
				break;
			case Layout.Item.CHECK:
			case Layout.Item.RADIO:
				// the client draws the box at (x, y-2); radio groups are named per form
				r.box(it.kind == Layout.Item.RADIO, (it.form == null ? 0 : it.form.number) + "/" + it.name, it.x, it.y + 2, it.checked);
				break;
			case Layout.Item.SELECT:
			case Layout.Item.LIST:
				r.select(it.kind == Layout.Item.LIST, it.x, it.y, it.w, it.h, it.options, it.selected);
				break;
			case Layout.Item.BUTTON:
				r.button(it.x, it.y, it.w, it.h, it.text);
				break;
			case Layout.Item.IMAGE:
				r.image(it.href != null, it.id, it.x, it.y);
				break;
			default:
				break;
			}
		}
		return found;
	}

	/**
	 * The clicks of a request, in order, on the page shown (from {@code <FB p s>}, else the last
	 * page sent). A click followed by {@code <tf,..>}, {@code <dm,i>} or {@code <lm,i>} sets that
	 * field's value; another click acts: link or image link followed, check box toggled, radio
	 * button chosen, button submits its form. The first click that opens a page ends the request.
	 */
	private void click(Response r, List<String[]> tags, int from) {
		Layout.Page p = page(from);
		for (int i = 0; i < tags.size(); i++) {
			if (!tags.get(i)[0].equals("mc") || p == null) {
				continue;
			}
			Layout.Item hit = hit(p, numbers(tags.get(i)[1]));
			String next = i + 1 < tags.size() ? tags.get(i + 1)[0] : "";
			if (next.equals("tf") || next.equals("dm") || next.equals("lm")) {
				i++;
				if (hit == null) {
					continue;
				}
				if (next.equals("tf") && (hit.kind == Layout.Item.INPUT || hit.kind == Layout.Item.PASSWORD || hit.kind == Layout.Item.AREA)) {
					hit.value = tags.get(i)[1];
				} else if (!next.equals("tf") && (hit.kind == Layout.Item.SELECT || hit.kind == Layout.Item.LIST)) {
					hit.selected = Math.max(0, Math.min(hit.options.length - 1, numbers(tags.get(i)[1])[0]));
				}
				continue;
			}
			if (hit == null) {
				continue;
			}
			if (hit.href != null && (hit.kind == Layout.Item.TEXT || hit.kind == Layout.Item.IMAGE)) {
				if (hit.popup) {
					// a new window, with a history of its own
					if (windows.isEmpty()) {
						windows.add(null);
					}
					windows.add(new Window(new ArrayList<Entry>(), -1));
					showWindow(windows.size() - 1);
					from = -1;
				}
				if (!leaving(r, from, hit.href, null)) {
					navigate(r, from, hit.href, null);
				}
				return;
			} else if (hit.kind == Layout.Item.CHECK) {
				hit.checked = !hit.checked;
			} else if (hit.kind == Layout.Item.RADIO) {
				for (Layout.Item other : p.items) {
					if (other.kind == Layout.Item.RADIO && other.form == hit.form && other.name.equals(hit.name)) {
						other.checked = other == hit;
					}
				}
			} else if (hit.kind == Layout.Item.BUTTON && hit.form != null) {
				submit(r, from, hit);
				return;
			}
		}
		r.ack();
	}

	/**
	 * The element at the point of {@code <mc,x,y,ox,oy,panel ..>} (or {@code <mp ..>}): on the page,
	 * or in the frame the client numbered panel (frames count from 65536 in the order sent).
	 */
	private static Layout.Item hit(Layout.Page p, int[] mc) {
		if (mc.length < 4) {
			return null;
		}
		int n = mc.length > 4 ? mc[4] - 65536 : -1;
		if (n >= 0 && n < p.frames.size()) {
			Layout.Item f = p.frames.get(n);
			return hit(f.frame, mc[0] + mc[2] - f.fx, mc[1] + mc[3] - f.fy);
		}
		return hit(p, mc[0] + mc[2], mc[1] + mc[3]);
	}

	/**
	 * {@code <mp,x,y,ox,oy,panel,w,h>}: the image at that point alone, as a new page, at its own size
	 * (w and h 0), fitted to the screen (both), to the width (w) or to the height (h).
	 */
	private void imageAtSize(Response r, int[] mp, int from) {
		Layout.Page p = page(from);
		Layout.Item image = p == null ? null : hit(p, mp);
		if (image == null || image.kind != Layout.Item.IMAGE || image.src == null || mp.length < 7) {
			r.ack();
			return;
		}
		navigate(r, from, image.src, null, new int[] { mp[5], mp[6] });
	}

	/** {@code <PM 0 HEXLEN text>}: the page shown again, its first run holding text marked and scrolled to; else a message. */
	private void findOnPage(Response r, String arg, int from) {
		String[] parts = arg.trim().split(" ", 3);
		String text = parts.length < 3 ? "" : parts[2];
		try {
			text = text.substring(0, Math.min(text.length(), Integer.parseInt(parts[1], 16)));
		} catch (NumberFormatException e) {
			// as sent
		}
		Layout.Page p = page(from);
		boolean shown = false;
		for (int i = 0; p != null && i < p.items.size() && !shown && text.length() > 0; i++) {
			shown = p.items.get(i).kind == Layout.Item.TEXT && p.items.get(i).text.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
		}
		if (!shown) {
			r.message("\"" + text + "\" is not on this page.");
			return;
		}
		show(r, from, true, text);
	}

	/** Whether version a (major.minor) is older than b. */
	private static boolean older(String a, String b) {
		int[] x = numbers(a.replace('.', ' ')), y = numbers(b.replace('.', ' '));
		return x[0] != y[0] ? x[0] < y[0] : (x.length > 1 ? x[1] : 0) < (y.length > 1 ? y[1] : 0);
	}

	/** Makes window w the one shown. */
	private void showWindow(int w) {
		windows.set(window, new Window(history, current));
		window = w;
		history = windows.get(w).history;
		current = windows.get(w).current;
	}

	/**
	 * {@code <CN n>}, the client's window commands: 0 closes the pop-up shown, 1 goes from the main
	 * window to the last pop-up, 2 to the main window, 3 to the next pop-up. The page of the window
	 * then shown is sent again.
	 */
	private void switchWindow(Response r, int n) {
		int popups = windows.size() - 1;
		if (popups <= 0) {
			r.ack();
			return;
		}
		int shown = window;
		if (n == 0 && shown > 0) {
			showWindow(0);
			windows.remove(shown);
		} else if (n == 1) {
			showWindow(popups);
		} else if (n == 2) {
			showWindow(0);
		} else if (n == 3 && shown > 0) {
			showWindow(shown % popups + 1);
		}
		show(r, current);
	}

	/** The element whose box holds the point; for text links, else the nearest link on that line. */
	private static Layout.Item hit(Layout.Page p, int x, int y) {
		Layout.Item near = null;
		int best = Integer.MAX_VALUE;
		for (Layout.Item it : p.items) {
			if (it.kind == Layout.Item.TEXT && it.href == null || it.kind == Layout.Item.RULE || y < it.y || y >= it.y + it.h) {
				continue;
			}
			int d = x < it.x ? it.x - x : x >= it.x + it.w ? x - (it.x + it.w) + 1 : 0;
			if (d == 0) {
				return it;
			}
			if (it.kind == Layout.Item.TEXT && d < best) {
				best = d;
				near = it;
			}
		}
		return near;
	}

	/**
	 * Submits the form of button: its fields' values (as set), the ticked boxes, the chosen radio
	 * buttons and options, the hidden fields and the button itself, URL-encoded (UTF-8), to the
	 * form's action: GET with them as the query, POST with them as the body.
	 */
	private void submit(Response r, int from, Layout.Item button) {
		Layout.Form form = button.form;
		StringBuilder q = new StringBuilder();
		for (Layout.Item c : form.controls) {
			String v = null;
			switch (c.kind) {
			case Layout.Item.CHECK:
			case Layout.Item.RADIO:
				v = c.checked ? c.value : null;
				break;
			case Layout.Item.SELECT:
			case Layout.Item.LIST:
				v = c.values.length > 0 ? c.values[c.selected] : null;
				break;
			case Layout.Item.BUTTON:
				v = c == button ? c.value : null;
				break;
			default:
				v = c.value;
				break;
			}
			if (v != null && c.name.length() > 0) {
				q.append(q.length() > 0 ? "&" : "").append(encode(c.name)).append('=').append(encode(v));
			}
		}
		String url = form.post ? form.action : form.action.replaceAll("[?#].*", "") + "?" + q;
		byte[] post = form.post ? q.toString().getBytes(StandardCharsets.UTF_8) : null;
		if (!leaving(r, from, url, post)) {
			navigate(r, from, url, post);
		}
	}

	/** s URL-encoded (UTF-8), as a form sends it. */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
