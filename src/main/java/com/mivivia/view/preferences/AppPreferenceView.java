/*
 * Loads the full or lite preferences layout, then fills one list preference with the players the
 * app can hand off to. The list starts with this app's own player. It adds a known external player
 * only if that player's activity resolves, then adds each app that handles playlist views and has
 * a launch activity. Any failure while the list is being built leaves the entries from the XML in
 * place. Leaving the screen reloads the app preferences.
 */
package com.mivivia.view.preferences;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppPreferenceView extends PreferenceActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(MyTunesApp.fullVersion) {
         this.addPreferencesFromResource(R.xml.app_preferences);
      } else {
         this.addPreferencesFromResource(R.xml.app_preferences_lite);
      }

      ListPreference playerPreference = (ListPreference)this.findPreference("gjyix5bnsy");
      if(playerPreference != null) {
         try {
            ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
            ArrayList<CharSequence> values = new ArrayList<CharSequence>();
            PackageManager packageManager = this.getPackageManager();
            labels.add(this.getString(R.string.mytunes_player));
            // Values run parallel to labels: the value is what the preference stores, and the
            // label is what the user sees.
            values.add("mytunes");
            Intent powerampIntent = new Intent();
            powerampIntent.setComponent(new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayerUIActivity"));
            List<ResolveInfo> powerampActivities = packageManager.queryIntentActivities(powerampIntent, 0);
            // The explicit component query resolves only when that activity exists on the device.
            if(powerampActivities != null && powerampActivities.size() > 0) {
               labels.add(this.getString(R.string.poweramp_player));
               values.add("poweramp");
            }

            // Finds the activities that can view a playlist directory.
            Intent playlistIntent = (new Intent("android.intent.action.VIEW")).setType("vnd.android.cursor.dir/playlist");
            List<ResolveInfo> playlistActivities = packageManager.queryIntentActivities(playlistIntent, 0);
            if(playlistActivities != null && playlistActivities.size() > 0) {
               Iterator<ResolveInfo> iterator = playlistActivities.iterator();

               while(iterator.hasNext()) {
                  ResolveInfo info = iterator.next();
                  CharSequence label = info.loadLabel(packageManager);
                  Intent launchIntent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                  if(launchIntent != null) {
                     String launchClassName = null;
                     ComponentName launchComponent = launchIntent.getComponent();
                     if(launchComponent != null) {
                        launchClassName = launchComponent.getClassName();
                     }

                     if(label != null && launchClassName != null) {
                        labels.add(label);
                        // The value joins the package, the handling activity and the launcher
                        // class with slashes, e.g. "pkg/pkg.PlaylistActivity/pkg.Main".
                        values.add(info.activityInfo.packageName + "/" + info.activityInfo.name + "/"
                              + launchClassName);
                     }
                  }
               }
            }

            // Both arrays take their size from labels, which relies on every add to labels being
            // matched by an add to values.
            CharSequence[] entries = new CharSequence[labels.size()];
            labels.toArray(entries);
            playerPreference.setEntries(entries);
            CharSequence[] entryValues = new CharSequence[labels.size()];
            values.toArray(entryValues);
            playerPreference.setEntryValues(entryValues);
         } catch (Exception e) {
         }
      }

   }

   @Override
   protected void onStop() {
      super.onStop();
      // Preferences are reloaded on stop, so changes made here take effect once the user leaves
      // the screen.
      MyTunesApp.loadPreferences();
   }
}
