package com.mivivia.android.util;

import java.util.Hashtable;

/**
 * Holds one package-visible Hashtable, created with each instance.
 */
public final class TableHolder {
	
	Hashtable cache = new Hashtable();	
	
}
