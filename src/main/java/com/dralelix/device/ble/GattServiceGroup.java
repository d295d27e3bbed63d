/*
 * Indexes one GATT service's characteristics by UUID string when built, so later lookups are map
 * reads. A static helper builds a BluetoothGattChannel from a live connection after checking the
 * characteristic's property bits.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One discovered GATT service and its characteristics, keyed by UUID string.
 */
public class GattServiceGroup
{
	private BluetoothGattService G_Service;
	private Map<String, BluetoothGattCharacteristic> G_CharacteristicMAP = new HashMap<String, BluetoothGattCharacteristic>();

	public GattServiceGroup(BluetoothGattService service)
	{
		G_Service = service;
		// Filled once, so characteristics the service gains later are not seen; with a duplicate
		// UUID the last one wins.
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
			G_CharacteristicMAP.put(characteristic.getUuid().toString(), characteristic);
	}

	public BluetoothGattService getG_Service()
	{
		return G_Service;
	}

	public BluetoothGattCharacteristic getG_Characteristic(String uuid)
	{
		// The key must be in UUID.toString() form, lower case, as the constructor stores it.
		return G_CharacteristicMAP.get(uuid);
	}

	/**
	 * Returns null when the service or characteristic is missing or lacks the property.
	 */
	public static BluetoothGattChannel getChannel(BluetoothGatt gatt, UUID service, PropertyType type, UUID characteristic, BluetoothGattDescriptor descriptor)
	{
		BluetoothGattService g_service = gatt.getService(service);
		BluetoothGattCharacteristic g_characteristic = (g_service == null) ? null : g_service.getCharacteristic(characteristic);
		// A bitwise test against the mask: for PROPERTY_WRITE either write bit is enough, so a
		// characteristic with only WRITE_NO_RESPONSE still passes.
		if (g_characteristic == null || (g_characteristic.getProperties() & type.Properties) == 0)
			return null;

		return new BluetoothGattChannel(g_characteristic, descriptor);
	}
}
