package com.sytetec.protocol;

import com.talratec.NetUtils;

/**
 * The 32-byte header of the desktop-client link (connectionMode 3). Each field holds the wire
 * bytes read little-endian at its offset:
 * <pre>
 *  0  type          4   message type (0xEEEEEEEE and 0xEFEFEFEF are link markers)
 *  4  id            4   session, connection or command handle
 *  8  flags         2   flags, result code, sub type, or the window end of a data message
 * 10  headerLength  2
 * 12  length        2   length of the body that follows
 * 14  port          2   port (callers turn it with swap16)
 * 16  sequence      4
 * 20  value         4
 * 24  address       4   IPv4 address, little-endian int of its four bytes
 * 28  window        4   (callers turn it with reverseInt)
 * </pre>
 */
public final class ControlMessage
{
  public int type;
  public int id;
  public int flags;
  public int headerLength;
  public int length;
  public int port;
  public int sequence;
  public int value;
  public int address;
  public int window;

  public static ControlMessage parse(byte[] b)
  {
    ControlMessage msg = new ControlMessage();
    // Every field is read little-endian. The link markers repeat one byte, so they read the same
    // in either order.
    msg.type = readInt(b, 0);
    msg.id = readInt(b, 4);
    // Two-byte fields are zero-extended to 0..65535. B must hold at least 32 bytes.
    msg.flags = readShort(b, 8);
    msg.headerLength = readShort(b, 10);
    msg.length = readShort(b, 12);
    msg.port = readShort(b, 14);
    msg.sequence = readInt(b, 16);
    msg.value = readInt(b, 20);
    msg.address = readInt(b, 24);
    msg.window = readInt(b, 28);
    return msg;
  }

  /**
   * Writes the 32 header bytes at the start of b.
   */
  public final void encode(byte[] b)
  {
    // Each field is written at the same offset that parse() reads it from.
    NetUtils.putInt(b, 0, this.type);
    NetUtils.putInt(b, 4, this.id);
    NetUtils.putShort(b, 8, this.flags);
    NetUtils.putShort(b, 10, this.headerLength);
    NetUtils.putShort(b, 12, this.length);
    NetUtils.putShort(b, 14, this.port);
    NetUtils.putInt(b, 16, this.sequence);
    NetUtils.putInt(b, 20, this.value);
    NetUtils.putInt(b, 24, this.address);
    NetUtils.putInt(b, 28, this.window);
  }

  private static int readInt(byte[] b, int o)
  {
    // For example, bytes 01 02 03 04 give 0x04030201.
    return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
  }

  private static int readShort(byte[] b, int o)
  {
    return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
  }
}
