/*
 * Background step of sending. It prepares the owner's JmDNS instance and subscribes the
 * SendFragment to services of its type. When no instance exists, it ends the send through
 * notifySent with an error.
 */
package com.rallevex.esh.medibilgi;

import javax.jmdns.JmDNS;

final class DiscoverTask implements Runnable {
    final SendFragment owner;
    DiscoverTask(SendFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.prepareService();
        JmDNS service = owner.getService();
        if (service != null) {
            service.addServiceListener(owner.getServiceType(), owner);
        }
        else {
            owner.notifySent(null, R.string.transfer_could_not_be_started);
        }
    }
}
