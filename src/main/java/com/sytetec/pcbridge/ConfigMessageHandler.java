/*
 * Handles the configuration messages that arrive in frame type 1. A peer's option request is
 * checked against a fixed option list. When every offered option is accepted, this side sends its
 * own request built from that same list. An acknowledgement returns true only when it carries
 * command code 28, and type-5 messages get an empty type-6 reply. Every reply goes out through
 * UsbFrameProtocol.sendFrame with frame type 1.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.CommandHeader;
import com.sytetec.protocol.PacketBuffer;

public final class ConfigMessageHandler {
    private static byte commandCode = 28;
    private static byte[] optionVersion = new byte[]{2, 6, 0, 0, 0, 0};
    private static byte[] optionCode7 = new byte[]{7, 2};
    private static byte[] optionCode8 = new byte[]{8, 2};
    /**
     * Each entry is a code byte, then a total length that counts those two bytes, then the value;
     * the list serves both as the accepted peer options and as the body of the outgoing request.
     */
    private static byte[][] optionList = new byte[][]{optionVersion, optionCode7, optionCode8};

    private static void sendOptionsRequest() {
        PacketBuffer buff = new PacketBuffer();
        UsbFrameProtocol.buildMessage(commandCode, optionList, optionList.length, buff);
        UsbFrameProtocol.sendFrame(buff, 1);
    }

    public static boolean handleMessage(PacketBuffer packet) {
        CommandHeader header = CommandHeader.parse(packet.data);
        boolean result = false;

        if (header.type == 1) {
            PacketBuffer out = new PacketBuffer();
            int responseType = UsbFrameProtocol.parseOptions(packet, optionList, 3, out);
            UsbFrameProtocol.sendFrame(out, 1);

            // parseOptions returns 2 only when no offered option was unknown or differed from the
            // list, so the own request follows only a fully accepted exchange.
            if (responseType == 2) {
                sendOptionsRequest();
            }
        } else if (header.type == 2) {
            // Any acknowledgement for another command id just calls NetUtils.reset and leaves the
            // result false.
            if (header.id == commandCode) {
                result = true;
            } else {
                NetUtils.reset();
            }
        } else if (header.type == 5) {
            PacketBuffer out2 = new PacketBuffer();
            UsbFrameProtocol.buildEmptyResponse(packet, out2);
            UsbFrameProtocol.sendFrame(out2, 1);
        }

        return result;
    }
}
