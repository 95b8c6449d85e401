/*
 * Stand-in for Samsung's BLE SDK (com.samsung.android.sdk.bt.gatt), which no registry serves:
 * a GATT descriptor, such as a characteristic's client configuration (CCC).
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattDescriptor {

	public static final byte[] ENABLE_NOTIFICATION_VALUE = { 0x01, 0x00 };
	public static final byte[] DISABLE_NOTIFICATION_VALUE = { 0x00, 0x00 };

	final UUID mUuid;
	BluetoothGattCharacteristic mCharacteristic;
	private byte[] mValue;

	public BluetoothGattDescriptor(UUID uuid) {
		mUuid = uuid;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return mCharacteristic;
	}

	public byte[] getValue() {
		return mValue;
	}

	public boolean setValue(byte[] value) {
		mValue = value;
		return true;
	}
}
