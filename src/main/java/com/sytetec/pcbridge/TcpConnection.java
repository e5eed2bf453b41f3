/*
 * Ends one TCP connection from the PC locally: the PC's segments are answered here with self-built
 * TCP headers, while the payload is written to a real socket opened to the destination or to the
 * redirect address. handleTcpPacket starts the thread on a SYN, run connects and answers with a
 * SYN-ACK, onData and onAck feed the PC's payload into a queue that run drains to the socket, and
 * a ConnectionReader sends the socket's replies back through writeData. The sequence fields are
 * shared among these threads; the segment-building methods are synchronized, and handleTcpPacket
 * calls onData and onAck under the table lock.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.talratec.TetherServer;
import com.sytetec.protocol.ConnectionKey;
import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.PacketQueue;
import com.sytetec.protocol.SessionHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public final class TcpConnection extends Thread {
       /**
        * 0 before run, 1 connecting, 2 SYN-ACK sent, 3 established after the PC's ACK, 4 FIN sent
        * by close, 5 closed, 6 connect failed.
        */
       public int state;

       /**
        * recvSeq is this side's initial sequence number; ackSeq is the next sequence number sent
        * to the PC; sendSeq is the next PC byte to be written to the socket and acknowledged;
        * sendNext is the end of PC data accepted into the queue; window is the end of the PC's
        * receive window.
        */
       public int recvSeq;
       public int sendSeq;
       public int seqBase;
       public int ackSeq;
       public int window;

       public int sendNext;
       /**
        * Set by ConnectionReader while it waits for window space, so onData knows to notify it and
        * close to interrupt it.
        */
       public boolean waiting = false;

       ConnectionKey key;
       private Socket socket = null;
       public InputStream input = null;
       private OutputStream output = null;
       public ConnectionReader reader = null;
       private PacketQueue queue = new PacketQueue();
       public boolean closed = false;

       /**
        * Set when the PC's FIN arrives while payload is still queued; run sends the closing
        * segments once the queue drains.
        */
       private boolean pendingAck = false;
       private String host;
       public int port;

       public long closeTime = 0;
       public long connectTime = 0;
       private UserAgentFilter userAgentFilter = new UserAgentFilter();

       /**
        * Appended after the 20-byte header of the SYN-ACK only; its 8 bytes give a 28-byte header,
        * header length 7.
        */
       private static byte[] tcpOptions = {0x02, 0x04, 0x05, (byte) 0x96, 0x01, 0x01, 0x04, 0x02 };

       public final void close() {
              // Runs at most once and only after run has started; interrupts release run from
              // queue.take and the reader from its window wait, and closing the socket ends the
              // reader's blocking read.
              if (!closed && state != 0) {
                  closed = true;
                  if (queue.waiting) {
                      this.interrupt();
                  }
          
                  if (input != null) {
                      try {
                          input.close();
                      } catch (IOException e) {}
                      input = null;
                  }
                  if (reader != null) {
                      if (waiting) reader.interrupt();
                      reader = null;
                  }
                  if (output != null) {
        	          try {
        	              output.close();
        	          } catch (IOException ex1) {}
        	          output = null;
                  }
                  if (socket != null) {
        	           try {
        	                socket.close();
        	           } catch (IOException ex2) {
        	           }
        	           socket = null;
                  }
          
                  // closeTime starts the five-second wait after which ConnectionReader removes the
                  // entry. An open connection is ended with a FIN and moves to state 4; a failed
                  // connect is answered with a RST.
                  if (PcLinkState.isConnected()) {
        	           closeTime = System.currentTimeMillis();
        	           if (state == 3 || state == 2) {
        		            state = 4;
        		            sendFlags(false);
        	           } else if (state == 6) {
        		            sendFlags(true); // client not connected
        	           }
                  }
              }
       }

	   public TcpConnection(ConnectionKey key) {
	   	      this.key = key;
	   	      state = 0;
	   	      recvSeq = (int)(System.currentTimeMillis() & 0xFFFFFFL);
	   	      ackSeq = recvSeq;
	
	   	      // Destinations listed in redirectIps are connected to redirectToIp instead, and
	   	      // counted.
	   	      if (PcLinkState.redirectIps != null
				&& PcLinkState.redirectIps.contains(this.key.address)) {
		            PcLinkState.redirectedConnections++;
		            host = NetUtils.ipToString(PcLinkState.redirectToIp);
	   	      } else {
	   	      	  host = NetUtils.ipToString(this.key.address);
	   	      }
	   	      
	   	      port = NetUtils.swap16(this.key.destPort);
	   }

       private synchronized void sendFlags(boolean bReset) {
              SessionHeader sessionHeader = new SessionHeader();
              sessionHeader.sourcePort = key.destPort;
              sessionHeader.destPort = key.sourcePort;
              sessionHeader.seqNumber = NetUtils.reverseBytes32(ackSeq);
              sessionHeader.ackNumber = NetUtils.reverseBytes32(sendSeq);
              sessionHeader.ack = 1;

              if (bReset) {
                  sessionHeader.rst = 1;
              } else {
                  sessionHeader.fin = 1;
              }

              sessionHeader.headerLength = 5;
              sessionHeader.window = bReset ? 0 : NetUtils.reverseShort(10240);

              PacketBuffer data = new PacketBuffer();
              data.length = 20;
              data.data = sessionHeader.toBytes();
              data.putUnsignedShort(16,
        	      PacketSender.checksum(data, key.address, HandshakeHandler.serverAddress, 6));
              // A FIN takes one sequence number; ackSeq is advanced the same way for a RST.
              ackSeq++;
              sendPacket(data);
       }

       private synchronized void sendSyn() {
              PacketBuffer data = new PacketBuffer(
	    	       20 + tcpOptions.length);
   	          NetUtils.clearBytes(data.data);
              SessionHeader sessionHeader = new SessionHeader();
              sessionHeader.sourcePort = key.destPort;
              sessionHeader.destPort = key.sourcePort;
              sessionHeader.seqNumber = NetUtils.reverseInt(recvSeq);
	 
	          // the SYN consumes one sequence number
              sendNext = ++sendSeq;
              sessionHeader.ackNumber = NetUtils.reverseInt(sendSeq);
              sessionHeader.ack = 1;
              sessionHeader.syn = 1;
              sessionHeader.headerLength = data.length / 4;

              sessionHeader.window = NetUtils.swap16(10240);;

	         NetUtils.copyBytes(data.data, 0, sessionHeader.toBytes(), 0, 20);
	         NetUtils.copyBytes(data.data, 20, tcpOptions, 0, tcpOptions.length);
	 
	         data.putUnsignedShort(16, PacketSender.checksum(data, key.address, HandshakeHandler.serverAddress, 6));
	         // Our SYN takes one sequence number, so the first data byte sent to the PC is recvSeq
	         // + 1.
	         ackSeq++;
	         sendPacket(data);
	 }

	 private void enqueueData(PacketBuffer data) {
	          if (this.isAlive()) {
		          // sendNext counts PC bytes accepted but not yet written; the copy detaches the
		          // payload from the packet array it arrived in.
		          sendNext += data.length ;
		          PacketBuffer newData = new PacketBuffer(data.length);
		          NetUtils.copyBytes(newData.data, 0, data.data, data.offset, data.length);
		 
		          queue.put(newData);
	          }
	 }

	 public final synchronized void writeData(PacketBuffer data) {
	        NetUtils.reset();
	
		    PacketBuffer pkt = new PacketBuffer();
		    pkt.length = 20 + data.length;
		    // Padded to even length for the checksum loop, e.g. 21 payload bytes give length 41
		    // and a 42-byte zeroed array.
		    pkt.data = new byte[pkt.length + (pkt.length % 2)];
		    NetUtils.clearBytes(pkt.data);
		 
		    SessionHeader sessionHeader = new SessionHeader();
		    sessionHeader.sourcePort = key.destPort;
		    sessionHeader.destPort = key.sourcePort;
	        sessionHeader.seqNumber = NetUtils.reverseBytes32(ackSeq);
		    sessionHeader.ackNumber = NetUtils.reverseBytes32(sendSeq);
		    sessionHeader.ack = 1;
		    sessionHeader.psh = 1;
		    sessionHeader.headerLength = 5;
		    sessionHeader.window = NetUtils.reverseShort(10240);

			NetUtils.copyBytes(pkt.data, 0, sessionHeader.toBytes(), 0, 20);
			NetUtils.copyBytes(pkt.data, 20, data.data, data.offset, data.length);
			pkt.putUnsignedShort(16, PacketSender.checksum(pkt, key.address, HandshakeHandler.serverAddress, 6));

			// ackSeq advances by the payload size, which keeps the next segment's sequence number
			// and the reader's window check in step.
			ackSeq += data.length;
			sendPacket(pkt);
	 }

	 private void sendPacket(PacketBuffer tcpPacket) {
		     if (PcLinkState.isConnected()) {
			    PacketBuffer ipPacket = new PacketBuffer();
			    PcLinkState.sendPacket(ipPacket, tcpPacket, key.address,
					HandshakeHandler.serverAddress, 6);
			    PcLinkState.forwardToPc(ipPacket);
		     }
		  }

		  public final void onAck(SessionHeader tcpPackage, PacketBuffer buffer) {
		 		   // On FIN with no payload and an empty queue the connection closes at once;
		 		   // otherwise the payload is queued and pendingAck lets run close after draining.
		 		   // Without FIN the segment carries RST, and the connection is removed with no
		 		   // reply.
		 		   if (tcpPackage.fin != 0) {
		              if (buffer.length <= 0 && queue.isEmpty()) {
		                  sendFin();
		              } else {
		                  if (buffer.length > 0) {
		              		  enqueueData(buffer);
		                  }
		                  pendingAck = true;
		              }
		   		   } else {
		   			  state = 5; // 5: Closed
		              PcLinkState.getConnections().closeConnection(key);
		       }
		 }

		 public final void onData(SessionHeader sessionHeader, PacketBuffer pbuf) {
		 		     // Example: seq 1000 with 200 bytes ends at 1200; if sendNext is already 1200
		 		     // or beyond, the segment is a repeat and is dropped. Empty segments always
		 		     // pass this check.
		 		     NetUtils.reverseInt(sessionHeader.seqNumber);
		             // ignore data that has already been received
		             if (NetUtils.difference(NetUtils.reverseInt(
		            	          sessionHeader.seqNumber)+ pbuf.length,
			            	    sendNext) <= 0 && pbuf.length > 0) {
				        return;
		             }

		             // After this side sent a FIN, any further segment from the PC gets the entry
		             // removed and a RST.
		             if (state == 4) {
		     		    PcLinkState.getConnections().closeConnection(key);
		     		    sendFlags(true);
		     	     } else {
		                // sequence number acknowledged by the PC
		    		    int pcSeq = NetUtils.reverseInt(sessionHeader.ackNumber);
		    		    NetUtils.reset();
		    		    // end of the PC's receive window
		    	        window = pcSeq +
		    			       NetUtils.swap16(sessionHeader.window);
		    	
		    	        ConnectionReader waitingReader = reader;
		    	        // The reader is woken only when more than 1024 bytes of window remain,
		    	        // e.g. window 5000 and ackSeq 3500 leave 1500.
		    	        if (waiting && waitingReader != null && NetUtils.difference(
		    				     window, ackSeq) > 1024) {
		                	synchronized (waitingReader) {
		                    	 waitingReader.notify();
		    	        	}	
		                }
				        // The PC's first ACK after the SYN-ACK completes the handshake.
				        if (state == 2) {
		                    state = 3;
		                }

		                if (pbuf.length > 0) { 
		                	NetUtils.reset();
		               		enqueueData(pbuf);
		        	    }                 
		     	     }
		 }

		 private void sendFin() {
			// The PC's FIN takes one sequence number, which the window update acknowledges.
			sendNext = ++sendSeq;
		    sendWindowUpdate();

		    // A RST-flagged segment follows unless close already sent a FIN (state 4); then the
		    // entry leaves the table.
		    if (state != 4) {
			     sendFlags(true);
		    }
		    state = 5;
		    PcLinkState.getConnections().closeConnection(key);
		 }

		 private synchronized void sendWindowUpdate() {
			 SessionHeader sessionHeader = new SessionHeader();
		     sessionHeader.sourcePort = key.destPort;
		     sessionHeader.destPort = key.sourcePort;
		     sessionHeader.seqNumber = NetUtils.reverseBytes32(ackSeq);
		     sessionHeader.ackNumber = NetUtils.reverseBytes32(sendSeq);
		 
		     int defaultWindow = 10240;
		     // The advertised window shrinks by bytes queued but not yet written, e.g. 3000
		     // pending gives 7240, and never goes below 16.
		     int dif = defaultWindow - NetUtils.difference(sendNext, sendSeq);
		     int outWindow = (dif > 16) ? dif : 16;
		
		     sessionHeader.ack = 1;
		   
		     sessionHeader.headerLength = 5;
		     sessionHeader.window = NetUtils.reverseShort(outWindow);
				
		     PacketBuffer data = new PacketBuffer();
		     data.length = 20;
		     data.data = sessionHeader.toBytes();
		     data.putUnsignedShort(16,
				PacketSender.checksum(data, key.address, HandshakeHandler.serverAddress, 6));
		
		     sendPacket(data);
		 }

		 @Override
		 public final void run() {
			    if (!PcLinkState.isConnected()) return;    	
		     	boolean blnConnBad = false;
		     	try {
				    state = 1;
				    try {
					    socket = new Socket(host, port);
				    } catch (UnknownHostException e1) {
				    	blnConnBad = true;
				    } catch (IOException e2) {
					    blnConnBad = true;
				    }
				    if (!blnConnBad) {
					    if (!PcLinkState.isConnected()) return; // client closed
					
					    connectTime = System.currentTimeMillis();
					    // State 2 lets ConnectionReader drop the connection if the PC does not ACK
					    // within 10 seconds.
					    state = 2;
					    sendSyn();
					
					    try {
				            input = socket.getInputStream();
				            output = socket.getOutputStream();
				            reader = new ConnectionReader(key);
				            reader.start();
				            while (PcLinkState.isConnected()) {
				                PacketBuffer packet = (PacketBuffer) queue.take();
				                
				                if (packet == null || !PcLinkState.isConnected()) {
				                    break;
				                }
					
				                // The length is taken before filtering, so sendSeq advances by the
				                // bytes the PC sent.
				                int szWin = packet.length;
					            //add a filter for UA
					            if (TetherServer.modeFlag > 0 && port==80)  {
					                userAgentFilter.filterPacket(packet);
						        }

				                output.write(packet.data, packet.offset, packet.length);
				                output.flush();

				                sendSeq+=szWin;
				                sendWindowUpdate();
				
				                // A FIN that arrived while data was queued is answered only after
				                // the last queued payload is written.
				                if (queue.isEmpty()) {
				                	NetUtils.reset();
				                    if (pendingAck) {
				                    	sendFin();
				                    }
				                }
				            }
				        } catch (IOException ex1) {
				        }
		     	    }           
		     	    // Removing the entry calls close, which in state 6 sends the PC a RST.
		     	    if (blnConnBad) {

				    	state = 6;
		    		    synchronized (PcLinkState.getConnections()) {
		                	PcLinkState.getConnections().closeConnection(key);
		          		}
		    	     }
		    	} catch (Exception qe) {	 
		        } finally {
		    	    // Runs even after a failed connect or a socket error; close returns at once if
		    	    // the connection is already closed.
		    	    close();
		        }

		 }

		 
}
