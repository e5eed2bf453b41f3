package com.sytetec.protocol;

/**
 * A growing list of bytes; data holds length bytes.
 */
public final class OptionBuffer
{
  public byte[] data = new byte[0];
  public int length = 0;

  /**
   * Only the first len bytes of b are taken.
   */
  public final void add(byte[] b, int len)
  {
    // Every add copies the whole buffer, so n adds cost time that grows with the square of the
    // total length.
    byte[] tmp = new byte[this.length + len];
    System.arraycopy(this.data, 0, tmp, 0, this.length);
    System.arraycopy(b, 0, tmp, this.length, len);
    this.data = tmp;
    this.length += len;
  }
}
