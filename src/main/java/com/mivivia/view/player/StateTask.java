/*
 * Carries one state code and, when run, hands it to PlaybackController.notifyListeners.
 */
package com.mivivia.view.player;

final class StateTask implements Runnable {
   final PlaybackController controller;
   private final int state;

   StateTask(PlaybackController controller, int state) {
      this.controller = controller;
      this.state = state;
   }

   @Override
   public final void run() {
      this.controller.notifyListeners(this.state);
   }
}
