/*
 * Plain data holder for what the device equalizer supports: band count, level range, center
 * frequencies and preset names, filled in by AudioEffectManager.
 */
package com.mivivia.view.player;

public final class SystemEqualizerSettings {
   public boolean enabled = true;
   public boolean frequenciesAdjustable = false;
   public boolean widthsAdjustable = false;
   public boolean active = false;
   public int numberOfBands = 0;
   public int[] bandLevels = null;
   public float minLevel = -12.0F;
   public float maxLevel = 12.0F;
   public int[] centerFrequencies = null;
   public int[] minFrequencies = null;
   public int[] maxFrequencies = null;
   public String[] presetNames = null;
}
