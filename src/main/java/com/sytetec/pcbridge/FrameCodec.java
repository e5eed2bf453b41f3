package com.sytetec.pcbridge;

import com.sytetec.protocol.PacketBuffer;

/**
 * PPP in HDLC-like framing (RFC 1662): flag 0x7E, escape 0x7D with the next byte xor 0x20, and
 * the 16-bit frame check sequence.
 */
public final class FrameCodec {
    /**
     * Frames begin and end with this byte, so it never appears unescaped inside a frame.
     */
    private static final int FLAG = 0x7E;
    private static final int ESCAPE = 0x7D;

    /**
     * Writes the escaped bytes of in at out.offset; out.length is the number written. Flag,
     * escape and every byte below 0x20 are escaped.
     */
    public static void escape(PacketBuffer in, PacketBuffer out) {
        int pos = out.offset;
        for (int i = 0; i < in.length; i++) {
            int b = in.data[in.offset + i] & 0xFF;
            // Escaping every control byte lets the frame pass any control-character map the peer
            // asks for. Out needs room for twice in.length in the worst case.
            if (b == FLAG || b == ESCAPE || b < 0x20) {
                out.data[pos++] = (byte) ESCAPE;
                // For example, 0x7E goes out as 0x7D 0x5E and 0x01 as 0x7D 0x21.
                b ^= 0x20;
            }
            out.data[pos++] = (byte) b;
        }
        out.length = pos - out.offset;
    }

    /**
     * Drops the flags of raw and undoes the escapes into out, from out's index 0.
     */
    public static void unescape(PacketBuffer raw, PacketBuffer out) {
        int pos = 0;
        boolean escaped = false;
        for (int i = 0; i < raw.length; i++) {
            int b = raw.data[raw.offset + i] & 0xFF;
            if (b == FLAG) {
                continue;
            }
            if (b == ESCAPE) {
                // The escape applies to the next byte that is not a flag. An escape as the last
                // byte adds nothing to out.
                escaped = true;
                continue;
            }
            out.data[pos++] = (byte) (escaped ? b ^ 0x20 : b);
            escaped = false;
        }
        // Out is written from index 0 whatever its offset was. Its length never exceeds
        // raw.length.
        out.offset = 0;
        out.length = pos;
    }

    /**
     * FCS-16 over the frame's bytes, complemented as it goes on the wire (low byte first).
     */
    public static int checksum(PacketBuffer frame) {
        int fcs = 0xFFFF;
        for (int i = 0; i < frame.length; i++) {
            fcs ^= frame.data[frame.offset + i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // 0x8408 is the CCITT polynomial with its bits reversed, because the bytes are
                // shifted in low bit first.
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
            }
        }
        return ~fcs & 0xFFFF;
    }

    /**
     * Checks the FCS, strips the address and control bytes when present and the protocol, and
     * copies the payload to message.data from index 0. Returns 0 for a short frame or a bad FCS,
     * 1 for LCP, 2 for IPCP, 3 for IP, else the protocol number.
     */
    public static int unwrap(PacketBuffer in, PacketBuffer message) {
        // Four bytes are the two FCS bytes plus at least a two-byte protocol, or a one-byte
        // protocol and one payload byte.
        if (in.length < 4) {
            return 0;
        }
        PacketBuffer body = new PacketBuffer(in.data, in.length - 2);
        body.offset = in.offset;
        // The FCS goes on the wire low byte first, so it is rebuilt here as low | high << 8 to
        // compare with checksum().
        int fcs = (in.getByte(in.length - 2)) | (in.getByte(in.length - 1) << 8);
        if (checksum(body) != fcs) {
            return 0;
        }
        int pos = 0;
        // Address 0xFF and control 0x03 may be left out when the peer compresses them, so they are
        // optional.
        if (body.getByte(0) == 0xFF && body.getByte(1) == 0x03) {
            pos = 2;
        }
        if (pos >= body.length) {
            return 0;
        }
        int protocol = body.getByte(pos);
        // An odd first byte is a one-byte compressed protocol field. An even one starts a two-byte
        // field.
        if ((protocol & 1) != 0) {
            pos += 1;
        } else {
            if (pos + 1 >= body.length) {
                return 0;
            }
            protocol = body.getUnsignedShort(pos);
            pos += 2;
        }
        message.length = body.length - pos;
        // Each call allocates a new array, so an array a caller still holds from an earlier call
        // is never overwritten.
        message.data = new byte[message.length];
        message.offset = 0;
        System.arraycopy(body.data, body.offset + pos, message.data, 0, message.length);
        switch (protocol) {
            case 0xC021:
                return 1;
            case 0x8021:
                return 2;
            case 0x0021:
                return 3;
            default:
                return protocol;
        }
    }
}
