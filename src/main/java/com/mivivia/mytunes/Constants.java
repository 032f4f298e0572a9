/*
 * An empty final class that declares no fields or methods.
 */
package com.mivivia.mytunes;

public final class Constants {
}
