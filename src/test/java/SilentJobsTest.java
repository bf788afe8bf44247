/*
 * Tests the work the browser does without user input: reporting the device properties and font
 * widths the server asks for, obeying the server's host, user-agent and key-stream commands,
 * laying pages out again when the screen size changes, pruning on low memory, and repainting the
 * soft-key clock on a timer. All tests share one running browser and its static state, so a screen
 * size, page or open menu left by one test carries into the next; tests that open menus close them
 * again. What the browser sent is checked through Browser.sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The jobs the browser does by itself: session, device and font reports, server settings, resize, low memory, clock. */
public class SilentJobsTest {

	@BeforeClass
	public static void accepted() throws Exception {
		// Runs once for the class; there is no per-test setup, so each test starts on whatever
		// page the previous one left.
		Browser.startAccepted();
	}

	@Test
	public void devicePropertiesTheServerAsksForAreReported() throws Exception {
		// The stored list holds one property name, and the report must carry that property's value
		// between tildes.
		assertEquals("1", Browser.record("devicedata", 1));
		assertEquals("microedition.platform", Browser.record("devicedata", 2));
		String platform = System.getProperty("microedition.platform");
		assertTrue(Browser.sent("<DD 1 ", " ~" + platform + "~") != null);
	}

	@Test
	public void fontWidthsTheServerAsksForAreReported() throws Exception {
		Browser.go("about:start", "THJava stand-in");
		String fw = Browser.sent("<FW ");
		assertTrue(fw != null);
		// Takes the text between "<FW " and the next '>' and splits it on ';', one entry per
		// character starting at the space (code 32), so 'W' (87) is entry 55.
		String[] widths = fw.substring(fw.indexOf("<FW ") + 4, fw.indexOf('>', fw.indexOf("<FW "))).split(";");
		char w = 'W';
		// Each entry is three widths joined by ':', for the small (8), medium (0) and large (16)
		// font sizes in that order.
		assertEquals(Font.getFont(0, 0, 8).charWidth(w) + ":" + Font.getFont(0, 0, 0).charWidth(w) + ":" + Font.getFont(0, 0, 16).charWidth(w), widths[w - 32]);
	}

	@Test
	public void serverSwitchesTheHost() throws Exception {
		Browser.go("about:host?asia.server.example", "THJava stand-in");
		Browser.tapText("The sample site");
		Browser.awaitPage("Sample site");
		// The next page request is addressed to the host the server named.
		assertTrue(Browser.sent("asia.server.example 0", "<mc,") != null);
	}

	@Test
	public void serverSetsTheUserAgent() throws Exception {
		Browser.go("about:agent?Mozilla/5.0 (X11; Linux x86_64)", "THJava stand-in");
		assertTrue(Browser.record("propertiesus", 1).contains("Mozilla/5.0 (X11; Linux x86_64)"));
		Browser.menu(Strings.get(31));
		List<String> labels = Browser.entries();
		// Presses the right soft key until nothing holds focus, closing the menu and any submenu;
		// the labels were read before.
		while (EventDispatcher.focused != null) {
			Browser.key(SoftKeys.rightSoftKey);
		}
		// The labels are the failure message, so a failing run shows the whole menu.
		assertTrue(labels.toString(), labels.contains(Strings.get(139)) && !labels.contains(Strings.get(138)));
	}

	@Test
	public void serverGivesTheKeyStreamItsUrl() throws Exception {
		Browser.menu(Strings.get(36), Strings.get(281));
		Browser.type("stand-in", Strings.get(281));
		Browser.await("the key stream", () -> Browser.sent("<PM 0 8 stand-in>") != null);
		assertTrue(Browser.sent("<KS 0>") != null);
		assertEquals("about:keys?" + THJava.instance.sessionKey, Settings.homeUrl);
	}

	private static void screen(final int w, int h) throws Exception {
		// Both the display rectangle and the paintable area take the new size before the display
		// is told of the change.
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		d.setDisplayRectangle(new Rectangle(0, 0, w, h));
		d.setDisplayPaintable(new Rectangle(0, 0, w, h));
		Browser.display().sizeChanged();
		// the canvas is laid out for the new size before the test goes on (a menu opened meanwhile is closed)
		Browser.await("the new size", () -> THJava.instance.getCanvas().canvasWidth == w && (ReaderCanvas.stateFlags & 4) == 0);
	}

	/** The right edge of the widest text run on the page. */
	private static int widest(Panel p) {
		int right = 0;
		for (int i = 0; i < p.children.size(); i++) {
			Object o = p.children.elementAt(i);
			// Recurses into nested panels; only TextRun children count, anything else gives 0, so
			// a panel with no text gives 0.
			right = Math.max(right, o instanceof Panel ? widest((Panel) o) : o instanceof TextRun ? ((Region) o).right : 0);
		}
		return right;
	}

	@Test
	public void pageIsLaidOutAgainWhenTheScreenTurns() throws Exception {
		screen(220, 176);
		Browser.go(Browser.sampleSite("index.html"), "Sample site");
		// The text widths reported in these tests fit twice the screen width less 12: 2 × 220 − 12
		// = 428, 2 × 176 − 12 = 340, 2 × 240 − 12 = 468.
		assertTrue(Browser.sent("<PN,220,176>\r\n<TW,428>", "/site/index.html") != null);
		// A run wider than 176 proves the first layout used the wide screen, so the narrow check
		// below means something.
		assertTrue(widest(ProtocolHandler.currentPage.root) > 176);
		Page wide = ProtocolHandler.currentPage;
		screen(176, 220);
		// Waits for a new Page object, not a repaint of the old one, and for the progress bar to
		// go.
		Browser.await("the narrow page", () -> ProtocolHandler.currentPage != wide && !ProgressBar.visible);
		assertTrue(Browser.sent("<PN,176,220>\r\n<TW,340>\r\n<RF>") != null);
		assertTrue(widest(ProtocolHandler.currentPage.root) < 176);
	}

	@Test
	public void pageIsLaidOutAgainWhenOnlyTheWidthChanges() throws Exception {
		// Only the width changes here (240 to 176); the height stays 220.
		screen(240, 220);
		Browser.go(Browser.sampleSite("index.html"), "Sample site");
		assertTrue(Browser.sent("<PN,240,220>\r\n<TW,468>", "/site/index.html") != null);
		Page wide = ProtocolHandler.currentPage;
		screen(176, 220);
		Browser.await("the narrow page", () -> ProtocolHandler.currentPage != wide && !ProgressBar.visible);
	}

	@Test
	public void lowMemoryPrunesThePageAndAsksToExit() throws Exception {
		Browser.go(Browser.sampleSite("index.html"), "Sample site");
		assertTrue(ProtocolHandler.currentPage.root.children.size() > 10);
		List<byte[]> taken = new ArrayList<byte[]>();
		try {
			// memory really runs short, below the reserve the program keeps; then its out-of-memory handler runs
			System.gc();
			// Takes 1 MiB blocks until free memory is below half the reserve; the list keeps them
			// referenced so garbage collection cannot free them.
			while (Runtime.getRuntime().freeMemory() > THJava.memoryReserve / 2) {
				taken.add(new byte[1 << 20]);
			}
			THJava.handleOutOfMemory();
			// The handler cut the page's root down to exactly 10 children.
			assertEquals(10, ProtocolHandler.currentPage.root.children.size());
			Alert alert = (Alert) Browser.current();
			assertEquals(Strings.get(57), alert.getString());
			assertEquals(Strings.get(18), Browser.commands(alert).get(0).getLabel());
		} finally {
			// Frees the blocks and puts the canvas back over the alert, so later tests run with
			// memory and on the page.
			taken.clear();
			ReaderCanvas.showScreen(THJava.instance.getCanvas());
		}
	}

	@Test
	public void clockInTheSoftKeyBarIsRepaintedEveryThirtySeconds() throws Exception {
		// with the menu open the soft-key bar stays; what its paint writes is what the screen shows
		Browser.key(SoftKeys.leftSoftKey);
		List<String> drawn = new ArrayList<String>();
		J2SEMutableImage image = new J2SEMutableImage(176, 220);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, 176, 220);
		String before = clock();
		// Paints into a 176 × 220 off-screen image through graphics that record every string
		// drawn.
		THJava.instance.getCanvas().paint(new J2SEDisplayGraphics(g, image) {
			public void drawString(String s, int x, int y, int anchor) {
				drawn.add(s);
			}
		});
		// The clock is read before and after the paint so a minute turning over in between does
		// not fail the test.
		assertTrue(drawn.toString(), drawn.contains(before) || drawn.contains(clock()));
		// Reads the emulator's private context by reflection to reach its display component and
		// listen for repaints.
		Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
		f.setAccessible(true);
		NoUiDisplayComponent screen = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
		// once the menu's own repaints are over (none for half a second), nothing but the clock's timer repaints the idle screen
		long[] last = { System.currentTimeMillis() };
		int[] repaints = new int[1];
		DisplayRepaintListener counter = new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage i) {
				repaints[0]++;
				last[0] = System.currentTimeMillis();
			}
		};
		screen.addDisplayRepaintListener(counter);
		// Waits until 500 ms pass with no repaint, so only the clock's timer can cause the next
		// one.
		Browser.await("the menu drawn", () -> System.currentTimeMillis() - last[0] > 500);
		repaints[0] = 0;
		// 31 seconds gives a 30-second timer one second of slack.
		long end = System.currentTimeMillis() + 31000;
		while (repaints[0] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		screen.removeDisplayRepaintListener(counter);
		assertTrue("repainted without input", repaints[0] > 0);
		while (EventDispatcher.focused != null) {
			Browser.key(SoftKeys.rightSoftKey);
		}
	}

	private static String clock() {
		Calendar c = Calendar.getInstance();
		// Calendar.HOUR is 0 at noon and midnight, shown as 12; hours and minutes are padded to
		// two digits, so 9:05 gives "09:05" and 0:30 gives "12:30".
		int h = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
		return (h < 10 ? "0" : "") + h + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE);
	}
}
