/*
 * Holds one client's name, IP, MAC and first-seen time; strings start empty and the time at zero.
 */
package com.tallalio;

public final class ConnectionInfo
{

    String ip;
    String mac;
    String name;
    long firstSeen;

    public ConnectionInfo()
    {
        name = "";
        ip = "";
        mac = "";
        firstSeen = 0L;
    }
}
