package com.dralelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.runMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObdAdapterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BTPort_ControllerTest
{
    static final String MAC = "00:1D:A5:68:98:8B";
    static final UUID TXRX = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final List<Integer> states = new ArrayList<>();
    private final StringBuffer received = new StringBuffer();
    private BTPort_Controller btc;

    @Before
    public void setUp()
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        btc = BTPort_Controller.initial(RuntimeEnvironment.getApplication());
        btc.setPortAction_Listener(new iPort_Action_Listener() {
            @Override
            public void Port_Action_Return(int PortAction) {
                states.add(PortAction);
            }

            @Override
            public void Rx_Received(byte[] data, int length) {
                received.append(new String(data, 0, length));
            }
        });
        btc.setCurTargetDevInf("OBDII\n" + MAC);
    }

    @After
    public void tearDown()
    {
        if (BTPort_Controller.instance() != null)
            BTPort_Controller.instance().Release();
    }

    /** An adapter stand-in over this link whose car runs at 2000 rpm; found when discovered. */
    static ObdAdapterStandIn standIn(String link, boolean discovered) throws Exception
    {
        Properties vehicle = new Properties();
        vehicle.load(new StringReader("name=OBDII\nmac=" + MAC + "\npid.0C=2000\n"));
        ObdAdapterStandIn adapter = new ObdAdapterStandIn(vehicle, link);
        if (discovered)
            adapter.discover(RuntimeEnvironment.getApplication());
        return adapter;
    }

    private void connect(Integer... expected) throws InterruptedException
    {
        btc.StartConnect();
        runMainLooper(() -> states.size() >= expected.length, 250);
        assertEquals(Arrays.asList(expected), states);
    }

    private void awaitReceived(String text) throws InterruptedException
    {
        runMainLooper(() -> received.indexOf(text) >= 0, 250);
        assertTrue(received.toString(), received.indexOf(text) >= 0);
    }

    private static BluetoothDevice plainDevice(int type)
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setType(type);
        return device;
    }

    @Test
    public void sppConnectsAndCarriesBytesBothWays() throws Exception
    {
        standIn("spp", true);
        connect(195, 196);
        btc.WriteCMDOut("010C\r".getBytes());
        awaitReceived("41 0C 1F 40\r\r>");
    }

    @Test
    public void bleConnectsNotifiesAndWritesInPacketsOf20() throws Exception
    {
        ObdAdapterStandIn adapter = standIn("ble", true);
        connect(195, 196);
        BluetoothGatt gatt = shadowOf(adapter.device).getBluetoothGatts().get(0);
        BluetoothGattDescriptor config = gatt.getService(TXRX).getCharacteristics().get(0).getDescriptors().get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        String request = "010C\r010C\r010C\r010C\r010C\r010C\r010C\r010C\r010C\r";
        btc.WriteCMDOut(request.getBytes());
        List<Integer> sizes = new ArrayList<>();
        for (byte[] packet : adapter.packets)
            sizes.add(packet.length);
        assertEquals(Arrays.asList(20, 20, 5), sizes);
        awaitReceived("41 0C 1F 40\r\r>");
    }

    @Test
    public void bleWriteWhileAPacketIsInFlightWaitsForIt() throws Exception
    {
        ObdAdapterStandIn adapter = standIn("ble", true);
        connect(195, 196);
        final BluetoothGatt gatt = shadowOf(adapter.device).getBluetoothGatts().get(0);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        final List<BluetoothGattCharacteristic> inFlight = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                inFlight.add(c);
            }
        });
        btc.WriteCMDOut("ATE0\r".getBytes());
        shadowOf(gatt).setWriteCharacteristicResult(201); // the GATT refuses writes while one is in flight
        btc.WriteCMDOut("010C\r".getBytes());
        shadowOf(gatt).setWriteCharacteristicResult(0);
        app.onCharacteristicWrite(gatt, inFlight.get(0), BluetoothGatt.GATT_SUCCESS);
        assertEquals("010C\r", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void releaseDropsAQueuedConnectAndTheScanReceiver() throws Exception
    {
        standIn("spp", false);
        connect(200);
        btc.DoConnectProcess(1000);
        btc.Release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void unknownTypeScansForTheMacThenConnects() throws Exception
    {
        ObdAdapterStandIn adapter = standIn("spp", false);
        connect(200);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        adapter.discover(RuntimeEnvironment.getApplication());
        runMainLooper(() -> states.size() >= 3, 250);
        assertEquals(Arrays.asList(200, 195, 196), states);
    }

    @Test
    public void bluetoothOffReports199OrEnablesAndRetries() throws Exception
    {
        standIn("spp", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        btc.DoConnectProcess(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(199), states);

        states.clear();
        btc.setAutoEnableBluetooth(true);
        connect(198);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        runMainLooper(() -> states.size() >= 3, 250);
        assertEquals(Arrays.asList(198, 195, 196), states);
    }

    @Test
    public void connectAgainReleasesReportsAndRetries() throws Exception
    {
        standIn("spp", true);
        connect(195, 196);
        states.clear();
        connect(194);
        runMainLooper(() -> false, 10); // real time for the adapter to take the next connection
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        runMainLooper(() -> states.size() >= 3, 250);
        assertEquals(Arrays.asList(194, 195, 196), states);
    }

    @Test
    public void failedSocketReports192AndReleases() throws Exception
    {
        plainDevice(BluetoothDevice.DEVICE_TYPE_CLASSIC).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        connect(195, 192);
        btc.WriteCMDOut("010C\r".getBytes());
        states.clear();
        btc.StartConnect();
        assertEquals(195, (int) states.get(0));
    }

    @Test
    public void bleDisconnectReports192() throws Exception
    {
        ObdAdapterStandIn adapter = standIn("ble", true);
        connect(195, 196);
        BluetoothGatt gatt = shadowOf(adapter.device).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        btc.WriteCMDOut("010C\r".getBytes()); // before the controller hears of it
        runMainLooper(() -> states.size() >= 3, 50);
        assertEquals(Arrays.asList(195, 196, 192), states);
    }

    @Test
    public void bleWithoutServicesTimesOutAfter10sAndReleases() throws Exception
    {
        BluetoothDevice device = plainDevice(BluetoothDevice.DEVICE_TYPE_LE);
        connect(195);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(Arrays.asList(195), states);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(195, 193), states);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        states.clear();
        btc.StartConnect();
        assertEquals(195, (int) states.get(0));
    }

    @Test
    public void txRxServiceWithoutCharacteristicOpensNoChannel() throws Exception
    {
        BluetoothDevice device = plainDevice(BluetoothDevice.DEVICE_TYPE_LE);
        connect(195);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(TXRX, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        runMainLooper(() -> states.size() >= 2, 50);
        assertEquals(Arrays.asList(195, 196), states);
        btc.WriteCMDOut("010C\r".getBytes());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }
}
