package com.mivivia.mytunes.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Turns off the SDK-sandbox activity context flag, so that embedded (tab) activities get a context. */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class NoSandboxActivityContext {
	@Implementation
	protected static boolean sandboxActivitySdkBasedContext() {
		return false;
	}
}
