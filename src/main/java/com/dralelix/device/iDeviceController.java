package com.dralelix.device;

import android.bluetooth.BluetoothDevice;

import com.dralelix.iPort_Action_Listener;

/**
 * One Bluetooth link as BTPort_Controller drives it: SPP or BLE. State goes to the controller's
 * handler as message 160 with the state in arg1.
 */
public interface iDeviceController
{
	void setState(int PortState);

	void getConnect(BluetoothDevice device);

	void setDataReceiver(iPort_Action_Listener mlistener);

	void write(byte[] CMDdata);

	void Reset_Connect();

	void Release();
}
