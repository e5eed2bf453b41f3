/*
 * Builds and parses the packets exchanged with the PC. sendIpPacket puts a UDP header in front of
 * a payload, fills in the checksum and passes the result with its addresses and protocol 17 to
 * PcLinkState.sendPacket, whose output buffer goes to forwardToPc. checksum computes the Internet
 * one's-complement sum over a segment plus its 12-byte pseudo header. handleTcpPacket and
 * handleUdpPacket take segments from the PC, split header from payload without copying, and hand
 * them to TcpConnection or PacketDispatcher according to flags and ports.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.ConnectionKey;
import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.PseudoHeader;
import com.sytetec.protocol.SessionHeader;
import com.sytetec.protocol.UdpHeader;


public final class PacketSender {
  	   public static int dnsPort = 53;
	
	   public static void sendIpPacket(PacketBuffer data, int sip, int sport,
			     int dip, int dport) {
			      if (PcLinkState.isConnected()){
				         PacketBuffer udpPacket = new PacketBuffer();
				         // The array is rounded up to an even size so checksum's 16-bit loop can
				         // read one zero byte past an odd length, e.g. 13 bytes of data give
				         // length 21 and a 22-byte array.
				         udpPacket.length = data.length + 8;
				         udpPacket.data = new byte[udpPacket.length
													+ (udpPacket.length % 2)];
			             NetUtils.clearBytes(udpPacket.data);
					 
				         UdpHeader udpHeader = new UdpHeader();
				         udpHeader.sourcePort = sport;
				         udpHeader.destPort = dport;
				         short outSize = (short) NetUtils.reverseShort(udpPacket.length);
				         udpHeader.length = outSize;
	
					     NetUtils.copyBytes(udpPacket.data, 0, udpHeader.toBytes(), 0, 8);
					     NetUtils.copyBytes(udpPacket.data, 8, data.data,
							       data.offset, data.length);
					     // Offset 6 is the UDP checksum field and 17 the UDP protocol number; the
					     // sum is taken over the finished header and payload.
					     udpPacket.putUnsignedShort(6, checksum(udpPacket, sip,
							       dip, 17));
					
				         PacketBuffer ipPacket = new PacketBuffer();
				         PcLinkState.sendPacket(ipPacket, udpPacket, sip, dip, 17);
				         PcLinkState.forwardToPc(ipPacket);
				}
       }

      public static int checksum(PacketBuffer data, int sip, int dip, int protocol) {
	              PseudoHeader pHeader = new PseudoHeader();
	              pHeader.sourceAddress = sip;
	              pHeader.destAddress = dip;
	              pHeader.zero = 0;
	              pHeader.protocol = protocol;
	              pHeader.length = NetUtils.reverseShort(data.length);
	
	              int sum = 0;
	              // Reads the data as big-endian 16-bit words; an odd length relies on a zeroed
	              // pad byte after it, which the callers' buffers provide.
	              for (int i = 0; i < data.length; i+=2) {
		               sum+= ((data.data[i] & 0xFF) << 8)
						+(data.data[i+1] & 0xFF);
	              }
	    
	              // the pseudo header is 12 bytes long
	              byte[] pseudo = pHeader.toBytes();
	              for (int i = 0; i < 12; i+=2) {
		               sum+= ((pseudo[i] & 0xFF) << 8)
						+(pseudo[i+1] & 0xFF);
	              }
	
	              // Folds carries back into the low 16 bits, e.g. 0x23456 becomes 0x2 + 0x3456 =
	              // 0x3458, and the complement returned is 0xCBA7.
	              while ((sum >>> 16) > 0) {
	            	  sum = (sum >>>16) + (sum & 0xFFFF);
	              }
	              return (~sum) & 0xFFFF;
       }

	   public static boolean handleTcpPacket(PacketBuffer packet, int dip) {
	          ConnectionTable table = PcLinkState.getConnections();
	          boolean handled;
	          if (table == null) {
	              handled = false;
	          } else {
	              SessionHeader header = SessionHeader.parse(packet.data, packet.offset);
	              // The header length counts 32-bit words, so 5 means 20 bytes; a value giving
	              // under 20 bytes or more than the packet holds is dropped but still reported as
	              // handled.
	              int headerBytes = header.headerLength * 4;
	              if (headerBytes < 20 || headerBytes > packet.length) {
	                  return true; // malformed segment, dropped
	              }
	              PacketBuffer data = new PacketBuffer();
	              data.data = packet.data;
	              data.offset = packet.offset + headerBytes;
	              data.length = packet.length - headerBytes;

	              ConnectionKey key = new ConnectionKey();
	              key.address = dip;
	              key.sourcePort = header.sourcePort;
	              key.destPort = header.destPort;
	              // A SYN without ACK opens a connection unless one with this key exists; the new
	              // TcpConnection takes the PC's initial sequence number and puts its window end
	              // at the PC's advertised window counted from its own initial sequence number.
	              if (header.syn != 0) {
	                  if (header.ack == 0) {
	                      // a new connection request from the PC
	                      TcpConnection con = table.getConnection(key);
	                      if (con != null) {
	                          return true;
	                      }
	                      synchronized (table) {
	                          TcpConnection newCon = new TcpConnection(key);
	                          newCon.sendSeq = newCon.seqBase = NetUtils.reverseInt(header.seqNumber);
	                          int recvSeq = newCon.recvSeq;
	                          newCon.window = NetUtils.swap16(header.window) + recvSeq;
	                          table.tag = "TcpConItem";
	                          table.connections.put(key, newCon);
	                          newCon.start();
	                      }
	                  } else {
	                      NetUtils.reset();
	                  }
	              } else if (header.fin == 0 && header.rst == 0) {
	                  synchronized (table) {
	                      TcpConnection con = table.getConnection(key);
	                      if (con != null) {
	                          con.onData(header, data);
	                      }
	                  }
	              } else {
	                  synchronized (table) {
	                      TcpConnection con = table.getConnection(key);
	                      if (con != null) {
	                          con.onAck(header, data);
	                      }
	                  }
	              }
	              handled = true;
	          }
	          return handled;
	   }

	   public static boolean handleUdpPacket(PacketBuffer packet,
								 int sip, int dip) {
	          boolean handled = false;
	          if (packet.length < 8) {
	              return handled;
	          }
	          UdpHeader header = UdpHeader.parse(packet.data, packet.offset);
	          PacketBuffer data = new PacketBuffer();
	
	          data.data = packet.data;
	          data.offset = packet.offset + 8;
	          data.length = packet.length - 8;
	
	          int dstPort = NetUtils.swap16(header.destPort);
		      if (dip != -1) {
	 		      // Only datagrams from the server address with a destination port other than 137,
	 		      // 138 or 139 are dispatched; every other one, and any with dip -1 or under 8
	 		      // bytes, returns false.
	 		      if (sip == HandshakeHandler.serverAddress && dstPort != 137 && dstPort != 138
	    	          		&& dstPort != 139) {
	    	          // NetBIOS datagrams are not relayed
	          	          ConnectionKey key = new ConnectionKey();
	          	          key.address = dip;
	          	          key.sourcePort = header.sourcePort;
	          	          key.destPort = header.destPort;
	    	
	          	          PacketDispatcher.dispatchPacket(key, data);
	    	
	                      handled = true;
	 		      }
	          }
	          return handled;
	}
}
