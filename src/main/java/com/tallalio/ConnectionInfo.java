package com.tallalio;

public final class ConnectionInfo
{

    String password;
    String serial;
    String ssid;
    long timestamp;

    public ConnectionInfo()
    {
        ssid = "";
        password = "";
        serial = "";
        timestamp = 0L;
    }
}
