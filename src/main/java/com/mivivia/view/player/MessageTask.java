package com.mivivia.view.player;


final class MessageTask implements Runnable {
   final PlaybackController controller;
   private final int messageType;
   private final Object payload;

   MessageTask(PlaybackController controller, int messageType, Object payload) {
      this.controller = controller;
      this.messageType = messageType;
      this.payload = payload;
   }

   @Override
   public final void run() {
      // If the host is already gone, or is not created, running this task does nothing.
      com.mivivia.android.util.TaskHost host = (com.mivivia.android.util.TaskHost)this.controller.activity.get();
      if(host != null) {
         if(host.isCreated()) {
            host.onNotify(this.messageType);
         }

      }
   }
}
