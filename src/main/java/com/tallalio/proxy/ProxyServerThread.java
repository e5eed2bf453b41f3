package com.tallalio.proxy;

import com.tallalio.TallalioUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public final class ProxyServerThread extends Thread
{
	public static int allowedClientId = 0;
	public static int activeConnections = 0;
	public static int requestCount = 0;
	public static int bytesSent = 0;
	public static int bytesReceived = 0;
	public static ProxyServerThread instance = null;
	public static String userAgent = "";
	private java.net.ServerSocket serverSocket = null;

	public final void stopServer()
	{
		if (serverSocket == null)
			return;
		java.net.ServerSocket serversocket;
		try
		{
			serversocket = serverSocket;
			serverSocket = null;
			serversocket.close();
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
			InetSocketAddress socketAddress = new InetSocketAddress(8000);
			serverSocket.bind(socketAddress);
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
				instance = null;
				stopServer();
				break;
			}
			InetAddress clientAddress = socket.getInetAddress();
			SocketAddress localSocketAddress = socket.getLocalSocketAddress();
			InetSocketAddress localInetSocketAddress = (InetSocketAddress)localSocketAddress;

			InetAddress localAddress = localInetSocketAddress.getAddress();
			if (clientAddress == null || TallalioUtils.bytesToInt(localAddress.getAddress()) != allowedClientId)
			{
				try
				{
					socket.close();
				}catch (Exception e)
				{

				}
				continue;
			}
			ProxyConnectionThread proxyConnectionThread = new ProxyConnectionThread(socket);
			proxyConnectionThread.start();
		}
	}
}
