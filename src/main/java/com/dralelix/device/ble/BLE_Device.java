package com.dralelix.device.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dralelix.iPort_Action_Listener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT client connection that sends and receives over a characteristic in the TxRx service.
 * State goes to the controller handler as message 160.
 */
public class BLE_Device 
{
	public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	private static String TxRx_Service_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static String NotifyCharacteristic_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	/**
	 * Same UUID as the notify characteristic, so one characteristic carries both directions.
	 */
	private static String WriteCharacteristic_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

	private BluetoothGatt mBluetoothGatt;
	private BluetoothAdapter Bt_adapter;
	private BluetoothDevice Target_Device;
	private iPort_Action_Listener mRxListener;
	private Handler clr_Handler;
	
	private Queue<Byte> Write_Queue = new LinkedList<Byte>();
	/** True while a packet is written and its onCharacteristicWrite has not come yet. */
	private boolean Write_Busy = false;
	private BluetoothGattChannel ReadGattChannel;
	private BluetoothGattChannel WriteGattChannel;
	
	private Map<String, GattServiceGroup> GattServiceMAP = new HashMap<String, GattServiceGroup>();
	
	public BLE_Device(BluetoothDevice device, Handler handler)
	{
		Target_Device = device;
		clr_Handler = handler;
		Bt_adapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	@SuppressLint("NewApi")
	public void connect(Context context)
	{
		if(Target_Device != null)
		{
			if(clr_Handler != null)
			{
				// Drops an earlier timeout before arming a new one. onServicesDiscovered removes
				// the timeout, marked by this device, whether or not discovery succeeds.
				clr_Handler.removeCallbacksAndMessages(null);
				// connect timeout after 10 s: state 193 in arg1 of message 160
				clr_Handler.sendMessageDelayed(clr_Handler.obtainMessage(160, 193, -1, this), 10000L);
			}
			// autoConnect false makes a direct connection attempt instead of waiting for the
			// device to appear.
			mBluetoothGatt = Target_Device.connectGatt(context, false, coreGattCallback);
		}
	}
	
	/**
	 * The state travels in arg1 of message 160, which is what the controller's handler reads.
	 */
	public synchronized void setState(int PortState)
	{
		if(clr_Handler != null)
			clr_Handler.obtainMessage(160 , PortState , -1).sendToTarget();
	}
	
	public void setRxListener(iPort_Action_Listener mRxListener)
	{
		this.mRxListener = mRxListener;
	}
	
	@SuppressLint("NewApi")
	private void Create_GattCharacteristicMap(BluetoothGatt gatt)
	{
		if(GattServiceMAP == null)
			return;
		
		List<BluetoothGattService> GattServices = gatt.getServices();
		// Rebuilt on each service discovery. For duplicate service UUIDs only the first service is
		// kept.
		GattServiceMAP.clear();
		
		for (BluetoothGattService g_service : GattServices) 
		{	
			String suuid = g_service.getUuid().toString();
			if(!GattServiceMAP.containsKey(suuid))
				GattServiceMAP.put(suuid, new GattServiceGroup(g_service));
		}
	}
	
	@SuppressLint("NewApi")
	private void Initial_WriteRead_Channel()
	{
		GattServiceGroup g_serviceGroup = GattServiceMAP.get(TxRx_Service_UUID);
		if(g_serviceGroup != null)
		{
			BluetoothGattService g_TxRx_Service = g_serviceGroup.getG_Service();
			
			BluetoothGattCharacteristic characteristic = g_serviceGroup.getG_Characteristic(WriteCharacteristic_UUID);
			if(characteristic != null)//.... write data channel.
				WriteGattChannel = GattServiceGroup.getChannel(mBluetoothGatt, g_TxRx_Service.getUuid(), PropertyType.PROPERTY_WRITE, characteristic.getUuid(), null);
			
			characteristic = g_serviceGroup.getG_Characteristic(NotifyCharacteristic_UUID);
			if(characteristic != null)//.... notification channel.
			{
				ReadGattChannel = GattServiceGroup.getChannel(mBluetoothGatt, g_TxRx_Service.getUuid(), PropertyType.PROPERTY_NOTIFY, characteristic.getUuid(), null);
				
				// Both steps are needed: the local flag delivers notifications to this client, and
				// the descriptor write tells the peripheral to send them.
				mBluetoothGatt.setCharacteristicNotification(ReadGattChannel.getCharacteristic(), true);
				BluetoothGattDescriptor descriptor = ReadGattChannel.getCharacteristic().getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
				
				//Gatt Descriptor Enabled.....
				ReadGattChannel.setDescriptor(descriptor);
			}
		}
	}
	
	/**
	 * Takes up to 20 bytes from the front of the queue; 45 queued bytes go out as 20, 20 and 5.
	 * Returns null when the queue is empty or has been dropped by close.
	 */
	private byte[] getWritePackage()
	{
		if(Write_Queue == null)
			return null;
		
		// at most 20 bytes per write
		int QueueSize = Write_Queue.size() <= 20 ? Write_Queue.size() : 20;
		if ( QueueSize == 0 ) 
		{
			return null;
		}
		
		byte[] MSG_Pack = new byte[QueueSize];
		for (int i = 0; i < MSG_Pack.length; i++) 
			MSG_Pack[i] = Write_Queue.poll().byteValue();//FIFO...

		return MSG_Pack;
	}
	
	/**
	 * Queues all bytes and sends the first packet at once, unless a packet is still in flight. The
	 * remaining bytes go out from onCharacteristicWrite. Returns false when there is no write
	 * channel or nothing to send.
	 */
	@SuppressLint("NewApi")
	public synchronized boolean Write(byte[] CMDdata)
	{
		byte[] writePkg = null;
		if(WriteGattChannel != null && Write_Queue != null)
		{
			for (byte data : CMDdata) 
				Write_Queue.offer(data);//enqueue...
			
			if(Write_Busy)
				return true;// sent from onCharacteristicWrite
			writePkg = getWritePackage();
		}
		
		//... trigger write data
		if(writePkg != null)
		{
			WriteGattChannel.getCharacteristic().setValue(writePkg);
			// Set before the call, as the write callback may run inside it.
			Write_Busy = true;
			/*Method only for GATT client*/
			if(mBluetoothGatt.writeCharacteristic(WriteGattChannel.getCharacteristic()))
				return true;
			Write_Busy = false;
			return false;
		}
		else
			return false;
	}
	
	public synchronized void close()
	{
		if(mBluetoothGatt != null)
		{
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		
		if(Write_Queue != null)
		{
			Write_Queue.clear();
			Write_Queue = null;
		}
	}
	
	public synchronized void Release()
	{
		close();
		if(clr_Handler != null)
		{
			clr_Handler.removeCallbacksAndMessages(null);
			clr_Handler = null;
		}
		if(WriteGattChannel != null)
		{
			WriteGattChannel.Release();
			WriteGattChannel = null;	
		}
		if(ReadGattChannel != null)
		{
			ReadGattChannel.Release();
			ReadGattChannel = null;	
		}
		GattServiceMAP.clear();
		GattServiceMAP = null;
		Target_Device = null;
		mRxListener = null;
	}
	
	@SuppressLint("NewApi")
	private BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() 
	{	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
        {
            if (newState == BluetoothProfile.STATE_CONNECTED) 
            {
            	gatt.discoverServices();
            	Log.i("coreGattCallback", "State.....STATE_CONNECTED");
            }
            else if(newState == BluetoothProfile.STATE_CONNECTING)
            {
            	Log.i("coreGattCallback", "State.....STATE_CONNECTING");
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
            	// The queue is dropped and GATT closed before 192 is reported. The controller
            	// answers 192 by releasing this device.
            	close();
            	// connecting failed
            	setState(192);
            	Log.i("coreGattCallback", "State.....STATE_DISCONNECTED");
            }
        }
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			// cancel the pending connect timeout
			if(clr_Handler != null)
				clr_Handler.removeMessages(160, BLE_Device.this);
			
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				// The GATT handle is stored at connect, so close() closes it whatever the outcome.
				mBluetoothGatt = gatt;
				Create_GattCharacteristicMap(mBluetoothGatt);
				Initial_WriteRead_Channel();
				// port opened, reported once the write channel is set up for the first command
				setState(196);
			} 
			else 
				setState(192);
		}
		
		@Override//...for write data
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) 
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			// A failed write stops the chain, and queued bytes wait for the next Write call. The
			// queue is taken under the lock that Write holds.
			synchronized(BLE_Device.this)
			{
				Write_Busy = false;
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					byte[] writePkg = getWritePackage();
					if(writePkg != null)
					{
						WriteGattChannel.getCharacteristic().setValue(writePkg);
						Write_Busy = true;
						if(!mBluetoothGatt.writeCharacteristic(WriteGattChannel.getCharacteristic()))
							Write_Busy = false;
					}
				}
			}
		}
		
		@Override//....for read/receive data
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) 
		{
			if(mRxListener != null)
			{
				byte[] RxData = characteristic.getValue();
				mRxListener.Rx_Received(RxData, RxData.length);
			}
		}
	};
}
