/*
 * A settings panel, meant to be shown inside an AlertDialog, that lists Bluetooth devices reported
 * by a scan started through OE_Command_IO and lets the user pick one. Tapping a row stores a
 * pending choice and shows it in the target text view. Only the confirm button copies that choice
 * to the value returned by getConfirmDeviceInf; cancel leaves it unchanged. Both buttons close by
 * cancelling the dialog given to setAlertDialog, so that call must come first for closing to work.
 * Release drops the adapter and views, and after that late scan reports are ignored.
 */
package com.dradeto.obdtool.dialog;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dralelix.iDeviceScan;

public class SysSetting_Dialog extends RelativeLayout
{
    private ArrayAdapter<String> DevicesArrayAdapter;
    private View rootview;
    private TextView SelectDevice;
    private AlertDialog mDialog;

    /**
     * Stays null until confirm is pressed, and confirming before any row is tapped also leaves it
     * null, because UserSelected starts null.
     */
    private String ConfirmSelected = null;
    private String UserSelected = null;


    public SysSetting_Dialog( Context context)
    {
        super(context);

        rootview = LayoutInflater.from(context).inflate(R.layout.settingdialog_layout, this,true);
        SelectDevice=rootview.findViewById(R.id.taragedevice_txv);

        rootview.findViewById(R.id.set_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close();
            }
        });


        rootview.findViewById(R.id.set_button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfirmSelected=UserSelected;

                Close();
            }
        });

        OE_Command_IO io = OE_Command_IO.instance();
        if (io != null) {
            // Shows the current device before anything is picked. When no OE_Command_IO instance
            // exists, the list and scan below are skipped and the panel stays empty.
            SelectDevice.setText(io.getCurDeviceInf());


            ListView ListView_Devices=rootview.findViewById(R.id.device_listview);
            if (DevicesArrayAdapter != null) {
                DevicesArrayAdapter.clear();
            } else {
                DevicesArrayAdapter = new ArrayAdapter<>(context, R.layout.bt_deviceitem);
            }
            ListView_Devices.setAdapter(DevicesArrayAdapter);

            ListView_Devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Each row holds the name and address joined by a newline, so this two-line
                    // text is both what the target view shows and what confirm returns.
                    UserSelected=DevicesArrayAdapter.getItem(position);
                    SelectDevice.setText(UserSelected);
                }
            });


            io.RunBluetoothDeviceScan(new iDeviceScan() {
                @Override
                public void Device_Found(BluetoothDevice device) {

                    // A scan may still report after the dialog is released.
                    if (DevicesArrayAdapter == null)
                        return;

                    // Devices are de-duplicated by address. A report is skipped if any existing
                    // row contains its address, so a device reported twice in one scan adds only
                    // one row.
                    boolean b_new=true;
                    for (int i = 0; i < DevicesArrayAdapter.getCount(); i++) {

                        String str= DevicesArrayAdapter.getItem(i);
                        if (str.contains(device.getAddress())) {
                            b_new = false;
                            break;
                        }
                    }

                    if (b_new) {
                        DevicesArrayAdapter.add(device.getName()+"\n"+device.getAddress());
                    }
                }
            });

       }

    }


    public void Release()
    {
        // With mDialog cleared, any later Close call does nothing.
        mDialog=null;
        if(DevicesArrayAdapter!=null)
        {
            DevicesArrayAdapter.clear();
            DevicesArrayAdapter=null;
        }

        ((ViewGroup) rootview).removeAllViews();
        rootview=null;

    }

    public void setAlertDialog(AlertDialog a)
    {
        mDialog=a;
    }

    public String getConfirmDeviceInf()
    {
        return ConfirmSelected;
    }


    private void Close()
    {
        if(mDialog!=null) {

          // Cancelling only dismisses the dialog and keeps the confirmed value, so the host can
          // still read getConfirmDeviceInf before calling Release.
          mDialog.cancel();
        }
    }
}
