package com.mivivia.android.util;

public abstract class BaseCleanup {
	
	
	protected void reset() {
		// nothing & generic in this base implementation
	}
	
	
}
