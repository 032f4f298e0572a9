/*
 * Player settings screen that loads the full or lite layout and, in the full version, removes
 * controls for audio effects the device cannot provide. Asking AudioEffectManager for settings and
 * for bass boost creates those effects on first use, so what the screen shows depends on whether
 * creation succeeded. One checkbox is removed below API 14. On stop, the player and its settings
 * are reloaded so that changes apply.
 */
package com.mivivia.view.preferences;

import android.media.audiofx.BassBoost;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.player.AudioEffectManager;
import com.mivivia.view.player.SystemEqualizerSettings;
import com.mivivia.view.player.PlayerSettings;

public class PlayerPreferenceView extends PreferenceActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(!MyTunesApp.fullVersion) {
         this.addPreferencesFromResource(R.xml.player_preferences_lite);
      } else {
         this.addPreferencesFromResource(R.xml.player_preferences);
         SystemEqualizerSettings eqSettings = AudioEffectManager.getSettings();
         // With no equalizer data to read, both the equalizer entry and a related entry on the
         // button screen are removed.
         if(eqSettings == null) {
            Preference eqPreference = this.findPreference("eq_pref");
            if(eqPreference != null) {
               this.getPreferenceScreen().removePreference(eqPreference);
            }

            PreferenceScreen buttonScreen = (PreferenceScreen)this.findPreference("button_screen");
            Preference buttonPreference = this.findPreference("uklgrtla78");
            if(buttonPreference != null && buttonScreen != null) {
               buttonScreen.removePreference(buttonPreference);
            }
         }

         BassBoost boost = AudioEffectManager.getBassBoost();
         ListPreference bassPreference = (ListPreference)this.findPreference("we8h18zijv");
         if(boost == null) {
            if(bassPreference != null) {
               this.getPreferenceScreen().removePreference(bassPreference);
            }
         } else if(bassPreference != null) {
            // Devices that accept a strength get the graded option list, and the others get the
            // simple one.
            if(boost.getStrengthSupported()) {
               bassPreference.setEntries(R.array.bass_options_enhanced);
               bassPreference.setEntryValues(R.array.bass_values_enhanced);
            } else {
               bassPreference.setEntries(R.array.bass_options_simple);
               bassPreference.setEntryValues(R.array.bass_values_simple);
            }
         }

         // When neither effect is available, the whole effects group is removed, not just its
         // items.
         if(eqSettings == null && boost == null) {
            PreferenceCategory eqGroup = (PreferenceCategory)this.findPreference("eq_group");
            // Unlike the lookups above, this result is used without a null check, so the layout
            // must define this group.
            this.getPreferenceScreen().removePreference(eqGroup);
         }
      }

      if(!MyTunesApp.hasApi14) {
         CheckBoxPreference checkBoxPreference = (CheckBoxPreference)this.findPreference("hdibchum2e");
         if(checkBoxPreference != null) {
            this.getPreferenceScreen().removePreference(checkBoxPreference);
         }
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Refreshes the player and then reloads player settings, so choices made on this screen
      // apply immediately.
      MyTunesApp.refreshPlayer(false);
      PlayerSettings.loadSettings(null);
   }
}
