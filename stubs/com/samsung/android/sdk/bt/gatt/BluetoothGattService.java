/*
 * Stand-in for Samsung's BLE SDK (com.samsung.android.sdk.bt.gatt), which no registry serves:
 * a GATT service of a remote device and its characteristics.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothGattService {

	private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();

	public BluetoothGattService(BluetoothGattCharacteristic... characteristics) {
		for (BluetoothGattCharacteristic characteristic : characteristics)
			mCharacteristics.put(characteristic.getUuid(), characteristic);
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		return mCharacteristics.get(uuid);
	}
}
