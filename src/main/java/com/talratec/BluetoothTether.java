/*
 * Opens the phone's Bluetooth listeners for the tether and passes the one active client socket
 * from them to the caller. start opens up to three RFCOMM server sockets, each served by its own
 * AcceptThread, and asks the user to make the device discoverable. The caller then blocks in
 * waitForConnection until a thread stores a client in the package-visible socket field and
 * notifies. getInput and getOutput use that socket, closeSocket drops it, and stop closes
 * everything once, including a service record added by reflection. AcceptThread reads and writes
 * the waiting flag and socket field under this object's monitor.
 */
package com.talratec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.tallalio.TallalioUtils;
import com.tallalio.MyService;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothTether {
    /**
     * Cleared at the beginning of each start and set only when the first listener opens.
     */
    public static boolean active = false;
    /**
     * Preference key for the last RFCOMM channel used, so the next start can try to reuse it.
     */
    public static String prefKey = "BTC";

    //m = mSocket
    // Dial-up Networking(DUN). 1103= DUN
    private static String reflectPrefix = "m";
    private static String dunLabel = "DUN";
    private static String networkLabel = "network";
    private static String dialupName = "Dial-up " + networkLabel + "ing (" + dunLabel + ")";
    private static String rfcommWord = "Rfcomm";
    private static String bluetoothWord = "bluetooth";
    private static String listenWord = "listen";
    
    private static String btWord = "Bluetooth";
    private static String serviceWord = "Service";

    /**
     * serverSocket serves clients without the header handshake, and pdaServer and pdaServer2
     * require it.
     */
    private BluetoothServerSocket serverSocket = null;
    private BluetoothServerSocket pdaServer = null;
    private BluetoothServerSocket pdaServer2 = null;
    BluetoothSocket socket = null;
    private boolean closed = false;
    boolean waiting = false;
    /**
     * Handle of the service record added by reflection. A value of -1 means there is no record, so
     * stop skips the removal.
     */
    private int recordHandle = -1; 
    /**
     * Reads the channel through two private fields by reflection: the server's wrapped socket,
     * then its port. Any failure, including a null socket, yields 0, which start treats as no
     * saved channel.
     */
    private static int getRfcommPort(BluetoothServerSocket server) {
        try {
	    String socketField = reflectPrefix + "Socket";
	    BluetoothSocket socket = (BluetoothSocket)getPrivateField(server, socketField);
	    if (socket != null) {
	        String portField = reflectPrefix + "Port";
		return ((Integer)getPrivateField(socket, portField)).intValue();
	    }
	}
	catch (Exception E) {
	}
        return 0;
    }

    /**
     * Searches only the object's own runtime class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    private static Object getPrivateField(Object O, String name) throws IllegalAccessException, NoSuchFieldException {
        Class C = O.getClass();
        Field f = C.getDeclaredField(name);
        f.setAccessible(true);
	return f.get(O);
    }
    public final boolean start() {
        active = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }
                // A saved value of 0 means nothing was saved or there was no context, and it skips
                // straight to the public listen call below.
                int port = NetUtils.getIntPref(prefKey);
                if (port != 0) {
                    try {
                        String method = listenWord + "Using" + rfcommWord + "On";
                        // Opens a listener on exactly the saved channel through a method found by
                        // reflection, then registers a service record for that channel through the
                        // Bluetooth service proxy.
                        Method m = adapter.getClass().getMethod(method, new Class[]{int.class});
                        serverSocket = (BluetoothServerSocket)m.invoke(adapter, new Object[]{new Integer(port)});
	                Object btObject = TallalioUtils.getServiceProxy(bluetoothWord, "android." + bluetoothWord + ".I" + btWord);
                        if (btObject != null) {
                            Class sdpClass =  btObject.getClass();
                            Method addMethod = sdpClass.getMethod("add" + rfcommWord + serviceWord + "Record", new Class[] {String.class, ParcelUuid.class, int.class, IBinder.class});
                            Object result = addMethod.invoke(btObject, new Object[] {dialupName, new ParcelUuid(UUID.fromString(NetUtils.dunUuid)), new Integer(port), new Binder()} );
                            recordHandle = ((Integer)result).intValue();
                            // A handle of -1 means the record was not added, so the socket is
                            // dropped and port reset to 0, which sends control to the public API
                            // path.
                            if (recordHandle == -1) {
                                serverSocket.close();
                                serverSocket = null;
                                port = 0;
                            }
                        }
                    }
                    catch (Exception E) {
                        if (serverSocket != null) {
                            try {
                                serverSocket.close();
                            }
                            catch (Exception F) {
                            }
                            serverSocket = null;
                        }
                        // Any reflection failure also falls back with port 0, after closing a
                        // socket that was already opened.
                        port = 0;
                    }
                }
                // On this path the platform picks the channel, which is read back and saved for
                // the next start. If the read fails, 0 is saved and the next start takes this path
                // again.
                if (port == 0){
                   try {
	               serverSocket = adapter.listenUsingRfcommWithServiceRecord(dialupName, UUID.fromString(NetUtils.dunUuid));
                       int portNum = getRfcommPort(serverSocket);
	               NetUtils.saveInt(prefKey, portNum);
                   }
                   catch (Exception E) {
                       serverSocket = null;
                   }
	        }
                // Only this listener sets active. An exception from either listen call below goes
                // to the outer catch and start returns false, while threads already started keep
                // running.
                if (serverSocket != null) {
                    active = true;
	            new AcceptThread(this, serverSocket, false).start();
                }
	        pdaServer = adapter.listenUsingRfcommWithServiceRecord("PdaNet Server", UUID.fromString(NetUtils.serialUuid));
	        new AcceptThread(this, pdaServer, true).start();
                pdaServer2 = adapter.listenUsingRfcommWithServiceRecord("PdaNet Server 2", UUID.fromString(NetUtils.pdaUuid));
	        new AcceptThread(this, pdaServer2, true).start();
                // Asks the user to make the phone discoverable, and start returns true once this
                // request is issued.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                NetUtils.getContext().startActivity(intent);
	        return true;
            }
        }
        catch (Exception E) {
        }
        return false;
    }
    public final void stop() {
        // The closed flag makes stop run only once per instance.
        if (!closed) {
            closed = true;
            if (MyService.instance != null) {
                MyService.instance.updateForeground(false);
            }
            // The client is dropped first. Closing each server socket afterwards makes its
            // AcceptThread's accept throw and ends that loop.
            closeSocket();
            if (serverSocket != null) {
                String method;
                // The record exists only on the reflective path. Removal errors are ignored and
                // the handle is cleared either way.
                if (recordHandle >= 0) {
                    try {
	                Object btObject = TallalioUtils.getServiceProxy(bluetoothWord, "android." + bluetoothWord + ".I" + btWord);
                        if (btObject != null) {
                            Class sdpClass =  btObject.getClass();
                            method = "remove" + serviceWord + "Record";
                            Method removeMethod = sdpClass.getMethod(method, new Class[] {int.class});
                            removeMethod.invoke(btObject, new Object[] {new Integer(recordHandle)});
                        }
	            }
                    catch (Exception ee) {
                    }
                    recordHandle = -1;
                }
                try {
                    serverSocket.close();
                }
                catch (Exception F) {
                }
                serverSocket = null;
            }
            if (pdaServer != null) {
                try {
                    pdaServer.close();
                }
                catch (Exception F) {
                }
                pdaServer = null;
            }
            if (pdaServer2 != null) {
                try {
                    pdaServer2.close();
                }
                catch (Exception F) {
                }
                pdaServer2 = null;
            }
        }
    }
    /**
     * Clears the previous client, then blocks on this monitor with waiting set so that
     * AcceptThreads keep their clients. It returns true only if a thread stored a socket before
     * notifying, and an accept failure notifies with socket null, which gives false.
     */
    public final boolean waitForConnection() {
        socket = null;
        synchronized (this) {
	    waiting = true;
	    try {
	        wait();
	    }
	    catch (Exception E) {
	    }
	    waiting = false;
        }
        return socket != null;
    }
    /**
     * Returns null when there is no socket or the stream cannot be obtained, because the exception
     * is caught.
     */
    public final InputStream getInput() {
        InputStream i = null;
        try {
            i = socket.getInputStream();
        }
        catch (Exception E) {
        }
        return i;
    }
    public final OutputStream getOutput() {
        OutputStream o = null;
        try {
            o = socket.getOutputStream();
        }
        catch (Exception E) {
        }
        return o;
    }
    /**
     * Does nothing when no client is held. Close errors are ignored and the field is cleared
     * anyway.
     */
    public final void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (Exception e) {
            }
            socket = null;
        }
    }
}
