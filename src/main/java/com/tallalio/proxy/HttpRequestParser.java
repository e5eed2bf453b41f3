/*
 * Parses one proxy request header block, meaning the request line and header lines without the
 * closing blank line, into host, port, path and body length, and rebuilds an origin-form request
 * for forwarding. ProxyConnectionThread creates a fresh parser for each request and calls
 * parseRequest once. It then reads isConnect, hostPort, host, port and requestLine, and counts
 * remainingBody down as body bytes pass through. pendingBody holds bytes the caller read past the
 * header.
 */
package com.tallalio.proxy;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpRequestParser
{
	public byte pendingBody[];
	public String requestLine;
	public String host;
	public String path;

	public int port;
	public int contentLength;
	public int remainingBody;
	public boolean hasProxyConnectionHeader;

	private Hashtable headers;

	public String requestTarget;

	public String method;
	public String httpVersion;
	public String hostPort;
	boolean isConnect;

	public HttpRequestParser()
	{
		pendingBody = null;
		requestLine = "";
		host = "";
		path = "";
		port = 0;
		contentLength = 0;
		remainingBody = 0;
		hasProxyConnectionHeader = false;
		requestTarget = "";
		method = "";
		httpVersion = "";
		hostPort = "";
		isConnect = false;
		headers = new Hashtable();
	}

	/**
	 * Returns false on any malformed input and may leave fields partly filled; only CONNECT, GET
	 * and POST are accepted.
	 */
	final boolean parseRequest(String headerString)
	{
		String header[] = headerString.split("\r\n");
		// Exactly three space-separated parts are required, so a doubled space or a missing
		// version rejects the request.
		String techHeader[] = header[0].split(" ");
		if(techHeader.length != 3)
			return false;
		method = techHeader[0];
		requestTarget = techHeader[1];
		httpVersion = techHeader[2];

		if (method.length() == 0 || requestTarget.length() == 0 || httpVersion.length() == 0)
		return false;

		if (method.equals("CONNECT"))
			isConnect = true;
		else if (!(method.equals("POST") || method.equals("GET")))
			return false;
		if(requestTarget.indexOf("http://") == 0){
			requestTarget = requestTarget.substring(7);
		}
		int end = requestTarget.indexOf('/');
		if (end > 0)
		{
			path = requestTarget.substring(end);
			hostPort = requestTarget.substring(0, end);
		}else if (isConnect)
		{
			hostPort = requestTarget;
		}else
			return false;

		// Without a colon the port defaults to 443 for CONNECT and 80 otherwise; an explicit port
		// must parse and lie in 1..65535.
		end = hostPort.indexOf(':');
		if (end <= 0)
		{
			host = hostPort;
			if (isConnect)
				port = 443;
			else
				port = 80;
		}else
		{
			host = hostPort.substring(0, end);
			try
			{
				port = Integer.parseInt(hostPort.substring(end + 1));
			}catch (NumberFormatException e)
			{
				return false;
			}
			if (port <= 0 || port > 65535)
				return false;
		}
		for (int i = 1; i < header.length; ++i)
		{
			// Each line needs a colon and space after a non-empty name, e.g. Host: a.b; a line
			// without that fails the whole parse.
			int valueStartIndex = header[i].indexOf(": ");
			if (valueStartIndex <= 0)
				return false;

			String headerName = header[i].substring(0, valueStartIndex);
			// Content-Length is normalized to one spelling so the lookup below finds it in any
			// case; other names keep their case, and a repeated name keeps only its last value.
			if (headerName.equalsIgnoreCase("Content-Length"))
				headerName = "Content-Length";
			String headerValue = header[i].substring(valueStartIndex + 2);
			headers.put(headerName, headerValue);
		}

		// Proxy-Connection is matched case-sensitively and is not forwarded; the flag later
		// decides whether a server close also closes the client.
		if(headers.containsKey("Proxy-Connection"))
		{
			hasProxyConnectionHeader = true;
			headers.remove("Proxy-Connection");
		}

		//Content Length
		String cl = (String) headers.get("Content-Length");
		// remainingBody starts at the declared length and the caller counts it down; without the
		// header the body length is zero.
		if(cl != null)
		{
			try
			{
				contentLength = Integer.parseInt(cl.trim());
			}catch (NumberFormatException e)
			{
				return false;
			}
			if (contentLength < 0)
				return false;
			remainingBody = contentLength;
		}else
		{
			contentLength = 0;
		}
		// Only the path is forwarded, so the host part of an absolute target is dropped; for
		// CONNECT without a slash the path stays empty.
		requestLine = method + " " + path + " " + httpVersion;

		// Hashtable order is unspecified, so forwarded headers may come out in a different order
		// than the client sent. Accept-Encoding, Accept and User-Agent get replaced values, the
		// last one taken from ProxyServerThread.userAgent.
		for(Enumeration keys = headers.keys(); keys.hasMoreElements();)
		{
			String key = (String)keys.nextElement();
			String value = (String)headers.get(key);
			String upperCaseKey = key.toUpperCase();
			if(upperCaseKey.equals("ACCEPT-ENCODING"))
				value = "gzip";
			else if(upperCaseKey.equals("ACCEPT"))
				value = "application/xml,application/xhtml+xml,text/html;q=0.9,*/*;q=0.8";
			else if(upperCaseKey.equals("USER-AGENT"))
				value = ProxyServerThread.userAgent;
			requestLine += "\r\n" + key + ": " + value;

		}
		requestLine += "\r\n\r\n";

		return true;
	}
}
