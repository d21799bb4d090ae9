/*
 * Tests the game's login, arms and error reports against a local AccountService. Before each test
 * the service is started, LaunchSettings is pointed at it, and the game is set up. The game's
 * Integration moves on only when it is ticked, so the tests tick it in a loop, as the game loop
 * would, until it leaves a busy state. Each test then checks the state, name and messages that the
 * service's answers left behind.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.accountservice.AccountService;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The account service as the start joins it when launch_settings.json names it: here the stand-in, on a free port. */
public class OnlineTest {
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();
	private AccountService service;
	private AirshipGame g;

	@Before public void start() throws Exception {
		// Port 0 lets the service take any free port; port() reads back the one it got.
		service = new AccountService(0);
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		LaunchSettings.accountServiceURL = "http://127.0.0.1:" + service.port() + "/";
		LaunchSettings.accountMediaURL = LaunchSettings.accountServiceURL;
		g = AirshipGame.setUp();
		// One tick right after setup, before any test calls register or login.
		g.integration.tick();
	}

	@After public void stop() {
		// Cleared after each test, so later tests in the run do not reach a service that has been
		// stopped.
		LaunchSettings.accountServiceURL = null;
		LaunchSettings.accountMediaURL = null;
		service.stop();
	}

	/** Ticks the integration as the game loop does until it leaves the given state. */
	private Integration.State after(Integration.State busy) throws InterruptedException {
		// Up to 1000 ticks 10 ms apart, about ten seconds; the state is returned whether or not it
		// changed, for the caller to assert.
		for (int i = 0; i < 1000 && g.integration.getState() == busy; i++) {
			Thread.sleep(10);
			g.integration.tick();
		}
		return g.integration.getState();
	}

	@Test public void registerAndLogInGiveTheServicesAccount() throws Exception {
		g.integration.register("ann", "secret", "ann@example.org");
		assertEquals(Integration.State.LOGGED_IN, after(Integration.State.REGISTERING));
		// Logging out first makes the login below start from a logged-out state.
		g.integration.logout();
		g.integration.login("ann", "secret");
		assertEquals(Integration.State.LOGGED_IN, after(Integration.State.LOGGING_IN));
		assertEquals("ann", g.integration.username);
		assertEquals("remembered for the next start", "ann", AirshipGame.PREFS.get("username", null));
		// A new account has no arms.
		assertNull(g.integration.getRegisteredCOAIfAvailable());
	}

	/** Sets the account's arms through the game's backend and waits for the answer. */
	private IntegrationBackend.SetArmsCallback setArms(String user, CoatOfArms arms) throws InterruptedException {
		IntegrationBackend.SetArmsCallback[] r = new IntegrationBackend.SetArmsCallback[1];
		// The callback stores the answer; the loop waits up to about ten seconds, and null comes
		// back if no answer came.
		g.integration.backend.setArms(user, "secret", arms, cb -> r[0] = cb);
		for (int i = 0; i < 1000 && r[0] == null; i++) { Thread.sleep(10); }
		return r[0];
	}

	@Test public void armsSetAtTheServiceComeWithTheLogIn() throws Exception {
		Loadable.load();
		// A fixed seed gives the same random arms on every run.
		CoatOfArms arms = CoatOfArms.getRandom(new Random(2), HeraldicStyle.ofName("player"));
		g.integration.register("cat", "secret", "cat@example.org");
		after(Integration.State.REGISTERING);
		assertTrue(setArms("cat", arms).success);
		g.integration.logout();
		g.integration.login("cat", "secret");
		assertEquals(Integration.State.LOGGED_IN, after(Integration.State.LOGGING_IN));
		assertEquals(arms, g.integration.getRegisteredCOAIfAvailable());
	}

	@Test public void aWrongPasswordLeavesTheGameLoggedOutWithTheServicesMessage() throws Exception {
		g.integration.register("bob", "secret", "bob@example.org");
		after(Integration.State.REGISTERING);
		g.integration.logout();
		g.integration.login("bob", "wrong");
		assertEquals(Integration.State.LOGGED_OUT, after(Integration.State.LOGGING_IN));
		assertEquals("Wrong name or password.", g.integration.errorMessage);
		assertNull(g.integration.username);
	}

	@Test public void anErrorIsSentAsABugReportOnlyWithThatSettingOn() throws Exception {
		// This first report goes out with the setting off, and only the second may reach the
		// service.
		g.phoneHomeWithErrors = false;
		g.reportError("first", new RuntimeException("one"), null, false, true);
		g.phoneHomeWithErrors = true;
		g.reportError("second", new RuntimeException("two"), "detail", true, true);
		for (int i = 0; i < 1000 && service.feedback.isEmpty(); i++) { Thread.sleep(10); }
		// The extra wait lets a late first report arrive too, so that it would show as a size of
		// 2.
		Thread.sleep(100);
		assertEquals(1, service.feedback.size());
		assertTrue(service.feedback.get(0), service.feedback.get(0).contains("SERIOUS ERROR: second\ndetail\njava.lang.RuntimeException: two"));
	}
}
