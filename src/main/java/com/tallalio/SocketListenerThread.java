/*
 * Runs a listening loop while MyService.monitorThread is set: bind a server socket, wait for one
 * client, hold the connection for a second, then close both sockets. Any bind or accept failure,
 * including one caused by closeSockets from another thread, ends the loop and stops the running
 * service.
 */
package com.tallalio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class SocketListenerThread extends Thread {
    final MyService service;
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;

    SocketListenerThread(MyService service) {
        this.service = service;
    }

    /**
     * Synchronized and null-setting, so both this thread and others can call it and a second call
     * does nothing. Closing a server socket blocked in accept makes accept throw.
     */
    public final synchronized void closeSockets() {
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            } catch (IOException e) {
            }
            this.clientSocket = null;
        }
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException e) {
            }
            this.serverSocket = null;
        }
    }

    @Override
    public final void run() {
        // Accept one connection at a time while the monitor is running
        while (MyService.monitorThread != null) {
            try {
                this.serverSocket = new ServerSocket();
                this.serverSocket.setReuseAddress(true);
                // The port is 8739 plus portVersion, for example 8740 when portVersion is 1.
                // Address reuse lets the port be rebound right after the previous close.
                this.serverSocket.bind(new InetSocketAddress(TallalioUtils.portVersion + 8739));
                this.clientSocket = this.serverSocket.accept();
            } catch (Exception e) {
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            closeSockets();
        }
        MyService.stopRunningService();
    }
}
