/**
 * Starts the first request again, after the server host has been switched because the first
 * attempt failed.
 */
final class Reloader {

	/** Runs the MIDlet's start-up request again on its own thread; settings are kept. */
	static void startRefresh() {
		new Thread(THJava.instance).start();
	}
}
