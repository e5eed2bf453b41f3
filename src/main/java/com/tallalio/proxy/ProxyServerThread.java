/*
 * Listening thread for the proxy that binds port 8000 with address reuse, accepts clients and
 * starts a ProxyConnectionThread for each one that arrived on the address in hotspotAddress. Its
 * static fields hold counters and settings shared with ProxyService, ProxyConnectionThread,
 * HttpRequestParser and RemoteConnection.
 */
package com.tallalio.proxy;

import com.tallalio.TallalioUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ProxyServerThread extends Thread
{
	/**
	 * Compared with the accepting socket's local address bytes converted by
	 * TallalioUtils.bytesToInt; ProxyService sets it before starting the thread.
	 */
	public static int hotspotAddress = 0;
	public static int activeConnections = 0;
	public static int requestCount = 0;
	public static int bytesSent = 0;
	public static int bytesReceived = 0;
	public static ProxyServerThread instance = null;
	public static String userAgent = "";
	private ServerSocket serverSocket = null;

	public final void stopServer()
	{
		if (serverSocket == null)
			return;
		try
		{
			// Cleared before closing so a second call returns early; the close interrupts accept,
			// which ends run.
			ServerSocket closing = serverSocket;
			serverSocket = null;
			closing.close();
		}
		catch (IOException ex)
		{
		}
	}

	public final void run()
	{
		try
		{
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(8000));
		}catch (Exception exception)
		{
			TallalioUtils.showAlertDialog("Proxy port error. Please relaunch and try again. e=" + exception.toString());
			instance = null;
			return;
		}
		for (; ; )
		{
			Socket socket = null;
			try
			{
				socket = serverSocket.accept();
			}catch (Exception ex)
			{
				// Any accept failure, including the one stopServer causes, ends the loop and
				// clears instance.
				instance = null;
				stopServer();
				break;
			}
			InetAddress clientAddress = socket.getInetAddress();
			InetAddress localAddress = ((InetSocketAddress) socket.getLocalSocketAddress()).getAddress();
			// Clients that reached the server through any other local address are closed without
			// service.
			if (clientAddress == null || TallalioUtils.bytesToInt(localAddress.getAddress()) != hotspotAddress)
			{
				try
				{
					socket.close();
				}catch (Exception e)
				{

				}
				continue;
			}
			new ProxyConnectionThread(socket).start();
		}
	}
}
