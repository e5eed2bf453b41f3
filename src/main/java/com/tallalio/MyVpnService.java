/*
 * VPN service whose worker thread builds a tun interface, attaches this class to PcLinkState and
 * then feeds each packet read from the tun to PcLinkState.handleIncomingData until stopping is
 * set. In the other direction, bytes passed to sendToPc are reassembled into length-prefixed
 * packets and written to the tun. The static instance and stopping flag link these paths:
 * onStartCommand sets them, stopTunnel sets stopping once and closes the streams, and onDestroy
 * clears instance and resets PcLinkState. A start command that arrives while a worker thread
 * exists tears the service down instead.
 */
package com.tallalio;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.sytetec.pcbridge.PcLinkState;
import com.sytetec.protocol.PacketBuffer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Set;

public class MyVpnService extends VpnService implements Runnable {
	public static MyVpnService instance = null;
	public Handler handler = new Handler();
	
	private Runnable runnable = null;
    private Thread vpnThread = null;
    public ParcelFileDescriptor tunDescriptor = null;
    private FileInputStream tunIn = null;
    private FileOutputStream tunOut = null;
    public static boolean stopping = false;
    
    /**
     * Writes len bytes from the buffer's offset and returns false instead of throwing when the
     * write fails, for example after stopTunnel has nulled tunOut.
     */
    private boolean writePacket(PacketBuffer pb, int len) {
        boolean res = false;
        try {
        	tunOut.write(pb.data, pb.offset, len);
        	res = true;
        } catch (Exception e) {            
        }
        return res;
    }
    
    /**
     * While setup is pending, this always reports connected. Otherwise it is true only when a tun
     * descriptor exists.
     */
    public static boolean isConnected()
    {
    	if(TallalioUtils.pendingSetup)
    		return true;
    	return instance != null && instance.tunDescriptor != null;
    }
    
    private PacketBuffer pendingPacket = null;
    
    /**
     * Bytes may arrive split or merged, so they are appended to pendingPacket and parsed from its
     * front, with byte 0 a lead byte and bytes 2 and 3 a length covering the whole packet. For
     * example, with 60 bytes buffered and a length of 40, it writes 40, advances the offset by 40
     * and keeps the remaining 20 for later.
     */
    public static void sendToPc(PacketBuffer pb)
    {
    	if(instance == null || stopping) return;
    	MyVpnService service = instance;
    	if(service.pendingPacket == null) {
        	service.pendingPacket = new PacketBuffer(pb.data, pb.length);
        }
        else {
        	service.pendingPacket.append(pb.data, pb.length);
        }
        while(true) {
        	if(service.pendingPacket.length > 4) {
	        	int b = service.pendingPacket.getByte(0);
	        	int len = service.pendingPacket.getUnsignedShort(2);
	        	// Data that does not start with a recognised byte, or gives no length, stops
	        	// parsing and is dropped.
	        	if((b != 0x45 && b != 0x46 && b != 0xBB) || len <= 0) {
	        		break;
	        	}
	        	if(service.pendingPacket.length >= len) {
		        	// Packets with the 0xBB lead byte are consumed from the buffer but not
		        	// written.
		        	if(b != 0xBB)
		        		service.writePacket(service.pendingPacket, len);
		            service.pendingPacket.offset += len;
		            service.pendingPacket.length -= len;
		            continue;
	        	}
        	}
        	// keep an incomplete packet until the rest arrives
        	if(service.pendingPacket.length > 0) {
        		service.pendingPacket.compact();
        		return;
        	}
        	break;
        }
        // Reached when the buffer is used up or starts with unrecognised data; either way nothing
        // is carried over.
        service.pendingPacket = null;
    }
    
    /**
     * A start while the worker thread exists acts as a stop; onDestroy nulls vpnThread, so the
     * next start begins afresh.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(vpnThread != null) {
    		vpnThread.interrupt();
    		onDestroy();
    		stopSelf();
    		return START_NOT_STICKY;
    	}
    	instance = this;
    	// Must be reset because stopTunnel leaves it true, which would end the read loop and
    	// sendToPc at once.
    	stopping = false;
    	vpnThread = new Thread(this, "VpnThread");
    	vpnThread.start();
    	return START_STICKY;
    }
    
    public synchronized void run() {
    	try {
    		VpnService.Builder builder = new VpnService.Builder();
            builder.setMtu(1500);
            builder.addAddress("192.168.19.2", 24);
            builder.addRoute("8.8.8.8", 32);
            try {
	            String routeHost = HotspotController.getSystemProperty("net.dns1", "");
	            if(routeHost != null && routeHost.length() > 0) {	            	
	        		int ip = TallalioUtils.resolveIpv4(routeHost);
	        		// Masks the resolved DNS address to its low 16 bits for a /16 route; any
	        		// failure only skips this route.
	        		ip = ip & 0x0000FFFF;
	        		routeHost = TallalioUtils.ipToString(ip);
		            builder.addRoute(routeHost, 16);
	            }
            } catch(Exception e2) {
            }
            
            // Adds a /32 route for each redirected address, so those addresses go through the tun.
            for(Integer ip : (Set<Integer>) PcLinkState.redirectIps)
            {
            	builder.addRoute(TallalioUtils.ipToString(ip), 32);
            }
            builder.addDnsServer("8.8.8.8");
            try {
            	tunDescriptor = builder.setSession("TallaLio Connection").establish();
                 if(tunDescriptor == null)
                	 TallalioUtils.showAlertDialog("VPN need to be initialized. Please power off your phone and power back on to clear this issue.");
                 }
            catch(Exception e) {            	
            	if(e.toString().contains("IllegalStateException"))
            		TallalioUtils.showAlertDialog("The Android firmware on your tablet is missing a necessary VPN component. Hopefully this will be fixed in future updates. ");
                else
                	TallalioUtils.showAlertDialog("Fail to establish VPN connection:" + e.toString());        
            }
            // Outside pending setup, the server thread must exist and is told the VPN is ready;
            // without it, the loop is skipped and the tunnel closes.
            if(tunDescriptor != null) {
            	boolean serverReady = true;
            	if(!TallalioUtils.pendingSetup) {
            		if(ServerThread.instance == null)
            			serverReady = false;
            		else
            			ServerThread.instance.controller.postVpnStatus("VPN_READY");
            	}
            	if(serverReady) {
	            	PcLinkState.connectionMode = 2;
	            	PcLinkState.attach(MyVpnService.class);
	                
	                tunIn = new FileInputStream(tunDescriptor.getFileDescriptor());
	                tunOut = new FileOutputStream(tunDescriptor.getFileDescriptor());
	                
	                PacketBuffer buffer = new PacketBuffer(4096);
                	while(!stopping) {
	                	// A negative length or a vanished server thread outside pending setup ends
	                	// the loop, and zero-length reads are ignored.
	                	buffer.length = tunIn.read(buffer.data);
	                    if(!stopping) {
	                    	if(buffer.length != 0) {
		            	        if(!TallalioUtils.pendingSetup && ServerThread.instance == null  || buffer.length < 0) {
		            	        	break;
		            	        }
		            	        else
		            	        	PcLinkState.handleIncomingData(buffer);
		            	    }
	                    }
	                    else {
	                    	break;
	                    }
                	}
            	}
            }
            else if (ServerThread.instance != null && ServerThread.instance.controller != null)
            	ServerThread.instance.controller.postVpnStatus("VPN_ERROR");
    	} catch (Exception ex){
    	}
    	// Reached after a normal exit or a swallowed exception; stopSelf is skipped when onDestroy
    	// has already cleared instance.
    	stopTunnel();
        if(instance != null)
        	stopSelf();
    }
    
    /**
     * The stopping flag makes repeated calls from run and onDestroy close the streams once; close
     * errors are ignored.
     */
    public final void stopTunnel() {
        if(!stopping) {
        	stopping = true;
	        try {
	            if(tunIn != null)
	            {
	                tunIn.close();
	                tunIn = null;
	            }
	            if(tunOut != null)
	            {
	            	tunOut.flush();
	            	tunOut.close();
	            	tunOut = null;
	            }
	            if(tunDescriptor != null)
	            	tunDescriptor.close();
	        } catch(Exception e) {            	
	        }
        }
    }
    
    /**
     * Clears instance first, so sendToPc and isConnected stop using this service before the tunnel
     * closes.
     */
    public void onDestroy() {    	
        instance = null;
        stopTunnel();
        vpnThread = null;
        PcLinkState.reset();
    }
}
