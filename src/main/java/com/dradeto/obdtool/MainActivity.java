/*
 * Starts the app's singletons and wires the screen to them. onCreate runs the monitor clock on its
 * own thread, creates the engine variable store and the ELM327 command layer, then binds the grid
 * and DTC list to adapters that read that store. The Settings dialog's dismissal stops discovery
 * and passes a confirmed device to OE_Command_IO.Connect. onDestroy takes the same pieces down.
 */
package com.dradeto.obdtool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.dradeto.obdtool.adapter.EMinitor_GridViewAdapter;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.customer_ui.CustomerUI_Release;
import com.dradeto.obdtool.customer_ui.expandablelist.mExpandableListAdapter;
import com.dradeto.obdtool.dialog.SysSetting_Dialog;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;
import com.dralelix.BTPort_Controller;

/**
 * The monitor grid and the DTC list, with a Settings button to choose the OBD adapter and a DTC
 * button to refresh the list.
 */
public class MainActivity extends Activity
{
    private EMinitor_GridViewAdapter GridAdapter;
    private mExpandableListAdapter DTC_Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initial has to come before instance(), which the next line hands to a new thread; the
        // clock is stopped only through Close in onDestroy.
        MonitorUpdate_Clock.Initial();
        new Thread(MonitorUpdate_Clock.instance()).start();
        // Must precede the grid adapter and any incoming answer, since both call
        // EngVariableController.instance() and would get null before this.
        EngVariableController.Initial();
        // Also initialises BTPort_Controller with the application context and registers the
        // command layer as its port listener; a second call does nothing because the singleton
        // already exists.
        OE_Command_IO.Initial(getApplicationContext());

        setContentView(R.layout.activity_main);
        GridAdapter = new EMinitor_GridViewAdapter(this);
        ((GridView) findViewById(R.id.monitor_gridview)).setAdapter(GridAdapter);
        DTC_Adapter = new mExpandableListAdapter(this);
        ((ExpandableListView) findViewById(R.id.dtc_listview)).setAdapter(DTC_Adapter);

        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Show_SettingDialog();
            }
        });
        findViewById(R.id.dtc_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DTC_Adapter.setData();
            }
        });

        // Bluetooth discovery needs the location permission from API 23 on.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * When the dialog closes, a confirmed device is connected, then the dialog view is released.
     */
    private void Show_SettingDialog()
    {
        final SysSetting_Dialog settingView = new SysSetting_Dialog(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(settingView).create();
        // The dialog view gets its own AlertDialog so its confirm and cancel buttons can close it,
        // which is what fires the dismiss listener below.
        settingView.setAlertDialog(dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The scan's only listener, the dialog, is gone.
                BTPort_Controller btc = BTPort_Controller.instance();
                // instance() can be null, a case OE_Command_IO.Initial also allows for.
                if (btc != null)
                    btc.StopDeviceScan();
                String device = settingView.getConfirmDeviceInf();
                // Null when nothing was confirmed; the current target and open link are then left
                // as they were, as the cancel case in the tests expects.
                if (device != null)
                    OE_Command_IO.instance().Connect(device);
                // Released last because getConfirmDeviceInf above still reads from the view.
                settingView.Release();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy()
    {
        // Custom views go first, while the singletons they may read still exist.
        // EngVariableController.Release then clears the very list GridAdapter holds.
        CustomerUI_Release.Release((ViewGroup) findViewById(android.R.id.content));
        MonitorUpdate_Clock.instance().Close();
        OE_Command_IO.instance().Release();
        EngVariableController.instance().Release();
        // Both adapters are released after their data sources are gone.
        GridAdapter.Release();
        DTC_Adapter.Release();
        super.onDestroy();
    }
}
