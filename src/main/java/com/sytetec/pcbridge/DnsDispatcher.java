package com.sytetec.pcbridge;

import com.talratec.NetUtils;

public final class DnsDispatcher {
    public static void launchQuery(String domain, int id) {
        NetUtils.reset();
        Integer key = new Integer(id);

        if (!PcLinkState.sessions.containsKey(key)) {
            new StringBuilder("new dnsReqest,domain=").append(domain).append(",id=").append(Integer.toHexString(id));
            DnsRequestThread task = new DnsRequestThread(domain, key);

            PcLinkState.sessions.put(key, task);

            task.start();
        }
    }

}
