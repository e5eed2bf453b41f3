/*
 * Runs the configuration exchange carried in frame type 2. sendInitRequest offers a single option
 * holding serverAddress. handleMessage answers the peer's option requests against three options
 * built from serverAddress and two fixed four-byte values, returns true only for an
 * acknowledgement of command code 28, and answers type-5 messages with an empty type-6 reply.
 * serverAddress is resolved once in the static initializer, and PcLinkState and DnsRequestThread
 * also read it.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.CommandHeader;
import com.sytetec.protocol.PacketBuffer;

public final class HandshakeHandler {
    public static int serverAddress = 0;
    private static byte commandCode = 28;

    static {
        serverAddress = NetUtils.resolveIp("192.168.19.2");
    }

    public static void sendInitRequest() {
        PacketBuffer buff = new PacketBuffer();
        byte[] subnetOption = new byte[]{3, 6, 0, 0, 0, 0};
        // The four value bytes follow the code and length bytes, hence offset 2.
        NetUtils.putInt(subnetOption, 2, serverAddress);
        byte[][] options = new byte[][]{subnetOption};
        UsbFrameProtocol.buildMessage(commandCode, options, options.length, buff);
        UsbFrameProtocol.sendFrame(buff, 2);
    }

    static boolean handleMessage(PacketBuffer packet) {
        CommandHeader header = CommandHeader.parse(packet.data);
        boolean result = false;

        // Offered codes other than these three produce a type-4 reply; a matching code with a
        // different value is answered with the value expected here.
        if (header.type == 1) {
            byte[] subnetOption = new byte[]{3, 6, 0, 0, 0, 0};
            NetUtils.putInt(subnetOption, 2, serverAddress);
            byte[] dnsOption = new byte[]{-127, 6, 0, 0, 0, 0};
            NetUtils.putInt(dnsOption, 2, 134744072);
            byte[] dhcpOption = new byte[]{-125, 6, 0, 0, 0, 0};
            NetUtils.putInt(dhcpOption, 2, 67373064);
            byte[][] options = new byte[][]{subnetOption, dnsOption, dhcpOption};
            PacketBuffer out = new PacketBuffer();
            int responseType = UsbFrameProtocol.parseOptions(packet, options, options.length, out);
            UsbFrameProtocol.sendFrame(out, 2);
        } else if (header.type == 2) {
            if (header.id == commandCode) {
                result = true;
            } else {
                NetUtils.reset();
            }
        } else if (header.type == 5) {
            NetUtils.reset();
            PacketBuffer out = new PacketBuffer();
            UsbFrameProtocol.buildEmptyResponse(packet, out);
            UsbFrameProtocol.sendFrame(out, 2);
        }

        return result;
    }
}
