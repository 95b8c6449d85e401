/*
 * Stand-in for Samsung's BLE SDK (com.samsung.android.sdk.bt.gatt), which no registry serves:
 * the GATT client proxy (profile 7). Its radio reaches the lamp stand-ins in
 * wl388.WL388Lamp.IN_RANGE. Like the real stack it calls each callback later, on the main
 * looper, and runs one GATT operation at a time: a request while one is in flight returns false.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import wl388.WL388Lamp;

public class BluetoothGatt implements BluetoothProfile {

	public static final int GATT_SUCCESS = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<BluetoothGattCharacteristic> mNotifying = new HashSet<>();
	private BluetoothGattCallback mCallback;
	private WL388Lamp mLamp; // the connected lamp
	private boolean mScanning, mDiscovered, mBusy;

	public boolean registerApp(BluetoothGattCallback callback) {
		mCallback = callback;
		post(() -> mCallback.onAppRegistered(GATT_SUCCESS));
		return true;
	}

	public void unregisterApp() {
		mCallback = null;
	}

	public boolean startScan() {
		mScanning = true;
		for (WL388Lamp lamp : WL388Lamp.IN_RANGE)
			post(() -> {
				if (mScanning)
					mCallback.onScanResult(lamp.device, -60, lamp.advertisement);
			});
		return true;
	}

	public void stopScan() {
		mScanning = false;
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		for (WL388Lamp lamp : WL388Lamp.IN_RANGE)
			if (lamp.device.equals(device)) {
				mLamp = lamp;
				lamp.link = this;
				post(() -> mCallback.onConnectionStateChange(device,
						GATT_SUCCESS, STATE_CONNECTED));
				return true;
			}
		return false;
	}

	/** Called by a connected lamp that drops its link. */
	public void linkLost(WL388Lamp lamp) {
		if (lamp != mLamp)
			return;
		mLamp = null;
		mDiscovered = mBusy = false;
		post(() -> mCallback.onConnectionStateChange(lamp.device, GATT_SUCCESS,
				STATE_DISCONNECTED));
	}

	public boolean discoverServices(BluetoothDevice device) {
		if (getConnectionState(device) != STATE_CONNECTED)
			return false;
		post(() -> {
			mDiscovered = true;
			mCallback.onServicesDiscovered(device, GATT_SUCCESS);
		});
		return true;
	}

	public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
		if (!mDiscovered || getConnectionState(device) != STATE_CONNECTED)
			return null;
		return mLamp.services.get(uuid);
	}

	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enable) {
		if (enable)
			mNotifying.add(characteristic);
		else
			mNotifying.remove(characteristic);
		return true;
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return request(() -> mCallback.onCharacteristicRead(characteristic,
				GATT_SUCCESS));
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		byte[] frame = characteristic.getValue().clone();
		return request(() -> {
			byte[] answer = mLamp.write(frame);
			if (answer != null && mNotifying.contains(characteristic)) {
				characteristic.setValue(answer);
				mCallback.onCharacteristicChanged(characteristic);
			}
		});
	}

	public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
		return request(() -> {
			descriptor.setValue(mLamp.ccc.clone());
			mCallback.onDescriptorRead(descriptor, GATT_SUCCESS);
		});
	}

	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		byte[] value = descriptor.getValue().clone();
		return request(() -> mLamp.ccc = value);
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return mLamp != null && mLamp.device.equals(device) ? STATE_CONNECTED
				: STATE_DISCONNECTED;
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		// This stub always throws, where the BluetoothProfile contract returns the list of
		// connected devices.
		throw new UnsupportedOperationException("not used by the service");
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		// This stub always throws, where the BluetoothProfile contract returns the devices in the
		// given states.
		throw new UnsupportedOperationException("not used by the service");
	}

	@Override
	public void onServiceConnected(IBinder service) {
	}

	@Override
	public void onServiceDisconnected() {
	}

	@Override
	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** Starts a GATT operation on the connection, unless one is in flight. */
	private boolean request(Runnable operation) {
		if (mBusy || !mDiscovered)
			return false;
		mBusy = true;
		post(() -> {
			mBusy = false;
			operation.run();
		});
		return true;
	}

	/** Calls back later, on the main looper, while the app is registered. */
	private void post(Runnable callback) {
		mHandler.post(() -> {
			if (mCallback != null)
				callback.run();
		});
	}
}
