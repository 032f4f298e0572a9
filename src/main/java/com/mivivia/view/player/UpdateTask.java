/*
 * Runnable whose run performs one PlaybackController.tick, so that ticks can be scheduled.
 */
package com.mivivia.view.player;

final class UpdateTask implements Runnable {
   final PlaybackController controller;

   UpdateTask(PlaybackController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      PlaybackController.tick(this.controller);
   }
}
