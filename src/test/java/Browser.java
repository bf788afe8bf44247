import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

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
	/** The URLs the browser asked the phone to handle (MIDlet.platformRequest). */
	static final java.util.List<String> requested = new java.util.Vector<String>();

	/**
	 * Tries the browser in MicroEmulator's window, pointed at a stand-in that is already running
	 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT); see the README.
	 */
	public static void main(String[] args) throws Exception {
		// False opens MicroEmulator's window through Main instead of Headless.
		launch(false);
	}

	/** Starts the stand-in and the browser once per test JVM. */
	static synchronized void start() throws Exception {
		// There is one browser per test JVM, so later calls return at once.
		if (midlet != null) {
			return;
		}
		// the emulator reports each platformRequest as a message
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
					// This keeps what follows the first ": ", which is the URL.
					requested.add(text.substring(text.indexOf(": ") + 2));
				}
			}
		});
		// Port 0 lets proxy.Server pick a free port. The proxy properties are set before launch,
		// so the browser's HTTP goes through it.
		port = proxy.Server.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(port));
		launch(true);
	}

	private static void launch(final boolean headless) throws Exception {
		Thread platform = new Thread() {
			public void run() {
				if (headless) {
					// With "--rms memory", record stores live in memory, so none carry over from
					// an earlier run.
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "THJava" });
				} else {
					org.microemu.app.Main.main(new String[] { "--usesystemclassloader", "THJava" });
				}
			}
		};
		// As a daemon, the platform thread does not keep the JVM alive after the tests.
		platform.setDaemon(true);
		platform.start();
		// This polls every 20 ms until the platform has made the MIDlet, with no time limit.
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
		made.progressBar = new ProgressBar();
		// The MIDlet's own thread starts only once instance, canvas and progress bar are set.
		new Thread(made).start();
		// midlet is set last, so a launch that throws leaves it null and a later start() tries
		// again.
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
		// setString puts the whole text in at once, and the command is chosen after it.
		box.setString(text);
		command(commandLabel);
	}

	/** The commands of a screen, in the order they were added. */
	static java.util.List<Command> commands(Displayable shown) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		// getCommands is not public, hence the reflection. An entry may be a Command or an object
		// with getCommand(); both yield the Command.
		java.util.Vector all = (java.util.Vector) m.invoke(shown, new Object[0]);
		java.util.List<Command> commands = new java.util.ArrayList<Command>();
		for (int i = 0; i < all.size(); i++) {
			Object c = all.elementAt(i);
			commands.add(c instanceof Command ? (Command) c : (Command) c.getClass().getMethod("getCommand", new Class[0]).invoke(c, new Object[0]));
		}
		return commands;
	}

	/** Chooses the command with the given label on the screen shown. */
	static void command(String label) {
		Displayable shown = current();
		try {
			for (Command cmd : commands(shown)) {
				if (cmd.getLabel().equals(label)) {
					display().commandAction(cmd, shown);
					settle();
					return;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The first command with the label, in the order added, is the one chosen. No match
		// throws.
		throw new AssertionError("no command " + label + " on " + shown);
	}

	/** Lets the program's threads run for a moment. */
	static void settle() {
		try {
			// This is a fixed pause. Waits on a state use await instead.
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
	}

	/** Waits until the condition holds, at most 10 s. */
	static void await(String what, Condition c) throws Exception {
		// The condition is tried first and then every 50 ms. The limit is checked only after a
		// failed try.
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

	/**
	 * Opens the menu with the left soft key, once no page is loading (its end closes the menu), and
	 * goes down the rows with these labels (submenus first).
	 */
	static void menu(String... labels) throws Exception {
		await("no page loading", new Condition() {
			public boolean holds() {
				return loaded();
			}
		});
		key(SoftKeys.leftSoftKey);
		for (String label : labels) {
			choose(label);
		}
	}

	/** The labels of the rows of the menu that has the keys, by row index (null where none is). */
	static java.util.List<String> entries() throws Exception {
		Field rows = Menu.class.getDeclaredField("rows");
		Field text = MenuItem.class.getDeclaredField("text");
		rows.setAccessible(true);
		text.setAccessible(true);
		java.util.List<String> labels = new java.util.ArrayList<String>();
		// Empty rows give null labels, so list indexes match row positions.
		for (MenuItem item : (MenuItem[]) rows.get(EventDispatcher.focused)) {
			labels.add(item == null ? null : (String) text.get(item));
		}
		return labels;
	}

	/** Starts the browser (once), accepts the stand-in's terms and waits for its first page. */
	static synchronized void startAccepted() throws Exception {
		// This returns even when start() alone ran earlier, and in that case the terms are not
		// accepted here.
		if (midlet != null) {
			return;
		}
		start();
		awaitDialog();
		key(SoftKeys.leftSoftKey);
		awaitPage("THJava stand-in");
	}

	/** Settings, Secure connection: Via server (mode 0); its note is shown and closed. */
	static void viaServer() throws Exception {
		menu(Strings.get(31), Strings.get(32));
		pick(Strings.get(94));
		awaitDialog(Strings.get(98));
		key(SoftKeys.leftSoftKey);
	}

	/** Waits until the browser has closed (notifyDestroyed). */
	static void awaitClosed() throws Exception {
		await("the browser closed", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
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
				return ProtocolHandler.currentPage != null && title.equals(ProtocolHandler.currentPage.getTitle()) && loaded();
			}
		});
		settle();
	}

	/** Whether no page is loading: its commands are read and the progress bar is gone. */
	static boolean loaded() {
		return !THJava.session.isStarted && !ProgressBar.visible;
	}

	/** Opens Go to URL (key 3) and returns its text box, once it is shown. */
	static TextBox addressBox() throws Exception {
		// The character '3' is passed as key code 51.
		key('3');
		await("the address box", new Condition() {
			public boolean holds() {
				return current() instanceof TextBox;
			}
		});
		return (TextBox) current();
	}

	/** Opens an address through Go to URL (key 3) and waits for the new page, with this title. */
	static void go(String url, String title) throws Exception {
		// Holding the old page object makes the wait need a different page, even one with the same
		// title.
		final Page before = ProtocolHandler.currentPage;
		addressBox();
		type(url, "OK");
		await("a new page", new Condition() {
			public boolean holds() {
				return ProtocolHandler.currentPage != before;
			}
		});
		awaitPage(title);
	}

	/** The address of a page of the stand-in's sample site. */
	static String sampleSite(String page) {
		return "http://localhost:" + port + "/site/" + page;
	}

	/** The first request the stand-in received that holds all the parts, or null. */
	static String sent(String... parts) {
		synchronized (proxy.Server.received) {
			for (String r : proxy.Server.received) {
				boolean all = true;
				for (String p : parts) {
					// Every part must occur. With no parts, the first request received matches.
					all &= r.contains(p);
				}
				if (all) {
					return r;
				}
			}
		}
		return null;
	}

	/** A record of a record store, as text (a byte a character). */
	static String record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// ISO-8859-1 maps each byte to one character from 0 to 255, so the bytes come back
		// unchanged.
		String s = new String(rs.getRecord(id), "ISO-8859-1");
		rs.closeRecordStore();
		return s;
	}

	/** All records of a record store, as one string (a byte a character). */
	static String records(String name) throws Exception {
		// With true, a missing store is created, so it reads as "".
		RecordStore store = RecordStore.openRecordStore(name, true);
		StringBuffer all = new StringBuffer();
		// IDs run from 1 up to below getNextRecordID. Deleted IDs throw and are skipped.
		for (int id = 1; id < store.getNextRecordID(); id++) {
			try {
				all.append(new String(store.getRecord(id), "ISO-8859-1"));
			} catch (Exception e) {
			}
		}
		store.closeRecordStore();
		return all.toString();
	}

	/** The text of the last request the stand-in received. */
	static String lastRequest() {
		// This throws when no request has been received yet.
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
		tap(run(text));
	}

	private static Region text(Panel p, StringBuffer b, String wanted) {
		for (int i = 0; i < p.children.size(); i++) {
			Object o = p.children.elementAt(i);
			Region found = null;
			if (o instanceof TextRun) {
				String s = TextFont.decodeString(((TextRun) o).text);
				b.append(s).append('\n');
				// The first matching run is returned, and the buffer holds the texts only up to
				// it.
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
			// createTempFile makes an empty file. Deleting it lets keytool write a new keystore
			// instead of reading an empty one.
			keys.delete();
			keys.deleteOnExit();
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			// The certificate has a SAN of dns:localhost so host-name checks pass for "localhost".
			// It is valid for 2 days.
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
		// The cached pool lets requests be handled at the same time.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return (secure ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	/** Answers an exchange of a test site with status 200 and an HTML page. */
	static void answer(com.sun.net.httpserver.HttpExchange ex, String html) throws java.io.IOException {
		byte[] b = html.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// The length is the byte count, not the character count. For example, "é" is 2 bytes in
		// UTF-8.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** Waits until a dialog has slid in and takes the soft keys, and returns its text. */
	static String dialog() throws Exception {
		awaitDialog();
		return dialogText();
	}

	/** The text of the dialog shown, or null. */
	static String dialogText() throws Exception {
		Field f = Dialog.class.getDeclaredField("text");
		f.setAccessible(true);
		// Null also when another screen is the overlay.
		return Dialog.current == null || ReaderCanvas.overlay != Dialog.current ? null : (String) f.get(Dialog.current);
	}

	/** Waits until a dialog whose text holds text has slid in and has the soft keys. */
	static void awaitDialog(final String text) throws Exception {
		await("a dialog with " + text, new Condition() {
			public boolean holds() throws Exception {
				// Besides the text, stateFlags bit 8 must be clear, as in awaitDialog().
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
		int i = entries().indexOf(label);
		if (i < 0) {
			throw new AssertionError("no menu entry " + label + " in " + entries());
		}
		// Key -2 moves down until the cursor is on the row's index, and -5 chooses it.
		while (EventDispatcher.focused.cursorItem.selectedIndex != i) {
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
		// The index is compared with the full row list, so the row must be there or the check
		// above throws.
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

	/** The screen as the canvas paints it now. */
	static javax.microedition.lcdui.Image screen() {
		ReaderCanvas c = midlet.getCanvas();
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
		c.paint(screen.getGraphics());
		return screen;
	}

	/** The colours (RGB) of one row of the screen as the canvas paints it now. */
	static int[] screenRow(int y) {
		int[] rgb = new int[midlet.getCanvas().getWidth()];
		screen().getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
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
		// This pages down until the bottom is above the soft-key bar, then up until the top is at
		// or below 0.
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
				// The scan starts after the requests already seen, stops at the first match, and
				// moves seen past it.
				for (int i = seen; i < proxy.Server.received.size() && found[0] == null; i++) {
					if (proxy.Server.received.get(i).contains(part)) {
						found[0] = proxy.Server.received.get(i);
						seen = i + 1;
					}
				}
				// A match alone is not enough. The wait also needs Connection.busy to be false.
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
			if (o instanceof LabelItem && text.equals(((LabelItem) o).text)) {
				return (LabelItem) o;
			}
		}
		return null;
	}

	/** Taps the middle of a region of the page shown. */
	static void tap(Region r) {
		ReaderCanvas c = midlet.getCanvas();
		// Unlike tapOn, this does not scroll. It uses scroll and pan offsets instead of the
		// owner's offsets.
		tap((r.left + r.right) / 2 - c.scrollX + c.panOffsetX, (r.top + r.bottom) / 2 - c.scrollY + c.panOffsetY);
	}

	/** Moves the cursor down the start page until the row that reads text has the focus. */
	static void focus(String text) {
		// This makes at most 20 presses of key -2 before failing.
		for (int i = 0; i < 20; i++) {
			if (ReaderCanvas.focusedItem instanceof LabelItem && text.equals(((LabelItem) ReaderCanvas.focusedItem).text)) {
				return;
			}
			key(-2);
		}
		throw new AssertionError("no row " + text + " to focus");
	}
}
