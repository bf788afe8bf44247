import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the page hands to the phone: numbers to call or text, mail, media and documents to open. */
public class PhoneTest {

	static final String DIR = new File("src/test/resources/phone").getAbsolutePath();
	static final String NUMBER = "01234 567890\u0000+441234567890";

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	@Before
	public void open() throws Exception {
		Browser.go(DIR + "/page.html", "Contacts");
	}

	static void awaitRequested(final String url) throws Exception {
		Browser.await("the phone asked to open " + url, new Browser.Condition() {
			public boolean holds() {
				return Browser.requested.contains(url);
			}
		});
	}

	@Test
	public void callsOrTextsANumber() throws Exception {
		Browser.tapText(NUMBER);
		assertEquals(java.util.Arrays.asList("Call", "Send SMS"), Browser.rows());
		Browser.key(-5);
		awaitRequested("tel:+441234567890");

		Browser.tapText(NUMBER);
		Browser.key(-2);
		Browser.key(-5);
		Form form = (Form) Browser.current();
		assertEquals("Send SMS", form.getTitle());
		assertEquals("+441234567890", ((TextField) form.get(0)).getString());
		((TextField) form.get(1)).setString("Hello there");
		Browser.command("Send");
		Browser.await("the text sent", new Browser.Condition() {
			public boolean holds() {
				return org.microemu.cldc.sms.Connection.sent.size() == 1;
			}
		});
		assertArrayEquals(new String[] { "+441234567890", "Hello there" }, org.microemu.cldc.sms.Connection.sent.get(0));
		assertTrue(Browser.current() instanceof ReaderCanvas);
	}

	@Test
	public void handsLinksToThePhone() throws Exception {
		Browser.tapText("Write to us");
		awaitRequested("mailto:info@example.org");
		Browser.tapText("Our song");
		awaitRequested("file:" + DIR + "/song.mp3");

		Browser.tapText("Our leaflet");
		assertEquals("Cannot show this content: file:" + DIR + "/leaflet.pdf\nOpen it in the phone's browser? THJava will close.", Browser.dialog());
		Browser.key(SoftKeys.leftSoftKey);
		awaitRequested("file:" + DIR + "/leaflet.pdf");
		assertEquals("Contacts", ProtocolHandler.currentPage.getTitle());
	}
}
