/*
 * Implements the framed byte protocol to the PC. processStream splits incoming bytes on the 126
 * delimiter and unescapes and unwraps each frame through FrameCodec. It routes the message by
 * frame type to ConfigMessageHandler (1), HandshakeHandler (2) or PcLinkState.handleDataPacket
 * (3), and gives option requests and type-5 messages of higher types a generic answer. sendFrame
 * reverses this: it adds a type-specific prefix and a two-byte checksum, escapes the result and
 * adds delimiters. Option messages are a four-byte command header followed by code/length/value
 * options. pendingBuffer carries an unfinished tail between processStream calls.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.CommandHeader;
import com.sytetec.protocol.OptionBuffer;
import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.TlvOption;

public final class UsbFrameProtocol {
    /**
     * 0 after construction; setState(2) sends the handshake request, and a type-2 frame received
     * in state 1 moves to state 2.
     */
    public int state;
    public HandshakeHandler handshakeHandler = new HandshakeHandler();
    public ConfigMessageHandler configHandler = new ConfigMessageHandler();
    /**
     * Holds bytes of a frame not yet closed by a delimiter; length 0 means nothing is pending.
     */
    private PacketBuffer pendingBuffer = new PacketBuffer();

    public UsbFrameProtocol() {
        pendingBuffer.data = null;
        pendingBuffer.length = 0;
        state = 0;
    }

    /**
     * Checks each option in the request against expected and fills response. The reply is type 4
     * listing unknown options as received, else type 3 listing the expected form of options whose
     * bytes differ, else type 2 echoing the request; the type is returned. With expectedCount 0,
     * any offered option is unknown, so a request that has options gets a type-4 reply.
     */
    public static int parseOptions(PacketBuffer request, byte[][] expected, int expectedCount, PacketBuffer response) {
        CommandHeader header = CommandHeader.parse(request.data);
        NetUtils.reset();

        OptionBuffer conflicts = new OptionBuffer();
        OptionBuffer missing = new OptionBuffer();
        // limit guards against a length field larger than the bytes present: length field 12 with
        // only 10 bytes received leaves 6 option bytes after the four-byte header.
        int limit = Math.min(request.length, request.data.length);
        int remaining = Math.min(NetUtils.swap16(header.length), limit) - 4;
        int offset = 4;

        while (remaining >= 2) {
            byte[] data = request.data;
            TlvOption actual = new TlvOption();
            actual.code = data[offset + 0];
            actual.length = data[offset + 1];
            // An option length counts its two header bytes; a length below 2 (including a length
            // byte of 128 or more, which is negative here) or one running past the data stops
            // parsing, and the rest is ignored rather than rejected.
            if (actual.length < 2 || actual.length > remaining) {
                break;
            }
            actual.value = new byte[actual.length];
            NetUtils.copyBytes(actual.value, 0, data, offset + 2, actual.length - 2);

            boolean found = false;
            for (int i = 0; i < expectedCount; i++) {
                TlvOption expectedOption = TlvOption.parse(expected[i]);
                if (actual.code == expectedOption.code) {
                    if (NetUtils.compareBytes(actual.toBytes(), expectedOption.toBytes(), actual.length) != 0) {
                        conflicts.add(expectedOption.toBytes(), expectedOption.length);
                    }
                    found = true;
                    break;
                }
            }

            if (!found) {
                missing.add(actual.toBytes(), actual.length);
            }

            remaining -= actual.length;
            offset += actual.length;
        }

        NetUtils.reset();
        int echoLength = Math.max(4, limit);
        // The reply array is at least 256 bytes and large enough for whichever of the three bodies
        // is written.
        int capacity = Math.max(Math.max(missing.length, conflicts.length) + 4, echoLength);
        response.data = new byte[Math.max(256, capacity)];
        CommandHeader responseHeader = new CommandHeader();
        responseHeader.id = header.id;

        int optionBytes;
        if (missing.length > 0) {
            responseHeader.type = 4;
            optionBytes = missing.length;
            responseHeader.length = NetUtils.swap16(optionBytes + 4);
            NetUtils.copyBytes(response.data, 4, missing.data, 0, optionBytes);
        } else if (conflicts.length > 0) {
            responseHeader.type = 3;
            optionBytes = conflicts.length;
            responseHeader.length = NetUtils.swap16(optionBytes + 4);
            NetUtils.copyBytes(response.data, 4, conflicts.data, 0, optionBytes);
        } else {
            responseHeader.type = 2;
            int responseLength = echoLength;
            responseHeader.length = NetUtils.swap16(responseLength);
            // The accepting reply copies up to limit bytes after the header, and its length field
            // is the received byte count, not the request's own length field.
            NetUtils.copyBytes(response.data, 4, request.data, 4, Math.max(0, Math.min(responseLength, limit) - 4));
        }

        NetUtils.copyBytes(response.data, 0, responseHeader.toBytes(), 0, 4);
        response.length = NetUtils.swap16(responseHeader.length);
        return responseHeader.type;
    }

    /**
     * Writes the options after a four-byte type-1 header into a new 256-byte array, so the options
     * must fit in 252 bytes; ConfigMessageHandler's options of 6, 2 and 2 bytes give a length of
     * 14.
     */
    public static void buildMessage(byte commandCode, byte[][] options, int optionCount, PacketBuffer packet) {
        packet.data = new byte[256];
        int offset = 4;
        int totalLength = 0;

        for (int i = 0; i < optionCount; i++) {
            TlvOption option = TlvOption.parse(options[i]);
            NetUtils.copyBytes(packet.data, offset, option.toBytes(), 0, option.length);
            offset += option.length;
            totalLength += option.length;
        }

        packet.length = totalLength + 4;
        CommandHeader header = new CommandHeader();
        header.length = NetUtils.swap16(packet.length);
        header.id = commandCode;
        header.type = 1;
        NetUtils.copyBytes(packet.data, 0, header.toBytes(), 0, 4);
    }

    /**
     * The reply is only a four-byte header: type 6, length 4, id copied from the request.
     */
    public static void buildEmptyResponse(PacketBuffer request, PacketBuffer response) {
        CommandHeader requestHeader = CommandHeader.parse(request.data);
        NetUtils.reset();
        response.length = 4;
        response.data = new byte[response.length];
        CommandHeader responseHeader = new CommandHeader();
        responseHeader.id = requestHeader.id;
        responseHeader.type = 6;
        responseHeader.length = NetUtils.swap16(4);
        NetUtils.copyBytes(response.data, 0, responseHeader.toBytes(), 0, 4);
    }

    /**
     * Joins pending bytes and new input, then extracts frames, each running from the current start
     * through any leading 126 bytes and its content to the next 126; each complete frame is
     * decoded and dispatched at once, and an unclosed or short tail is kept in pendingBuffer.
     */
    public final int processStream(PacketBuffer input) {
        PacketBuffer combinedBuffer;
        PacketBuffer messageBuffer;
        PacketBuffer unescapedBuffer;
        PacketBuffer rawBuffer;

        int bufferSize = pendingBuffer.length + input.length;
        combinedBuffer = new PacketBuffer(bufferSize);
        if (pendingBuffer.length > 0) {
            NetUtils.copyBytes(combinedBuffer.data, 0, pendingBuffer.data, 0, pendingBuffer.length);
            pendingBuffer.data = null;
        }

        // pendingBuffer.length still holds the old count here, placing input right after the
        // pending bytes; it is cleared only afterwards.
        NetUtils.copyBytes(combinedBuffer.data, pendingBuffer.length, input.data, 0, input.length);
        pendingBuffer.data = null;
        pendingBuffer.length = 0;
        int start = 0;
        int remaining = combinedBuffer.length;
        byte[] rawData = combinedBuffer.data;

        // Fewer than 10 unread bytes are carried over unparsed, so a short tail waits for more
        // input even if it already holds a closing delimiter.
        while (remaining >= 10) {
            int index = start;
            while (remaining > 0 && rawData[index] == 126) {
                index++;
                remaining--;
            }

            while (remaining > 0 && rawData[index] != 126) {
                index++;
                remaining--;
            }

            // The closing delimiter is included, so bytes 126 A B C 126 at start 0 form a
            // five-byte raw frame and the next start is 5.
            if (remaining > 0) {
                index++;
                remaining--;
                rawBuffer = new PacketBuffer(index - start);
                NetUtils.copyBytes(rawBuffer.data, 0, rawData, start, index - start);
                NetUtils.reset();
                unescapedBuffer = new PacketBuffer(rawBuffer.length + 10);
                FrameCodec.unescape(rawBuffer, unescapedBuffer);
                messageBuffer = new PacketBuffer();
                int type = FrameCodec.unwrap(unescapedBuffer, messageBuffer);
                // unwrap returning 0 leaves the frame undispatched.
                if (type != 0) {
                    if (type < 4) {
                        switch (type) {
                            case 1:
                                ConfigMessageHandler.handleMessage(messageBuffer);
                                break;
                            case 2:
                                HandshakeHandler.handleMessage(messageBuffer);
                                // A handshake frame received in state 1 moves to state 2, which
                                // makes setState send this side's init request.
                                if (state == 1) {
                                    setState(2);
                                }
                                break;
                            case 3:
                                PcLinkState.handleDataPacket(messageBuffer);
                                break;
                        }
                    } else {
                        CommandHeader commandHeader = CommandHeader.parse(messageBuffer.data);
                        // Higher frame types get option requests rejected with type 4 (or echoed
                        // as accepted if they carry no options) and type-5 messages answered
                        // empty, on the same frame type.
                        if (commandHeader.type == 1 || commandHeader.type == 5) {
                            PacketBuffer response = new PacketBuffer();
                            if (commandHeader.type == 1) {
                                parseOptions(messageBuffer, null, 0, response);
                            } else {
                                buildEmptyResponse(messageBuffer, response);
                            }
                            sendFrame(response, type);
                        }
                    }
                }
            } else {
                // Without a closing delimiter everything from start is kept; remaining is 0, so
                // the loop ends.
                pendingBuffer = new PacketBuffer(combinedBuffer.length - start);
                NetUtils.copyBytes(pendingBuffer.data, 0, combinedBuffer.data, start, pendingBuffer.length);
            }
            start = index;
        }

        if (remaining > 0 && remaining < 10) {
            pendingBuffer = new PacketBuffer(remaining);
            NetUtils.copyBytes(pendingBuffer.data, 0, combinedBuffer.data, start, remaining);
        }

        return 0;
    }

    /**
     * Builds prefix, payload and a 16-bit checksum (low byte first), escapes them after an opening
     * 126 and adds a closing 126. Type 3 has a one-byte prefix, type 2 two bytes and type 1 four
     * bytes; other types write the type itself as a two-byte prefix. A 14-byte type-1 payload
     * becomes 4 + 14 + 2 = 20 bytes before escaping.
     */
    public static boolean sendFrame(PacketBuffer payload, int frameType) {
        byte prefixLength;

        PacketBuffer frame = new PacketBuffer(payload.length + 16);

        switch (frameType) {
            case 3:
                frame.putByte(0, 33);
                prefixLength = 1;
                break;
            case 2:
                frame.putUnsignedShort(0, 32801);
                prefixLength = 2;
                break;
            case 1:
                frame.data[0] = -1;
                frame.data[1] = 3;
                frame.putUnsignedShort(2, 49185);
                prefixLength = 4;
                break;
            default:
                prefixLength = 2;
                NetUtils.reset();
                frame.putUnsignedShort(0, frameType);
                break;
        }

        frame.length = payload.length + prefixLength;
        NetUtils.copyBytes(frame.data, prefixLength, payload.data, 0, payload.length);
        int checksum = FrameCodec.checksum(frame);
        int end = frame.length;
        frame.data[frame.offset + end] = (byte)(checksum & 255);
        frame.data[end + frame.offset + 1] = (byte)(checksum >> 8 & 255);
        frame.length += 2;

        PacketBuffer outputBuffer = new PacketBuffer();
        outputBuffer.data = new byte[payload.length * 2 + 128];
        outputBuffer.data[0] = 126;
        // Offset 1 makes escape write after the opening delimiter; after offset returns to 0,
        // length grows by 2 for both delimiters and the closing one fills the last byte.
        outputBuffer.offset = 1;
        FrameCodec.escape(frame, outputBuffer);
        outputBuffer.offset = 0;
        outputBuffer.length += 2;
        outputBuffer.data[outputBuffer.length - 1] = 126;
        PcLinkState.sendToPc(outputBuffer);
        return true;
    }

    /**
     * Only state 2 triggers an action, sending HandshakeHandler's init request; other states are
     * just stored.
     */
    public final void setState(int newState) {
        state = newState;
        if (state == 1) {
            return;
        } else if (state == 2) {
            HandshakeHandler.sendInitRequest();
        }
    }
}
