package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.impl.JmDNSImpl;

/**
 * Fragment without a view, kept across re-creation, that runs one transfer over DNS-SD. The
 * transfer starts once, when the fragment is first set up.
 */
public abstract class BaseTransferFragment extends SherlockFragment {
    private Context context;
    private volatile JmDNSImpl service;
    private WifiManager.MulticastLock multicastLock;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected abstract void startTransfer();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance reattached after re-creation has the flag set already.
        if (!getRetainInstance()) {
            setRetainInstance(true);
            startTransfer();
        }
    }

    /**
     * Creates the DNS-SD service (a JmDNSImpl, whose close() throws nothing) on the Wi-Fi address,
     * or on the loopback address where Wi-Fi gives none. Runs off the UI thread; getService()
     * stays null when it fails.
     */
    final synchronized void prepareService() {
        if (service != null) return;

        InetAddress address = null;
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("MediBilgiTransfer");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();

                final int ip = wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    // the address comes in little-endian order
                    address = InetAddress.getByAddress(new byte[] {
                            (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
                }
            }
            if (address == null) address = InetAddress.getLoopbackAddress();
            service = new JmDNSImpl(address, "MediBilgi-" + Math.abs((long) System.identityHashCode(this)));
        }
        catch (IOException e) {
            service = null;
        }
        catch (RuntimeException e) {
            service = null;
        }
    }

    /**
     * Posts task to the UI thread, where a retained fragment that re-creation detached is attached
     * again before it runs. The task is dropped once the fragment is no longer added.
     */
    final void runOnUiThread(final Runnable task) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) task.run();
            }
        });
    }

    final JmDNSImpl getService() {
        return service;
    }

    final boolean hasService() {
        return service != null;
    }

    final String getServiceType() {
        return "_MyMedical._tcp.local.";
    }

    static int getServicePort() {
        return 54986;
    }

    @Override
    public void onDestroy() {
        final JmDNSImpl jmdns = service;
        service = null;
        if (jmdns != null) jmdns.close();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        super.onDestroy();
    }
}
