import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Connection.send's fail-over: when the first query fails, the saved proxy is tried (Reloader
 * retries the start); when that fails too, the fixed gateway host is kept for the next start and
 * the error alert offers only Exit.
 */
public class FailoverTest {

	@Test
	public void savedProxyThenGatewayThenAlert() throws Exception {
		System.setProperty("proxy.refuse", "us.server.example,backup.example");
		Settings.proxy = "backup.example";
		Browser.start();
		Dialog alert = Browser.awaitDialog();
		assertEquals("us.server.example 5\n", proxy.Server.received.get(0));
		assertEquals("backup.example 5\n", proxy.Server.received.get(1));
		assertEquals(2, proxy.Server.received.size());
		assertEquals("Error", alert.title);
		assertEquals("", alert.leftLabel);
		assertEquals("Exit", alert.rightLabel);
		assertEquals("us.proxy-gateway.example", Settings.region);
	}
}
