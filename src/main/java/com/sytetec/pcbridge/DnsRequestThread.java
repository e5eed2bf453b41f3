/*
 * Resolves one domain name on its own thread and returns the first IPv4 address. In connection
 * mode 3 the answer goes to the PC as a type-25 control message; otherwise it goes out as a DNS
 * reply packet. The thread answers only while its id is still in PcLinkState.sessions, and removes
 * that entry half a second after answering.
 */
package com.sytetec.pcbridge;

import com.sytetec.protocol.ConnectionKey;
import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.DnsMessage;
import com.sytetec.protocol.PacketBuffer;
import com.tallalio.TallalioUtils;

final class DnsRequestThread extends Thread {
    private Integer connectionId = null;
    private String domain;
    private ConnectionKey server = null;
    private DnsMessage request = null;

    public DnsRequestThread(ConnectionKey connectionKey, DnsMessage dnsMessage) {
        server = connectionKey;
        request = dnsMessage;
        connectionId = new Integer(request.transactionId);
        domain = dnsMessage.name;
    }

    /**
     * Leaves server and request null, and sendResponse dereferences both, so an instance built
     * here can answer only through the mode-3 path of run.
     */
    public DnsRequestThread(String domainName, Integer id) {
        domain = domainName;
        connectionId = id;
    }

    /**
     * Builds the answer bytes from the stored query via DnsMessage.toBytes and hands them to
     * PacketSender with the key's address and ports and HandshakeHandler.serverAddress.
     */
    public final void sendResponse(int address) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.data = request.toBytes(address);
        buffer.length = buffer.data.length;

        PacketSender.sendIpPacket(buffer,
                server.address,
                server.destPort,
                HandshakeHandler.serverAddress,
                server.sourcePort);
    }

    @Override
    public final void run() {
        int address = TallalioUtils.resolveFirstIpv4(domain);

        // If the id vanished while resolving, for example because PcLinkState.reset replaced the
        // table, the result is dropped without reply.
        if (PcLinkState.sessions.containsKey(connectionId)) {
            if (PcLinkState.connectionMode == 3) {
                ControlMessage msg = new ControlMessage();
                msg.type = 25;
                msg.id = connectionId;
                msg.sequence = PcLinkState.sequence++;
                msg.address = address;

                PacketBuffer pcPacket = new PacketBuffer(32);
                msg.encode(pcPacket.data);
                PcLinkState.sendToPc(pcPacket);
            } else {
                sendResponse(address);
            }

            // The entry stays for 500 ms, so a repeated launchQuery with the same id in that
            // window starts no second lookup; an interrupted sleep still removes it.
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            PcLinkState.sessions.remove(connectionId);
        }
    }
}
