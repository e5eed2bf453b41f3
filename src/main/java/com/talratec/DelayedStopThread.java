/*
 * After 1.25 s, ends the session unless a reconnect cleared keepAlive or no server instance
 * remains.
 */
package com.talratec;

final class DelayedStopThread extends Thread {
   final TetherServer owner;

   DelayedStopThread(TetherServer server) {
      this.owner = server;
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
