/*
 * Builds connection event text prefixed with connectionId, which ProxyConnectionThread.run sets;
 * it stays 0 until then.
 */
package com.tallalio.proxy;

public final class ConnectionLogger
{
	public int connectionId;

	public ConnectionLogger()
	{
		connectionId = 0;
	}

	public final void logSentBytes(int n)
	{
		log("ConSendBytes: " + n);
	}

	public final void logStatus(String message)
	{
		log("ConStatus: " + message);
	}

	public final void log(String message)
	{
		(new StringBuilder())
		.append(connectionId)
		.append(": ")
		.append(message);
	}
}
