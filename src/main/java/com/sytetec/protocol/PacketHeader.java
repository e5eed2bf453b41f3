package com.sytetec.protocol;

import com.talratec.NetUtils;

/**
 * IPv4 header, 20 bytes. totalLength, identification and checksum hold the wire bytes read
 * little-endian (callers use NetUtils.swap16), addresses the little-endian int of their four
 * bytes. flags 1 sets "don't fragment".
 */
public final class PacketHeader
{
  public int version;
  public int ihl;
  public int totalLength;
  public int identification;
  public int flags;
  public int ttl;
  public int protocol;
  public int checksum;
  public int srcAddr;
  public int dstAddr;

  public static PacketHeader parse(PacketBuffer packet)
  {
    byte[] b = packet.data;
    int o = packet.offset;
    PacketHeader header = new PacketHeader();
    // The shift sign-extends a negative byte, but the mask keeps only the four version bits.
    header.version = (b[o] >> 4) & 0x0F;
    header.ihl = b[o] & 0x0F;
    header.totalLength = (b[o + 2] & 0xFF) | ((b[o + 3] & 0xFF) << 8);
    header.identification = (b[o + 4] & 0xFF) | ((b[o + 5] & 0xFF) << 8);
    // Only the top two bits of byte 6 are kept. The rest of byte 6 and byte 7 (fragment offset)
    // are dropped, and so are type of service and fragment offset.
    header.flags = (b[o + 6] >> 6) & 0x03;
    header.ttl = b[o + 8] & 0xFF;
    header.protocol = b[o + 9] & 0xFF;
    header.checksum = (b[o + 10] & 0xFF) | ((b[o + 11] & 0xFF) << 8);
    byte[] addr = new byte[4];
    System.arraycopy(b, o + 12, addr, 0, 4);
    header.srcAddr = NetUtils.readLeInt(addr);
    System.arraycopy(b, o + 16, addr, 0, 4);
    header.dstAddr = NetUtils.readLeInt(addr);
    return header;
  }

  public final byte[] toBytes()
  {
    // Type of service, the fragment offset and any options are written as 0. Ihl is written
    // unchanged, so a header with options comes out inconsistent.
    byte[] b = new byte[20];
    b[0] = (byte) ((this.version << 4) | (this.ihl & 0x0F));
    NetUtils.putShort(b, 2, this.totalLength);
    NetUtils.putShort(b, 4, this.identification);
    // Flags 1 shifted by 6 gives 0x40, the "don't fragment" bit.
    b[6] = (byte) (this.flags << 6);
    b[8] = (byte) this.ttl;
    b[9] = (byte) this.protocol;
    NetUtils.putShort(b, 10, this.checksum);
    NetUtils.putInt(b, 12, this.srcAddr);
    NetUtils.putInt(b, 16, this.dstAddr);
    return b;
  }
}
