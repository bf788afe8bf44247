import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start page: its tabs, the history by day, favourites, deleting, feeds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartPageTest {

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	static String page(String name) {
		return new File("src/test/resources/startpage/" + name).getAbsolutePath();
	}

	/** The tab headers of the start page: History, Favorites, Feeds. */
	private static List<Category> tabs() {
		List<Category> tabs = new ArrayList<Category>();
		for (int i = 0; i < ProtocolHandler.currentPage.root.children.size(); i++) {
			Object o = ProtocolHandler.currentPage.root.children.elementAt(i);
			if (o instanceof Category) {
				tabs.add((Category) o);
			}
		}
		return tabs;
	}

	/** The pixel of the screen (Browser.screen) at a point of the page. */
	private static int pixel(Image screen, int x, int y) {
		ReaderCanvas c = Browser.midlet.getCanvas();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x - c.scrollX + c.panOffsetX, y - c.scrollY + c.panOffsetY, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Which tab headers are drawn highlighted (light at their foot) on the screen. */
	private static String highlighted() {
		Image screen = Browser.screen();
		String lit = "";
		for (Category tab : tabs()) {
			lit += (pixel(screen, tab.left + 2, tab.bottom - 2) >> 16) > 0x80 ? "+" : "-";
		}
		return lit;
	}

	/** Whether anything but white is drawn in the region on the screen. */
	private static boolean drawn(Region r) {
		Image screen = Browser.screen();
		for (int y = r.top; y <= r.bottom; y++) {
			for (int x = r.left; x <= r.right; x++) {
				if (pixel(screen, x, y) != 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	/** The day rows of the history tab, each as "label count". */
	private static List<String> days() {
		List<String> days = new ArrayList<String>();
		String count = "0";
		for (int i = 0; i < ProtocolHandler.currentPage.root.children.size(); i++) {
			Object o = ProtocolHandler.currentPage.root.children.elementAt(i);
			if (o instanceof LabelItem && ((LabelItem) o).style == 1) {
				days.add(((LabelItem) o).text + " " + count);
				count = "0";
			} else if (o instanceof LabelItem && ((LabelItem) o).state == 0) {
				count = ((LabelItem) o).text;
			}
		}
		return days;
	}

	/** Keys *, 0 and # open the start page on each tab; the chosen tab's header is the one highlighted. */
	@Test
	public void t14_tabs() throws Exception {
		Browser.key('0');
		assertTrue(THJava.startPageShown);
		InputField address = (InputField) ProtocolHandler.currentPage.root.children.elementAt(2);
		assertEquals("www.", TextFont.decodeString(address.text));
		assertEquals(3, tabs().size());
		assertEquals("-+-", highlighted());
		assertTrue(drawn(Browser.row("Tell a friend")));
		Browser.key('*');
		assertEquals("+--", highlighted());
		assertNotNull(Browser.row("Today"));
		feedsTab();
		assertEquals("--+", highlighted());
	}

	/** The history tab shows today's pages under "Today" with their count; a tap folds the day, a tap on a page opens it. */
	@Test
	public void t15_history() throws Exception {
		Browser.go(NavigationTest.page("a.html"), "Page A");
		Browser.key('*');
		int today = ProtocolHandler.store.historyItems.size();
		assertEquals("Today " + today, days().get(0));
		assertNotNull(Browser.row("Page A"));
		Browser.tap(Browser.row("Today"));
		assertNull(Browser.row("Page A"));
		Browser.tap(Browser.row("Today"));
		Browser.tap(Browser.row("Page A"));
		Browser.awaitPage("Page A");
		assertTrue(Browser.lastRequest().contains("<url,file:" + NavigationTest.page("a.html") + ">"));
	}

	/** The history is grouped by calendar day: Today, the four days before by name, then Older for the rest. */
	@Test
	public void t15_historyDays() throws Exception {
		String[] names = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long start = midnight.getTime().getTime();
		long day = 86400000L;
		long[] visits = { start + 1000, start - 1000, start - 4 * day + day / 2, start - 5 * day + day / 2, start - 40 * day };
		Vector kept = ProtocolHandler.store.historyItems;
		Vector made = new Vector();
		for (int i = 0; i < visits.length; i++) {
			Entry a = new Entry();
			a.name = "Visit " + i;
			a.value = "file:/visit" + i;
			a.timestamp = visits[i];
			made.addElement(a);
		}
		ProtocolHandler.store.historyItems = made;
		try {
			Browser.key('*');
			List<String> expected = new ArrayList<String>();
			int[] counts = { 1, 1, 0, 0, 1, 2 };
			Calendar c = Calendar.getInstance();
			for (int i = 0; i < 6; i++) {
				expected.add((i == 0 ? "Today" : i == 5 ? "Older" : names[c.get(Calendar.DAY_OF_WEEK) - 1]) + " " + counts[i]);
				c.add(Calendar.DAY_OF_MONTH, -1);
			}
			assertEquals(expected, days());
			assertNotNull(Browser.row("Visit 0"));
			assertNull(Browser.row("Visit 1"));
		} finally {
			ProtocolHandler.store.historyItems = kept;
		}
	}

	/** The page shown is added through the menu and edited in the favourites tab; the operator's favourites come from the server and open with <SID 0 id>. */
	@Test
	public void t16_favourites() throws Exception {
		Browser.go(NavigationTest.page("a.html"), "Page A");
		Browser.menu("Add to favorites");
		Form form = (Form) Browser.current();
		assertEquals("Page A", ((TextField) form.get(0)).getString());
		assertEquals("file:" + NavigationTest.page("a.html"), ((TextField) form.get(1)).getString());
		Browser.command("OK");
		Browser.key('0');
		assertNotNull(Browser.row("Page A"));
		assertTrue(Browser.records("Favorites").contains("Page A"));
		Browser.focus("Page A");
		Browser.menu("Edit favorite");
		((TextField) ((Form) Browser.current()).get(0)).setString("My page A");
		// the renamed favourite is stored and the old one removed before the start page comes back
		// to be painted: the OK is held at the favourites list, and the form is still shown
		final Thread ok = new Thread() {
			public void run() {
				Browser.command("OK");
			}
		};
		synchronized (ProtocolHandler.store.favoriteItems) {
			ok.start();
			Browser.await("the OK held", new Browser.Condition() {
				public boolean holds() {
					return ok.getState() == Thread.State.BLOCKED;
				}
			});
			assertTrue(Browser.current() instanceof Form);
		}
		ok.join();
		Browser.key('0');
		assertNull(Browser.row("Page A"));
		assertFalse(Browser.records("Favorites").contains("Page A"));
		assertEquals("file:" + NavigationTest.page("a.html"), Browser.row("My page A").url);
		assertTrue(drawn(Browser.row("My page A")));
		Browser.tap(Browser.row("My page A"));
		Browser.awaitPage("Page A");
		Browser.key('0');
		assertNotNull(Browser.row("Operator picks"));
		Browser.tap(Browser.row("Sample site"));
		Browser.awaitPage("Sample site");
		assertTrue(Browser.lastRequest().contains("<SID 0 7>"));
	}

	/** One favourite is deleted after its dialog, then all that the user added; the stored list follows, the operator's stays. */
	@Test
	public void t17_delete() throws Exception {
		Browser.go(page("news.html"), "News page");
		Browser.menu("Add to favorites");
		Browser.command("OK");
		Browser.key('0');
		Browser.focus("News page");
		Browser.menu("Delete");
		assertEquals("Delete this favorite?", Browser.dialog());
		Browser.key(SoftKeys.leftSoftKey);
		Browser.key('0');
		assertNull(Browser.row("News page"));
		assertFalse(Browser.records("Favorites").contains("News page"));
		Browser.menu("Delete all");
		assertEquals("Delete all favorites?", Browser.dialog());
		Browser.key(SoftKeys.leftSoftKey);
		Browser.key('0');
		assertEquals(1, ProtocolHandler.store.favoriteItems.size());
		assertNotNull(Browser.row("Sample site"));
		assertEquals(4, storedRecords("Favorites"));
	}

	/** A favourites list left empty (the operator's list had no entries) keeps that list's header, its title among them, in the store. */
	@Test
	public void t17_deleteToEmpty() throws Exception {
		Vector kept = ProtocolHandler.store.favoriteItems;
		ProtocolHandler.store.favoriteItems = new Vector();
		try {
			PageStore.favoritesDirty = true;
			org.microemu.MIDletBridge.getMIDletAccess(Browser.midlet).pauseApp();
			assertEquals("Operator picks", Browser.record("Favorites", 3));
		} finally {
			ProtocolHandler.store.favoriteItems = kept;
			PageStore.favoritesDirty = true;
		}
	}

	private static int storedRecords(String name) throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	/**
	 * A page's feed is in the menu; its page offers to subscribe; the feeds tab lists it and
	 * reads it with <nr>; after a restart the first request sends the list (<LR>); deleting it sends
	 * <RR>, as for a feed that no longer reads (the server's status 1 after the restart).
	 */
	@Test
	public void t18_feeds() throws Exception {
		String feed = "file:" + page("feed.xml");
		Browser.go(page("news.html"), "News page");
		Browser.menu("Go to", "Page feeds");
		Browser.key(-5);
		Browser.awaitPage("Test feed");
		assertEquals(3, THJava.subscribeButton.state);
		assertEquals("Subscribe", TextFont.decodeString(THJava.subscribeButton.text));
		Browser.tap(THJava.subscribeButton);
		Form form = (Form) Browser.current();
		assertEquals("Subscribe", form.getTitle());
		assertEquals(feed, ((TextField) form.get(1)).getString());
		Browser.command("OK");
		feedsTab();
		Browser.tap(Browser.row("Test feed"));
		Browser.awaitPage("Test feed");
		assertTrue(Browser.lastRequest().contains("<nr>\r\n<url," + feed + ">"));
		assertEquals(0, THJava.subscribeButton.state);
		File gone = File.createTempFile("feed", ".xml");
		String xml = new String(java.nio.file.Files.readAllBytes(new File(page("feed.xml")).toPath()), "UTF-8");
		java.nio.file.Files.write(gone.toPath(), xml.replace("Test feed", "Old feed").getBytes("UTF-8"));
		Browser.go(gone.getPath(), "Old feed");
		Browser.tap(THJava.subscribeButton);
		Browser.command("OK");
		gone.delete();
		restart();
		feedsTab();
		Browser.tap(Browser.row("Test feed"));
		Browser.awaitPage("Test feed");
		String query = "";
		for (String request : proxy.Server.received) {
			query = request.startsWith("us.server.example 5") ? request : query;
		}
		assertTrue(query.matches("(?s).*<LR \\(\\d+\\)" + java.util.regex.Pattern.quote("file:" + gone.getPath()) + " \\(\\d+\\)"
				+ java.util.regex.Pattern.quote(feed) + ">.*"));
		feedsTab();
		Browser.focus("Test feed");
		Browser.menu("Delete");
		assertEquals("Delete this feed?", Browser.dialog());
		Browser.key(SoftKeys.leftSoftKey);
		assertTrue(Browser.lastRequest().contains("<RR " + feed + " >"));
		Browser.focus("Old feed");
		Browser.menu("Delete");
		Browser.awaitDialog();
		Browser.key(SoftKeys.leftSoftKey);
		assertEquals(0, ProtocolHandler.store.feedItems.size());
		Browser.awaitSent("<RR file:" + gone.getPath() + " >");
	}

	/** Key # alone: after a second the feeds tab opens. */
	private static void feedsTab() throws Exception {
		Browser.key('#');
		Browser.await("the feeds tab", new Browser.Condition() {
			public boolean holds() {
				return THJava.startPageShown && Category.activePanel != null && Category.activePanel.mode == 1 && !Category.stateChanged;
			}
		});
		Browser.settle();
	}

	/**
	 * Closes the browser as the platform does (stores saved, <QT> said) and has it start again; a
	 * phone that has its texts and favourites shows its start page without asking the server.
	 */
	private static void restart() throws Exception {
		Browser.midlet.destroyApp(true);
		new Thread(Browser.midlet).start();
		Browser.await("the start page", new Browser.Condition() {
			public boolean holds() {
				return THJava.startPageShown && Browser.loaded();
			}
		});
	}
}
