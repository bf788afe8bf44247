/**
 * Starts the first request again, after the server host has been switched because the first
 * attempt failed.
 */
final class Reloader {

	/** Sends the initial query again on its own thread, to the host now set; settings are kept. */
	static void startRefresh() {
		// No reference to the thread is kept, so it cannot be joined or stopped from here.
		new Thread(new Connection()).start();
	}
}
