/*
 * Parses a DNS query held in a `PacketBuffer` and builds its reply. `parse` copies the packet
 * bytes and reads the 12-byte header, then the question name (joined with dots), type and class.
 * It then cuts the copy off at the end of the question. `toBytes` reuses that copy, rewrites the
 * flags and record counts, and, when given a nonzero address, appends one answer record. A
 * truncated packet makes `parse` return null.
 */
package com.sytetec.protocol;

import com.talratec.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class DnsMessage
{
  public byte[] data = null;
  public int transactionId;
  public int flags;
  public int questionCount;
  public int answerCount;
  public int authorityCount;
  public int additionalCount;
  public String name;
  public int queryType;
  public int queryClass;
  
  public static DnsMessage parse(PacketBuffer packet)
  {
    try
    {
      DnsMessage msg = new DnsMessage();
      msg.data = new byte[packet.length];
      NetUtils.copyBytes(msg.data, 0, packet.data, packet.offset, packet.length);
      
      // The stream reads the whole backing array, so it skips to `offset` by hand, while the copy
      // above already starts at `offset`.
      DataInputStream reader = new DataInputStream(new ByteArrayInputStream(packet.data));
      if (packet.offset > 0) {
        reader.skip(packet.offset);
      }
      msg.transactionId = reader.readUnsignedShort();
      
      msg.flags = reader.readUnsignedShort();
      msg.questionCount = reader.readUnsignedShort();
      msg.answerCount = reader.readUnsignedShort();
      msg.authorityCount = reader.readUnsignedShort();
      msg.additionalCount = reader.readUnsignedShort();
      // Reader state is reset before label parsing; the shared helper is not otherwise used by
      // this method.
      NetUtils.reset();
      byte[] str = new byte[255];
      msg.name = "";
      for (int length = reader.readUnsignedByte(); length > 0; length = reader.readUnsignedByte())
      {
        reader.read(str, 0, length);
        msg.name = (msg.name + "." + new String(str, 0, length, "US-ASCII"));
      }
      msg.name = msg.name.substring(Math.min(1, msg.name.length()));
      msg.queryType = reader.readUnsignedShort();
      msg.queryClass = reader.readUnsignedShort();
      // the reply carries the header and the question; records after them are left out
      msg.data = Arrays.copyOf(msg.data, packet.data.length - packet.offset - reader.available());
      
      return msg;
    }
    catch (IOException e) {}
    return null;
  }
  
  public final byte[] toBytes(int resolvedIp)
  {
    byte[] result;
    if (resolvedIp != 0) {
      // The 16 extra bytes are the answer record: 2 name pointer, 2 type, 2 class, 4 TTL, 2 data
      // length and 4 address.
      result = new byte[this.data.length + 16];
    } else {
      result = new byte[this.data.length];
    }
    NetUtils.copyBytes(result, 0, this.data, 0, this.data.length);
    
    // The header flags differ between a reply with an address and one without.
    NetUtils.putShort(result, 2, NetUtils.swap16(resolvedIp != 0 ? 33152 : 33155));
    // The answer count is 1 only when a record is appended. Authority and additional counts are
    // zeroed because the trimmed copy holds no such records.
    NetUtils.putShort(result, 6, NetUtils.swap16(resolvedIp != 0 ? 1 : 0));
    NetUtils.putShort(result, 8, 0);
    NetUtils.putShort(result, 10, 0);
    if (resolvedIp != 0)
    {
      // Answer record: name pointer, type, class, TTL, data length, address
      NetUtils.putShort(result, this.data.length, NetUtils.swap16(49164));
      
      NetUtils.putShort(result, this.data.length + 2, NetUtils.swap16(1));
      
      NetUtils.putShort(result, this.data.length + 4, NetUtils.swap16(1));
      
      NetUtils.putInt(result, this.data.length + 6, NetUtils.reverseInt(21518));
      
      NetUtils.putShort(result, this.data.length + 10, NetUtils.swap16(4));
      
      // The address is written with the same `putInt` byte order the caller supplied it in.
      NetUtils.putInt(result, this.data.length + 12, resolvedIp);
    }
    return result;
  }
}
