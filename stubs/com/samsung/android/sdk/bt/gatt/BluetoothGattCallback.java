/*
 * Stand-in for Samsung's BLE SDK (com.samsung.android.sdk.bt.gatt), which no registry serves:
 * the callbacks that BluetoothGatt calls, later, on the main looper.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {

	public void onAppRegistered(int status) {
	}

	public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}

	public void onConnectionStateChange(BluetoothDevice device, int status,
			int newState) {
	}

	public void onServicesDiscovered(BluetoothDevice device, int status) {
	}

	public void onCharacteristicChanged(
			BluetoothGattCharacteristic characteristic) {
	}

	public void onCharacteristicRead(
			BluetoothGattCharacteristic characteristic, int status) {
	}

	public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
	}
}
