/*
 * Holds the global state of the PC link and moves IP traffic across it. attach stores the class
 * that owns the actual PC connection and creates fresh session and connection tables. isConnected,
 * sendToPc and writeBucketFull call that class's static methods by reflection, and reset tears the
 * state back down. handleIncomingData splits a byte stream into IP packets and passes them to
 * handleDataPacket, which filters by address and hands TCP or UDP payloads to PacketSender.
 * sendPacket writes an outgoing IP header, and forwardToPc chooses USB framing or the reflective
 * path from connectionMode.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.PacketHeader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Set;

public final class PcLinkState {
    /**
     * Value 1 makes forwardToPc use type-3 USB frames; any other value goes through the attached
     * class, and DnsRequestThread checks for 3.
     */
    public static int connectionMode = 1;
    private static int packetCounter = 0;
    /**
     * Shared counter stamped on control messages by DnsRequestThread and SocketReaderThread; reset
     * sets it back to 1.
     */
    public static int sequence = 1;
    public static int rxBytes = 0;
    public static int txBytes = 0;
    public static Set redirectIps = null;
    public static int redirectToIp = 0;
    public static int redirectedConnections = 0;
    public static int redirectedDnsAnswers = 0;

    private static Class pcBridgeClass = null;
    private static PacketBuffer readBuffer = null;
    /**
     * Null until attach runs, so DnsDispatcher and DnsRequestThread need attach to have happened
     * first.
     */
    public static Hashtable sessions = null;
    public static ConnectionTable connections = null;

    /**
     * Ones'-complement sum over the first 20 bytes, the size of the option-free header sendPacket
     * builds: big-endian 16-bit words are added, carries are folded back in, and the result is
     * inverted; words summing to 0x1FFFE fold to 0xFFFF and return 0.
     */
    private static int checksum(byte[] data) {
        int sum = 0;
        int i = 0;

        while (i < 20) {
            int word = ((data[i] & 0xff) << 8) + (data[i + 1] & 0xff);
            sum += word;
            i += 2;
        }

        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return ~sum & 0xffff;
    }

    /**
     * The tables are rebuilt only if attach ran before (connections non-null); clearing
     * pcBridgeClass makes isConnected false, so sendToPc then drops packets, while the redirect
     * counters are left as they are.
     */
    public static void reset() {
        if (connections != null) {
            PacketDispatcher.closeAll();
            sessions = new Hashtable();
            connections.closeAll();
            connections = new ConnectionTable();
        }

        rxBytes = 0;
        txBytes = 0;
        readBuffer = null;
        sequence = 1;
        redirectIps = null;
        redirectToIp = 0;
        connectionMode = 1;
        pcBridgeClass = null;
    }

    /**
     * When not connected the packet is dropped silently; a reflective failure calls NetUtils.reset
     * and the packet is lost as well.
     */
    public static void sendToPc(PacketBuffer packet) {
        if (isConnected()) {
            try {
                Method method = pcBridgeClass.getMethod("sendToPc",
                        PacketBuffer.class);
                method.invoke(null, packet);
            } catch (Exception e) {
                NetUtils.reset();
            }
        }
    }

    public static void attach(Class pcBridgeClass2) {
        pcBridgeClass = pcBridgeClass2;
        rxBytes = 0;
        txBytes = 0;
        redirectedConnections = 0;
        redirectedDnsAnswers = 0;
        sessions = new Hashtable();
        connections = new ConnectionTable();
    }

    /**
     * With a payload, packet gets a fresh array of payload length plus 20; without one,
     * packet.length must already include the header and packet.data must hold at least 20 bytes.
     */
    public static boolean sendPacket(PacketBuffer packet, PacketBuffer payload, int srcAddr, int dstAddr, int protocol) {
        int id;
        boolean result;

        result = true;
        packetCounter++;
        id = packetCounter;

        if (payload != null) {
            PacketBuffer target = packet;
            target.length = payload.length + 20;
            target.data = new byte[packet.length];
        }

        PacketHeader pih = new PacketHeader();
        pih.version = 4;
        pih.ihl = 5;
        pih.totalLength = NetUtils.swap16(packet.length);
        pih.identification = NetUtils.swap16(id);
        pih.flags = 1;
        pih.ttl = 46;
        pih.protocol = (byte) protocol;
        pih.srcAddr = srcAddr;
        pih.dstAddr = dstAddr;
        // The checksum is computed while the header's checksum field still holds its default 0,
        // then stored byte-swapped like the other 16-bit fields.
        pih.checksum = NetUtils.swap16((short) checksum(pih.toBytes()));

        NetUtils.copyBytes(packet.data, 0, pih.toBytes(), 0, 20);

        if (payload != null) {
            NetUtils.copyBytes(packet.data,
                    20,
                    payload.data,
                    payload.offset,
                    payload.length);
        }

        // totalLength was stored swapped, so swapping back yields the host-order length counted
        // into txBytes.
        txBytes += NetUtils.swap16(pih.totalLength);
        return result;
    }

    /**
     * True only when attach stored a class whose static isConnected() returns true; a missing
     * method, a null or non-Boolean result, or any other exception resets NetUtils and counts as
     * disconnected.
     */
    public static boolean isConnected() {
        boolean result;

        if (pcBridgeClass == null)
            result = false;
        else {
            try {
                Method method = pcBridgeClass.getMethod("isConnected");
                Object value = method.invoke(null);

                if (!((Boolean) value).booleanValue()) {
                    return false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                NetUtils.reset();
                result = false;
            }
        }
        return result;
    }

    /**
     * Appends new bytes to readBuffer and consumes whole packets whose length is read from bytes 2
     * and 3; 60 buffered bytes with a length field of 40 handle one packet and keep 20 for the
     * next call.
     */
    public static boolean handleIncomingData(PacketBuffer packetBuffer) {
        NetUtils.reset();

        if (readBuffer == null) {
            readBuffer = new PacketBuffer(packetBuffer.data, packetBuffer.length);
        } else {
            readBuffer.append(packetBuffer.data, packetBuffer.length);
        }

        // At least five bytes are needed before the first byte and the length field are read.
        while (readBuffer.length > 4) {
            int firstByte;

            firstByte = readBuffer.getByte(0);
            int headerSize = readBuffer.getUnsignedShort(2);

            // An unknown first byte or a zero length means alignment is lost; all buffered data is
            // dropped, and a zero length would otherwise never advance the offset.
            if (firstByte != 69 && firstByte != 70 && firstByte != 187) {
                readBuffer = null;
                return true;
            }

            if (headerSize <= 0) {
                readBuffer = null;
                return true;
            }

            if (readBuffer.length < headerSize)
                break;

            // Packets starting with 187 are stepped over without being handled.
            if (firstByte != 187) {
                handleDataPacket(readBuffer);
            }

            readBuffer.offset += headerSize;
            readBuffer.length -= headerSize;
        }

        // A trailing partial packet is kept for the next call; every path returns true.
        if (readBuffer.length > 0) {
            readBuffer.compact();
            return true;
        } else {
            readBuffer = null;
            return true;
        }
    }

    /**
     * Any failure, including pcBridgeClass still being null, is reported as not full.
     */
    public static boolean writeBucketFull() {
        boolean result;

        result = false;

        try {
            Method method = pcBridgeClass.getMethod("isWriteBucketFull");
            Object value = method.invoke(null);
            result = ((Boolean) value).booleanValue();
        } catch (Exception e) {
            NetUtils.reset();
        }

        return result;
    }

    /**
     * Accepts only packets sent from HandshakeHandler.serverAddress to a non-private destination,
     * and others return false. The payload view shares the packet's array and starts after ihl*4
     * header bytes: ihl 5 and total length 60 give 40 bytes from offset+20. TCP (6) and UDP (17)
     * go to PacketSender, and other protocols count as handled.
     */
    public static boolean handleDataPacket(PacketBuffer packetBuffer) {
        PacketHeader header = PacketHeader.parse(packetBuffer);
        int srcAddr = header.srcAddr;
        int dstAddr = header.dstAddr;

        boolean result;
        if (NetUtils.isPrivateAddress(dstAddr)) {
            result = false;
        } else if (srcAddr != HandshakeHandler.serverAddress) {
            result = false;
        } else {
            rxBytes += NetUtils.swap16(header.totalLength);
            PacketBuffer buff = new PacketBuffer();
            buff.length = NetUtils.swap16(header.totalLength) - header.ihl * 4;
            buff.offset = packetBuffer.offset + header.ihl * 4;
            buff.data = packetBuffer.data;

            switch (header.protocol) {
                case 6:
                    result = PacketSender.handleTcpPacket(buff, dstAddr);
                    break;

                case 17:
                    result = PacketSender.handleUdpPacket(buff, srcAddr, dstAddr);
                    break;

                default:
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Returns null once the link drops, which SocketReaderThread takes as its signal to stop.
     */
    public static ConnectionTable getConnections() {
        return !isConnected() ? null : connections;
    }

    public static void forwardToPc(PacketBuffer buff) {
        NetUtils.reset();
        if (connectionMode == 1) {
            UsbFrameProtocol.sendFrame(buff, 3);
        } else {
            sendToPc(buff);
        }
    }
}
