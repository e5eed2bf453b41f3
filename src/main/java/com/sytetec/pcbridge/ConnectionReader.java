/*
 * Runs one thread per TcpConnection that reads the outbound socket in chunks of up to 1024 bytes
 * and hands each chunk to TcpConnection.writeData, which wraps it as a TCP segment for the PC. The
 * loop looks the connection up by key on every pass, so removing it from the ConnectionTable,
 * losing the table or losing the PC link ends the thread. It pauses on its own monitor while the
 * PC's receive window has under 1024 bytes free; TcpConnection.onData notifies it when room
 * returns and close interrupts it. A closed connection, or one still in state 2, is removed from
 * the table after 5 or 10 seconds.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.ConnectionKey;
import com.sytetec.protocol.PacketBuffer;

import java.net.SocketTimeoutException;

public final class ConnectionReader extends Thread {
     private ConnectionKey key = null;

     public ConnectionReader(ConnectionKey key) {
    	this.key = key;
	}

     @Override
     public final void run() {
	   // One buffer is reused for every read, which works because writeData copies the bytes into
	   // a new packet before it returns.
	   PacketBuffer buf = new PacketBuffer(1024);
	   while (PcLinkState.isConnected()) {
	        ConnectionTable table = PcLinkState.getConnections();
	        if (table == null) break;

	        TcpConnection con = table.getConnection(key);
	        if (con == null) {
		     break;
	        } else if (con.closed) {
		     if (System.currentTimeMillis() - con.closeTime > 5000) {
		         synchronized (table) {
			        table.closeConnection(key);
		         }
		         break;
		      }
		      continue;
	      } else if (con.state == 2) {
		      if (System.currentTimeMillis() - con.connectTime > 10000) {
		          synchronized (table) {
			          table.closeConnection(key);
		          }
		          break;
		      }
		      continue; // the connection is still being established
	      }
	      if (con.input == null) {
		       continue;
          }
	
	      // wait until the PC's receive window has room again
	      if (NetUtils.difference(con.window, con.ackSeq) < 1024) {
		      try {
		          synchronized (this) {
		               con.waiting = true;
		               wait();
		               con.waiting = false;
		          }
		      } catch (Exception ex1) {
		      	   con.waiting = false;
		      }
		      if (con.closed) break;
          }
	
	      int len;
	      try {
	           if (PcLinkState.writeBucketFull()) {
	        	   sleep(100);
	        	   continue;
		       }
		
		       len = con.input.read(buf.data);
			   if (len == -1) {
		           con.close();
		           break;
		       }
			   if (len <= 0) {
			       continue;
			   }
          } catch (SocketTimeoutException ex) {
               continue;
          } catch (Exception ex) {
        	    con.close();
        	    break;
          }
	      buf.length = len;
	      con.writeData(buf);
      }
 }
}
