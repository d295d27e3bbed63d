package com.dralelix;

import android.bluetooth.BluetoothDevice;

/**
 * Hears each device that a discovery started by BTPort_Controller.RunDeviceScan finds.
 */
public interface iDeviceScan
{
	void Device_Found(BluetoothDevice device);
}
