package com.sytetec.protocol;

import com.talratec.NetUtils;

/**
 * The 12-byte pseudo header that TCP and UDP checksums cover: addresses, zero, protocol and the
 * segment length (wire bytes read little-endian).
 */
public final class PseudoHeader
{
  public int sourceAddress;
  public int destAddress;
  public int zero;
  public int protocol;
  public int length;

  /**
   * The checksum covers these 12 bytes followed by the whole segment.
   */
  public final byte[] toBytes()
  {
    byte[] b = new byte[12];
    NetUtils.putInt(b, 0, this.sourceAddress);
    NetUtils.putInt(b, 4, this.destAddress);
    // Only the low byte of zero is written. Length counts the TCP or UDP header plus its data.
    b[8] = (byte) this.zero;
    b[9] = (byte) this.protocol;
    NetUtils.putShort(b, 10, this.length);
    return b;
  }
}
