import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The session: the licence terms on the first run, the start, quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

	/** The terms dialog over the splash; Accept stores the accepted bit and sends the held request. */
	@Test
	public void t1_acceptTerms() throws Exception {
		Browser.start();
		assertTrue(Browser.dialog().startsWith("THJava stand-in proxy."));
		assertNotNull(Browser.midlet.getCanvas().splashImage);
		assertEquals("Accept", Dialog.current.leftLabel);
		assertEquals("Exit", Dialog.current.rightLabel);
		// Before Accept, the held request ends in <EU>.
		assertTrue(Browser.lastRequest().endsWith("<EU>\r\n"));
		Browser.key(SoftKeys.leftSoftKey);
		Browser.awaitPage("THJava stand-in");
		assertTrue(Browser.lastRequest().contains("<MA 0>"));
		// Bit 0 of the stored layout flags is the accepted bit.
		assertEquals(1, storedLayoutFlags() & 1);
	}

	/** The first query, the session id, then the first page with "Menu" on the left soft key. */
	@Test
	public void t2_start() throws Exception {
		Browser.startAccepted();
		String query = proxy.Server.received.get(0);
		assertTrue(query.startsWith("us.server.example 5\n"));
		assertTrue(query.contains("<TW,340>\r\n"));
		assertEquals("S0001guest", Browser.midlet.sessionKey);
		assertNull(Browser.midlet.getCanvas().splashImage);
		assertEquals("THJava stand-in", ProtocolHandler.currentPage.getTitle());
		assertEquals("Menu", EventDispatcher.navigator.leftLabel);
	}

	/** Pausing saves history and favourites; Exit says <QT> to the server, saves again and closes. */
	@Test
	public void t3_quit() throws Exception {
		Browser.startAccepted();
		Browser.go(NavigationTest.page("a.html"), "Page A");
		Browser.menu("Add to favorites");
		Browser.command("OK");
		MIDletBridge.getMIDletAccess(Browser.midlet).pauseApp();
		// Only pauseApp has run so far, so these records show that pausing alone saves.
		assertTrue(Browser.records("History").contains("file:" + NavigationTest.page("a.html")));
		assertTrue(Browser.records("Favorites").contains("Page A"));
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		Browser.menu("Exit");
		Browser.awaitClosed();
		assertTrue(Browser.lastRequest().contains("<QT>"));
		assertTrue(Browser.records("History").contains("file:" + NavigationTest.page("b.html")));
		// After Exit, the accepted bit is still stored.
		assertEquals(1, storedLayoutFlags() & 1);
	}

	/** The layout flags in the stored settings ("propertiesus", as Settings.save writes them). */
	static int storedLayoutFlags() throws Exception {
		RecordStore store = RecordStore.openRecordStore("propertiesus", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Skipped: an int, a byte, two ints and three longs, as Settings.save writes them. Any
		// change to that layout must be mirrored here.
		in.skipBytes(4 + 1 + 4 + 4 + 3 * 8);
		// Six pairs of an int and a UTF string come before the flags byte.
		for (int i = 0; i < 6; i++) {
			in.readInt();
			in.readUTF();
		}
		return in.readByte();
	}
}
