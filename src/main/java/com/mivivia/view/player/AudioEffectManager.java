/*
 * Lazily creates one shared Equalizer and one BassBoost on the app's audio session, and exposes
 * their capabilities and controls to the rest of the app. Each effect has a three-way Boolean
 * flag: null means creation has not been tried, FALSE means it failed or is not allowed, and TRUE
 * means the instance exists. The first successful equalizer creation also reads band, level and
 * preset data into a SystemEqualizerSettings snapshot, which getSettings and getActiveSettings
 * return. Setters return -1 when the equalizer is not ready, and exceptions from the platform
 * effects are swallowed.
 */
package com.mivivia.view.player;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import com.mivivia.mytunes.MyTunesApp;

public final class AudioEffectManager {
   public static boolean enabled = true;
   private static Boolean equalizerState = null;
   private static Boolean bassBoostState = null;
   private static Equalizer equalizer = null;
   private static BassBoost bassBoost = null;
   private static SystemEqualizerSettings settings = null;
   /**
    * Strengths on the 0 to 1000 scale that BassBoost accepts; an option index picks one, e.g. "2"
    * gives 500.
    */
   private static final short[] bassBoostStrengths = new short[]{0, 250, 500, 750, 1000};

   static {
      // Without API 9 or the full version, both flags start as FALSE, so the getters never try to
      // create effects, and enabled turns off the settings-facing calls.
      if(!MyTunesApp.hasApi9 || !MyTunesApp.fullVersion) {
         equalizerState = Boolean.valueOf(false);
         bassBoostState = Boolean.valueOf(false);
         enabled = false;
      }

   }

   public static void applyBassBoost(String optionIndex) {
      try {
         // A non-numeric or out-of-range index throws, and the exception is swallowed below, so
         // the boost is left unchanged.
         short strength = bassBoostStrengths[Integer.parseInt(optionIndex)];
         BassBoost boost = getBassBoost();
         if(boost != null) {
            // Index 0 gives strength 0, which disables the effect instead of setting a zero
            // strength.
            if(strength > 0) {
               boost.setStrength(strength);
               boost.setEnabled(true);
            } else {
               boost.setEnabled(false);
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   public static boolean isEffectAvailable() {
      return getActiveSettings() != null;
   }

   private static Equalizer getEqualizer() {
      Equalizer result = null;
      if(MyTunesApp.hasApi9 && equalizerState != Boolean.FALSE) {
         if(equalizer == null) {
            // The flag is set to FALSE before construction, so if the constructor throws, later
            // calls skip creation instead of retrying it.
            equalizerState = Boolean.valueOf(false);

            try {
               AudioMixerHolder.isAvailable();
               equalizer = new Equalizer(0, MyTunesApp.audioSessionId);
               equalizerState = Boolean.valueOf(true);
               // Settings are read only once, from the first equalizer that is created.
               if(settings == null) {
                  loadSettings();
               }
            } catch (Exception e) {
               ;
            }
         }

         result = equalizer;
      }

      return result;
   }

   public static BassBoost getBassBoost() {
      BassBoost result = null;
      if(MyTunesApp.hasApi9 && bassBoostState != Boolean.FALSE) {
         if(bassBoost == null) {
            bassBoostState = Boolean.valueOf(false);

            try {
               AudioMixerHolder.isAvailable();
               bassBoost = new BassBoost(0, MyTunesApp.audioSessionId);
               bassBoostState = Boolean.valueOf(true);
            } catch (Exception e) {
               ;
            }
         }

         result = bassBoost;
      }

      return result;
   }

   public static SystemEqualizerSettings getActiveSettings() {
      SystemEqualizerSettings result = null;
      if(enabled) {
         // Equalizer creation fills the settings as a side effect; if creation fails, they stay
         // null, and effects count as unavailable.
         if(settings == null) {
            getEqualizer();
         }

         result = settings;
      }

      return result;
   }

   /**
    * Unlike getActiveSettings, this ignores the enabled switch.
    */
   public static SystemEqualizerSettings getSettings() {
      if(settings == null) {
         getEqualizer();
      }

      return settings;
   }

   private static void loadSettings() {
      SystemEqualizerSettings newSettings = new SystemEqualizerSettings();
      newSettings.enabled = true;
      newSettings.widthsAdjustable = false;
      newSettings.active = false;
      newSettings.numberOfBands = equalizer.getNumberOfBands();
      // The band level range is in millibels, so dividing by 100 gives decibels, e.g. -1500
      // becomes -15.0.
      newSettings.minLevel = (float)equalizer.getBandLevelRange()[0] / 100.0F;
      newSettings.maxLevel = (float)equalizer.getBandLevelRange()[1] / 100.0F;
      // Descriptions of the equalizer are built but not output anywhere
      StringBuilder bandsInfo = (new StringBuilder(20)).append("  Number of bands: ").append(newSettings.numberOfBands);
      StringBuilder minInfo = (new StringBuilder(20)).append("  Min setting: ").append(newSettings.minLevel);
      StringBuilder maxInfo = (new StringBuilder(20)).append("  Max setting: ").append(newSettings.maxLevel);
      newSettings.frequenciesAdjustable = false;
      newSettings.centerFrequencies = new int[newSettings.numberOfBands];

      int index;
      StringBuilder line;
      for(index = 0; index < newSettings.numberOfBands; ++index) {
         // The center frequency comes back in milliHertz; dividing by 1000 stores Hertz.
         newSettings.centerFrequencies[index] = equalizer.getCenterFreq((short)index) / 1000;
         line = (new StringBuilder(20)).append("  Band ").append(index).append(" center freq: ").append(newSettings.centerFrequencies[index]);
      }

      int presetCount = equalizer.getNumberOfPresets();
      if(presetCount > 0) {
         newSettings.presetNames = new String[presetCount];

         for(index = 0; index < presetCount; ++index) {
            newSettings.presetNames[index] = equalizer.getPresetName((short)index);
            line = (new StringBuilder(20)).append("  Preset ").append(newSettings).append(" name: ").append(newSettings.presetNames[index]);
         }
      }

      // Assigned only after every field has been read, so an exception partway through leaves
      // settings null.
      settings = newSettings;
   }

   public static int setEqualizerEnabled(boolean enable) {
      int result = -1;
      // In the lite version the equalizer can only be switched off.
      if(!MyTunesApp.fullVersion) {
         enable = false;
      }

      // Acts only once the equalizer has been created; unlike the getters, this never triggers
      // creation.
      if(equalizerState == Boolean.TRUE && enabled) {
         Equalizer eq = getEqualizer();
         if(eq != null) {
            try {
               // Passes on the platform status code from setEnabled, where 0 means success.
               result = eq.setEnabled(enable);
            } catch (Exception e) {
               ;
            }
         }
      }

      return result;
   }

   public static int setBandLevel(int band, float level) {
      int result = -1;
      if(equalizerState == Boolean.TRUE && enabled) {
         Equalizer eq = getEqualizer();
         if(eq != null) {
            short bandIndex = (short)band;
            // Converts decibels to millibels, truncating toward zero, so 3.456 becomes 345.
            short millibels = (short)((int)(level * 100.0F));

            try {
               eq.setBandLevel(bandIndex, millibels);
               // Here 1 signals success; it is not a platform status code.
               result = 1;
            } catch (Exception e) {
               ;
            }
         }
      }

      return result;
   }

   public static void release() {
   }

   public static EqualizerSettings usePresetByName(String presetName) {
      if(getEqualizer() != null && settings != null && settings.presetNames != null) {
         for(int index = 0; index < settings.presetNames.length; ++index) {
            // Names are matched exactly against the cached preset list, and the first match wins;
            // if nothing matches, the method returns null.
            if(settings.presetNames[index].equals(presetName)) {
               return usePreset(index);
            }
         }
      }

      return null;
   }

   private static EqualizerSettings usePreset(int presetIndex) {
      short preset = (short)presetIndex;
      Equalizer eq = getEqualizer();
      if(eq != null) {
         try {
            eq.usePreset(preset);
         } catch (Exception e) {
            ;
         }
      }

      // The band levels are read back after the preset has been applied, then converted from
      // millibels to decibels and from milliHertz to Hertz.
      EqualizerSettings result = new EqualizerSettings();
      result.sequenceMode = true;
      result.name = eq.getPresetName(preset);
      result.bandCount = eq.getNumberOfBands();
      result.preamp = 0.0F;
      result.enabled = true;

      for(int band = 0; band < result.bandCount; ++band) {
         result.bands[band] = new EqualizerBand(0, eq.getCenterFreq((short)band) / 1000, 1.0F, (float)eq.getBandLevel((short)band) / 100.0F);
      }

      return result;
   }
}
