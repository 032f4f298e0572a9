package com.mivivia.android.util;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/** Wraps a {@link LinkMovementMethod} and ignores exceptions thrown by most of its handlers. */
public final class SafeMovementMethod implements MovementMethod {
	/**
	 * Every call goes to the shared LinkMovementMethod instance.
	 */
	private MovementMethod impl = LinkMovementMethod.getInstance();
	
	@Override
	public final boolean canSelectArbitrarily() {			
		// Not guarded: exceptions here still reach the caller.
		return impl.canSelectArbitrarily();
	}

	@Override
	public final void initialize(TextView widget, Spannable text) {
		// Exceptions from the wrapped handler are swallowed, so a failed initialize leaves the
		// text as it was.
		try {
			impl.initialize(widget, text);
		} catch (Exception e) { };
	}

	@Override
	public final boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
		// Starts false so a swallowed exception reports the key event as unhandled and lets the
		// widget handle it.
		boolean handled = false;
		try {
			handled = impl.onKeyDown(widget, text, keyCode, event);
		} catch (Exception e) { };
		return handled;
	}

	@Override
	public final boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
		boolean handled = false;
		try {
			handled = impl.onKeyOther(view, text, event);
		} catch (Exception e) { };
		return handled;
	}

	@Override
	public final boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
		boolean handled = false;
		try {
			handled = impl.onKeyUp(widget, text, keyCode, event);
		} catch (Exception e) { };
		return handled;
	}

	@Override
	public final void onTakeFocus(TextView widget, Spannable text, int direction) {			
		// Not wrapped in a try, so an exception here propagates.
		impl.onTakeFocus(widget, text, direction);
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
		boolean handled = false;
		try {
			handled = impl.onTouchEvent(widget, text, event);
		} catch (Exception e) { };
		return handled;
	}

	@Override
	public final boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
		boolean handled = false;
		try {
			handled = impl.onTrackballEvent(widget, text, event);
		} catch (Exception e) { };
		return handled;
	}

	@Override
	public final boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
		// Always reports generic motion as unhandled without asking the wrapped method.
		return false;
	}
}
