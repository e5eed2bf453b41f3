package com.sytetec.protocol;

import com.talratec.NetUtils;

/**
 * TCP header, 20 bytes without options. Ports, numbers and window hold the wire bytes read
 * little-endian (callers turn them with swap16 / reverseInt); headerLength counts 32-bit words;
 * each flag is 0 or 1. toBytes() leaves the checksum 0.
 */
public final class SessionHeader
{
  public int sourcePort;
  public int destPort;
  public int seqNumber;
  public int ackNumber;
  public int headerLength;
  public int syn;
  public int ack;
  public int fin;
  public int rst;
  public int psh;
  public int window;

  public static SessionHeader parse(byte[] b, int o)
  {
    SessionHeader header = new SessionHeader();
    header.sourcePort = (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    header.destPort = (b[o + 2] & 0xFF) | ((b[o + 3] & 0xFF) << 8);
    byte[] word = new byte[4];
    System.arraycopy(b, o + 4, word, 0, 4);
    header.seqNumber = NetUtils.readLeInt(word);
    System.arraycopy(b, o + 8, word, 0, 4);
    header.ackNumber = NetUtils.readLeInt(word);
    // Counted in 32-bit words: 5 means the plain 20-byte header.
    header.headerLength = (b[o + 12] >> 4) & 0x0F;
    // Bit 0 is FIN, bit 1 SYN, bit 2 RST, bit 3 PSH and bit 4 ACK. URG and the higher bits are
    // ignored. Sign extension does not matter because each flag is masked with 1.
    int flags = b[o + 13];
    header.fin = flags & 1;
    header.syn = (flags >> 1) & 1;
    header.rst = (flags >> 2) & 1;
    header.psh = (flags >> 3) & 1;
    header.ack = (flags >> 4) & 1;
    header.window = (b[o + 14] & 0xFF) | ((b[o + 15] & 0xFF) << 8);
    return header;
  }

  public final byte[] toBytes()
  {
    byte[] b = new byte[20];
    NetUtils.putShort(b, 0, this.sourcePort);
    NetUtils.putShort(b, 2, this.destPort);
    NetUtils.putInt(b, 4, this.seqNumber);
    NetUtils.putInt(b, 8, this.ackNumber);
    // The reserved bits and every option are left out. headerLength 5 matches the 20 bytes
    // written.
    b[12] = (byte) (this.headerLength << 4);
    // Each flag must be 0 or 1, or it spills into the next bit.
    b[13] = (byte) (this.fin | (this.syn << 1) | (this.rst << 2) | (this.psh << 3) | (this.ack << 4));
    NetUtils.putShort(b, 14, this.window);
    return b;
  }
}
