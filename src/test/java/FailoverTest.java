import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Connection.send's fail-over: when the first query fails, the saved proxy is tried (Reloader
 * sends the first query again); when that fails too, the fixed gateway host is kept for the next
 * start and the error alert offers only Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailoverTest {

	@Test
	public void savedProxyThenGatewayThenAlert() throws Exception {
		// Both the first host and the saved proxy refuse, so every fail-over step runs.
		System.setProperty("proxy.refuse", "us.server.example,backup.example");
		Settings.proxy = "backup.example";
		Browser.start();
		Dialog alert = Browser.awaitDialog();
		assertEquals("us.server.example 5\n", proxy.Server.received.get(0));
		assertEquals("backup.example 5\n", proxy.Server.received.get(1));
		// There are exactly two queries. The gateway itself is not asked; it is only kept for the
		// next start.
		assertEquals(2, proxy.Server.received.size());
		assertEquals("Error", alert.title);
		assertEquals("", alert.leftLabel);
		assertEquals("Exit", alert.rightLabel);
		assertEquals("us.proxy-gateway.example", Settings.region);
	}

	/**
	 * The next start goes to the gateway kept; the server moves that session to another host
	 * (the gateway is saved as proxy). After a restart that shows the start page from the phone,
	 * the moved host refuses the first request, whose page then comes from the saved proxy.
	 */
	@Test
	public void theSavedProxyAnswersTheFirstRequestAfterARestart() throws Exception {
		// No host refuses now, so this start reaches the gateway kept by the test before (methods
		// run in name order).
		System.setProperty("proxy.refuse", "");
		Browser.midlet.destroyApp(true);
		new Thread(Browser.midlet).start();
		Browser.awaitDialog("Accept");
		Browser.key(SoftKeys.leftSoftKey);
		Browser.awaitPage("THJava stand-in");
		Browser.go("about:host?sess.example", "THJava stand-in");
		Browser.midlet.destroyApp(true);
		// This is set before the restart, so the first request after it fails on the host the
		// session moved to.
		System.setProperty("proxy.refuse", "sess.example");
		new Thread(Browser.midlet).start();
		Browser.await("the start page", () -> THJava.startPageShown && Browser.loaded());
		Browser.go(Browser.sampleSite("page2.html"), "Second page");
		// The page2 request went to the gateway host that the server saved as proxy.
		assertTrue(Browser.sent("us.proxy-gateway.example 5", "page2.html") != null);
	}
}
