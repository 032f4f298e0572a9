/*
 * Launches the app the way the launcher would, then dumps what the first screen shows. start()
 * resolves the package's launch intent to an activity class, builds and resumes it, and runs the
 * main looper. It then renders the window's decor view to a PNG, and prints the activity title and
 * every visible non-empty text. After that it prints the same for each dialog still showing.
 */
package com.mivivia.mytunes.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app as Android does, through the MAIN/LAUNCHER activity of the
 * manifest (HostApp has set up the host first; -Dmusic=DIR fills the music folder), then
 * writes the window to target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Startup work posted to the main looper has to run before anything is drawn or printed.
		shadowOf(Looper.getMainLooper()).idle();

		View window = activity.getWindow().getDecorView();
		save(window, new File("target/start.png"));
		System.out.println("== " + activity.getTitle());
		printTexts(window);
		// getShownDialogs also lists dialogs already dismissed, so only those still showing are
		// printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
	}

	static void save(View view, File png) throws Exception {
		// createBitmap rejects a width or height of 0, so a view that was never laid out (0×0)
		// gets a 1×1 bitmap instead.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Creates target/ when missing; "target/start.png" always has a parent.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void printTexts(View view) {
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
