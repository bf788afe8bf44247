import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Going to pages: Go to URL, links, Back, Forward, Refresh, Stop, pop-up windows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {

	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	static String page(String name) {
		return new File("src/test/resources/navigation/" + name).getAbsolutePath();
	}

	static File write(File file, String html) throws Exception {
		Files.write(file.toPath(), html.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void goToUrl() throws Exception {
		assertEquals("Go to URL", Browser.addressBox().getTitle());
		Browser.type(page("a.html"), "OK");
		Browser.awaitPage("Page A");
		// The typed path is kept with the file: scheme added.
		assertEquals("file:" + page("a.html"), ProtocolHandler.currentPage.getUrl());
		assertTrue(Browser.pageText().startsWith("This is page A.\nTo page B\n"));
		// The newest history entry is at index 0.
		Entry last = (Entry) ProtocolHandler.store.historyItems.elementAt(0);
		assertEquals("Page A", last.name);
		assertEquals("file:" + page("a.html"), last.value);
		// the address picked from the history list goes into the box
		Browser.addressBox();
		Browser.command("History");
		Browser.key(SoftKeys.leftSoftKey);
		Browser.await("the address box", new Browser.Condition() {
			public boolean holds() {
				return Browser.current() instanceof TextBox;
			}
		});
		assertEquals("file:" + page("a.html"), ((TextBox) Browser.current()).getString());
		Browser.command("OK");
		Browser.awaitPage("Page A");
	}

	@Test
	public void followLink() throws Exception {
		Browser.go(page("a.html"), "Page A");
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		// A link click goes to the server as an <mc,...> command.
		assertTrue(Browser.lastRequest().contains("<mc,"));
	}

	/** A short press goes back from the cache; a new link from there; a long press lists the recent pages. */
	@Test
	public void back() throws Exception {
		Browser.go(page("a.html"), "Page A");
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		int asked = proxy.Server.received.size();
		Browser.key(SoftKeys.rightSoftKey);
		Browser.awaitPage("Page A");
		// No new request was received: Back took Page A from the cache.
		assertEquals(asked, proxy.Server.received.size());
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		// Held for 1200 ms, the key lists the recent pages, newest first.
		Browser.hold(SoftKeys.rightSoftKey, 1200);
		assertEquals("Page B", Browser.entries().get(0));
		assertEquals("Page A", Browser.entries().get(1));
		assertTrue(Browser.entries().contains("More..."));
		Browser.choose("Page A");
		Browser.awaitPage("Page A");
	}

	@Test
	public void forward() throws Exception {
		Browser.go(page("a.html"), "Page A");
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		Browser.key(SoftKeys.rightSoftKey);
		Browser.awaitPage("Page A");
		// Key 9 goes forward to Page B.
		Browser.key('9');
		Browser.awaitPage("Page B");
	}

	@Test
	public void reload() throws Exception {
		File file = write(File.createTempFile("reload", ".html"), "<title>Changing</title><p>First text</p>");
		Browser.go(file.getPath(), "Changing");
		// The file changes after the first load, so only a real reload shows the second text.
		write(file, "<title>Changing</title><p>Second text</p>");
		Browser.menu("Page", "Refresh");
		Browser.await("the page again", new Browser.Condition() {
			public boolean holds() {
				return Browser.pageText().equals("Second text\n");
			}
		});
		// The refresh request carries <RF>.
		assertTrue(Browser.lastRequest().contains("<RF>"));
	}

	/** A pop-up window (a link with target=_blank) is closed with the right soft key. */
	@Test
	public void popup() throws Exception {
		Browser.go(page("a.html"), "Page A");
		Browser.tapText("Pop-up C");
		Browser.awaitPage("Page C");
		// windowState is 1 while the pop-up is open, and the right soft key then reads Close
		// instead of Back.
		assertEquals(1, THJava.windowState);
		assertEquals("Close", EventDispatcher.navigator.rightLabel);
		Browser.key(SoftKeys.rightSoftKey);
		Browser.awaitPage("Page A");
		// Closing the pop-up is sent as <CN 0>.
		assertTrue(Browser.lastRequest().contains("<CN 0>"));
		assertEquals("Back", EventDispatcher.navigator.rightLabel);
	}

	@Test
	public void missingPage() throws Exception {
		Browser.go(page("missing.html"), "Error");
		assertTrue(Browser.pageText().startsWith("Cannot open\nfile:"));
	}

	/** A page longer than one compressed section (Huffman codes, then tag 41 and raw commands) is shown to its end. */
	@Test
	public void longCompressedPage() throws Exception {
		StringBuffer html = new StringBuffer("<title>Long</title><p>");
		// 3000 words make the page longer than one compressed section.
		for (int i = 0; i < 3000; i++) {
			html.append("word").append(i).append(' ');
		}
		Browser.go(write(File.createTempFile("long", ".html"), html.append("The end.</p>").toString()).getPath(), "Long");
		assertTrue(Browser.pageText().endsWith("word2999\nThe end.\n"));
	}

	/**
	 * sendPage: before the terms are accepted only <EU> goes, the held start-up tail (light mode: <HP>
	 * first) after; each request asks for the display texts (<LN 1 3 0>) until they come; a click on
	 * a page taken from the cache is sent with <FB page last> and the state of the page's fields.
	 */
	@Test
	public void requestWrapping() throws Exception {
		// Index 1 is the first request after the terms were accepted. Its <DD ...> line is dropped
		// before comparing.
		assertEquals("<UI S0001guest>\r\n<HP>\r\n<LN 1 3 0>\r\n<EU>\r\n", text(proxy.Server.received.get(1)).replaceFirst("<DD [^>]*>\r\n", ""));
		// The next request no longer asks <LN 1 3 0>, because the display texts have come.
		assertTrue(text(proxy.Server.received.get(2)).startsWith("<UI S0001guest>\r\n<HP>\r\n<MA 0>\r\n"));
		Browser.go(page("form.html"), "Form");
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		Browser.key(SoftKeys.rightSoftKey);
		Browser.awaitPage("Form");
		Browser.tapText("To page B");
		Browser.awaitPage("Page B");
		String sent = text(Browser.lastRequest());
		// Form was taken from the cache, so the click starts with <FB previous current> and
		// carries the field state <tf,5,hello>.
		assertTrue(sent, sent.matches("<UI S0001guest>\r\n<FB " + (THJava.currentPage - 1) + " " + THJava.currentPage
				+ ">\r\n<XY[^>]*>\r\n<mc,[^>]*>\r\n<tf,5,hello>\r\n<XY[^>]*>\r\n<mc,[^>]*>\r\n"));
	}

	private static String text(String request) {
		// This drops the first line (host and number, as in "us.server.example 5") and keeps the
		// commands.
		return request.substring(request.indexOf('\n') + 1);
	}

	/**
	 * Stop, offered while a page loads once the server has sent the default fonts, the display
	 * texts and a favourite: the request ends, the soft key is Back again, the page stays.
	 */
	@Test
	public void stop() throws Exception {
		Browser.go(page("a.html"), "Page A");
		// a page that comes only once Stop is chosen
		final ServerSocket slow = new ServerSocket(0);
		final CountDownLatch stopped = new CountDownLatch(1);
		Thread site = new Thread() {
			public void run() {
				try {
					Socket s = slow.accept();
					// The answer waits on the latch, so the request is still open when Stop is
					// chosen.
					stopped.await();
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<title>Slow</title>".getBytes());
					s.close();
				} catch (Exception e) {
				}
			}
		};
		site.start();
		Browser.addressBox();
		Browser.type("http://localhost:" + slow.getLocalPort() + "/", "OK");
		// Stop is on the right soft key only while the page loads.
		Browser.await("Stop", new Browser.Condition() {
			public boolean holds() {
				return "Stop".equals(EventDispatcher.navigator.rightLabel);
			}
		});
		Browser.key(SoftKeys.rightSoftKey);
		assertEquals("Back", EventDispatcher.navigator.rightLabel);
		assertFalse(ProgressBar.visible);
		// the page comes now; the request stopped, it is not shown
		stopped.countDown();
		// The join and the sleep give the late answer time to arrive; the page must still be Page
		// A after it.
		site.join(10000);
		Thread.sleep(1000);
		assertEquals("Page A", ProtocolHandler.currentPage.getTitle());
	}
}
