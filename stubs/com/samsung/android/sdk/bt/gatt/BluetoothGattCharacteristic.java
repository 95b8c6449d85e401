/*
 * Stand-in for Samsung's BLE SDK (com.samsung.android.sdk.bt.gatt), which no registry serves:
 * a GATT characteristic, its value, write type and descriptors.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothGattCharacteristic {

	private final UUID mUuid;
	private final Map<UUID, BluetoothGattDescriptor> mDescriptors = new HashMap<>();
	private byte[] mValue;
	private int mWriteType = 2; // write with response

	public BluetoothGattCharacteristic(UUID uuid, byte[] value,
			BluetoothGattDescriptor... descriptors) {
		mUuid = uuid;
		mValue = value;
		for (BluetoothGattDescriptor descriptor : descriptors) {
			descriptor.mCharacteristic = this;
			mDescriptors.put(descriptor.mUuid, descriptor);
		}
	}

	public UUID getUuid() {
		return mUuid;
	}

	public BluetoothGattDescriptor getDescriptor(UUID uuid) {
		return mDescriptors.get(uuid);
	}

	public byte[] getValue() {
		return mValue;
	}

	public boolean setValue(byte[] value) {
		mValue = value;
		return true;
	}

	public int getWriteType() {
		return mWriteType;
	}

	public void setWriteType(int writeType) {
		mWriteType = writeType;
	}
}
