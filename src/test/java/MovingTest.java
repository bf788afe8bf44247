import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving around a page: the cursor from link to link, a frame's own scrolling, paging, dragging, a page opened at a place. */
public class MovingTest {

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	/** The page row at the top of the screen. */
	static int top() {
		ReaderCanvas c = Browser.midlet.getCanvas();
		return c.scrollY - c.panOffsetY;
	}

	/** The text of the focused link, after checking that the screen shows it outlined in blue. */
	static String focused() {
		ReaderCanvas c = Browser.midlet.getCanvas();
		TextRun link = (TextRun) ReaderCanvas.focusedItem;
		// The pixel one row above the link's top is where the outline is drawn.
		assertEquals(0x0055CC, Browser.pixel((link.left + link.right) / 2 - c.scrollX, link.top - 1 - link.owner.getOffsetY() - c.scrollY));
		return TextFont.decodeString(link.text);
	}

	/** Presses and releases a key twice, quickly. */
	private static void twice(int key) {
		// The key is not settled between presses, so the two count as one quick double press.
		for (int i = 0; i < 2; i++) {
			Browser.display().keyPressed(key);
			Browser.display().keyReleased(key);
		}
		Browser.settle();
	}

	@Test
	public void movesAroundThePage() throws Exception {
		String page = new File("src/test/resources/move/long.html").getAbsolutePath();
		Browser.go(page, "Long page");
		// 8 then 8 quickly shows the end of the page, 2 then 2 its top
		twice('8');
		Region end = Browser.run("The end");
		// The end's bottom above SoftKeys.barY means it is visible above the soft key bar.
		assertTrue(end.bottom - top() < SoftKeys.barY);
		twice('2');
		assertEquals(0, top());
		// Four presses end on the second link and a fifth on the first, so each press moves by one
		// link.
		for (int i = 0; i < 4; i++) {
			Browser.key(-1);
		}
		assertEquals("Second link of the page", focused());
		Browser.key(-1);
		assertEquals("First link of the page", focused());

		// a tap on the frame, and the arrows scroll its rows instead of the page; another tap lets go
		Panel frame = (Panel) Browser.run("Frame row 1").owner;
		Browser.tap(88, frame.top + 10);
		Browser.key(-2);
		Browser.key(-2);
		// Two steps scroll the frame's rows 36 pixels while the page stays at its top.
		assertEquals(36, frame.bounds.top - frame.top);
		assertEquals(0, top());
		Browser.tap(88, frame.top + 10);
		// its scroll bar follows a finger too
		Scrollbar bar = frame.verticalScrollbar;
		int y = bar.thumb.top + 4;
		Browser.display().pointerPressed(bar.left + 4, y);
		Browser.display().pointerDragged(bar.left + 4, y + 10);
		Browser.display().pointerDragged(bar.left + 4, y + 20);
		Browser.display().pointerReleased(bar.left + 4, y + 20);
		Browser.settle();
		// Dragging the thumb 20 pixels scrolls the frame past the 36 the keys reached.
		assertTrue(frame.bounds.top - frame.top > 36);

		// 8 pages down by three quarters of the screen; the page follows a finger
		Browser.key('8');
		// 165 is three quarters of 220: 220 * 3 / 4 = 165.
		assertEquals(165, top());
		Browser.display().pointerPressed(100, 150);
		Browser.display().pointerDragged(100, 120);
		Browser.display().pointerReleased(100, 120);
		Browser.settle();
		// A finger dragged up 30 pixels moves the page 30 rows on: 165 + 30 = 195.
		assertEquals(195, top());

		// an address with #ten opens the page at that place
		Browser.go(page + "#ten", "Long page");
		Region line = Browser.run("Line 10 of the page.");
		// The target line must sit within the first 40 rows of the screen.
		assertTrue(top() > 200 && line.top - top() >= 0 && line.top - top() < 40);

		// a frame scrolled by two steps, let go with the cursor beside its foot: down leaves the
		// frame, which has no link, for the link just below it
		Browser.go(new File("src/test/resources/move/below.html").getAbsolutePath(), "Frame above a link");
		frame = (Panel) Browser.run("Frame row 1").owner;
		Browser.tap(88, frame.top + 10);
		Browser.key(-2);
		Browser.key(-2);
		// The tap 2 pixels to the right of the frame, near its foot, lets go of the frame and
		// leaves the cursor there.
		Browser.tap(frame.right + 2, frame.bottom - 12);
		Browser.key(-2);
		assertEquals("A link below the frame", focused());
	}
}
