import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Starts the program and is the hook on the URLs and requests it opens. The MIDlet hands itself
 * in from a field initialiser, before anything else has run; startPoint is then called from this
 * object's own thread, so that the MIDlet's construction always completes.
 */
final class HandlerUI implements Runnable {

	/**
	 * Assigned before the thread is started, so run always reads the owner given to the
	 * constructor.
	 */
	private HandlerUIIFace owner;

	HandlerUI(HandlerUIIFace owner) {
		this.owner = owner;
		new Thread(this).start();
	}

	public void run() {
		owner.startPoint();
	}

	/**
	 * Gives the URL to open for the given one, before a connection or a platform request.
	 *
	 * @param url the URL the program wants to open
	 * @return the URL to open; URLs are opened as they are
	 */
	static String QueryTheUrl(String url) {
		// Every URL, null included, comes back unchanged.
		return url;
	}

	/**
	 * Sets the headers of a request to the proxy server, after its method is set.
	 *
	 * @param conn the connection of the request
	 */
	static void Request(HttpConnection conn) throws IOException {
		// the body is the binary request packet
		conn.setRequestProperty("Content-Type", "application/octet-stream");
	}
}
