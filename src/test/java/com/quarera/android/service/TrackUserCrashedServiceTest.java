package com.quarera.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Users;
import com.quarera.common.datamodel.SimpleLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An exception no code catches reaches the handler the app installs at start, which
 * starts TrackUserCrashedService; the service records the crash in the logs it sends the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackUserCrashedServiceTest extends AppTest {

	@Test
	public void anUncaughtExceptionIsRecordedOnTheServer() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		// start-up's own call must be done first: two calls that start together both send the log
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash in a background thread");
		});
		crashing.start();
		crashing.join();

		// the handler asked for the service; Android would now run it
		assertEquals(1, Services.runStarted());
		int crashes = 0;
		for (SimpleLog log : server.getLogs()) {
			crashes += "ThatBoyCrashed".equals(log.getValue()) ? 1 : 0;
		}
		assertEquals(1, crashes);
		assertTrue(server.getCalls("echo").size() > 0);
	}
}
