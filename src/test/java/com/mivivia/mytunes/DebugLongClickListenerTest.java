/*
 * Drives the About dialog's debug command field from start to finish. commands() opens the About
 * dialog from the main window's options menu, long-clicks the logo and types a command line into
 * the dialog that appears. Each test then confirms with OK and checks the effects on MyTunesApp's
 * statics and toasts, or checks the error that comes from running the looper.
 */
package com.mivivia.mytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivia.mytunes.host.MainWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The About dialog's debug commands, typed after a long click on the logo. */
@RunWith(RobolectricTestRunner.class)
public class DebugLongClickListenerTest {
	private static AlertDialog commands(String typed) {
		// MainWindow.start marks the agreement accepted and the startup message shown, so the
		// tests can watch both flags flip back.
		MainWindow w = MainWindow.start();
		MainWindow.menuItem(w.browser, 53);
		assertTrue(MainWindow.dialog().findViewById(R.id.AppLogo).performLongClick());
		// The long click's dialog only shows once the main looper runs, and dialog() returns the
		// latest showing one.
		MainWindow.idle();
		AlertDialog options = MainWindow.dialog();
		((EditText) options.findViewById(R.id.AdvOption)).setText(typed);
		return options;
	}

	@Test
	public void logoShowsTheDeviceAndRunsTheCommands() {
		// The line mixes case and leaves spaces around a comma, and every command in it must still
		// take effect for the assertions below to pass.
		AlertDialog options = commands("Reset EULA, reset msg , log level 2, refresh presets");
		assertEquals("Manufacturer: robolectric", ((TextView) options.findViewById(R.id.TextManufacturer)).getText().toString());
		assertTrue(MyTunesApp.eulaAccepted);
		assertFalse(MyTunesApp.isStartupMessageDue());
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(MyTunesApp.eulaAccepted);
		assertTrue(MyTunesApp.isStartupMessageDue());
		// Four toasts in all, but only two of their texts are checked.
		assertEquals(4, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("Log level set to 2"));
		assertTrue(ShadowToast.showedToast("Equalizer presets recreated"));
	}

	@Test
	public void trialCommandsStaySubjectToTheTrial() {
		commands("reset trial");
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		// Even after "reset trial", the trial remaining stays 0 in this host, and "expire trial"
		// leaves the app out of the full version.
		assertEquals(0, MyTunesApp.getLifecycle().getTrialRemaining());
		commands("expire trial");
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, MyTunesApp.getLifecycle().getTrialRemaining());
		assertFalse(MyTunesApp.fullVersion);
	}

	@Test
	public void throwErrorThrows() {
		AlertDialog options = commands("throw error");
		// The click goes to the button directly rather than through press(), because press() idles
		// and the error would escape outside assertThrows. Here the error is thrown only when
		// idle() runs the posted work.
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RuntimeException e = assertThrows(RuntimeException.class, MainWindow::idle);
		assertEquals("Here is a test error.", e.getMessage());
	}
}
