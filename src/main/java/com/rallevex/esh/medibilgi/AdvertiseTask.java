/*
 * Publishes the receiving device over mDNS through JmDNS so a sender can find it, and runs off the
 * UI thread. It prepares the owner's JmDNS instance and registers a service named by the device
 * model on the owner's type and port. If no instance exists or registration throws, it ends the
 * receive through owner.notifyReceived with an error message.
 */
package com.rallevex.esh.medibilgi;

import android.os.Build;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class AdvertiseTask implements Runnable {
    final ReceiveFragment owner;
    AdvertiseTask(ReceiveFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.prepareService();
        String device = Build.MODEL;
        ServiceInfo info = ServiceInfo.create(
                owner.getServiceType(),
                device,
                owner.getServicePort(),
                device);
        JmDNS service = owner.getService();
        if (service != null) {
            try {
                service.registerService(info);
            } catch (IOException e) {
                owner.notifyReceived(null, R.string.transfer_could_not_be_started);
            }
        }
        else {
            owner.notifyReceived(null, R.string.transfer_could_not_be_started);
        }
    }
}
