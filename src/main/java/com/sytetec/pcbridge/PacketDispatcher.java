/*
 * Routes UDP payloads that arrive from the PC. DNS queries to port 53 are either answered locally
 * with a redirect address or resolved on a DnsRequestThread, and all other datagrams are relayed
 * through UdpRelay objects. Relays are created on first use and kept in the static sessions map,
 * keyed by host-order source port for packets and by message id for control messages, both in the
 * same map. closeSession and closeAll shut relays down and drop them.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.ConnectionKey;
import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.DnsMessage;
import com.sytetec.protocol.PacketBuffer;
import com.tallalio.HotspotController;
import com.tallalio.MyService;

import java.util.Enumeration;
import java.util.Hashtable;

public final class PacketDispatcher {
  		 public static Hashtable sessions = new Hashtable();
	 	  
		 public static void dispatchPacket(ConnectionKey key, PacketBuffer data) {
	        // Ports in the key are in network byte order; swap16 gives the host values compared
	        // below.
	        int sport = NetUtils.swap16(key.sourcePort);
	        int dport = NetUtils.swap16(key.destPort);
	
	        if (dport == 53 && PcLinkState.redirectIps != null) {
	            DnsMessage query = DnsMessage.parse(data);
	        	// While redirectIps is set, only the configured name gets a reply on this path;
	        	// other queries are not passed on.
	        	if (query.name.equalsIgnoreCase(HotspotController.redirectFrom)) {
	        		PacketBuffer answer = new PacketBuffer();
		            byte[] answerData = query.toBytes(PcLinkState.redirectToIp);
			
		            answer.data = answerData;
		            answer.length = answerData.length;
			
		            PcLinkState.redirectedDnsAnswers++;
		            // The reply swaps the endpoints: it comes from the queried address and port
		            // and goes to the server address at the PC's source port.
		            PacketSender.sendIpPacket(answer, key.address, key.destPort, HandshakeHandler.serverAddress, key.sourcePort);
	        	}
	        } else if (dport == 53 && MyService.isBluetoothActive()) {
	        	NetUtils.reset();
	        	DnsMessage p = DnsMessage.parse(data);
	
	        	Integer sessionId = new Integer(p.transactionId);
	        	// A query whose transaction id is already registered is ignored.
	        	if (!PcLinkState.sessions.containsKey(sessionId)) {
	        	 	DnsRequestThread dns = new DnsRequestThread(key, p);
			
	 			 	if (p.queryClass == 1 &&
	                    (p.queryType == 1 ||
					          p.queryType == 12) &&
					           p.name.indexOf("1.0.0.127") != 0) {
						    PcLinkState.sessions.put(sessionId, dns);
						    dns.start();
					    } else {
						    dns.sendResponse(0);
					    }
		       }
	        } else {
	            Integer sourcePort = new Integer(sport);
	            UdpRelay session = (UdpRelay)sessions.get(sourcePort);
	
	         	if (session == null) {
	                session = new UdpRelay(sport);
		            sessions.put(sourcePort, session);
	        	}
	            session.send(key.address, NetUtils.swap16(key.destPort), data);
	        }
	
	    }

		public static void dispatchControl(ControlMessage msg, PacketBuffer data)
		{
			 NetUtils.reset();
			 Integer sourcePort = new Integer(msg.id);
		     UdpRelay session = (UdpRelay)sessions.get(sourcePort);
		
		     if (session == null) {
		         session = new UdpRelay(msg.id);
		         sessions.put(sourcePort, session);
		     }
		     session.send(msg.address, msg.port, data);
		}
		
		public static void closeSession(int source) {
		        Integer port = new Integer(source);
		        UdpRelay session = (UdpRelay)sessions.get(port);
		        if (session != null) {
		      	   session.shutdown();
		    	   sessions.remove(port);
	            }
		}

		public static void closeAll() {
               Enumeration e = sessions.elements();
               while (e.hasMoreElements()) {
                   UdpRelay r = (UdpRelay)e.nextElement();
                   r.shutdown();
               }
               sessions.clear();
        }
}
