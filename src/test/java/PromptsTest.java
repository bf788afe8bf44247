import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 29 and 30: the server's prompts and questions, and reporting a problem. The stand-in asks
 * before it follows a page that forwards elsewhere (tag 33), before a link leads from an https page
 * to a plain one (tag 34), tells the client to ask again while a page is slow (tag 35), and offers a
 * problem report when a site's answer breaks off (tags 73, 36).
 */
public class PromptsTest {

	/**
	 * These are set in start() before any request, because the handler builds its links from
	 * plain.
	 */
	static String plain, secure;

	@BeforeClass
	public static void start() throws Exception {
		com.sun.net.httpserver.HttpHandler pages = ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/secure.html")) {
				// The link leads from the secure site to the plain one, which raises the question
				// about leaving a secure page.
				Browser.answer(ex, "<title>Secure</title><p><a href=\"" + plain + "/forward.html\">Plain page</a></p>");
			} else if (path.equals("/forward.html")) {
				// A refresh of 0 forwards at once to slow.html, relative to the plain site.
				Browser.answer(ex, "<title>Forward</title><meta http-equiv=\"refresh\" content=\"0; url=slow.html\"><p>Moved.</p>");
			} else if (path.equals("/slow.html")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				Browser.answer(ex, "<title>Slow</title><p>At last.</p>");
			} else {
				// the answer breaks off: the connection goes before the last chunk
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("<title>Cut</title>".getBytes());
				ex.getResponseBody().flush();
				throw new java.io.IOException("cut");
			}
		};
		// The same handler serves both sites; they differ only in the scheme.
		plain = Browser.site(false, pages);
		secure = Browser.site(true, pages);
		Browser.startAccepted();
	}

	@Test
	public void questions() throws Exception {
		// secure pages through the server (the stand-in has no https of its own)
		Browser.viaServer();
		Browser.go(secure + "/secure.html", "Secure");
		Browser.tapText("Plain page");
		Browser.awaitDialog("You are leaving a secure page for " + plain + "/forward.html.");
		assertEquals(Strings.get(222), Dialog.current.title);
		Browser.key(SoftKeys.leftSoftKey);
		Browser.awaitDialog("This page forwards you to " + plain + "/slow.html. Go there?");
		Browser.key(SoftKeys.leftSoftKey);
		Browser.awaitPage("Slow");
		// the page took longer than the stand-in waits: the client asked again
		assertTrue(Browser.lastRequest().contains("<NT>"));
	}

	@Test
	public void reportProblem() throws Exception {
		Browser.addressBox();
		Browser.type(plain + "/cut.html", "OK");
		Browser.awaitDialog(Strings.get(134));
		assertEquals(Strings.get(126), Dialog.current.title);
		Browser.key(SoftKeys.leftSoftKey);
		Browser.choose("Add a comment");
		Browser.await("the report form", () -> Browser.current() instanceof javax.microedition.lcdui.Form);
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Browser.current();
		((javax.microedition.lcdui.TextField) form.get(2)).setString("The page broke off");
		Browser.command(Strings.get(128));
		Browser.awaitDialog("Thank you. Report 1 has reached the stand-in: The page broke off");
		// The report goes to the server as an <SE 2 ...> command.
		assertTrue(Browser.lastRequest().contains("<SE 2 "));
	}
}
