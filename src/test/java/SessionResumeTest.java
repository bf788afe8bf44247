import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Resuming the server session on the next start. On its own: the restart leaves the program as
 * its exit does, which the other jobs can't run after in the same JVM.
 */
public class SessionResumeTest {

	@Test
	public void nicknameAndServerResumeTheSessionAfterARestart() throws Exception {
		Browser.startAccepted();
		Browser.go("about:host?eu.server.example", "THJava stand-in");
		// The nickname is the session key after its first five characters: "S0001guest" gives
		// "guest".
		String nickname = THJava.instance.sessionKey.substring(5);
		// the exit the platform asks for, then the start again (the stores stay, as on the phone)
		Browser.midlet.destroyApp(true);
		String settings = Browser.record("propertiesus", 1);
		assertTrue(settings.contains(nickname) && settings.contains("eu.server.example"));
		// The midlet is started again on its own thread, as a fresh launch would run it.
		new Thread(Browser.midlet).start();
		// the start page comes from the phone; the first request then resumes the session
		Browser.await("the start page", () -> THJava.startPageShown && Browser.loaded());
		Browser.go(NavigationTest.page("a.html"), "Page A");
		// The first request after the restart carries both the stored nickname and the stored
		// server.
		assertTrue(Browser.sent("eu.server.example 5", "<SD," + nickname + ">\r\n<SP,eu.server.example>") != null);
	}
}
