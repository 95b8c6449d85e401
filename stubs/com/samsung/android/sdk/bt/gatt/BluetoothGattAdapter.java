/*
 * Stand-in for Samsung's BLE SDK (com.samsung.android.sdk.bt.gatt), which no registry serves:
 * hands out the GATT client proxy (profile 7) to its listener, later, on the main looper.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BluetoothGattAdapter {

	private static final int GATT = 7;

	public static boolean getProfileProxy(Context context,
			BluetoothProfile.ServiceListener listener, int profile) {
		if (profile != GATT)
			return false;
		new Handler(Looper.getMainLooper()).post(
				() -> listener.onServiceConnected(GATT, new BluetoothGatt()));
		return true;
	}

	public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
		((BluetoothGatt) proxy).unregisterApp();
	}
}
