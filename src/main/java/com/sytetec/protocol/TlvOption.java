package com.sytetec.protocol;

/**
 * A PPP configure option: code, length (of the whole option) and value.
 */
public final class TlvOption
{
  public int code;
  public int length;
  public byte[] value;

  public static TlvOption parse(byte[] b)
  {
    TlvOption option = new TlvOption();
    option.code = b[0];
    // Length counts the code and length bytes too, so value carries length - 2 bytes. The last two
    // array slots stay 0.
    option.length = b[1];
    option.value = new byte[option.length];
    System.arraycopy(b, 2, option.value, 0, option.length - 2);
    return option;
  }

  public final byte[] toBytes()
  {
    // Length must be at least 2 and value must hold length - 2 bytes.
    byte[] b = new byte[this.length];
    b[0] = (byte) this.code;
    b[1] = (byte) this.length;
    System.arraycopy(this.value, 0, b, 2, this.length - 2);
    return b;
  }
}
