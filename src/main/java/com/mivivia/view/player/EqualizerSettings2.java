package com.mivivia.view.player;

/**
 * When AudioEffectManager fills this, levels are in dB and center frequencies in Hz.
 */
public final class EqualizerSettings2 {
   public boolean enabled = true;
   public boolean presetsAvailable = false;
   public boolean changed = false;
   public boolean active = false;
   public int numberOfBands = 0;
   public int[] bandLevels = null;
   public float minLevel = -12.0F;
   public float maxLevel = 12.0F;
   public int[] centerFrequencies = null;
   public int[] presetBandLevels = null;
   public int[] currentBandLevels = null;
   public String[] presetNames = null;
}
