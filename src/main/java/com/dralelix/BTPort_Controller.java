/*
 * Manages one Bluetooth connection to a target picked by its MAC address, as a singleton made by
 * initial and cleared by Release. StartConnect looks up the remote device, picks a classic or LE
 * controller by device type and starts it. Controllers report back through ControllerHandle as
 * message 160 with a state code in arg1, which the handler turns into opening or releasing the
 * controller before passing the code on through SetPortAction. A device of unknown type sets state
 * 200, which runs discovery until the target MAC is found and then connects it.
 */
package com.dralelix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralelix.device.ble.BluetoothBLE;
import com.dralelix.device.classic.BluetoothSPP;
import com.dralelix.device.iDeviceController;

import java.lang.ref.WeakReference;

public class BTPort_Controller {
	private static final String TAG = "Port_Connector";
	private static BTPort_Controller _instance = null;
	private Context context;
	private iDeviceController DeviceController;
	private BluetoothAdapter mBluetoothAdapter = null;
	private int PortAction;
	private BluetoothDevice TargetDevice;
	private String TargetMAC;
	private iPort_Action_Listener PortAction_Listener;
	private iDeviceScan DeviceScanListener;
	private boolean AutoEnableBluetooth = false;
	private String CurTargetDevInf = "";
	
	/**
	 * Passed to every device controller, so their state messages and this class's delayed posts
	 * share one queue.
	 */
	private ControllerHandler ControllerHandle = new ControllerHandler(this);
	private static class ControllerHandler extends Handler
	{
		WeakReference<BTPort_Controller> BTC_Reference;
		ControllerHandler(BTPort_Controller btcontroller)
		{
			BTC_Reference = new WeakReference<BTPort_Controller>(btcontroller);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			BTPort_Controller btc = BTC_Reference.get();
			// Only message 160 is acted on: 196 attaches the data receiver, 192 and 193 release
			// the controller, and every code is then recorded and forwarded, so the listener hears
			// the state after the controller has changed.
			switch (msg.what) 
			{
				case 160: // port state change
					switch (msg.arg1) 
					{
						case 196: // port opened
							btc.PortOpened();
						break;
						case 192: // connecting failed
						case 193: // connecting timeout
							btc.PortClosed();
						break;
					}
					btc.SetPortAction(msg.arg1);
				break;
			}
		}
	};
	
	private final BroadcastReceiver mBluetoothDiscoveryReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) 
	        {
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // While state 200 is set, discovery hunts only for TargetMAC; the match is kept
	            // and discovery cancelled, which brings ACTION_DISCOVERY_FINISHED below. Otherwise
	            // each found device goes to the scan listener.
	            if(BTPort_Controller.this.PortAction == 200)
	            {
	            	if(device.getAddress().equals(BTPort_Controller.this.TargetMAC))
	            	{
	            		TargetDevice = device;
	            		StopDeviceScan();
	            	}
	            }
	            else if(DeviceScanListener != null)
	            	DeviceScanListener.Device_Found(device);
	            
	        } 
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
	        {
	        	// Reached whether discovery ran out or was cancelled; a device matched under state
	        	// 200 is connected here.
	        	UnregisterDiscoveryReceiver();
	            DeviceScanListener = null;
	            Log.i(TAG, "Bluetooth Discovery Finished.......^^");
	            if(TargetDevice != null && BTPort_Controller.this.PortAction == 200)
	            {
	            	DeviceController_Connect(TargetDevice);
	            }
	        }
	    }
	};
	
	private BTPort_Controller(Context context)
	{
		this.context = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Queued runnables are removed first so none runs against the nulled fields; clearing
	 * _instance lets a later initial() build a new controller.
	 */
	public void Release()
	{
		ControllerHandle.removeCallbacksAndMessages(null);
		ControllerHandle = null;
		
		if(DeviceController != null)
		{
			DeviceController.Release();
			DeviceController = null;
		}
		PortAction_Listener = null;
		mBluetoothAdapter = null;
		TargetDevice = null;
		UnregisterDiscoveryReceiver();
		context = null;
		_instance = null;
	}

	public void setPortAction_Listener(iPort_Action_Listener mListener)
	{
		this.PortAction_Listener = mListener;
	}

	public static BTPort_Controller instance() 
	{
		return _instance;
	}

	/**
	 * Creates the instance only when the platform has a default Bluetooth adapter; otherwise this
	 * and instance() return null.
	 */
	public static BTPort_Controller initial(Context mContext) 
	{
		if (_instance == null) 
		{
			if (BluetoothAdapter.getDefaultAdapter() != null)
				_instance = new BTPort_Controller(mContext);
		}
		return _instance;
	}
	
	public void DoConnectProcess(int DelayTime)
	{
		if (!mBluetoothAdapter.isEnabled()) 
		{
			// bluetooth is off
			this.SetPortAction(199);
		} 
		else 
		{
			ControllerHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					StartConnect();
				}
			}, DelayTime);
		}
	}

	private IntentFilter makeFilter() 
	{
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return iFilter;
	}

	private void PortOpened() 
	{
		Log.i(TAG, "PortOpened()...");
		DeviceController.setDataReceiver(PortAction_Listener);
	}

	public void PortClosed() 
	{
		Log.i(TAG, "PortClosed()...");
		if(DeviceController != null)
		{
			DeviceController.Release();
			DeviceController = null;
		}
	}

	public void StartConnect() 
	{
		// TargetMAC comes only from setCurTargetDevInf, so nothing happens until that gets a
		// two-line value.
		if(TargetMAC == null)
			return;
		
		// With auto-enable, enabling is requested, 198 reported and StartConnect retried in 2000
		// ms; without it 199 is reported and no retry is scheduled.
		if (!mBluetoothAdapter.isEnabled()) 
		{	
			if( AutoEnableBluetooth ) 
			{
				mBluetoothAdapter.enable();
				DelayToStartConnect(2000);
			} 
			
			// 198: bluetooth off and being enabled, 199: bluetooth off
			int UI_State = AutoEnableBluetooth ? 198 : 199;
			this.SetPortAction( UI_State );
		} 
		else 
		{
			// The retry 1300 ms later finds DeviceController null and takes the else branch to
			// connect afresh.
			if (DeviceController != null) 
			{
				DeviceController.Release();
				DeviceController = null;
				
				//Disconnect.... and delay to reconnect.
				SetPortAction( 194 );
				DelayToStartConnect(1300);
			} 
			else 
			{	
				// Cleared so that, if a scan follows, only a device matched during that scan is
				// connected when discovery finishes.
				TargetDevice = null;
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(TargetMAC);
				DeviceController_Connect(device);
			}
		}
	}
	
	private void DelayToStartConnect(int DelayTime_ms)
	{
		ControllerHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				StartConnect();
			}
		}, DelayTime_ms);
	}
	
	private void DeviceController_Connect(BluetoothDevice Device)
	{
		// TargetDevice must be set before SetPortAction(195), whose log reads its name and
		// address. A null controller under state 200 restarts discovery; under any other state
		// nothing more happens.
		DeviceController = Create_DeviceController(Device);
		if (DeviceController != null) 
		{
			TargetDevice = Device;
			// connecting started
			SetPortAction(195);
			// try to getConnect BT device.
			DeviceController.getConnect(TargetDevice);
		} 
		else if(PortAction == 200)
		{
			if (mBluetoothAdapter.isDiscovering())
				StopDeviceScan();
			
			RunDeviceScan();//try to scan target device.
		}
	}

	public void setAutoEnableBluetooth(boolean AutoEnable)
	{
		 AutoEnableBluetooth = AutoEnable;
	}
	
	/**
	 * Dual-mode and classic devices get the serial-port controller, LE devices the BLE one;
	 * unknown reports 200 and returns null, any other type returns null silently.
	 */
	private iDeviceController Create_DeviceController(BluetoothDevice Device)
	{
		iDeviceController DevController;
		int devtype = Device.getType();
		if(devtype == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
		{
			//for unknown device.. return to scan... default
			this.SetPortAction(200);
			DevController = null;
		}
		else if(devtype == BluetoothDevice.DEVICE_TYPE_DUAL || devtype == BluetoothDevice.DEVICE_TYPE_CLASSIC)
		{//spp
			DevController = new BluetoothSPP(ControllerHandle,context);
		}
		else if(devtype == BluetoothDevice.DEVICE_TYPE_LE)
		{
			DevController = new BluetoothBLE(ControllerHandle,context);
		}
		else
			DevController = null;
		
		return DevController;
	}
	
	public void WriteCMDOut(byte[] CMDdata) 
	{
		if(DeviceController != null)
			DeviceController.write(CMDdata);
	}
	
	public void SetPortAction(int PortAction) 
	{
		this.PortAction = PortAction;
		String str = "";
		if(PortAction_Listener != null)
			PortAction_Listener.Port_Action_Return(PortAction);
		
		switch (PortAction)
		{
			case 192:
				str = "Connecting Failed.... > <";
				break;
			case 195: 
				str = "Try Connect to --> "+ TargetDevice.getName()+" "+TargetDevice.getAddress(); 
				break;
			case 193: 
				str = "Connecting Timeout.... > <";
				break;
		}
		
		Log.i(TAG, str);
	}
	
	public int getPortAction() 
	{
		return PortAction;
	}

	public BluetoothAdapter getmBluetoothAdapter() 
	{
		return mBluetoothAdapter;
	}
	
	public String getCurTargetDevInf()
	{
		return CurTargetDevInf;
	}
	
	/**
	 * TargetMAC is the second line of a value with exactly one line break: "A\nB" gives B, while
	 * "A" or "A\n" give null, as split drops trailing empty tokens.
	 */
	public void setCurTargetDevInf(String DevInfo)
	{
		this.CurTargetDevInf = DevInfo;
		String[] _Token = CurTargetDevInf.split("\n");
		TargetMAC =  (_Token.length == 2) ? _Token[1] : null;
	}
	
	//For Bluetooth Device Discovery...
	public void StopDeviceScan()
	{
		mBluetoothAdapter.cancelDiscovery();
	}
	
	/**
	 * A running discovery is cancelled and the restart waits 500 ms; the listener is installed on
	 * the handler just before RunDeviceScan.
	 */
	public void RunDeviceScan(final iDeviceScan scanlistener)
	{
		int DelayTime_ms = 0;
        if(mBluetoothAdapter.isDiscovering())
        {
	        StopDeviceScan();
	        DelayTime_ms = 500;
        }
        ControllerHandle.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				DeviceScanListener = scanlistener;
				RunDeviceScan();
			}
		}, DelayTime_ms);
	}
	
	public void RunDeviceScan()
	{
		if(!mBluetoothAdapter.isDiscovering())
        {
	        IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        context.registerReceiver(mBluetoothDiscoveryReceiver, filter);
	        
	        mBluetoothAdapter.startDiscovery();
	        Log.i(TAG, "Bluetooth Start Discovery.......^^");
        }
	}
	
	private void UnregisterDiscoveryReceiver()
	{
		// unregisterReceiver throws IllegalArgumentException for a receiver not registered, as on
		// Release without a scan; it is printed and ignored.
		try
        {
			context.unregisterReceiver(mBluetoothDiscoveryReceiver);
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
}
