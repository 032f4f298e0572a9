/*
 * Shows the lock_screen_dialog layout on top of the keyguard and closes itself when the user
 * unlocks the device. ACTION_USER_PRESENT is delivered to a ScreenUnlockReceiver, which finishes
 * this activity.
 */
package com.mivivia.widget;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.R;

public class LockScreenView extends MyTunesActivity
{
   private ScreenUnlockReceiver unlockReceiver = new ScreenUnlockReceiver(this);

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      setContentView(R.layout.lock_screen_dialog);

      IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
      registerReceiver(unlockReceiver, intentFilter);
   }

   @Override
   protected void onDestroy()
   {
      // The receiver registered in onCreate is removed here so that it does not outlive the
      // activity.
      unregisterReceiver(unlockReceiver);
      super.onDestroy();
   }
}
