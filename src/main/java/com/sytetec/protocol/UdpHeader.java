package com.sytetec.protocol;

import com.talratec.NetUtils;

/**
 * UDP header, 8 bytes; fields hold the wire bytes read little-endian. toBytes() leaves the
 * checksum 0.
 */
public final class UdpHeader
{
  public int sourcePort;
  public int destPort;
  public int length;

  public static UdpHeader parse(byte[] b, int o)
  {
    UdpHeader header = new UdpHeader();
    // Bytes 6 and 7, the checksum, are not read.
    header.sourcePort = (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    header.destPort = (b[o + 2] & 0xFF) | ((b[o + 3] & 0xFF) << 8);
    // Length covers the 8-byte header plus the data, so it is at least 8 on a valid datagram.
    header.length = (b[o + 4] & 0xFF) | ((b[o + 5] & 0xFF) << 8);
    return header;
  }

  public final byte[] toBytes()
  {
    byte[] b = new byte[8];
    NetUtils.putShort(b, 0, this.sourcePort);
    NetUtils.putShort(b, 2, this.destPort);
    NetUtils.putShort(b, 4, this.length);
    return b;
  }
}
