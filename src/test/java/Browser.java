import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test code only: runs THJava in MicroEmulator's Headless runner inside the test JVM, pointed at
 * the proxy stand-in, and drives it as a person does (keys, taps, commands, typed text).
 *
 * The platform makes THJava, whose own start stops at the licence check in startPoint, which
 * stays in force. The tests begin behind it: start() does on that THJava what the accepted
 * branch of startPoint does.
 */
final class Browser {

	static int port;
	static THJava midlet;

	/**
	 * Tries the browser in MicroEmulator's window, pointed at a stand-in that is already running
	 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT); see the README.
	 */
	public static void main(String[] args) throws Exception {
		launch(false);
	}

	/** Starts the stand-in and the browser once per test JVM. */
	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		port = proxy.Server.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(port));
		launch(true);
	}

	private static void launch(final boolean headless) throws Exception {
		Thread platform = new Thread() {
			public void run() {
				if (headless) {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "THJava" });
				} else {
					org.microemu.app.Main.main(new String[] { "--usesystemclassloader", "THJava" });
				}
			}
		};
		platform.setDaemon(true);
		platform.start();
		while (MIDletBridge.getCurrentMIDlet() == null) {
			Thread.sleep(20);
		}
		THJava made = (THJava) MIDletBridge.getCurrentMIDlet();
		// the suite's descriptor, as the platform reads it from the jar's manifest
		Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		FileInputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF");
		((java.util.jar.Manifest) jad.get(MIDletBridge.getMicroEmulator())).read(in);
		in.close();

		// what the accepted branch of startPoint does
		Method detect = THJava.class.getDeclaredMethod("detectPlatform", new Class[0]);
		detect.setAccessible(true);
		detect.invoke(null, new Object[0]);
		THJava.instance = made;
		Field canvas = THJava.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		canvas.set(made, new ReaderCanvas());
		ReaderCanvas.showScreen(made.getCanvas());
		THJava.repaintCanvas();
		made.heartbeat = new ProgressBar();
		new Thread(made).start();
		midlet = made;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key on the screen shown. */
	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	/** Types into the text box shown and chooses its command with the given label. */
	static void type(String text, String commandLabel) {
		TextBox box = (TextBox) current();
		box.setString(text);
		command(commandLabel);
	}

	/** Chooses the command with the given label on the screen shown. */
	static void command(String label) {
		Displayable shown = current();
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
			m.setAccessible(true);
			java.util.Vector commands = (java.util.Vector) m.invoke(shown, new Object[0]);
			for (int i = 0; i < commands.size(); i++) {
				Object c = commands.elementAt(i);
				Command cmd = c instanceof Command ? (Command) c : (Command) c.getClass().getMethod("getCommand", new Class[0]).invoke(c, new Object[0]);
				if (cmd.getLabel().equals(label)) {
					display().commandAction(cmd, shown);
					settle();
					return;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("no command " + label + " on " + shown);
	}

	/** Lets the program's threads run for a moment. */
	static void settle() {
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
	}

	/** Waits until the condition holds, at most 10 s. */
	static void await(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Holds a key down for ms milliseconds, then releases it (a long press). */
	static void hold(int keyCode, long ms) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(ms);
		display().keyReleased(keyCode);
		settle();
	}

	/** Opens the menu with the left soft key and goes down the rows with these labels (submenus first). */
	static void menu(String... labels) throws Exception {
		key(SoftKeys.leftSoftKey);
		await("the menu", () -> EventDispatcher.focused != null);
		for (String label : labels) {
			int i = entries().indexOf(label);
			if (i < 0) {
				throw new AssertionError("no menu entry " + label + " in " + entries());
			}
			while (EventDispatcher.focused.cursorItem.subtitle != i) {
				key(-2);
			}
			key(-5);
		}
	}

	/** The labels of the rows of the menu that has the keys, by row index (null where none is). */
	static java.util.List<String> entries() throws Exception {
		Field rows = Menu.class.getDeclaredField("rows");
		Field text = MenuItem.class.getDeclaredField("text");
		rows.setAccessible(true);
		text.setAccessible(true);
		java.util.List<String> labels = new java.util.ArrayList<String>();
		for (MenuItem item : (MenuItem[]) rows.get(EventDispatcher.focused)) {
			labels.add(item == null ? null : (String) text.get(item));
		}
		return labels;
	}

	/** Starts the browser (once), accepts the stand-in's terms and waits for its first page. */
	static synchronized void startAccepted() throws Exception {
		if (midlet != null) {
			return;
		}
		start();
		awaitDialog();
		key(SoftKeys.leftSoftKey);
		awaitPage("THJava stand-in");
	}

	/** Waits until a dialog has slid in and takes the soft keys, and returns it. */
	static Dialog awaitDialog() throws Exception {
		await("a dialog", new Condition() {
			public boolean holds() {
				return Dialog.current != null && ReaderCanvas.overlay == Dialog.current && (ReaderCanvas.stateFlags & 8) == 0;
			}
		});
		return Dialog.current;
	}

	/** Waits until the page with this title is shown and loaded. */
	static void awaitPage(final String title) throws Exception {
		await("page " + title, new Condition() {
			public boolean holds() {
				return ProtocolHandler.currentPage != null && title.equals(ProtocolHandler.currentPage.getTitle())
						&& !THJava.session.isStarted && !ProgressBar.visible;
			}
		});
		settle();
	}

	/** Opens an address through Go to URL (key 3) and waits for the page with this title. */
	static void go(String url, String title) throws Exception {
		final Page before = ProtocolHandler.currentPage;
		key('3');
		type(url, "OK");
		await("a new page", new Condition() {
			public boolean holds() {
				return ProtocolHandler.currentPage != before;
			}
		});
		awaitPage(title);
	}

	/** The text of the last request the stand-in received. */
	static String lastRequest() {
		return proxy.Server.received.get(proxy.Server.received.size() - 1);
	}

	/** The texts of the page shown, in order, one line per text run. */
	static String pageText() {
		StringBuffer b = new StringBuffer();
		text(ProtocolHandler.currentPage.root, b, null);
		return b.toString();
	}

	/** Taps the middle of the text run on the page that reads text. */
	static void tapText(String text) {
		Region r = text(ProtocolHandler.currentPage.root, new StringBuffer(), text);
		if (r == null) {
			throw new AssertionError("no text " + text + " on the page");
		}
		ReaderCanvas c = midlet.getCanvas();
		tap((r.left + r.right) / 2 - c.scrollX + c.panOffsetX, (r.top + r.bottom) / 2 - c.scrollY + c.panOffsetY);
	}

	private static Region text(Panel p, StringBuffer b, String wanted) {
		for (int i = 0; i < p.children.size(); i++) {
			Object o = p.children.elementAt(i);
			Region found = null;
			if (o instanceof FrameSprite) {
				String s = TextFont.decodeString(((FrameSprite) o).frameData);
				b.append(s).append('\n');
				found = s.equals(wanted) ? (Region) o : null;
			} else if (o instanceof Panel) {
				found = text((Panel) o, b, wanted);
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A local web site for the tests, over http or https, whose pages handler makes. For https it
	 * makes a self-signed certificate for localhost (the JDK's keytool) and has this JVM trust it,
	 * so the stand-in fetches from it. Returns the site's address, e.g. "https://localhost:PORT".
	 */
	static String site(boolean secure, com.sun.net.httpserver.HttpHandler handler) throws Exception {
		java.net.InetSocketAddress local = new java.net.InetSocketAddress("localhost", 0);
		com.sun.net.httpserver.HttpServer server;
		if (secure) {
			java.io.File keys = java.io.File.createTempFile("site", ".p12");
			keys.delete();
			keys.deleteOnExit();
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
					"-storepass", "secret", "-keypass", "secret").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new AssertionError("keytool failed");
			}
			java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
			store.load(new FileInputStream(keys), "secret".toCharArray());
			javax.net.ssl.KeyManagerFactory km = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
			km.init(store, "secret".toCharArray());
			javax.net.ssl.TrustManagerFactory tm = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
			tm.init(store);
			javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
			ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			server = com.sun.net.httpserver.HttpsServer.create(local, 0);
			((com.sun.net.httpserver.HttpsServer) server).setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
		} else {
			server = com.sun.net.httpserver.HttpServer.create(local, 0);
		}
		server.createContext("/", handler);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return (secure ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	/** Answers an exchange of a test site with status 200 and an HTML page. */
	static void answer(com.sun.net.httpserver.HttpExchange ex, String html) throws java.io.IOException {
		byte[] b = html.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** The text of the dialog shown, or null. */
	static String dialogText() throws Exception {
		Field f = Dialog.class.getDeclaredField("text");
		f.setAccessible(true);
		return Dialog.current == null || ReaderCanvas.overlay != Dialog.current ? null : (String) f.get(Dialog.current);
	}

	/** Waits until a dialog whose text holds text has slid in and has the soft keys. */
	static void awaitDialog(final String text) throws Exception {
		await("a dialog with " + text, new Condition() {
			public boolean holds() throws Exception {
				return dialogText() != null && dialogText().indexOf(text) >= 0 && (ReaderCanvas.stateFlags & 8) == 0;
			}
		});
	}

	/** In the menu that has the keys, goes down to the row with this label and chooses it. */
	static void choose(String label) throws Exception {
		await("a menu", new Condition() {
			public boolean holds() {
				return EventDispatcher.focused != null;
			}
		});
		Field rows = Menu.class.getDeclaredField("rows");
		Field text = MenuItem.class.getDeclaredField("text");
		rows.setAccessible(true);
		text.setAccessible(true);
		MenuItem[] items = (MenuItem[]) rows.get(EventDispatcher.focused);
		int i = 0;
		while (i < items.length && (items[i] == null || !label.equals(text.get(items[i])))) {
			i++;
		}
		if (i == items.length) {
			throw new AssertionError("no menu entry " + label);
		}
		while (EventDispatcher.focused.cursorItem.subtitle != i) {
			key(-2);
		}
		key(-5);
	}

	/** In the list shown (a ListScreen), goes to the row that reads item and chooses it. */
	static void pick(String item) throws Exception {
		java.util.List<String> rows = rows();
		if (rows.indexOf(item) < 0) {
			throw new AssertionError("no row " + item + " in " + rows);
		}
		Field selected = ListScreen.class.getDeclaredField("selectedIndex");
		selected.setAccessible(true);
		while (selected.getInt(ReaderCanvas.overlay) != rows.indexOf(item)) {
			key(-2);
		}
		key(-5);
	}

	/** The rows of the list shown (a ListScreen), once it is shown. */
	static java.util.List<String> rows() throws Exception {
		await("a list", new Condition() {
			public boolean holds() {
				return ReaderCanvas.overlay instanceof ListScreen;
			}
		});
		Field items = ListScreen.class.getDeclaredField("items");
		items.setAccessible(true);
		return java.util.Arrays.asList((String[]) items.get(ReaderCanvas.overlay));
	}

	/** The text run on the page (or in a frame of it) that reads text. */
	static Region run(String text) {
		Region r = text(ProtocolHandler.currentPage.root, new StringBuffer(), text);
		if (r == null) {
			throw new AssertionError("no text " + text + " on the page");
		}
		return r;
	}

	/** The rows of the list shown over the page (ListScreen). */
	static String[] listShown() throws Exception {
		Field items = ListScreen.class.getDeclaredField("items");
		items.setAccessible(true);
		return (String[]) items.get(ReaderCanvas.overlay);
	}

	/** The colours (RGB) of one row of the screen as the canvas paints it now. */
	static int[] screenRow(int y) {
		ReaderCanvas c = midlet.getCanvas();
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
		c.paint(screen.getGraphics());
		int[] rgb = new int[c.getWidth()];
		screen.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/** The colour (RGB) of a pixel of the screen as the canvas paints it now. */
	static int pixel(int x, int y) {
		return screenRow(y)[x];
	}

	/** Pages down or up (keys 8, 2) until the region of the page is on screen, then taps its middle. */
	static void tapOn(Region r) {
		ReaderCanvas c = midlet.getCanvas();
		while (r.bottom - r.owner.getOffsetY() - c.scrollY >= SoftKeys.barY) {
			key('8');
		}
		while (r.top - r.owner.getOffsetY() - c.scrollY < 0) {
			key('2');
		}
		tap((r.left + r.right) / 2 - r.owner.getOffsetX() - c.scrollX, (r.top + r.bottom) / 2 - r.owner.getOffsetY() - c.scrollY);
	}

	/** How many of the stand-in's requests awaitSent has seen. */
	static int seen;

	/**
	 * Waits until the stand-in has answered a request, one not seen before, that holds part, and
	 * returns it; the requests up to there are seen then.
	 */
	static String awaitSent(final String part) throws Exception {
		final String[] found = new String[1];
		await("a request with " + part, new Condition() {
			public boolean holds() {
				for (int i = seen; i < proxy.Server.received.size() && found[0] == null; i++) {
					if (proxy.Server.received.get(i).contains(part)) {
						found[0] = proxy.Server.received.get(i);
						seen = i + 1;
					}
				}
				return found[0] != null && !Connection.busy;
			}
		});
		settle();
		return found[0];
	}

	/** The row of the start page (an entry, a day, a button) that reads text, or null. */
	static LabelItem row(String text) {
		Panel root = ProtocolHandler.currentPage.root;
		for (int i = 0; i < root.children.size(); i++) {
			Object o = root.children.elementAt(i);
			if (o instanceof LabelItem && text.equals(((LabelItem) o).subtitle)) {
				return (LabelItem) o;
			}
		}
		return null;
	}

	/** Taps the middle of a region of the page shown. */
	static void tap(Region r) {
		ReaderCanvas c = midlet.getCanvas();
		tap((r.left + r.right) / 2 - c.scrollX + c.panOffsetX, (r.top + r.bottom) / 2 - c.scrollY + c.panOffsetY);
	}

	/** Moves the cursor down the start page until the row that reads text has the focus. */
	static void focus(String text) {
		for (int i = 0; i < 20; i++) {
			if (ReaderCanvas.focusedItem instanceof LabelItem && text.equals(((LabelItem) ReaderCanvas.focusedItem).subtitle)) {
				return;
			}
			key(-2);
		}
		throw new AssertionError("no row " + text + " to focus");
	}
}
