import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The server's services: the search bar and its providers, inviting a friend, the server's menu entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	/** The start page's search field (a InputField of mode 6) or its button (the LabelItem of style 4). */
	private static Region search(boolean button) {
		for (int i = 0; i < ProtocolHandler.currentPage.root.children.size(); i++) {
			Object o = ProtocolHandler.currentPage.root.children.elementAt(i);
			// The field and the button are told apart only by the InputField's mode and the
			// LabelItem's style.
			if (button ? o instanceof LabelItem && ((LabelItem) o).style == 4 : o instanceof InputField && ((InputField) o).mode == 6) {
				return (Region) o;
			}
		}
		throw new AssertionError("no search " + (button ? "button" : "field"));
	}

	/** Words typed in the search bar go out as <GS id len words>; the button's menu picks the provider, which is stored. */
	@Test
	public void t06_search() throws Exception {
		Browser.key('*');
		Browser.tap(search(false));
		Browser.type("picture", "OK");
		Browser.awaitPage("Search: picture");
		// In "<GS 1 7 picture>", 7 is the length of "picture", and 1 is the provider used before
		// any pick.
		assertTrue(Browser.lastRequest().contains("<GS 1 7 picture>"));
		Browser.key('*');
		Browser.tap(search(true));
		assertEquals(Arrays.asList("Site search", "Site titles"), Browser.entries());
		Browser.key(-2);
		// Down, then select, picks the second entry, "Site titles". The next request carries
		// provider 2.
		Browser.key(-5);
		Browser.tap(search(false));
		Browser.type("second", "OK");
		Browser.awaitPage("Search: second");
		assertTrue(Browser.lastRequest().contains("<GS 2 6 second>"));
		assertTrue(Browser.pageText().contains("in the title"));
		// Pausing writes the stores. The stored choice is the picked entry's place counted from 0,
		// so it is "1" for provider 2.
		MIDletBridge.getMIDletAccess(Browser.midlet).pauseApp();
		assertEquals("1", Browser.record("sbarRec", 2));
	}

	/** The invitation form checks the addresses, then sends <SM ..> to the server and the SMS through the phone. */
	@Test
	public void t19_invite() throws Exception {
		Browser.key('*');
		Browser.focus("Tell a friend");
		Browser.key(-5);
		Form form = (Form) Browser.current();
		assertEquals("Tell a friend", form.getTitle());
		((TextField) form.get(0)).setString("me");
		Browser.command("Send");
		assertEquals("Invalid e-mail address: me", ((Alert) Browser.current()).getString());
		// The alert goes by itself; the form must be back before its fields are filled again.
		Browser.await("the form again", new Browser.Condition() {
			public boolean holds() {
				return Browser.current() instanceof Form;
			}
		});
		form = (Form) Browser.current();
		((TextField) form.get(0)).setString("me@example.com");
		((TextField) form.get(1)).setString("friend@example.org");
		((TextField) form.get(2)).setString("5550100");
		Browser.command("Send");
		assertTrue(Browser.dialog().startsWith("Your invitation was sent to friend@example.org"));
		assertTrue(Browser.lastRequest().contains("<SM friend@example.org me@example.com 5550100   >"));
		Browser.await("the SMS", new Browser.Condition() {
			public boolean holds() {
				return org.microemu.cldc.sms.Connection.sent.size() == 1;
			}
		});
		String[] sms = (String[]) org.microemu.cldc.sms.Connection.sent.get(0);
		assertEquals("5550100", sms[0]);
		// The SMS body is the fixed string 211, not anything typed in the form.
		assertEquals(Strings.get(211), sms[1]);
		closeDialog();
	}

	private static void closeDialog() throws Exception {
		Browser.key(SoftKeys.leftSoftKey);
		Browser.await("the dialog closed", new Browser.Condition() {
			public boolean holds() {
				return ReaderCanvas.overlay == null;
			}
		});
	}

	/** The server's menu entries (tag 85, kept in "menuadv") open their pages with <SID 1 sid>; one saves the page shown as a favourite. */
	@Test
	public void t31_serverMenu() throws Exception {
		assertTrue(Browser.records("menuadv").contains("More pages"));
		Browser.menu("More pages", "Second page");
		Browser.awaitPage("Second page");
		assertTrue(Browser.lastRequest().contains("<SID 1 14>\r\n<url,"));
		Browser.menu("Save to favourites");
		assertEquals("Added Second page to your favourites.", Browser.dialog());
		Entry saved = (Entry) ProtocolHandler.store.favoriteItems.lastElement();
		assertEquals("Second page", saved.name);
		assertEquals(ProtocolHandler.currentPage.getUrl(), saved.value);
		closeDialog();
	}

	/** Menu data whose first entry fails to parse (a child count no list has) does not stop the menu from opening. */
	@Test
	public void t31_serverMenuBroken() throws Exception {
		// The test passes if opening the menu throws nothing after this broken first entry.
		MenuRecord.persistRecords(new byte[] { 0, 0, 0, 9, -127, -126, -127, 'M', -127, 'u', -127, 8, 0, 0, 0, -128 }, false);
		Browser.menu(Strings.get(31));
	}
}
