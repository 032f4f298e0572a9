/*
 * Finishes the owning LockScreenView for every broadcast delivered to it, without checking the
 * intent's action.
 */
package com.mivivia.widget;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenUnlockReceiver extends BroadcastReceiver
{
   private KeyguardManager keyguardManager = null;

   final LockScreenView owner;

   ScreenUnlockReceiver(LockScreenView owner)
   {
      this.owner = owner;
   }

   public final void onReceive(Context context, Intent intent)
   {
      owner.finish();
   }
}
