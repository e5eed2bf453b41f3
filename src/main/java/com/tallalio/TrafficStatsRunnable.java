package com.tallalio;

import android.content.Intent;
import android.os.Handler;

final class TrafficStatsRunnable implements Runnable {
    final HotspotController service;

    TrafficStatsRunnable(HotspotController hotspotcontroller) {
        service = hotspotcontroller;
    }

    @Override
    public final void run() {
        long l = HotspotController.getTrafficBytes(true);
        long l1 = l - service.lastRxBytes;
        long l2 = HotspotController.getTrafficBytes(false);
        long l3 = l2 - service.lastTxBytes;
        if (l1 > 0x40000000L || l1 < 0L)
            l1 = 1024L;
        if (l3 > 0x40000000L || l3 < 0L)
            l3 = 1024L;
        if (MyService.instance != null) {
            MyService myservice = MyService.instance;
            int i = (int)l1;
            int j = (int)l3;
            myservice.onTrafficUpdate(true, i, j);
        }
        if (service.launchedFrom.length() > 0) {
            String s = (new StringBuilder()).append(service.launchedFrom).append(".BYTES").toString();
            Intent intent = new Intent(s);
            intent.putExtra("wifiSent", (int)l3);
            intent.putExtra("wifiRecv", (int)l1);
            TallalioUtils.getContext().sendBroadcast(intent);
        }
        service.refreshConnectedClients();
        try {
            Handler handler = service.handler;
            Runnable runnable = service.trafficPoller;
            handler.postDelayed(runnable, 1000L);
        }
        catch (Exception exception) {
        }
    }
}
