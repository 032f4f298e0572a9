package com.mivivia.android.util;

/**
 * Marker interface; declares no methods.
 */

public interface Token {}
