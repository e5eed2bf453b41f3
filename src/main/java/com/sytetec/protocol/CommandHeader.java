package com.sytetec.protocol;

/**
 * PPP LCP/IPCP packet header, 4 bytes: code, identifier, length. The length holds the two wire
 * bytes read little-endian, so callers turn it with NetUtils.swap16.
 */
public final class CommandHeader
{
  public int type;
  public int id;
  public int length;

  public static CommandHeader parse(byte[] b)
  {
    CommandHeader header = new CommandHeader();
    // Type and id keep the byte's sign, so codes above 0x7F come out negative.
    header.type = b[0];
    header.id = b[1];
    // For example, wire bytes 00 0E give 0x0E00, which swap16 turns into 14.
    header.length = (b[2] & 0xFF) | ((b[3] & 0xFF) << 8);
    return header;
  }

  public final byte[] toBytes()
  {
    return new byte[] { (byte) this.type, (byte) this.id, (byte) this.length, (byte) (this.length >> 8) };
  }
}
