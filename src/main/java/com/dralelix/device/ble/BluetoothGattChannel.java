/*
 * Pairs a characteristic with the descriptor used to enable it; GattServiceGroup.getChannel
 * creates one only after checking the property bits.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One characteristic opened for writing or notification, with the descriptor that enabled it.
 */
public class BluetoothGattChannel
{
	private BluetoothGattCharacteristic Characteristic;
	private BluetoothGattDescriptor Descriptor;

	BluetoothGattChannel(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor)
	{
		Characteristic = characteristic;
		Descriptor = descriptor;
	}

	public BluetoothGattCharacteristic getCharacteristic()
	{
		return Characteristic;
	}

	public void setDescriptor(BluetoothGattDescriptor descriptor)
	{
		Descriptor = descriptor;
	}

	/**
	 * Only drops both references; nothing on the connection is changed.
	 */
	public void Release()
	{
		Characteristic = null;
		Descriptor = null;
	}
}
