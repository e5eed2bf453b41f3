/*
 * Static helpers shared by the tether code: byte-order conversion and little-endian packing,
 * stream and byte-array utilities, IPv4 formatting and classification, single-int preference
 * storage, and control messages for the PC link. Each sender fills a ControlMessage, takes the
 * next PcLinkState.sequence value, encodes it at the start of a PacketBuffer, and appends any text
 * from offset 32 before calling PcLinkState.sendToPc. checkInternet makes a small HTTP request and
 * records the local address it used. IPv4 addresses are ints with the first octet in the low byte.
 */
package com.talratec;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.sytetec.pcbridge.PcLinkState;
import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.PacketBuffer;
import com.tallalio.TallalioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class NetUtils
{
    private static String uuidPad = "0000";
    /**
     * Integer.toHexString drops leading zeros, so the suffix keeps eight digits only because the
     * value's top hex digit is non-zero. A shorter suffix would make UUID.fromString reject the
     * string.
     */
    public static String serialUuid = uuidPad + "2A0B-0000-1000-8000-0080" + Integer.toHexString(0x5f9b34fb);
    public static String pdaUuid = "A5352A0B-A1F1-4456-8847-C6AB99E824F6";

    // Bluetooth Dial-up Networking(DUN)
    public static String dunUuid = uuidPad + "1103-" + uuidPad + "-1000-8000-0080" + Integer.toHexString(0x5f9b34fb);
    public static String userAgent = "";

    /**
     * Local IPv4 address, low byte first, from the last successful checkInternet call, and 0
     * otherwise.
     */
    public static int localIpAddress = 0;

    public static int swap16(int v)
    {
        // Swaps the two low bytes and discards the rest: 0x1234 gives 0x3412, and so does
        // 0xABCD1234.
        return ((v & 0xff) << 8) + ((v & 0xff00) >> 8);
    }
    public static int difference(int v1, int v2)
    {
        // Subtracts the two values as unsigned 32-bit numbers and truncates the result back to
        // int, so wraparound gives the signed distance: difference(1, 0xFFFFFFFF) is 2.
        long diff = (v1 & 0xffffffffL) - (v2 & 0xffffffffL);
        return (int)diff;
    }
    public static int readFully(InputStream is, PacketBuffer b)
    {
        // Fills the buffer's first length bytes. It returns length on success, -1 at end of
        // stream, 0 if a read returned 0, and -2 on any exception, and any partial data stays in
        // the buffer.
        int remain = b.length;
        while (remain > 0) {
	    try {
                int len = is.read(b.data, b.length - remain, remain);
                if (len == 0 || len == -1) {
                    return len;
	        }
                remain -= len;
            }
            catch (Exception e) {
                return -2;
            }
        }
        return b.length;
    }
    public static int indexOfAscii(byte[] buf, int len, String str)
    {
        try {
            // Each byte becomes one character, so the index counts bytes. The result is -1 when
            // the text is not found or the arguments are bad, such as len beyond the array.
            String s = new String(buf, 0, len, "ascii");
            return s.indexOf(str);
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static void reset() {
    }

    public static void sendText(int handle, String text) { 
        // Longer texts are dropped without notice, which leaves room for the 32-byte header inside
        // the 512-byte buffer.
        if (text.length() > 400) return;
        PacketBuffer header = new PacketBuffer(512);
        ControlMessage msg = new ControlMessage();
        msg.type = 29;
        msg.sequence = PcLinkState.sequence++;
        msg.length = text.length();
        msg.id = handle;
        msg.encode(header.data);
        // Sets the bytes actually sent to the header plus the text instead of the full 512-byte
        // capacity.
        header.length = 32 + text.length();
        copyBytes(header.data, 32, text.getBytes(), 0, text.length()); 
        PcLinkState.sendToPc(header);
    }

    public static void showToast(String s)
    {
        TallalioUtils.showAlertDialog(s);
    }
    public static void saveInt(String name, int value)
    {
        // saveInt and getIntPref share one private preferences file. commit writes synchronously,
        // and nothing is saved when there is no context.
        final String PREF_NAME = "TallaLio";
        Context context = NetUtils.getContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(name, value);
            editor.commit();
        }
    }

    public static void clearBytes(byte[] b)
    {
        Arrays.fill(b, (byte)0);
    }

    public static Context getContext()
    {
        return TallalioUtils.getContext();
    }

    public static void copyPrefix(byte[] dest, byte[] src, int length)
    {
        copyBytes(dest, 0, src, 0, length);
    }

    public static int reverseInt(int v)
    {
        // Reverses all four bytes using unsigned shifts so the sign bit does not spread:
        // 0x12345678 gives 0x78563412.
        return (v >>> 24) | ((v >>> 8) & 0xff00) | ((v << 8) & 0xff0000) | (v << 24);
    }

    public static int getIntPref(String name)
    {
        final String PREF_NAME = "TallaLio";
        Context context = NetUtils.getContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A missing key or no context gives 0, which callers here treat as unset.
            return pref.getInt(name, 0);
        }
        else {
            return 0;
        }
    }

    public static int readLeInt(byte[] b)
    {
        if (b.length < 4) {
            return 0;
        }
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }
    /**
     * Writes v little-endian, and the caller must leave 4 bytes from offset.
     */
    public static void putInt(byte[] b, int offset, int v)
    {
        b[offset + 0] = (byte)(v & 0xff);
        b[offset + 1] = (byte)((v >> 8) & 0xff);
        b[offset + 2] = (byte)((v >> 16) & 0xff);
        b[offset + 3] = (byte)((v >> 24) & 0xff);
    }
    public static void putShort(byte[] b, int offset, int v)
    {
        b[offset + 0] = (byte)(v & 0xff);
        b[offset + 1] = (byte)((v >> 8) & 0xff);
    }
    public static void copyBytes(byte[] dest, int offset, byte[] src, int srcOffset, int len)
    {
        System.arraycopy(src, srcOffset, dest, offset, len); 
    }
    public static int reverseShort(int v)
    {
        return ((v & 0xff) << 8) + ((v & 0xff00) >> 8);
    }

    public static int reverseBytes32(int v)
    {
        return (v >>> 24) | ((v >>> 8) & 0xff00) | ((v << 8) & 0xff0000) | (v << 24);
    }

    public static String ipToString(int ip) {
        return "" + (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
    public static byte[] ipToBytes(int ip) {
        byte b[] = new byte[4];
        b[0] = (byte)(ip & 0xff);
        b[1] = (byte)((ip >> 8) & 0xff);
        b[2] = (byte)((ip >> 16) & 0xff);
        b[3] = (byte)((ip >> 24) & 0xff);
        return b;
    }
    public static boolean isPrivateAddress(int ip) {
        int b0 = ip & 0xff;
        int b1 = (ip >> 8) & 0xff;
        if (b0 == 10) return true;
        // Tests only the first two octets: 10.x, 172.16 to 172.31, 192.168 and link-local 169.254.
        if (b0 == 172 && b1 < 32 && b1 >= 16) return true;
        if (b0 == 192 && b1 == 168) return true;
        if (b0 == 169 && b1 == 254) return true;
        return false;
    }

    private static boolean checkingInternet = false;
    /**
     * Compares signed bytes, so 0x80 orders below 0x01. Both arrays need at least length bytes.
     */
    public static int compareBytes(byte[] b1, byte[] b2, int length)
    {
        for (int i = 0; i < length; ++i) {
            if (b1[i] > b2[i]) {
                return 1;
            }
            else if (b1[i] < b2[i]) {
                return -1;
            }
        }
        return 0;
    }

    public static void sendCommand(int handle, int cmd) {
        ControlMessage msg = new ControlMessage();
        msg.type = 30;
        // Command packets have no text: the command goes in value, length is 0, and the 32-byte
        // buffer is sent as is.
        msg.flags = 2;
        msg.sequence = PcLinkState.sequence++;
        msg.length = 0;
        msg.id = handle;
        msg.value = cmd;
        PacketBuffer header = new PacketBuffer(32);
        msg.encode(header.data);
        PcLinkState.sendToPc(header);
    }

    public static void sendStringCommand(int subType, String text) {
        // max 512
        if (text.length() > 400) return;

        PacketBuffer header = new PacketBuffer(512);
        ControlMessage msg = new ControlMessage();
        msg.type = 31;
        // subType goes in the flags field. If encoding fails, the message is dropped without
        // notice after a sequence number has already been used.
        msg.flags = subType;
        msg.sequence = PcLinkState.sequence++;
        try {
            byte[] bytes = text.getBytes("ASCII");
            msg.length = bytes.length;
            msg.encode(header.data);
            header.length = 32 + bytes.length;
            copyBytes(header.data, 32, bytes, 0, bytes.length);
            PcLinkState.sendToPc(header);
        }
        catch (Exception E) {
        }

    }

    public static int resolveIp(String name) {
        InetAddress a = null;
        try {
            a = InetAddress.getByName(name);
        }
        catch (Exception E) 
        {
        }
        if (a == null) {
            return 0;
        }
        else {
            // Gives 0 when the name does not resolve, and uses only the first 4 bytes of an IPv6
            // result.
            return readLeInt(a.getAddress());
        }
    }

    /**
     * Returns the operator name in lower case, or "" when there is no context, no telephony
     * service or an exception.
     */
    public static String getOperatorName() {
            String name = "";
            try {
                Context context = NetUtils.getContext();
                if (context != null) {
                    TelephonyManager mTelephonyManager;
                    mTelephonyManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mTelephonyManager != null) {
                        name = mTelephonyManager.getNetworkOperatorName();
                        return name.toLowerCase();
                    }
                }
            }
            catch (Exception e) {
            }
            return name;
    }
    private static Toast toast = null;
    public static String checkInternet()
    {
        // Cleared first, so a failed probe leaves 0, even when the call returns early because
        // another check is running.
        localIpAddress = 0;
        // An overlapping call returns "" at once, the same value as a success.
        if (checkingInternet) {
            return "";
        }
        checkingInternet = true;
        Socket socket = null;
        String msg = "";
        try {
            socket = new Socket("www.google.com",80);
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            try {
                // Only the first 4 reply bytes are read and only the leading 'H' is checked, so
                // any HTTP status passes. On success the socket's local address is stored and ""
                // is returned, and each failure returns a numbered message.
                String getString = "GET /favicon.ico HTTP/1.0\r\nHost: www.google.com\r\n\r\n";
                int got = 0;
                os.write(getString.getBytes(), 0, getString.length());
                byte[] buffer = new byte[16];
                got = is.read(buffer, 0, 4);
                if (got != 4) {
                    msg = "Internet read error 200";
                }
                else if (buffer[0] != 'H') {
                    msg = "Internet read error 201";
                }
                else {
                    byte[] ipAddress = socket.getLocalAddress().getAddress();
                    if (ipAddress != null) {
                        localIpAddress = readLeInt(ipAddress);
                    }
                }
            }
            catch (Exception e) {
                msg = "Internet error 202: " + e.toString();
            }
            finally {
                is.close();
                os.close();
            }
        }
        catch (UnknownHostException e) {
            msg = "Fail to connect to the Internet. Please make sure your phone has good data service and try again.";
        }
        catch (IOException ioe) {
            msg = "Internet error 501: " + ioe.toString();
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (Exception e) {
                }
            }
        }
        checkingInternet = false;
        return msg;

    }
}
