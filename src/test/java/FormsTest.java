import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Filling in a form of the stand-in's sample site: fields, boxes, lists, and sending it. */
public class FormsTest {

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	@Before
	public void open() throws Exception {
		Browser.go(Browser.sampleSite("index.html"), "Sample site");
		Browser.awaitSent("/site/index.html");
	}

	/** The n-th region of this kind on the page. */
	static Region nth(Class<?> kind, int n) {
		for (int i = 0; i < ProtocolHandler.currentPage.root.children.size(); i++) {
			Object o = ProtocolHandler.currentPage.root.children.elementAt(i);
			// n counts down only on regions of the matching kind, so n is the zero-based index
			// among regions of that kind.
			if (kind.isInstance(o) && n-- == 0) {
				return (Region) o;
			}
		}
		throw new AssertionError("no " + kind.getName() + " on the page");
	}

	/** The colour of the middle of the region on screen. */
	static int middle(Region r) {
		ReaderCanvas c = Browser.midlet.getCanvas();
		// Page coordinates less the canvas scroll and the owner's offset give the screen position.
		return Browser.pixel((r.left + r.right) / 2 - c.scrollX, (r.top + r.bottom) / 2 - r.owner.getOffsetY() - c.scrollY);
	}

	@Test
	public void typesIntoFields() throws Exception {
		InputField name = (InputField) nth(InputField.class, 0);
		Browser.tapOn(name);
		assertEquals("Edit", ((TextBox) Browser.current()).getTitle());
		Browser.type("Ann Lee", "OK");
		assertEquals("Ann Lee", TextFont.decodeString(name.text));
		// 7 is the length of "Ann Lee", as the change is sent in the form <tf,length,text>.
		Browser.awaitSent("<tf,7,Ann Lee>");

		// a password goes over a secure connection: here through the server's encryption (the
		// stand-in has no https of its own)
		Browser.viaServer();
		InputField secret = (InputField) nth(InputField.class, 1);
		Browser.tapOn(secret);
		assertEquals(TextField.PASSWORD, ((TextBox) Browser.current()).getConstraints());
		Browser.type("pw12", "OK");
		assertEquals("pw12", TextFont.decodeString(secret.text));
		// Sent through the server, the request's first line names the server host.
		assertTrue(Browser.awaitSent("<tf,4,pw12>").startsWith("us.server.example 3\n"));
	}

	@Test
	public void editsFieldsWithALimit() throws Exception {
		String site = Browser.site(false, ex -> Browser.answer(ex, "<title>Limits</title><form><p><input name=\"a\" maxlength=\"4\" value=\"abcdef\"></p>"
				+ "<p><input name=\"b\" maxlength=\"4\" value=\"\u00e4\u00f6\u00fc\"></p></form>"));
		Browser.go(site + "/", "Limits");
		// a value longer than the field's limit is cut to it
		Browser.tapOn(nth(InputField.class, 0));
		assertEquals("abcd", ((TextBox) Browser.current()).getString());
		Browser.command("Back");
		// three letters of two bytes each fit a limit of four
		Browser.tapOn(nth(InputField.class, 1));
		assertEquals("\u00e4\u00f6\u00fc", ((TextBox) Browser.current()).getString());
	}

	@Test
	public void ticksBoxes() throws Exception {
		Region news = nth(CheckBox.class, 0), small = nth(CheckBox.class, 2), large = nth(CheckBox.class, 3);
		Browser.tapOn(news);
		// A ticked box is black in the middle; an empty one is white.
		assertEquals(0x000000, middle(news));
		Browser.awaitSent("<mc,");
		Browser.tapOn(large);
		Browser.awaitSent("<mc,");
		assertTrue(middle(large) != 0xFFFFFF && middle(small) == 0xFFFFFF);
		Browser.tapOn(news);
		// A second tap clears the tick.
		assertEquals(0xFFFFFF, middle(news));
	}

	@Test
	public void choosesFromLists() throws Exception {
		SelectField colour = (SelectField) nth(SelectField.class, 0);
		Browser.tapOn(colour);
		assertEquals(java.util.Arrays.asList("red", "green", "blue"), Browser.rows());
		// From green, which is chosen by default (the sent form reports colour = green), one step
		// lands on blue, index 2, as <lm,2> shows.
		Browser.key(-2);
		Browser.key(-5);
		assertEquals("blue", colour.entries.elementAt(colour.index));
		Browser.awaitSent("<lm,2>");
	}

	/** A long list opens with its chosen option, the last, in view. */
	@Test
	public void opensLongListAtChoice() throws Exception {
		Browser.go(new java.io.File("src/test/resources/forms/days.html").getAbsolutePath(), "Days");
		Browser.tapOn(nth(SelectField.class, 0));
		// The selected row is Day 30, the last option.
		assertEquals("Day 30", Browser.rows().get(field("selectedIndex")));
		int rows = field("visibleRows");
		// More than two rows fit but not all 30, so the list has to scroll to show the choice.
		assertTrue(rows > 2 && rows < 30);
		// topIndex + visibleRows past 29 means the last row, index 29, is in view.
		assertTrue(field("topIndex") + rows > 29);
		Browser.key(SoftKeys.rightSoftKey);
	}

	/** A private int field of the list shown. */
	private static int field(String name) throws Exception {
		java.lang.reflect.Field f = ListScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// The field is read from ReaderCanvas.overlay, so the list must be open when this is
		// called.
		return f.getInt(ReaderCanvas.overlay);
	}

	@Test
	public void sendsTheForm() throws Exception {
		Browser.tapOn(nth(CheckBox.class, 0));
		Browser.awaitSent("<mc,");
		Browser.tapOn(nth(InputField.class, 0));
		Browser.type("Ann", "OK");
		Browser.tapOn(nth(PushButton.class, 0));
		Browser.awaitPage("Sent");
		// The page text is passed as the message, so a mismatch shows what was sent. The secret is
		// empty because this test typed none.
		assertTrue(Browser.pageText(), Browser.pageText().startsWith("The form was sent by POST:\n- name = Ann\n- secret =\n- colour = green\n- fruit = a\n- news = yes\n"));
	}
}
