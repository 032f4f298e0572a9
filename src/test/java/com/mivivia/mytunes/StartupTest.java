/*
 * Checks the prompts that a plain MAIN launch of BrowserView shows, without MainWindow.start's
 * preset flags. start() builds and resumes the activity, and answer() polls until the latest
 * dialog contains the expected text, then presses a button. The tests check the order of the
 * prompts, which prompts come back on a second start, that declining the agreement finishes the
 * activity, and the licence outcome when the licence service cannot be bound.
 */
package com.mivivia.mytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prompts that the main window's library tab shows at startup, and the licence check behind them. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/** Waits for the next prompt, checks what it says and answers it. */
	private static void answer(String says, int button) {
		// waitFor idles the looper between checks and fails after 10 seconds if no showing dialog
		// contains the text.
		MainWindow.waitFor(() -> MainWindow.dialog() != null && BrowserViewTest.texts(MainWindow.dialog().getWindow().getDecorView()).contains(says));
		MainWindow.press(button);
	}

	private static BrowserView start() {
		BrowserView browser = Robolectric.buildActivity(BrowserView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		MainWindow.idle();
		return browser;
	}

	@Test
	public void promptsComeInTheCodesOrderAndEachOnlyAsLongAsNeeded() throws Exception {
		// An uncaught exception on another thread leaves a crash report, so the error prompt joins
		// the startup sequence.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("startup test");
		});
		crash.start();
		crash.join();
		assertTrue(CrashReporter.hasErrorReport());

		start();
		answer("MyTunes licence agreement", DialogInterface.BUTTON_POSITIVE);
		answer("Welcome to MyTunes", DialogInterface.BUTTON_POSITIVE);
		answer("An unexpected error occurred", DialogInterface.BUTTON_NEGATIVE);
		// Declining the error prompt discards the report.
		assertFalse(CrashReporter.hasErrorReport());
		answer("The music index has not been built yet", DialogInterface.BUTTON_NEGATIVE);
		answer("The trial period has ended.", DialogInterface.BUTTON_POSITIVE);
		// Confirming the trial-ended prompt stores this flag as true in the app's preferences.
		assertTrue(MyTunesApp.getPrefs().getBoolean("stgk8jy7di", false));

		// the next start asks only what is still open: the index is not built yet
		start();
		answer("The music index has not been built yet", DialogInterface.BUTTON_NEGATIVE);
		MainWindow.idle();
		// After the one remaining prompt, nothing else shows: the agreement, welcome, error and
		// trial prompts are not asked again.
		assertEquals(null, MainWindow.dialog());
	}

	@Test
	public void decliningTheAgreementLeavesTheApp() {
		BrowserView browser = start();
		answer("MyTunes licence agreement", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(browser.isFinishing());
		assertFalse(MyTunesApp.eulaAccepted);
	}

	@Test
	public void withoutTheKeyAppTheExpiredTrialDecides() {
		// The app asks for the licence service component first. HostApp makes that service
		// unbindable, so there is no licence and no trial time left.
		assertEquals(HostApp.LICENCE_SERVICE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		assertFalse(MyTunesApp.getLifecycle().isLicensed());
		assertEquals(0, MyTunesApp.getLifecycle().getTrialRemaining());
		assertFalse(MyTunesApp.fullVersion);
		assertTrue(MyTunesApp.isStateActive());
	}
}
