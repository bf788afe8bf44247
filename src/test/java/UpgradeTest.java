import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A client older than the stand-in's newest version is offered the download. */
public class UpgradeTest {

	@Test
	public void offerAndDownload() throws Exception {
		System.setProperty("proxy.version", "1.1");
		Browser.startAccepted();
		Dialog offer = Browser.awaitDialog();
		assertEquals("Download", offer.title);
		assertEquals("OK", offer.leftLabel);
		assertEquals("Cancel", offer.rightLabel);
		Browser.key(SoftKeys.leftSoftKey);
		Browser.awaitClosed();
		assertTrue(Browser.requested.contains("http://localhost/THJava.jad"));
		assertTrue(Browser.lastRequest().contains("<QT>"));
	}
}
