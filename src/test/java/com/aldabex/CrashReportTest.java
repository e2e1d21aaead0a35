/*
 * Tests CustomExceptionHandler. Opening MT4Remote installs a default handler that keeps the one
 * set before it. An uncaught exception is written to a .stacktrace file in the app's files
 * directory, posted to LicenceServer, and then handed to the earlier handler. The second test
 * shows that the exception is still passed on when the post throws. Both tests restore the
 * process-wide default handler, so later tests run with the handler they expect.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aldabex.relay.LicenceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class CrashReportTest extends AppTestCase {
	@Test
	public void anUncaughtExceptionIsWrittenPostedAndPassedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> passedOn = new AtomicReference<Throwable>();
		// Set before MT4Remote opens, so that this lambda is the handler the app's handler keeps
		// and calls.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
		try {
			MT4Remote app = open(MT4Remote.class);
			// Cleared after opening, so entry 0 below is the crash's own post.
			LicenceServer.crashReports.clear();
			RuntimeException crash = new IllegalStateException("chart handle lost");
			// The default handler is now the app's, so this call runs the whole report path on the
			// test thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertSame(crash, passedOn.get());
			File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
			assertEquals(1, files.length);
			String report = new String(Files.readAllBytes(files[0].toPath()));
			// The report starts with the exception's toString and includes a device section after
			// the stack trace.
			assertTrue(report.startsWith("java.lang.IllegalStateException: chart handle lost"));
			assertTrue(report.contains("Android Version : "));
			Map<String, String> posted = LicenceServer.crashReports.get(0);
			assertEquals(files[0].getName(), posted.get("filename"));
			assertEquals(report, posted.get("stacktrace"));
		} finally {
			// Restored because the default handler is global to the JVM and would otherwise affect
			// later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aFailedPostStillPassesTheExceptionOn() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> passedOn = new AtomicReference<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
		try {
			// The client cannot post to an address without a host: it throws a runtime error.
			CustomExceptionHandler handler = new CustomExceptionHandler(null, "crash.php");
			RuntimeException crash = new IllegalStateException("chart handle lost");
			// The post fails inside the handler, and the exception still reaches the earlier
			// handler.
			handler.uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn.get());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
