/*
 * Throws an uncaught exception on a background thread, then starts the main window or the player
 * activity and checks that a dialog offers the saved report, that its positive button posts the
 * report to WebStandIn, and that the report is gone afterwards. WebStandIn is started before each
 * test and stopped after it, and its reports() list records what was sent. In the player case, the
 * trial-expiry dialog has to be shown and dismissed before the report is offered.
 */
package com.mivivia.mytunes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.stubs.WebStandIn;
import com.mivivia.view.player.MyTunesPlayerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** An uncaught exception leaves a report; the next start offers to send it to the report server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	@Before
	public void setUp() throws Exception {
		WebStandIn.start();
	}

	@After
	public void tearDown() {
		WebStandIn.stop();
	}

	private static void crash(String message) throws InterruptedException {
		// The exception is left uncaught so that the app's handler records the report.
		Thread t = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		t.start();
		// An uncaught exception handler runs on the dying thread before it ends, so after join the
		// report can be checked at once.
		t.join();
	}

	private static void sendWhenAsked() {
		MainWindow.waitFor(() -> MainWindow.dialog() != null
				&& BrowserViewTest.texts(MainWindow.dialog().getWindow().getDecorView()).contains("An unexpected error occurred"));
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		// Waits for exactly one report, so each test sends one and reads reports().get(0).
		MainWindow.waitFor(() -> WebStandIn.reports().size() == 1);
	}

	@Test
	public void theLibraryOffersTheReportAndSendsIt() throws Exception {
		crash("library crash");
		assertTrue(CrashReporter.hasErrorReport());
		MainWindow.start();
		sendWhenAsked();
		List<String> reports = WebStandIn.reports();
		// The report is the message, so a failure prints it in full.
		assertTrue(reports.get(0), reports.get(0).contains("java.lang.IllegalStateException: library crash"));
		assertTrue(reports.get(0).contains("Package: com.mivivia.mytunes"));
		// Sending removes the stored report.
		assertFalse(CrashReporter.hasErrorReport());
	}

	@Test
	public void thePlayerOffersTheReportOnceTheExpiryIsShown() throws Exception {
		MainWindow.start();
		ActivityController<MyTunesPlayerView> first = Robolectric.buildActivity(MyTunesPlayerView.class).setup();
		MainWindow.waitFor(() -> MainWindow.dialog() != null
				&& BrowserViewTest.texts(MainWindow.dialog().getWindow().getDecorView()).contains("The trial period has ended."));
		// The expiry dialog is dismissed and that first player destroyed before the crash, so the
		// new player below starts with the expiry already shown.
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		first.pause().stop().destroy();

		crash("player crash");
		MyTunesPlayerView player = Robolectric.buildActivity(MyTunesPlayerView.class).setup().get();
		sendWhenAsked();
		assertTrue(WebStandIn.reports().get(0).contains("player crash"));
		assertFalse(CrashReporter.hasErrorReport());
		// After the report is sent, the player finishes.
		assertTrue(player.isFinishing());
	}
}
