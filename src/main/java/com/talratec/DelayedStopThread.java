package com.talratec;

final class DelayedStopThread extends Thread {
   final TetherServer owner;

   private DelayedStopThread(TetherServer serv) {
      this.owner = serv;
   }

   DelayedStopThread(TetherServer server, byte unused) {
      this(server);
   }

   @Override
   public final void run() {
      try {
         Thread.sleep(1250L);
      } catch (Exception ignored) {
      }

      if(TetherServer.instance != null && TetherServer.keepAlive) {
         TetherServer.stopSession();
      }
   }
}
