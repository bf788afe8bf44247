/*
 * Tests the Page menu's find and image-size tools on a local page that each test opens afresh,
 * after the terms are accepted once for the class. Find sends the typed word to the server, then
 * waits for the page to come back scrolled to the match and checks that row for yellow marking.
 * The image test checks that the tool refuses when no image is focused, then moves focus to the
 * photo and picks a size from the offered list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Page menu's find on the page and image sizes. */
public class PageToolsTest {

	static final String PAGE = new File("src/test/resources/tools/page.html").getAbsolutePath();

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	@Before
	public void open() throws Exception {
		Browser.go(PAGE, "Tools");
	}

	@Test
	public void findsOnThePage() throws Exception {
		Browser.menu("Page", "Find");
		TextBox box = (TextBox) Browser.current();
		assertEquals("Find in page", box.getTitle());
		assertEquals("file:" + PAGE, box.getString());
		// An empty term is not sent: the same box stays on screen.
		Browser.type("", "Find");
		assertSame(box, Browser.current());
		Browser.type("needle", "Find");
		Browser.awaitSent("<PM 0 6 needle>");
		// the page again, scrolled to the sentence, "needle" marked in yellow
		final int[] y = new int[1];
		// The array lets the condition hand the screen row it found to the pixel count below.
		Browser.await("the sentence on screen", new Browser.Condition() {
			public boolean holds() {
				ReaderCanvas c = Browser.midlet.getCanvas();
				Region run = Browser.run("A sentence with a needle in it.");
				// Page coordinates become screen rows by taking off the panel's offset and the
				// scroll.
				y[0] = (run.top + run.bottom) / 2 - run.owner.getOffsetY() - c.scrollY;
				// The page must have finished loading and the row must lie above the soft key bar.
				return !THJava.session.isStarted && y[0] > 0 && y[0] < SoftKeys.barY;
			}
		});
		int yellow = 0;
		for (int rgb : Browser.screenRow(y[0])) {
			yellow += rgb == 0xFFFF00 ? 1 : 0;
		}
		// Counting pixels above a small threshold allows for wherever the word falls in the row.
		assertTrue(yellow > 5);
	}

	@Test
	public void showsTheImageAtAChosenSize() throws Exception {
		Browser.menu("Page", "Image");
		assertEquals("There is no image here.", Browser.dialog());
		Browser.key(SoftKeys.leftSoftKey);

		// the cursor onto the photo
		for (int i = 0; i < 3; i++) {
			Browser.key(-1);
		}
		Browser.menu("Page", "Image");
		assertEquals(java.util.Arrays.asList("Original size", "Fit screen", "Fit width", "Fit height"), Browser.rows());
		Browser.key(-2);
		Browser.key(-2);
		Browser.key(-5);
		// The chosen size goes out in the request before the image page itself arrives.
		Browser.awaitSent(",176,0>");
		Browser.awaitPage("file:" + new File("src/test/resources/tools/photo.png").getAbsolutePath());
		ImageItem photo = (ImageItem) ProtocolHandler.currentPage.root.children.lastElement();
		assertEquals(176, photo.getWidth());
		assertEquals(117, photo.getHeight());
	}
}
