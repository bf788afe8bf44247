package proxy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the real rendering proxy server (which can't be had), listening on localhost. The
 * client posts tag lines to {@code http://<region>:80/cgi-bin/thdoorkeeper?<type>%20}; its JVM
 * reaches this stand-in through {@code -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT}, so the
 * requests arrive with that absolute URL and are answered by path. Request bodies are UTF-8 tag
 * lines; after the first query (type 5) they are padded to 8 bytes (n bytes 0..n-1), and in the
 * secure relay mode (type 3) both the request and the answer are XTEA-encrypted. Every answer is
 * status 200 with an exact Content-Length of at least 1.
 *
 * It also serves a small sample site from stubs/proxy/site under {@code /site/} (when run from the
 * project's root), with {@code /site/echo} showing what a form sent.
 *
 * Usage: {@code java -cp target/classes proxy.Server PORT}
 */
public final class Server implements HttpHandler {

	/**
	 * What the stand-in received, one entry per request to the proxy: "HOST TYPE", a newline and
	 * the request's text (unpadded, decrypted). Tests read it.
	 */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int sessionCount;
	private final File site = new File("stubs/proxy/site");
	private String siteUrl;

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("THJava proxy stand-in on localhost:" + port + " (run the client with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + port + ")");
	}

	/** Starts a stand-in on localhost:port (0: a free port) and returns its port. */
	public static int start(int port) throws IOException {
		Server server = new Server();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", server);
		// several threads: the stand-in may fetch the sample site from itself
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "proxy stand-in");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		int bound = http.getAddress().getPort();
		if (server.site.isDirectory()) {
			server.siteUrl = "http://localhost:" + bound + "/site/index.html";
		}
		return bound;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = Layout.readAll(ex.getRequestBody());
			byte[] out;
			String type = "application/octet-stream";
			if (path.startsWith("/cgi-bin/thdoorkeeper")) {
				// the request type: the number the query starts with ("5%20", "0%20", "3%20"...)
				String query = String.valueOf(ex.getRequestURI().getRawQuery()).replaceAll("\\D.*", "");
				int request = query.length() == 0 ? 0 : Integer.parseInt(query);
				String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host");
				// -Dproxy.refuse=host,..: requests for those hosts are refused, as by a server that is down
				if (Arrays.asList(System.getProperty("proxy.refuse", "").split(",")).contains(host)) {
					received.add(host + " " + request + "\n");
					send(ex, 503, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
					return;
				}
				try {
					out = answer(host, request, body);
				} catch (RuntimeException e) {
					// any other status would make the client give up this server (and, on its first query, switch hosts)
					e.printStackTrace();
					out = new byte[] { (byte) 0xFF };
				}
			} else if (path.equals("/site/search")) {
				out = Services.searchPage(site, ex.getRequestURI().getRawQuery());
				type = "text/html; charset=UTF-8";
			} else if (path.equals("/site/echo")) {
				out = echo(ex.getRequestMethod(), ex.getRequestURI().getRawQuery(), body);
				type = "text/html; charset=UTF-8";
			} else {
				File file = new File(site, path.startsWith("/site/") ? path.substring(6) : "\u0000");
				if (!path.startsWith("/site/") || path.contains("..") || !file.isFile()) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				out = Files.readAllBytes(file.toPath());
				String guess = URLConnection.guessContentTypeFromName(file.getName());
				type = guess == null ? "text/plain" : guess;
			}
			send(ex, 200, type, out);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream o = ex.getResponseBody();
		o.write(out);
		o.close();
	}

	/** The answer to one client request of the given type (5 the first query, 0, 3...). */
	private byte[] answer(String host, int type, byte[] body) {
		if (type == 3) {
			xtea(body, false);
		}
		if (type != 5 && body.length > 0) {
			body = unpad(body);
		}
		String text = new String(body, StandardCharsets.UTF_8);
		received.add(host + " " + type + "\n" + text);
		List<String[]> tags = Session.parse(text);
		Session session;
		synchronized (sessions) {
			String[] ui = Session.find(tags, "UI"), sd = Session.find(tags, "SD");
			// a new session's id: a number and the nickname (from its 6th character on), the one
			// the client resumes with <SD,nickname> if it sends it, else "guest"
			String id = type == 5 || ui == null ? String.format("S%04d", ++sessionCount) + (sd != null ? sd[1].trim() : "guest") : ui[1].trim();
			session = type == 5 ? null : sessions.get(id);
			if (session == null) {
				session = new Session(id, siteUrl);
				sessions.put(id, session);
			}
		}
		byte[] out;
		synchronized (session) {
			out = session.answer(tags, type == 5).toBytes(session.deflate);
			if (session.closed) {
				synchronized (sessions) {
					sessions.remove(session.id);
				}
			}
		}
		if (type == 3) {
			byte[] padded = new byte[(out.length + 7) & ~7];
			Arrays.fill(padded, (byte) 0xFF);
			System.arraycopy(out, 0, padded, 0, out.length);
			out = padded;
			xtea(out, true);
		}
		return out;
	}

	/** Strips the client's padding: n bytes 0, 1, .., n-1 (n = 1..8) after the text. */
	private static byte[] unpad(byte[] b) {
		int n = (b[b.length - 1] & 0xFF) + 1;
		if (n > 8 || n > b.length) {
			return b;
		}
		for (int i = 0; i < n; i++) {
			if (b[b.length - n + i] != i) {
				return b;
			}
		}
		return Arrays.copyOf(b, b.length - n);
	}

	private static final int[] KEY = { 0x54484A61, 0x76615365, 0x63757265, 0x4B657921 };
	private static final int DELTA = 0x9E3779B9;

	/** XTEA, 32 cycles, big-endian words, each whole 8-byte block on its own (ECB), in place: the client's cipher. */
	static void xtea(byte[] b, boolean encrypt) {
		for (int p = 0; p + 8 <= b.length; p += 8) {
			int v0 = word(b, p), v1 = word(b, p + 4);
			if (encrypt) {
				int sum = 0;
				for (int i = 0; i < 32; i++) {
					v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + KEY[sum & 3]);
					sum += DELTA;
					v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + KEY[(sum >>> 11) & 3]);
				}
			} else {
				int sum = DELTA * 32;
				for (int i = 0; i < 32; i++) {
					v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + KEY[(sum >>> 11) & 3]);
					sum -= DELTA;
					v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + KEY[sum & 3]);
				}
			}
			for (int i = 0; i < 4; i++) {
				b[p + i] = (byte) (v0 >>> (24 - 8 * i));
				b[p + 4 + i] = (byte) (v1 >>> (24 - 8 * i));
			}
		}
	}

	private static int word(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
	}

	/** The sample site's form target: a page listing what was sent. */
	private static byte[] echo(String method, String query, byte[] body) throws IOException {
		StringBuilder html = new StringBuilder("<p>The form was sent by ").append(method).append(":</p><ul>");
		for (String[] pair : form("POST".equals(method) ? new String(body, StandardCharsets.UTF_8) : query)) {
			html.append("<li>").append(Layout.escape(pair[0])).append(" = ").append(Layout.escape(pair[1])).append("</li>");
		}
		html.append("</ul><p><a href=\"index.html\">Back to the sample site</a></p>");
		return Layout.html("Sent", html.toString()).getBytes(StandardCharsets.UTF_8);
	}

	/** The {name, value} pairs of a form's data (a query or a POST body, null: none), decoded. */
	static List<String[]> form(String data) throws IOException {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String pair : (data == null ? "" : data).split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				pairs.add(new String[] { URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8") });
			}
		}
		return pairs;
	}
}
