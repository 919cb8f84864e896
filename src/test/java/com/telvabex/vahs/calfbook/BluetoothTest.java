/*
 * Robolectric test that follows one RFID reader from selection to disconnect. DeviceListActivity
 * returns the paired device's address, BluetoothActivityHelper passes it to the application's
 * BluetoothService, and a Recorder listener logs each callback. Bytes written to the shadow
 * socket's input produce the reads, and closing that input produces the connection-lost path. The
 * test checks the order of the callbacks, the service's state, that each callback ran on the main
 * looper, and that a listener removed after a newer one was set receives nothing.
 */
package com.telvabex.vahs.calfbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.telvabex.vahs.calfbook.activity.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /** Records what the service delivers, and on which thread. */
    private static class Recorder implements BluetoothService.BluetoothServiceListener {
        final List<String> calls = new ArrayList<String>();
        boolean offMainThread;

        private void record(String call) {
            // The |= keeps the flag true once any call has arrived off the main looper.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            calls.add(call);
        }

        public void onBluetoothRfidRead(String ccia) {
            record("read " + ccia);
        }

        public void onBluetoothInvalidRead(String data) {
            record("invalid " + data);
        }

        public void onBluetoothStateChanged(int state, String deviceName) {
            record("state " + state + " " + deviceName);
        }

        public void onBluetoothError(String message) {
            record("error " + message);
        }
    }

    /** Lets the connection thread run and delivers what it posted, until the count is reached. */
    private static void await(Recorder recorder, int count) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each
        // time so that posted callbacks run; if the count is never reached it returns without
        // failing and leaves the check to the assertions.
        for (int i = 0; i < 1000 && recorder.calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chosenReaderConnectsAndReportsItsReads() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Reader");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // The device list returns the chosen device's address
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = list.findViewById(R.id.pairedDevices);
        // Clicks the first entry, which is the only bonded device set up above.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("00:11:22:33:44:55", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // The helper hands it to the application's service, which connects
        BluetoothService service = ((CalfBookApplication) RuntimeEnvironment.getApplication()).getBluetoothService();
        Recorder recorder = new Recorder();
        Recorder previous = new Recorder();
        service.setBluetoothServiceListener(previous);
        // The next screen starts before the last one stops and removes its own listener
        service.setBluetoothServiceListener(recorder);
        service.removeBluetoothServiceListener(previous);
        // Hands the list's result intent to the helper as the returned result of a screen.
        new BluetoothActivityHelper(list, adapter, service).handleIntentResult(91, Activity.RESULT_OK, result);
        // Waits for the first two callbacks, the state changes that come before any data.
        await(recorder, 2);
        assertEquals(BluetoothService.STATE_CONNECTED, service.getState());
        assertEquals("Reader", service.getConnectedDeviceName());

        // The test writes the reader's data through this socket's input feeder.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream reader = shadowOf(socket).getInputStreamFeeder();
        // Both CRLF and a bare LF end a line: "982 000123456789" is reported as read 123456789,
        // "NO READ" as an invalid read, and "123456789" as a read, as the expected list shows.
        reader.write("982 000123456789\r\nNO READ\r\n123456789\n".getBytes("US-ASCII"));
        reader.flush();
        // Waits until three more calls arrive, five in all.
        await(recorder, 5);
        // Closing the feeder ends the stream, which the service reports as an error and then a
        // state change, bringing the total to seven.
        reader.close();
        await(recorder, 7);

        // The final state callback still carries the device name after the disconnect.
        assertEquals("[state 1 Reader, state 2 Reader, read 123456789, invalid NO READ, read 123456789, "
                + "error Device connection was lost, state 0 Reader]", recorder.calls.toString());
        assertEquals(BluetoothService.STATE_NONE, service.getState());
        assertTrue(!recorder.offMainThread);
        // The listener removed before connecting got no callbacks, although it had been set first.
        assertTrue(previous.calls.isEmpty());
    }
}
