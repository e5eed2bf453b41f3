package com.sytetec.protocol;

/**
 * Identifies one relayed connection: the remote address and the two ports.
 */
public final class ConnectionKey
{
  public int address;
  public int sourcePort;
  public int destPort;

  /**
   * Equals and hashCode use the same three fields. Change both together, or keys break in hash
   * maps.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ConnectionKey)) {
      return false;
    }
    ConnectionKey key = (ConnectionKey) o;
    return key.address == this.address && key.sourcePort == this.sourcePort && key.destPort == this.destPort;
  }

  @Override
  public int hashCode()
  {
    return (this.address * 31 + this.sourcePort) * 31 + this.destPort;
  }
}
