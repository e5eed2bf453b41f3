/*
 * Listens on loopback TCP port 8738 while the owner's upgradeThread field is non-null, and shows
 * an upgrade dialog each time a client connects there. After each connection it waits 3 s, closes
 * both sockets and binds again. Any bind or accept failure, including one caused by TetherServer
 * closing the sockets, ends the loop, and the field is cleared on exit.
 */
package com.talratec;

import com.tallalio.TallalioUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class UpgradeNoticeThread extends Thread {
   final TetherServer owner;
   private ServerSocket listenSocket = null;
   private Socket clientSocket = null;

   UpgradeNoticeThread(TetherServer server) {
      this.owner = server;
   }

   /**
    * Synchronized because TetherServer calls it from its own thread to break a blocked accept
    * here.
    */
   public final synchronized void closeSockets() {
      if(this.clientSocket != null) {
         try {
            this.clientSocket.close();
         } catch (IOException ignored) {
         }

         this.clientSocket = null;
      }

      if(this.listenSocket != null) {
         try {
            this.listenSocket.close();
         } catch (IOException ignored) {
         }

         this.listenSocket = null;
      }

   }

   @Override
   public final void run() {
      while(this.owner.upgradeThread != null) {
         try {
            this.listenSocket = new ServerSocket();
            this.listenSocket.setReuseAddress(true);
            this.listenSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8738));
            this.clientSocket = this.listenSocket.accept();
            // The dialog appears once per accepted connection; the client socket is not read.
            TallalioUtils.showMessageDialog("It seems your computer side still has an old version of PdaNet installed. You need to upgrade it to PdaNet+ to match the phone side.", "http://upgrade.example/a", "Download Upgrade", "Cancel");
         } catch (Exception e) {
            this.closeSockets();
            break;
         }

         try {
            // The 3 s pause before closing keeps repeated connections from showing the dialog in
            // rapid succession.
            Thread.sleep(3000L);
         } catch (Exception ignored) {
         }

         this.closeSockets();
      }

      this.owner.upgradeThread = null;
   }
}
