import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The clipboard of the text boxes: copy, cut and paste, kept in its record store from one run to the next. */
public class ClipboardTest {

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	/** Moves the caret of the text box shown, as the phone's arrow keys do. */
	static void caret(int at) throws Exception {
		Method m = TextBox.class.getDeclaredMethod("setCaretPosition", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(Browser.current(), new Object[] { new Integer(at) });
	}

	@Test
	public void copiesCutsAndPastes() throws Exception {
		// what the last run left in the clipboard
		RecordStore store = RecordStore.openRecordStore("Clipboard", true);
		// 8 is the byte length of "last run" in UTF-8. The list later shows this record as row 0,
		// ahead of everything copied in this run.
		store.addRecord("last run".getBytes("UTF-8"), 0, 8);
		store.closeRecordStore();

		TextBox box = Browser.addressBox();
		box.setString("www.example.org");
		Browser.command("Copy All");
		box.setString("see ");
		Browser.command("Paste Latest");
		assertEquals("see www.example.org", box.getString());
		// Mark at 0 and Cut at 4 remove the first four characters, "see ", which become the newest
		// clipboard entry.
		caret(0);
		Browser.command("Mark");
		caret(4);
		Browser.command("Cut");
		assertEquals("www.example.org", box.getString());

		Browser.command("Paste-Clipboard");
		List clipboard = (List) Browser.current();
		assertEquals("Clipboard", clipboard.getTitle());
		assertEquals(3, clipboard.size());
		assertEquals("last run", clipboard.getString(0));
		assertEquals("see ", clipboard.getString(2));
		// The first row is chosen, so the earlier run's text lands after the box's text.
		Browser.key(-5);
		assertEquals("www.example.orglast run", box.getString());

		// text edited to another length since the mark: Cut stores nothing, so it removes nothing
		caret(0);
		Browser.command("Mark");
		box.setString("www.example.org");
		caret(4);
		Browser.command("Cut");
		assertEquals("www.example.org", box.getString());

		// leaving the browser keeps the clipboard for the next run
		Browser.command("Back");
		Browser.menu("Exit");
		Browser.awaitClosed();
		// Record ids start at 1: record 1 holds the earlier run's text, and records 2 and 3 hold
		// this run's copy and cut, in that order.
		store = MIDletBridge.getMicroEmulator().getRecordStoreManager().openRecordStore("Clipboard", false);
		// There are three records, not four, because the second Cut added nothing.
		assertEquals(3, store.getNumRecords());
		assertEquals("www.example.org", new String(store.getRecord(2), "UTF-8"));
		assertEquals("see ", new String(store.getRecord(3), "UTF-8"));
	}
}
