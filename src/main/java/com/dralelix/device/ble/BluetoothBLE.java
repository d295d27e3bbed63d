/*
 * Adapts one BLE_Device at a time to the device-controller interface: getConnect replaces any
 * earlier device with a new one sharing the controller's handler, write passes bytes to it, and
 * state codes reach the handler as message 160 with the code in arg1.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dralelix.device.iDeviceController;
import com.dralelix.iPort_Action_Listener;

public class BluetoothBLE implements iDeviceController

{
	private Context context;
	private BLE_Device ble_device;
	private Handler clr_Handler;
	
	public BluetoothBLE(Handler handle, Context context)
	{
		clr_Handler = handle;
		this.context = context;
	}
	
	@Override 
	public void setState(int PortState)
	{
		if(clr_Handler != null)
        	clr_Handler.obtainMessage(160 , PortState , -1).sendToTarget();
	}

	@Override
	public void getConnect(BluetoothDevice device) 
	{
		// Releasing the old device closes its GATT connection and clears every pending message on
		// the shared handler, its connect timeout included.
		if(ble_device != null)
		{
			ble_device.Release();
			ble_device = null;
		}
		
		ble_device = new BLE_Device(device,clr_Handler);
		ble_device.connect(context);
	}

	@Override
	public void setDataReceiver(iPort_Action_Listener mlistener) 
	{
		ble_device.setRxListener(mlistener);
	}

	@Override
	public void write(byte[] CMDdata) 
	{
		if(ble_device != null)
			ble_device.Write(CMDdata);
	}
	
	@Override
	public void Reset_Connect() 
	{
	}
	
	@Override
	public synchronized void Release() 
	{
		if(clr_Handler != null)
		{
			clr_Handler.removeCallbacks(null);
			clr_Handler = null;
		}
		
		if(ble_device != null)
		{
			ble_device.Release();
			ble_device = null;
		}
		
		context = null;
		Log.i("BluetoothBLE", "Release().....");
	}

	
}
