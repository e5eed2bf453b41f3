/*
 * Checks the phone's Internet access and reports the result to the PC. If the server is still
 * running and the PC did not disable the check, a failed check waits 100 ms and sends an error
 * text. A passing check sends the user agent and operator name when they are non-empty, then the
 * version code with the local IP.
 */
package com.talratec;

import com.tallalio.TallalioUtils;

final class ConnectionCheckThread extends Thread {
   final TetherServer owner;

   ConnectionCheckThread(TetherServer server) {
      this.owner = server;
   }

   @Override
   public final void run() {
      String internetError = NetUtils.checkInternet();
      if(TetherServer.running && !this.owner.noConnectCheck) {
         if(internetError.length() > 0) {
            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            if(TetherServer.running) {
               NetUtils.sendText(2, "Unable to detect Internet connection on your Android phone. Please verify. (101)");
            }

         } else {
            String status = NetUtils.userAgent;
            if(status.length() > 0) {
               NetUtils.sendStringCommand(3, status);
            }

            String operator = NetUtils.getOperatorName();
            if(operator.length() > 0) {
               NetUtils.sendStringCommand(4, operator);
            }

            NetUtils.sendCommand(TallalioUtils.versionCode, NetUtils.localIpAddress);
         }
      }
   }
}
