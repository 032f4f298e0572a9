/*
 * Decides what the controller plays next. A pending playlist in mode 4 starts at once; otherwise
 * it tries to skip to the next item, then falls back to a pending playlist in mode 5, and as a
 * last resort resumes the engine and sets a new state.
 */
package com.mivivia.view.player;

final class AdvanceTask implements Runnable {
   final PlaybackController controller;

   AdvanceTask(PlaybackController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      this.controller.setState(-1, 5);
      if(this.controller.pendingMode == 4 && this.controller.pendingList != null) {
         this.controller.playPlaylist(-98, 0, this.controller.pendingStart);
      } else if(!this.controller.skipToNext(false)) {
         if(this.controller.pendingMode == 5 && this.controller.pendingList != null) {
            this.controller.playPlaylist(-98, 0, this.controller.pendingStart);
         } else {
            // A failing resume is swallowed so that the state change below still runs.
            try {
               this.controller.engine.resume();
            } catch (Exception e) {
               ;
            }

            this.controller.setState(4, 6);
         }
      }

   }
}
