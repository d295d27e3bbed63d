package com.dralelix.device.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What a GATT channel is opened for, with the characteristic properties that allow it.
 */
public enum PropertyType
{
	PROPERTY_WRITE(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
	PROPERTY_NOTIFY(BluetoothGattCharacteristic.PROPERTY_NOTIFY);

	final int Properties;

	PropertyType(int properties)
	{
		Properties = properties;
	}
}
