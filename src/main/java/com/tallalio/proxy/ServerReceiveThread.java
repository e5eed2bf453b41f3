/*
 * Thread that runs one ProxyConnectionThread's server-to-client relay loop, started each time a
 * new server connection opens.
 */
package com.tallalio.proxy;

final class ServerReceiveThread extends Thread
{
	final ProxyConnectionThread connection;


	ServerReceiveThread(ProxyConnectionThread proxyConnectionThread)
	{
		this.connection = proxyConnectionThread;
	}

	public final void run()
	{
		this.connection.relayServerToClient();
	}
}
