import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 32 to 41: the view and the settings (menu Settings), and the Help list. Menu labels are
 * taken from Strings, since one test switches the display language.
 */
public class SettingsTest {

	static String plain, secure;

	@BeforeClass
	public static void start() throws Exception {
		com.sun.net.httpserver.HttpHandler pages = ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/agent")) {
				Browser.answer(ex, "<title>Agent</title><p>" + ex.getRequestHeaders().getFirst("User-Agent") + "</p>");
			} else if (path.equals("/visits")) {
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				int visits = cookie == null ? 1 : Integer.parseInt(cookie.replaceAll("\\D", "")) + 1;
				ex.getResponseHeaders().add("Set-Cookie", "visits=" + visits);
				Browser.answer(ex, "<title>Visits</title><p>Visit " + visits + "</p>");
			} else {
				Browser.answer(ex, "<title>Secure</title><p>Over https.</p>");
			}
		};
		plain = Browser.site(false, pages);
		secure = Browser.site(true, pages);
		Browser.startAccepted();
	}

	@Test
	public void overview() throws Exception {
		Browser.go(Browser.sampleSite("index.html"), "Sample site");
		ReaderCanvas canvas = THJava.instance.getCanvas();
		Browser.key('5');
		Browser.await("split view", () -> canvas.viewMode == 2);
		// the detail view below the mini-map, in its red frame
		assertEquals(0xFF0000, Browser.pixel(canvas.getWidth() / 2, canvas.splitY));
		Browser.menu(Strings.get(31));
		assertTrue(Browser.entries().contains(Strings.get(37)));
		Browser.key(SoftKeys.rightSoftKey);
		Browser.key('5');
		Browser.await("normal view", () -> canvas.viewMode == 0);
	}

	@Test
	public void textSize() throws Exception {
		Browser.go(Browser.sampleSite("index.html"), "Sample site");
		int height = ProtocolHandler.currentPage.contentHeight;
		Browser.menu(Strings.get(31), Strings.get(11));
		Browser.pick(Strings.get(13));
		Browser.await("larger text", () -> Settings.textSize == 4 && Browser.lastRequest().contains("<FZ,4,"));
		Browser.awaitPage("Sample site");
		assertTrue(ProtocolHandler.currentPage.contentHeight > height);
		// # then 8: one size smaller
		Browser.key('#');
		Browser.key('8');
		Browser.await("smaller text", () -> Settings.textSize == 3);
		// what the next start reads
		Settings.textSize = 1;
		Settings.load();
		assertEquals(3, Settings.textSize);
	}

	@Test
	public void imageQuality() throws Exception {
		Browser.go(Browser.sampleSite("page2.html"), "Second page");
		assertFalse(Browser.pageText().contains("[picture]"));
		Browser.menu(Strings.get(31), Strings.get(43));
		Browser.pick(Strings.get(185));
		Browser.await("page without images", () -> Browser.lastRequest().contains("<IQ 0>") && Browser.pageText().contains("[picture]"));
		Browser.menu(Strings.get(36));
		assertFalse(Browser.entries().contains(Strings.get(42)));
		Browser.key(SoftKeys.rightSoftKey);
	}

	@Test
	public void secureMode() throws Exception {
		Browser.viaServer();
		Browser.go(secure + "/", "Secure");
		// the request went encrypted (type 3) and the stand-in read it
		assertTrue(Browser.lastRequest().startsWith("us.server.example 3\n"));
		assertTrue(Browser.lastRequest().contains("<url," + secure + "/>"));
	}

	@Test
	public void userAgent() throws Exception {
		Browser.go(plain + "/agent", "Agent");
		assertTrue(Browser.pageText().startsWith(Strings.get(104).substring(0, 20)));
		Browser.menu(Strings.get(31), Strings.get(138));
		Browser.await("desktop page", () -> Browser.pageText().startsWith(Strings.get(105).substring(0, 20)));
		Browser.menu(Strings.get(31));
		assertTrue(Browser.entries().contains(Strings.get(139)));
		Browser.key(SoftKeys.rightSoftKey);
	}

	@Test
	public void clearPrivateData() throws Exception {
		Browser.go(plain + "/visits", "Visits");
		Browser.menu(Strings.get(36), Strings.get(28));
		Browser.await("second visit", () -> Browser.pageText().startsWith("Visit 2"));
		Browser.menu(Strings.get(31), Strings.get(33));
		Browser.awaitDialog(Strings.get(50));
		Browser.key(SoftKeys.leftSoftKey);
		Browser.await("cleared", () -> Browser.lastRequest().contains("<KD>"));
		Browser.menu(Strings.get(36), Strings.get(28));
		Browser.await("a first visit again", () -> Browser.pageText().startsWith("Visit 1"));
	}

	@Test
	public void fontPacks() throws Exception {
		Browser.menu(Strings.get(31), Strings.get(169));
		assertEquals(java.util.Arrays.asList("Arabic", "Devanagari"), Browser.rows());
		assertEquals(Strings.get(170), EventDispatcher.navigator.leftLabel);
		Browser.key(SoftKeys.leftSoftKey);
		final String[] stores = new String[3];
		for (int band = 0; band < 3; band++) {
			stores[band] = "FontDatalpk1" + FontLoader.getFontSize(Settings.textSize, band);
		}
		Browser.await("the pack's fonts", () -> java.util.Arrays.asList(RecordStore.listRecordStores()).containsAll(java.util.Arrays.asList(stores)));
		Browser.menu(Strings.get(31), Strings.get(169));
		assertEquals(Strings.get(171), EventDispatcher.navigator.leftLabel);
		Browser.key(SoftKeys.leftSoftKey);
		for (String store : stores) {
			assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(store));
		}
	}

	@Test
	public void displayLanguage() throws Exception {
		Browser.menu(Strings.get(31), Strings.get(181));
		assertEquals(java.util.Arrays.asList("English", "Deutsch"), Browser.rows());
		Browser.pick("Deutsch");
		Browser.await("German texts", () -> "Einstellungen".equals(Strings.get(31)));
		Browser.key(SoftKeys.leftSoftKey);
		assertTrue(Browser.entries().contains("Einstellungen"));
		Browser.key(SoftKeys.rightSoftKey);
		// what the next start loads: the pack of language 1
		assertEquals(1, Browser.record("strings", 1).charAt(0));
		Browser.menu("Einstellungen", "Sprache");
		Browser.pick("English");
		Browser.await("English texts", () -> "Settings".equals(Strings.get(31)));
	}

	/** More settings: the stand-in's page of what it keeps for the session, read as it is now. */
	@Test
	public void moreSettings() throws Exception {
		Browser.go(plain + "/visits", "Visits");
		Browser.menu(Strings.get(31), Strings.get(283));
		Browser.awaitPage("Settings on the server");
		assertTrue(Browser.lastRequest().contains("<BS>"));
		assertTrue(Browser.pageText().contains("Cookies of: localhost"));
		for (int row : new int[] { 97, 96 }) {
			Browser.menu(Strings.get(31), Strings.get(43));
			Browser.pick(Strings.get(row));
			Browser.menu(Strings.get(31), Strings.get(283));
			String quality = Strings.get(row).toLowerCase();
			Browser.await("quality " + quality, () -> Browser.pageText().contains("Image quality: " + quality));
		}
	}

	@Test
	public void help() throws Exception {
		Browser.menu(Strings.get(39));
		assertEquals(java.util.Arrays.asList("About", "Keys", "License", "FAQ", "Support", "Feedback", "Online help", "System info"),
				Browser.rows());
		Browser.pick("About");
		javax.microedition.lcdui.Form about = (javax.microedition.lcdui.Form) Browser.current();
		assertEquals("About", about.getTitle());
		Browser.command(Strings.get(26));
		Browser.pick("FAQ");
		Browser.awaitPage("Error");
		assertTrue(Browser.lastRequest().contains("<url,http://browser.example/faq.html>"));
		Browser.menu(Strings.get(39));
		Browser.pick("System info");
		Browser.awaitDialog(Strings.get(223) + " : " + THJava.instance.getAppProperty("MIDlet-Version"));
		Browser.key(SoftKeys.leftSoftKey);
	}

	/** The request cipher: a round trip gives the bytes back, and the cipher changes them. */
	@Test
	public void cipher() {
		byte[] plainText = "<UI S0001guest>\r\n<KD>\r\n\u0000\u0001".getBytes();
		byte[] text = plainText.clone();
		GraphicsUtil.encrypt(text, 0, text.length, text, 0, true);
		assertFalse(java.util.Arrays.equals(plainText, text));
		GraphicsUtil.encrypt(text, 0, text.length, text, 0, false);
		assertArrayEquals(plainText, text);
	}
}
