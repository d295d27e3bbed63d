/*
 * Robolectric tests of MainActivity run against the real singletons. Each builds and starts the
 * activity with Bluetooth enabled, then drives the grid, the Settings dialog or teardown. The
 * helper settings opens the dialog, lets one device appear twice and taps it, so tests can check
 * that the list shows it once and that confirm connects while cancel keeps the old target. Every
 * test ends by destroying the activity, which resets the static singletons for the next one.
 */
package com.dradeto.obdtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.runMainLooper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;
import com.dralelix.BTPort_Controller;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ObdAdapterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String MAC = "00:1D:A5:68:98:8B";
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp()
    {
        // Done before setup so onCreate already sees Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startShowsOneRowPerVariableUpdatedByTheClock() throws Exception
    {
        GridView grid = activity.get().findViewById(R.id.monitor_gridview);
        // Five cells, one per variable EngVariableController creates; index 3 is Vehicle Speed in
        // that order.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("Vehicle Speed (km/h)", ((TextView) grid.getChildAt(3).findViewById(R.id.varname_txv)).getText().toString());
        assertNotNull(activity.get().findViewById(R.id.dtc_listview));
        assertNotNull(OE_Command_IO.instance());
        assertNotNull(BTPort_Controller.instance());

        // Writes the value the way OE_Command_IO would on a 41 0D answer; the cell reads the
        // shared EngVarInf, so after some looper rounds it shows 62 with no adapter notify.
        EngVariableController.instance().getVariable("0D").Value = 62;
        runMainLooper(() -> false, 15);
        assertEquals("62", ((TextView) grid.getChildAt(3).findViewById(R.id.value_txv)).getText().toString());
        activity.pause().stop().destroy();
    }

    /** Taps Settings, lets discovery find the adapter twice, and taps it in the list. */
    private AlertDialog settings(ObdAdapterStandIn adapter) throws Exception
    {
        activity.get().findViewById(R.id.settings_button).performClick();
        runMainLooper(() -> false, 1);
        // The device arrives once by direct broadcast and once through discovery, yet the list
        // below must hold a single entry.
        activity.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.device));
        adapter.discover(activity.get());
        runMainLooper(() -> false, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.findViewById(R.id.device_listview);
        assertEquals(1, devices.getAdapter().getCount());
        // Tapping the entry makes it the dialog's target, which the caller reads back from
        // taragedevice_txv.
        shadowOf(devices).performItemClick(0);
        return dialog;
    }

    private static ObdAdapterStandIn standIn(String name, String mac, String link) throws Exception
    {
        Properties vehicle = new Properties();
        // Name and address go in as properties text; link is passed on unchanged.
        vehicle.load(new StringReader("name=" + name + "\nmac=" + mac));
        return new ObdAdapterStandIn(vehicle, link);
    }

    @Test
    public void settingsListsEachDeviceOnceConfirmConnectsCancelDoesNot() throws Exception
    {
        // Confirm dismisses the dialog, and the dismiss listener connects; the looper then runs
        // until port action 196, the port opened, or 250 rounds.
        AlertDialog dialog = settings(standIn("OBDII", MAC, "spp"));
        assertEquals("OBDII\n" + MAC, ((TextView) dialog.findViewById(R.id.taragedevice_txv)).getText().toString());
        dialog.findViewById(R.id.set_button_confirm).performClick();
        assertFalse(dialog.isShowing());
        runMainLooper(() -> BTPort_Controller.instance().getPortAction() == 196, 250);
        assertEquals(196, BTPort_Controller.instance().getPortAction());

        // A second device is found and selected but cancelled, so the target stays the first and
        // the port stays at 196.
        dialog = settings(standIn("OTHER", "00:11:22:33:44:55", "ble"));
        dialog.findViewById(R.id.set_button_cancel).performClick();
        runMainLooper(() -> false, 5);
        assertFalse(dialog.isShowing());
        assertEquals("OBDII\n" + MAC, OE_Command_IO.instance().getCurDeviceInf());
        assertEquals(196, BTPort_Controller.instance().getPortAction());
        activity.pause().stop().destroy();
    }

    @Test
    public void aDeviceFoundAfterSettingsIsCancelledIsIgnored() throws Exception
    {
        // Discovery is started and the dialog cancelled at once, so the scan stops on dismiss; a
        // device found afterwards must not reach the released dialog view, and the test passes if
        // nothing throws.
        activity.get().findViewById(R.id.settings_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_button_cancel).performClick();
        runMainLooper(() -> false, 1);
        standIn("OBDII", MAC, "spp").discover(activity.get());
        runMainLooper(() -> false, 1);
        activity.pause().stop().destroy();
    }

    @Test
    public void leavingTheAppClosesTheClockAndReleasesTheLink()
    {
        // Destroy must leave all three singletons null; BTPort_Controller goes through
        // OE_Command_IO.Release.
        activity.pause().stop().destroy();
        assertNull(MonitorUpdate_Clock.instance());
        assertNull(OE_Command_IO.instance());
        assertNull(BTPort_Controller.instance());
    }
}
