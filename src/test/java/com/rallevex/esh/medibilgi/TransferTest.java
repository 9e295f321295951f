/*
 * Runs a receiving and a sending MainActivity side by side under Robolectric, started with the
 * DNSRECEIVE and DNSSEND actions, and checks three things: that a record reaches the receiver,
 * that cancelling the wait closes the receiver, and that an end report arriving after the
 * receiver's screen is destroyed is harmless. The helpers poll by calling ArchiveTest.tick with a
 * deadline 20 seconds ahead.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending records to a receiving MainActivity over DNS-SD and TCP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Both activities use this one database, so the receiver's restored rows land beside the
     * sender's own.
     */
    private final ContentQueryHelper db = ArchiveTest.database();

    private static MainActivity start(String action) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(ArchiveTest.ACTION + action)).setup().get();
    }

    private static ReceiveFragment awaitWaiting(MainActivity receiver) throws InterruptedException {
        ReceiveFragment fragment = null;
        // Loops until the fragment exists, it has a transfer, and that transfer's server socket is
        // open, so the sender starts only once the receiver is listening.
        for (long end = System.currentTimeMillis() + 20000; fragment == null || fragment.transfer == null
                || fragment.transfer.serverSocket == null; ArchiveTest.tick(end)) {
            fragment = (ReceiveFragment) receiver.getSupportFragmentManager().findFragmentByTag("DNSReceiveFragment");
        }
        return fragment;
    }

    private static void awaitToast(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !text.equals(ShadowToast.getTextOfLatestToast()); )
            ArchiveTest.tick(end);
    }

    @Test
    public void senderFindsReceiverAndSendsRecords() throws Exception {
        db.insertRecord("Ann");
        MainActivity receiver = start("DNSRECEIVE");
        awaitWaiting(receiver);
        MainActivity sender = start("DNSSEND");

        ArchiveTest.click(ArchiveTest.await(sender, "SEND_TO_DEVICE_DIALOG_FRAGMENT"), DialogInterface.BUTTON_POSITIVE);
        awaitToast(sender.getString(R.string.send_succeeded));
        ArchiveTest.await(receiver, "RestoreSucceededDialogFragment");

        Cursor records = db.queryRecords();
        // Two rows: the one inserted above plus the one the receiver restored.
        assertEquals(2, records.getCount());
        records.moveToLast();
        assertEquals("Ann", records.getString(records.getColumnIndex("patientTitle")));
        records.close();
    }

    @Test
    public void cancelWhileWaitingEndsReceiver() throws Exception {
        MainActivity receiver = start("DNSRECEIVE");
        awaitWaiting(receiver);
        ArchiveTest.click(ArchiveTest.await(receiver, "WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT"),
                DialogInterface.BUTTON_NEGATIVE);
        awaitToast(receiver.getString(R.string.transfer_canceled));
        // Once cancelled, the receive fragment must be gone from the manager.
        assertEquals(null, receiver.getSupportFragmentManager().findFragmentByTag("DNSReceiveFragment"));
    }

    @Test
    public void transferEndingAfterItsScreenIsDestroyedIsDropped() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(ArchiveTest.ACTION + "DNSRECEIVE")).setup();
        ReceiveFragment fragment = awaitWaiting(controller.get());
        // The activity is destroyed before the transfer ends, so the end report below reaches a
        // fragment with no live screen. The test passes if that report and the tick after it raise
        // nothing.
        controller.pause().stop().destroy();
        fragment.transfer.cancel();
        // as the transfer thread reports its end
        fragment.notifyReceived(null, R.string.transfer_canceled);
        ArchiveTest.tick(System.currentTimeMillis() + 1000);
    }
}
