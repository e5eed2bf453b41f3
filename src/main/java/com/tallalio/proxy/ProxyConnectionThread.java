/*
 * Serves one client socket accepted by ProxyServerThread: it reads request headers, opens a
 * RemoteConnection to the named server and relays bytes in both directions. run drives the
 * client-to-server side on this thread through forwardClientData and readRequestHeader. Each new
 * server connection gets a ServerReceiveThread that calls relayServerToClient to copy replies
 * back. The two threads share serverConnection, clientSocket, clientOutput, request and lastHost,
 * and either side can close sockets to end the other. CONNECT requests become a raw tunnel after a
 * 200 reply; plain requests are rewritten and their bodies counted by Content-Length.
 */
package com.tallalio.proxy;

import com.talratec.NetUtils;
import com.tallalio.TallalioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public final class ProxyConnectionThread extends Thread
{
	/**
	 * Source of connection ids; run takes the current value and increments it, so ids start at 1.
	 */
	public static int connectionCount = 1;
	private Socket clientSocket;
	private InputStream clientInput;
	private OutputStream clientOutput;
	private HttpRequestParser request;
	/**
	 * First reason the connection ended, set through setLogTagOnce and logged when run finishes.
	 */
	String logTag;
	/**
	 * hostPort of the connected server; a request naming a different one switches servers, and
	 * clearing it forces a reconnect.
	 */
	String lastHost;
	RemoteConnection serverConnection;
	ConnectionLogger logger;
	private int connectionId;

	public ProxyConnectionThread(Socket socket)
	{
		super();

		clientSocket = null;
		clientInput = null;
		clientOutput = null;
		request = null;
		logTag = "";
		lastHost = "";
		serverConnection = null;
		logger = new ConnectionLogger();
		connectionId = 0;

		clientSocket = socket;
	}

	/**
	 * Keeps only the first reason, so failures caused by that same shutdown do not overwrite it; a
	 * server connection id is prefixed when present, e.g. (101)client close socket.
	 */
	private void setLogTagOnce(String newTag)
	{
		if(logTag.length() == 0)
		{
			logTag = newTag;
			if(serverConnection != null)
			{
				try
				{
					logTag = "(" + serverConnection.id + ")" + logTag;
				}catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Returns false on the first read, send or length error; otherwise the loop runs until
	 * clientSocket is null. For CONNECT every client byte is sent unchanged, while for plain
	 * requests reading pauses at the end of each body so the next header can be parsed and
	 * rewritten.
	 */
	private boolean forwardClientData()
	{
		if(!readRequestHeader())
			return false;

		boolean isSSL;
		if(request.isConnect)
			isSSL = true;
		else
			isSSL = false;

		byte clientData[] = new byte[4096];

		while(clientSocket != null)
		{
			int readSize;
			// a plain request whose body is fully sent: wait for the next request header
			if(!isSSL && request.remainingBody == 0)
			{
				if(!readRequestHeader())
					return false;
				// A request without a body, e.g. a GET, needs no body bytes, so loop back to read
				// the following header.
				if(request.remainingBody == 0)
					continue;
			}
			try
			{
				readSize = clientInput.read(clientData, 0, 4096);
			} catch(Exception e)
			{
				setLogTagOnce("fail to read client data");
				return false;
			}
			if(readSize <= 0)
			{
				setLogTagOnce("client close socket");
				return false;
			}
			logger.logSentBytes(readSize);
			// Copied to a local because the receive thread may set serverConnection to null at any
			// time.
			RemoteConnection server = serverConnection;
			if(server == null || !server.send(clientData, readSize))
			{
				setLogTagOnce("fail to send to server");
				return false;
			}
			// Client bytes count against remainingBody; exceeding it, e.g. 150 bytes read with 100
			// remaining, ends the connection.
			if(!isSSL)
			{
				request.remainingBody -= readSize;
				if(request.remainingBody < 0)
				{
					setLogTagOnce("bad content-length");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Reads until a blank line ends the header and parses it. When hostPort changes it reconnects;
	 * for plain requests it then sends the rewritten header and any body bytes already read. It
	 * returns true with the request ready for forwardClientData. The outer loop repeats only when
	 * leftover bytes belong to a request with no body.
	 */
	private boolean readRequestHeader()
	{
		do
		{
			byte headerBuffer[] = new byte[10240];
			int headerSeparatorIndex = 0;
			int offset = 0;

			while(offset < 10239)
			{
				int readSize;
				if(request != null && request.pendingBody != null)
				{
					// bytes left over after the previous header are parsed first
					readSize = request.pendingBody.length;
					NetUtils.copyPrefix(headerBuffer, request.pendingBody, readSize);
					request.pendingBody = null;
				} else
				{
					try
					{
						readSize = clientInput.read(headerBuffer, offset, 10240 - offset);
					} catch(Exception e)
					{
						setLogTagOnce("Fail to read header");
						return false;
					}
				}
				if(readSize <= 0)
				{
					setLogTagOnce("Client closed connection while reading header");
					return false;
				}
				offset += readSize;
				// The separator index equals the header text length, e.g. 14 for GET / HTTP/1.1
				// followed by a blank line; a match at index 0 counts as not found.
				headerSeparatorIndex = NetUtils.indexOfAscii(headerBuffer, offset, "\r\n\r\n");
				if(headerSeparatorIndex > 0)
					break;
			}

			if(headerSeparatorIndex <= 0)
			{
				setLogTagOnce("Impossible?? Header larger than 4k");
				return false;
			}
			// Bytes after the four separator bytes are kept as pendingBody, e.g. offset 120 with
			// the separator at 100 leaves 16.
			int remainingBytesAfterSeparator = offset - (headerSeparatorIndex + 4);
			logger.logStatus("Http Header ready");
			// Counted before parsing, so headers that fail to parse are counted too.
			ProxyServerThread.requestCount++;
			request = new HttpRequestParser();
			String headerString = "";
			try
			{
				headerString = new String(headerBuffer, 0, headerSeparatorIndex, "ascii");
			} catch(Exception e)
			{
			}
			if(remainingBytesAfterSeparator > 0)
			{
				request.pendingBody = new byte[remainingBytesAfterSeparator];
				NetUtils.copyBytes(request.pendingBody, 0, headerBuffer, headerSeparatorIndex + 4, remainingBytesAfterSeparator);
			}
			if(!request.parseRequest(headerString))
			{
				setLogTagOnce("Fail to parse header" + headerString);
				return false;
			}
			// lastHost starts empty, so the first request always opens a server connection and its
			// receive thread; later requests to the same hostPort, compared case-insensitively,
			// reuse both.
			if(!lastHost.equalsIgnoreCase(request.hostPort))
			{
				logger.logStatus("Server changed ");
				logger.logStatus("from " + lastHost + " to " + request.hostPort);
				lastHost = request.hostPort;
				if(serverConnection != null)
				{
					logger.logStatus("close existing server connection");
					// Closing sets the old connection's closed flag, which ends its receive
					// thread's loop.
					serverConnection.close();
					serverConnection = null;
				}
				if(!connectToServer())
					return false;
				(new ServerReceiveThread(this)).start();
			}
			// For CONNECT nothing more is forwarded here; the tunnel starts with the next client
			// bytes.
			if(request.isConnect)
				return true;
			logger.logStatus("Sending Request: " + request.path);
			boolean writeResult = true;
			RemoteConnection server = serverConnection;
			if(server == null || !server.send(request.requestLine.getBytes(), request.requestLine.length()))
			{
				setLogTagOnce("fail to send new header");
				writeResult = false;
			} else
			{
				logger.logSentBytes(request.requestLine.length());
			}
			if(!writeResult)
				return false;
			// No leftover bytes: forwardClientData reads the whole body, if any.
			if(request.pendingBody == null)
				return true;
			// Leftover bytes without a body mean the client already sent its next request, so loop
			// to parse it from pendingBody.
			if(request.contentLength <= 0)
			{
				logger.logStatus("New request in pipeline??");
				continue;
			}
			logger.logStatus("Sending request header residue ");
			if(!server.send(request.pendingBody, request.pendingBody.length))
			{
				setLogTagOnce("fail to send first body");
				return false;
			}
			// Shrinks remainingBody by the leftover count, e.g. Content-Length 300 with 40
			// leftover leaves 260 for forwardClientData.
			request.remainingBody -= request.pendingBody.length;
			logger.logSentBytes(request.pendingBody.length);
			request.pendingBody = null;
			return true;
		} while(true);
	}

	/**
	 * Resolves host by name and connects to port. For CONNECT it also writes the 200 reply before
	 * the caller starts the receive thread. Returns false if the lookup, connect or reply fails.
	 */
	private boolean connectToServer()
	{
		serverConnection = new RemoteConnection();
		logger.log("NewCon: " + request.host + ":" + request.port);
		char hostEndChar = request.host.charAt(request.host.length() - 1);
		InetAddress serverAddr;
		try
		{
			serverAddr = InetAddress.getByName(request.host);
		} catch(Exception e)
		{
			setLogTagOnce("fail to resolve IP");
			return false;
		}
		logger.logStatus("(" + serverConnection.id + ")DNS resolved. Connecting...");
		if(!serverConnection.connect(serverAddr, request.port))
		{
			setLogTagOnce("fail to connect host");
		} else
		{
			if(request.isConnect)
			{
				logger.logStatus("SSL request detected, send 200 response first");
				try
				{
					clientOutput.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				} catch(Exception e)
				{
					setLogTagOnce("fail ssl header");
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Nulling clientSocket ends both the forwarding loop and relayServerToClient; an exception
	 * from one close skips the rest.
	 */
	private void closeSockets()
	{
		try
		{
			if(clientInput != null)
			{
				clientInput.close();
				clientInput = null;
			}
			if(clientOutput != null)
			{
				clientOutput.flush();
				clientOutput.close();
				clientOutput = null;
			}
			if(clientSocket != null)
			{
				clientSocket.close();
				clientSocket = null;
			}
		} catch(Exception e)
		{
		}
	}

	/**
	 * Runs on a ServerReceiveThread and copies server replies to the client until its connection
	 * closes, the client socket is gone, or a read or write fails. It holds a local copy of
	 * serverConnection, so a replacement opened by readRequestHeader is left to that replacement's
	 * own thread.
	 */
	public final void relayServerToClient()
	{
		byte receivedBytes[] = new byte[4096];
		RemoteConnection localServerConnection = serverConnection;
		while(localServerConnection != null && !localServerConnection.closed && clientSocket != null)
		{
			int readSize = localServerConnection.receive(receivedBytes);
			// Checked again after the blocking receive because the other thread may have closed
			// either side meanwhile.
			if(localServerConnection.closed || clientSocket == null)
				break;
			ProxyServerThread.bytesReceived += readSize;
			// receive gives 0 after a read error and a negative value at end of stream or close;
			// clearing serverConnection and lastHost makes the next request reconnect.
			if(readSize <= 0)
			{
				logger.logStatus("(" + localServerConnection.id + ")server error: " + readSize);
				if(readSize == 0)
					setLogTagOnce("server error when receiving");
				else
					setLogTagOnce("Server closed when receiving");
				serverConnection = null;
				lastHost = "";
				// The client is closed too unless the request had no body and carried
				// Proxy-Connection, in which case it may send another request.
				if(request != null && (request.contentLength != 0 || !request.hasProxyConnectionHeader))
				{
					logger.logStatus("close client due to server close");
					closeSockets();
				}
				localServerConnection.close();
				break;
			}
			logger.log("ConReceiveBytes: " + readSize);
			try
			{
				clientOutput.write(receivedBytes, 0, readSize);
			}catch(Exception e)
			{
				setLogTagOnce("client error when write receiving");
				closeSockets();
				break;
			}
		}
		if(localServerConnection != null)
			logger.logStatus("(" + localServerConnection.id + ")ReceiveLoop exit");
	}

	/**
	 * Takes the next connection id, opens the client streams and shows the activeConnections count
	 * in the settings summary. It forwards until forwardClientData returns, then lowers the count
	 * and closes both sides.
	 */
	public final void run()
	{
		connectionId = connectionCount++;
		logger.connectionId = connectionId;
		try
		{
			clientInput = clientSocket.getInputStream();
			clientOutput = clientSocket.getOutputStream();
		}catch(Exception e)
		{
			closeSockets();
			return;
		}

		ProxyServerThread.activeConnections++;
		if(TallalioUtils.settingsActivity != null)
			TallalioUtils.settingsActivity.updateSummary("pref_hotspot_on", "Proxy connections: " + ProxyServerThread.activeConnections);

		forwardClientData();

		if(ProxyServerThread.activeConnections > 0)
			ProxyServerThread.activeConnections--;

		if(TallalioUtils.settingsActivity != null)
			TallalioUtils.settingsActivity.updateSummary("pref_hotspot_on", "Proxy connections: " + ProxyServerThread.activeConnections);

		closeSockets();

		logger.log("ConClosed: " + logTag);
		// Closing also ends its receive thread, which watches closed.
		if(serverConnection != null)
		{
			serverConnection.close();
			serverConnection = null;
		}
	}
}
