/*
 * Starts a background lookup for a domain unless a session with that id already exists, and
 * registers the thread in PcLinkState.sessions before starting it, so the thread finds its own
 * entry.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;

public final class DnsDispatcher {
    public static void launchQuery(String domain, int id) {
        NetUtils.reset();
        Integer key = new Integer(id);

        if (!PcLinkState.sessions.containsKey(key)) {
            DnsRequestThread task = new DnsRequestThread(domain, key);

            PcLinkState.sessions.put(key, task);

            task.start();
        }
    }

}
