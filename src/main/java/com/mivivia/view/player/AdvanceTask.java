package com.mivivia.view.player;

final class AdvanceTask implements Runnable {
   final PlaybackController controller;

   AdvanceTask(PlaybackController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      this.controller.setState(-1, 5);
      // In stage 4 a pending song is posted as event -98 without trying the next track. In stage 5
      // it is posted only when no next track exists.
      if(this.controller.stage == 4 && this.controller.pendingSong != null) {
         this.controller.postEvent(-98, 0, this.controller.pendingArg);
      } else if(!this.controller.playNextOrPrevious(false)) {
         if(this.controller.stage == 5 && this.controller.pendingSong != null) {
            this.controller.postEvent(-98, 0, this.controller.pendingArg);
         } else {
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
