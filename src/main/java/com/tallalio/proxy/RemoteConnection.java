/*
 * Wraps one outgoing TCP socket for ProxyConnectionThread: connect opens it, send writes client
 * bytes, receive reads replies on the receive thread, and either thread may call close. With the
 * 500 ms read timeout, receive wakes twice a second to check the closed flag. Static counters
 * number connections from 101 and feed ProxyServerThread's byte totals.
 */
package com.tallalio.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class RemoteConnection
{
	public int id;
	public boolean closed;
	Socket socket;
	InputStream input;
	OutputStream output;
	Thread readerThread;
	private static boolean useReadTimeout = true;
	public static int nextConnectionId = 101;
	public static int connectionCounter = 1;


	public RemoteConnection()
	{
		closed = false;
		id = 0;
		socket = null;
		input = null;
		output = null;
		readerThread = null;
		// The first connection gets id 101, the next 102.
		id = nextConnectionId++;
		connectionCounter++;
	}

	public final int receive(byte buffer[])
	{
		int readSize = 0;
		// A timeout means only that no data has arrived yet, so reading resumes until data, end of
		// stream or close; any other error returns 0.
		while (!closed)
		{
			try
			{
				readSize = input.read(buffer, 0, 4096);
			}catch (SocketTimeoutException exception)
			{
				continue;
			}catch (Exception exception)
			{
				return readSize;
			}
			break;
		}

		// A close during the read turns the result into -1 so the caller stops relaying.
		if (closed)
			readSize = -1;

		return readSize;
	}

	public final void close()
	{
		closed = true;
		try
		{
			if (input != null)
			{
				input.close();
				input = null;
			}
			if (output != null)
			{
				output.flush();
				output.close();
				output = null;
			}
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
		} catch (Exception ex)
		{
		}
	}

	public final boolean connect(InetAddress addr, int port)
	{
		boolean result = false;
		try
		{
			socket = new Socket(addr, port);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			if (useReadTimeout)
				socket.setSoTimeout(500);
			result = true;
		} catch (Exception ex)
		{

		}
		return result;
	}

	public final boolean send(byte data[], int size)
	{
		boolean result = false;
		// Counted before writing, so failed sends are included in bytesSent.
		ProxyServerThread.bytesSent += size;
		try
		{
			output.write(data, 0, size);
			result = true;

		}catch (Exception ex)
		{
		}
		return result;
	}
}
