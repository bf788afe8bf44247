import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 4: a client older than the stand-in's newest version is offered the download. */
public class UpgradeTest {

	@Test
	public void offerAndDownload() throws Exception {
		System.setProperty("proxy.version", "1.1");
		final List<String> requests = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				requests.add(text);
			}
		});
		Browser.startAccepted();
		Dialog offer = Browser.awaitDialog();
		assertEquals("Download", offer.title);
		assertEquals("OK", offer.leftLabel);
		assertEquals("Cancel", offer.rightLabel);
		Browser.key(SoftKeys.leftSoftKey);
		Browser.await("the MIDlet closed", new Browser.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Browser.midlet;
			}
		});
		assertTrue(requests.contains("MIDlet requests that the device handle the following URL: http://localhost/THJava.jad"));
		assertTrue(Browser.lastRequest().contains("<QT>"));
	}
}
