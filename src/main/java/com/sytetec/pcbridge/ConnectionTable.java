/*
 * Holds the live relayed connections in one Hashtable used by several threads, keyed by
 * ConnectionKey for TcpConnection entries and by Integer session id for RetryConnection entries.
 * The tag field decides which type closeAll casts the elements to; PacketSender.handleTcpPacket
 * sets it when it adds a TCP entry.
 */
package com.sytetec.pcbridge;

import com.sytetec.protocol.ConnectionKey;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ConnectionTable {
       public Hashtable connections = new Hashtable();
       public String tag = "TcpConItem";

       public final void closeAll() {
         Enumeration e = connections.elements();

            while (e.hasMoreElements()) {
            	  if (tag == "ReTcpConItem") {
                      RetryConnection con = (RetryConnection)e.nextElement();
                      if (con != null) {
                          // State 5 makes RetryConnection.run skip its own close call in its
                          // finally block.
                          con.state = 5; // mark as closing
                          con.close();
                      }	
	              } else if (tag == "TcpConItem"){
		              TcpConnection con = (TcpConnection)e.nextElement();
		              if (con != null) {
		                  con.state = 5;
		                  con.close();
		              }
                  }
            }
            connections.clear();
       }

       public final void closeById(int id) {
              // RetryConnection.close itself calls closeById again; the inner call finds the
              // connection already marked closed, so that close returns at once and the entry is
              // removed.
              RetryConnection con = (RetryConnection)connections.get(new Integer(id));
              if (con != null) {
                  con.close();
                  connections.remove(new Integer(id));
              }
       }

  	   public final TcpConnection getConnection(ConnectionKey key) {
  	          return (TcpConnection)connections.get(key);
  	   }

       public final RetryConnection getRetryConnection(int id) {
              return (RetryConnection)connections.get(new Integer(id));
       }
       
       public final void closeConnection(ConnectionKey key) {
              TcpConnection con = (TcpConnection)connections.get(key);
              if (con != null) {
                  con.close();
                  connections.remove(key);
            }
        }
}
