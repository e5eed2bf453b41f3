/*
 * A byte array with a window: `offset` marks where the data starts and `length` how many bytes it
 * holds. Every accessor indexes relative to `offset`. `compact` and `append` replace the array
 * with a new one that starts at 0.
 */
package com.sytetec.protocol;

import com.talratec.NetUtils;

public class PacketBuffer
{
  public byte[] data = null;
  public int length = 0;
  public int offset = 0;
  
  public PacketBuffer() {}
  
  public PacketBuffer(int maxLength)
  {
    this.data = new byte[maxLength];
    // `length` starts at full capacity, so callers that fill only part must set it themselves.
    this.length = maxLength;
    this.offset = 0;
  }
  
  public PacketBuffer(byte[] buf, int l)
  {
    this.data = buf;
    this.length = l;
    this.offset = 0;
  }
  
  public final int getByte(int pos)
  {
    // Positions are relative to `offset`, not to the start of `data`.
    return this.data[(this.offset + pos)] & 0xFF;
  }
  
  public final void compact()
  {
    byte[] tmp = new byte[this.length];
    NetUtils.copyBytes(tmp, 0, this.data, this.offset, this.length);
    this.data = tmp;
    this.offset = 0;
  }
  
  public final void putByte(int pos, int n)
  {
    this.data[(this.offset + pos)] = ((byte)(0xFF & n));
  }
  
  public final void append(byte[] buf, int sz)
  {
    // Every append allocates an array of exactly the new size, and existing bytes are copied from
    // the old window.
    byte[] tmp = new byte[this.length + sz];
    if (this.length > 0) {
      NetUtils.copyBytes(tmp, 0, this.data, this.offset, this.length);
    }
    NetUtils.copyBytes(tmp, this.length, buf, 0, sz);
    
    this.data = tmp;
    this.length += sz;
    this.offset = 0;
  }
  
  public final int getUnsignedShort(int p)
  {
    p += this.offset;
    int n = this.data[p] & 0xFF;
    // The value is read big-endian: the high byte comes first.
    return (n << 8) + (this.data[(p + 1)] & 0xFF);
  }
  
  public final void putUnsignedShort(int pos, int n)
  {
    this.data[(pos + this.offset)] = ((byte)(n >> 8 & 0xFF));
    this.data[(pos + this.offset + 1)] = ((byte)(n & 0xFF));
  }
}
