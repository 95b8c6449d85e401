/*
 * Runs a background Android service that finds one BLE device, connects to it through a GATT
 * profile proxy, and relays commands and replies between that device and the rest of the app as
 * broadcasts. Start-up is a chain of callbacks: onCreate asks for the proxy, and the profile
 * listener registers the GATT callbacks. Registration starts a scan, a matching scan result
 * connects, the connection triggers service discovery, and discovery turns on notifications by
 * reading and then writing the CCC descriptor. Commands arrive as broadcasts carrying an ACTION
 * code and COMMAND_VALUE extras; they are packed into short byte payloads and written to one
 * characteristic. Replies come back as notifications on that characteristic, are parsed by their
 * first byte and re-sent as broadcasts with a RECEIVE code.
 */
package com.elmebex.illumishine;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * The service holds a single target device at a time in mDevice, and every command writer sends to
 * it, so commands that arrive before a scan match has set mDevice return early in WriteDevice.
 */
public class WL388Service extends Service {

	// ISE GATT Service Identifier
	public static final UUID WL388_SERVICE = UUID
			.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	/**
	 * Every command payload is written to this characteristic and every reply arrives as a
	 * notification on it; the first byte of both is one of the ISE_CMD_ codes below.
	 */
	public static final UUID WL388_CHARACTERISTICS = UUID
			.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
	/**
	 * Client configuration descriptor of the command characteristic; reading it starts the
	 * notification set-up, and writing ENABLE_NOTIFICATION_VALUE to it completes it.
	 */
	public static final UUID CCC = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int GATT_DEVICE_FOUND_MSG = 5;
	public static final int GATT_DEVICE_ENABLE_NOTI = 39;
	public static final int BLE_SERVICE_DISCOVER_MSG = 29;

	public static final int RESET_ENERGY_EXPANDED = 1; // 0x0000_0001

	// REQUEST TYPE		
	public static final int ISE_CMD_ENABLE_ACCESS = 0x08;
	public static final int ISE_CMD_READ_ALARM_STAGE = 0x09;
	public static final int ISE_CMD_READ_ALARM_PROFILE = 0x0A;
	public static final int ISE_CMD_READ_CLOCK = 0x0B;
	public static final int ISE_CMD_SET_LIGHT_SOUND = 0x0C;
	public static final int ISE_CMD_SET_CLOCK = 0x0D;

	public static final int ISE_CMD_SET_ALARM_PROFILE = 0x0E;
	public static final int ISE_CMD_REALTIME_CONTROL = 0x0F;
	public static final int ISE_CMD_SET_SLEEP_TIMER = 0x10;
	/**
	 * Used only while savedAddress is null: a scan result then matches when its name equals "ISE "
	 * followed by this key. Set by connectWithKey.
	 */
	private String savedKey = null;
	/**
	 * When non-null, scan results are matched by this hardware address instead of by name, so an
	 * address set by connectWithAddress wins over any saved key.
	 */
	private String savedAddress = null;
	// for debug
	private final String TAG = WL388Service.class.getSimpleName();

	/**
	 * The device information service and its firmware revision characteristic are read only by
	 * DummyReadForSecLevelCheck after discovery.
	 */
	private final UUID DIS_UUID = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private final UUID FIRMWARE_REVISON_UUID = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	public final static int DEVICE_SOURCE_SCAN = 0;
	public final static int DEVICE_SOURCE_BONDED = DEVICE_SOURCE_SCAN + 1;// 1
	public final static int DEVICE_SOURCE_CONNECTED = DEVICE_SOURCE_BONDED + 1;// 2;

	public static final String EXTRA_DEVICE = "DEVICE";
	public static final String EXTRA_STATUS = "STATUS";
	public static final String EXTRA_RSSI = "RSSI";
	public static final String EXTRA_CONNECTED = "CONNECTED";
	public static final String EXTRA_SOURCE = "SOURCE";
	public static final String EXTRA_UUID = "UUID";
	public static final String EXTRA_VALUE = "VALUE";
	public static final String EXTRA_ADDR = "ADDRESS";

	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Set when the profile proxy connects and cleared when it disconnects; scan and most GATT
	 * steps check it for null, but EnableDeviceNoti and WriteDevice need it already set.
	 */
	private BluetoothGatt mBluetoothGatt = null;

	/**
	 * The device taken from the latest matching scan result; it is set before connect is called
	 * and is read by the command writers, onDeviceFound and the notification set-up.
	 */
	private BluetoothDevice mDevice = null;

	/**
	 * Receives command broadcasts for the life of the service; it is created and registered at the
	 * end of onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;

	/**
	 * Binding is not supported; other components reach the service only through the broadcast
	 * action registered in onCreate.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");

		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();

			// Without an adapter onCreate stops here, so no profile proxy is requested and no
			// command receiver is registered.
			if (mBtAdapter == null)
				return;
			// Starts a classic discovery on the adapter; the scan whose results pick the device is
			// started later through the GATT proxy in onAppRegistered.
			mBtAdapter.startDiscovery();
		}

		// The proxy arrives asynchronously in mProfileServiceListener; a failure here is only
		// logged, leaving mBluetoothGatt null so scanning and every later GATT step never start.
		if (mBluetoothGatt == null) {
			try {
				// 7 = GATT profile
				BluetoothGattAdapter.getProfileProxy(this,
						mProfileServiceListener, 7);
			} catch (Exception e) {
				Log.e(TAG, "getProfileProxy() is failed", e);
			}
		}

		// Maps the integer ACTION extra to a command; arguments travel in COMMAND_VALUE_1 to
		// COMMAND_VALUE_5 with a type fixed per action, so senders must use the matching putExtra
		// overload.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showMessage("onReceive");

				// Intents without an ACTION extra read as 0 and fall to the default branch; this
				// includes the service's own RECEIVE broadcasts on the same action string if they
				// are delivered here.
				int action = intent.getIntExtra("ACTION", 0);
				showMessage("Action Id = " + Integer.toString(action));

				switch (action) {
				case 100:
					showMessage("ACTION_ENABLE_ACCESS");
					enableAccess();
					break;
					
				case 101:
					showMessage("ACTION_CONNECT_WITH_KEY");
					String key = intent.getStringExtra("COMMAND_VALUE_1");
					connectWithKey(key);
					break;

				case 102:
					showMessage("ACTION_READ_ALARM_SLEEP_STAGE");
					readAlarmStatus();
					break;

				case 103:
					showMessage("ACTION_READ_ALARM_PROFILES");
					// -1 marks a missing index, and readAlarmProfileAtIndex rejects it.
					int index = intent.getIntExtra("COMMAND_VALUE_1", -1);
					readAlarmProfileAtIndex(index);
					break;

				case 104:
					showMessage("ACTION_READ_CLOCK");
					readClock();
					break;

				case 105:
					showMessage("ACTION_SET_LIGHT_SOUND");
					// Missing byte extras default to -1 and are passed on unchanged, reaching the
					// device as 0xFF.
					byte soundType = intent.getByteExtra(
							"COMMAND_VALUE_1", (byte) -1);
					byte soundLevel = intent.getByteExtra(
							"COMMAND_VALUE_2", (byte) -1);
					byte lightLevel = intent.getByteExtra(
							"COMMAND_VALUE_3", (byte) -1);
					setSoundAndLight(soundType, soundLevel, lightLevel);
					break;

				case 106:
					showMessage("ACTION_SET_CLOCK");
					// Missing clock fields default to 0, which passes every range check in
					// setClock.
					int hour = intent.getIntExtra("COMMAND_VALUE_1", 0);
					int minute = intent.getIntExtra("COMMAND_VALUE_2", 0);
					int second = intent.getIntExtra("COMMAND_VALUE_3", 0);
					int millisecond = intent.getIntExtra("COMMAND_VALUE_4", 0);
					int weekDay = intent.getIntExtra("COMMAND_VALUE_5", 0);
					setClock(hour, minute, second, millisecond, weekDay);
					break;

				case 107:
					showMessage("ACTION_SET_ALARM_PROFILES");

					// setAlarmProfileAtIndex reads string keys from this bundle, so the bundle
					// must be present.
					int alarmIndex = intent.getIntExtra("COMMAND_VALUE_1", -1);
					Bundle bundle = intent.getBundleExtra("COMMAND_VALUE_2");
					boolean alarmOn = intent.getBooleanExtra(
							"COMMAND_VALUE_3", false);
					setAlarmProfileAtIndex(alarmIndex, bundle, alarmOn);
					break;

				case 108:
					showMessage("ACTION_CANCEL_SLEEP");
					cancelSleep();
					break;

				case 109:
					showMessage("ACTION_SNOOZE");
					snooze();
					break;

				case 110:
					showMessage("ACTION_TRACKER_ALARM_NOW");
					trackerAlarmNow();
					break;

				case 111:
					showMessage("ACTION_STOP_ALARM");
					stopAlarm();
					break;

				case 112:
					showMessage("ACTION_SET_SLEEP_TIMER");
					// setSleepTimer widens the byte to int; the default 0 lies outside its 1 to 4
					// range and is rejected.
					byte sleepTime = intent.getByteExtra(
							"COMMAND_VALUE_1", (byte) 0);
					setSleepTimer(sleepTime);
					break;
					
				case 113:
					showMessage("ACTION_CONNECT_WITH_ADDRESS");
					String address = intent.getStringExtra("COMMAND_VALUE_1");
					connectWithAddress(address);
					break;

				default:
					break;
				}

			}

		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elmebex.illumishine");
		// Only senders holding this permission can deliver commands to the receiver.
		registerReceiver(mBroadcastReceiver, filter,
				"com.elmebex.illumishine.permission.CONTROL", null);
	}

	@Override
	public void onDestroy() {
		// scan(false) does nothing when the proxy never connected.
		scan(false);

		// Closes the proxy with the same profile id that was passed to getProfileProxy.
		if (null != mBtAdapter && null != mBluetoothGatt)
			BluetoothGattAdapter.closeProfileProxy(7, mBluetoothGatt);

		// the receiver is not registered when no Bluetooth adapter exists
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);

		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {
		@SuppressLint("NewApi")
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			showMessage("onServiceConnected");
			// Only the profile requested in onCreate is handled; registering the callbacks leads
			// to onAppRegistered, which starts scanning.
			if (profile == 7) {
				mBluetoothGatt = (BluetoothGatt) proxy;
				mBluetoothGatt.registerApp(mGattCallbacks);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			showMessage("onServiceDisconnected");
			// Clearing the field makes scan and the null-checked GATT steps skip until a new proxy
			// arrives.
			if (profile == 7) {
				if (mBluetoothGatt != null) {
					mBluetoothGatt.unregisterApp();
				}
				mBluetoothGatt = null;
			}
		}
	};

	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

		// Scanning starts as soon as registration completes, whatever the status, and possibly
		// before any key or address has been saved; onScanResult decides which result matches.
		@Override
		public void onAppRegistered(int status) {
			Log.v(TAG, "onAppRegistered ()");
			scan(true);
		}

		// Scan results are filtered in order: devices whose advertised flags mark broadcast mode
		// are skipped; the rest must match savedAddress if it is set, otherwise their name must
		// equal "ISE " plus savedKey. A match with no bond stops the scan, connects and starts the
		// notification chain, while a bonded match only reports 214 and scanning continues.
		@Override
		public void onScanResult(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			Log.d(TAG, "onScanResult() - device=" + device + ", rssi=" + rssi);

			// checkIfBroadcastMode returns true only when it finds a flags field with both low
			// bits clear.
			if (!checkIfBroadcastMode(scanRecord)) {
				if (savedAddress != null) {
					if (device.getAddress().equals(savedAddress)) {
						if (mBluetoothGatt != null) {
							int bondedState = device.getBondState();
							switch (bondedState) {
							case DEVICE_SOURCE_CONNECTED:
								showMessage("DEVICE_SOURCE_CONNECTED");
								onNoDeviceFound();
								break;
							case BluetoothDevice.BOND_NONE:
								// Stored before connect so that the later discovery callback and
								// the command writers use this device.
								mDevice = device;
								// Scanning stops before connecting, so later scan results cannot
								// replace mDevice while it connects.
								scan(false);
								mBluetoothGatt.connect(mDevice, false);
								// If the service lookup fails at this point, EnableDeviceNoti only
								// logs and returns; onServicesDiscovered makes the same call
								// again.
								EnableDeviceNoti(mDevice, WL388_SERVICE,
										WL388_CHARACTERISTICS);
								break;
							// Bonded devices are reported as not found and are never connected.
							case BluetoothDevice.BOND_BONDED:
								onNoDeviceFound();
								break;
							default:
								break;
							}

						}
					}
				}
				else
				{
	
					// Name match for key mode; the bond-state handling below repeats the address
					// branch exactly.
					if (("ISE " + savedKey).equals(device.getName())) {
						if (mBluetoothGatt != null) {
							int bondedState = device.getBondState();
							switch (bondedState) {
							case DEVICE_SOURCE_CONNECTED:
								showMessage("DEVICE_SOURCE_CONNECTED");
								onNoDeviceFound();
								break;
							case BluetoothDevice.BOND_NONE:
								mDevice = device;
								scan(false);
								mBluetoothGatt.connect(mDevice, false);
								EnableDeviceNoti(mDevice, WL388_SERVICE,
										WL388_CHARACTERISTICS);
								break;
							case BluetoothDevice.BOND_BONDED:
								onNoDeviceFound();
								break;
							default:
								break;
							}

						}
	
					}
				}
			} else {
				Log.i(TAG, "device =" + device
						+ " is in Brodacast mode, hence not displaying");
			}
		}

		// status is not inspected; only newState drives the reaction.
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status,
				int newState) {
			Log.d(TAG, "onConnectionStateChange (" + device.getAddress() + ")");

			if (newState == BluetoothProfile.STATE_CONNECTED
					&& mBluetoothGatt != null) {
				// Discovery leads to onServicesDiscovered, which continues the notification
				// set-up.
				mBluetoothGatt.discoverServices(device);
			}

			if (newState == BluetoothProfile.STATE_DISCONNECTED
					&& mBluetoothGatt != null) {
				Log.d(TAG, "disconnected");
				Intent intent = new Intent();
				intent.setAction("com.elmebex.illumishine");
				// 216 tells listeners the link dropped; mDevice keeps the old device and no scan
				// is restarted here, so reconnecting takes a new connect command.
				intent.putExtra("RECEIVE", 216);
				sendBroadcast(intent);
	
			}
		}

		// 213 is sent before notification set-up starts, and enableNotification sends 213 again
		// when it writes the descriptor, so listeners can receive it more than once.
		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status) {

			Intent intent = new Intent();
			intent.setAction("com.elmebex.illumishine");
			intent.putExtra("RECEIVE", 213);
			sendBroadcast(intent);

			showMessage("onServicesDiscovered()");

			{
				// Only reads the CCC descriptor; the write that turns notifications on happens in
				// onDescriptorRead.
				EnableDeviceNoti(mDevice, WL388_SERVICE, WL388_CHARACTERISTICS); // enable
																					// Noti
				onDeviceFound();
				// Issues a read of the firmware revision characteristic; its reply arrives in
				// onCharacteristicRead.
				DummyReadForSecLevelCheck(device);
			}
		}

		// Replies are dispatched on their first byte decoded as a UTF-8 char; the command codes
		// are single-byte ASCII, so the char equals the byte. Each case checks the exact reply
		// length before reading fields from index 2 onward, so replies of any other length are
		// dropped without a broadcast.
		@Override
		public void onCharacteristicChanged(
				BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged");

			String strValue = "";
			
			try {
				strValue = new String(characteristic.getValue(), "UTF-8");
				Log.d(TAG, "characteristic.getValue() = "+ Arrays.toString(characteristic.getValue()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			

			switch (strValue.charAt(0)) {

			case ISE_CMD_ENABLE_ACCESS:
				Log.d(TAG, "ISE_CMD_ENABLE_ACCESS");

				byte[] result = characteristic.getValue();

				// Byte 3 of this reply is skipped; softVer comes from byte 2 and resetStatus from
				// byte 4.
				if (result.length == 5) {
					byte softVer = result[2];
					byte resetStatus = result[4];
					onEnableAccess(softVer, resetStatus);
				}
				break;

			case ISE_CMD_READ_ALARM_STAGE:
				Log.d(TAG, "ISE_CMD_READ_ALARM_STAGE");

				result = characteristic.getValue();

				if (result.length == 6) {
					byte alarmStage = result[2];
					byte snoozeRemain = result[3];
					byte sleepStage = result[4];
					byte alarmType = result[5];
					onReadAlarmAndSleepStage(alarmStage, snoozeRemain,
							sleepStage, alarmType);
				}
				break;

			case ISE_CMD_READ_ALARM_PROFILE:
				Log.d(TAG, "ISE_CMD_READ_ALARM_PROFILE");

				result = characteristic.getValue();

				// Same field order as the payload written by setAlarmProfileAtIndex: index, sound
				// type, minute, hour, week mask, alarm flags.
				if (result.length == 8) {
					byte alarmIndex = result[2];
					byte soundType = result[3];
					byte minute = result[4];
					byte hour = result[5];
					byte week = result[6];
					byte alarm = result[7];
					onReadAlarmProfiles(alarmIndex, soundType, minute, hour,
							week, alarm);
				}
				break;

			case ISE_CMD_SET_LIGHT_SOUND:
				result = characteristic.getValue();

				// Light level, sound level and sound type sit in bytes 2 to 4, the same order
				// setSoundAndLight writes them; bytes 5 to 7 are not read.
				if (result.length == 8) {
					byte lightLevel = result[2];
					byte soundLevel = result[3];
					byte soundType = result[4];
					onReadLightSound(lightLevel, soundLevel, soundType);
				}
				break;

			case ISE_CMD_SET_CLOCK:
				result = characteristic.getValue();

				// Result code 0 sends 206; any other code sends nothing.
				if (result.length == 3) {
					byte result_code = result[2];
					if (result_code == 0) {
						onSetClock();
					}
				}
				break;

			// onSetAlarmProfile broadcasts only on success, so a nonzero result code is also
			// silent to listeners.
			case ISE_CMD_SET_ALARM_PROFILE:
				result = characteristic.getValue();

				if (result.length == 3) {
					byte result_code = result[2];
					if (result_code == 0) {
						onSetAlarmProfile(true);
					} else {
						onSetAlarmProfile(false);
					}
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onCharacteristicRead(
				BluetoothGattCharacteristic characteristic, int status) {
			UUID characteristicUuid = characteristic.getUuid();
			if (characteristicUuid.equals(FIRMWARE_REVISON_UUID)) {
			}
		}

		// Each read of the CCC is followed by a write of ENABLE_NOTIFICATION_VALUE through
		// enableNotification.
		@Override
		public void onDescriptorRead(BluetoothGattDescriptor descriptor,
				int status) {
			
			Log.i(TAG, "onDescriptorRead");

			byte[] value = descriptor.getValue();
			// Notifications are enabled on every read, even when the value read already shows them
			// enabled.
			enableNotification(true, descriptor.getCharacteristic());
			// read the CCC again only while it does not show notifications enabled
			if (!Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				EnableDeviceNoti(mDevice, WL388_SERVICE, WL388_CHARACTERISTICS);

		}

	};

	/**
	 * Walks the advertising record as length, type and data structures and decides from the first
	 * flags field (type 0x01) alone. Example: bytes 02 01 06 give flags 6 & 3 = 2, so it returns
	 * false and the device is considered; bytes 02 01 04 give 0, so it returns true and the device
	 * is skipped. A zero length byte ends the walk, and a record with no flags field returns
	 * false.
	 */
	private boolean checkIfBroadcastMode(byte[] scanRecord) {
		boolean rtn = false;
		int recordIndex = 0;
		int packetLength;
		int fieldName;

		// Stops two bytes short of the end so the length and type bytes read below stay in bounds.
		while (recordIndex < scanRecord.length - 2) {
			packetLength = scanRecord[recordIndex++];

			if (packetLength == 0)
				break;

			fieldName = scanRecord[recordIndex++];

			switch (fieldName) {
			case 0x01:
				if (packetLength >= 2) {
					byte flags = scanRecord[recordIndex++];
					flags = (byte) (flags & 3);
					if (flags > 0) {
						// LTD mode is found
						rtn = false;
					} else {
						// BRDR mode is found
						rtn = true;
					}

					return rtn;
				} else if (packetLength == 1) {
					// There is no data field next to the field name
					// Will look for next field
				}

				break;

			default:
				break;
			}

			// The type byte is counted in the length, so only the remaining data bytes are
			// skipped; a flags field with no data skips nothing.
			recordIndex += packetLength - 1;
		}

		return rtn;

	}

	/**
	 * Turns notification delivery on or off locally first, and only if that succeeds writes the
	 * matching value into the CCC descriptor. Returns false when the proxy is null, the local call
	 * fails or the descriptor is missing; otherwise it returns the result of writeDescriptor.
	 */
	private boolean enableNotification(boolean enable,
			BluetoothGattCharacteristic charateristic) {
		boolean success;

		if (mBluetoothGatt != null
				&& mBluetoothGatt.setCharacteristicNotification(charateristic,
						enable)) {
			BluetoothGattDescriptor descriptor = charateristic
					.getDescriptor(CCC);

			if (descriptor != null) {
				if (enable) {
					Log.i(TAG, "enable notification");
					
					// 213 is broadcast before the descriptor write is issued, so it does not
					// confirm that the write succeeded.
					Intent intent = new Intent();
					intent.setAction("com.elmebex.illumishine");
					intent.putExtra("RECEIVE", 213);
					sendBroadcast(intent);
					
					
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					Log.i(TAG, "disable notification");
					descriptor
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}

				success = mBluetoothGatt.writeDescriptor(descriptor);
			} else {
				success = false;
			}
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Looks up the service, the characteristic and its CCC descriptor, then starts a read of the
	 * descriptor; each missing step logs and returns. Nothing is written here, because
	 * onDescriptorRead performs the enabling write. mBluetoothGatt must already be set.
	 */
	private void EnableDeviceNoti(BluetoothDevice iDevice, UUID serUuid,
			UUID charUuid) {
		BluetoothGattService txService = mBluetoothGatt.getService(iDevice,
				serUuid);

		if (txService == null) {
			showMessage("Tx power service not found!");
			return;
		}
		BluetoothGattCharacteristic txCharacteristic = txService
				.getCharacteristic(charUuid);
		if (txCharacteristic == null) {
			showMessage("charateristic not found!");
			return;
		}

		BluetoothGattDescriptor ccc = txCharacteristic.getDescriptor(CCC);
		if (ccc == null) {
			Log.e(TAG, "CCC for charateristic not found!");
			return;
		}

		boolean result = mBluetoothGatt.readDescriptor(ccc);

		if (false == result) {
			Log.e(TAG, "readDescriptor() is failed");
		} else {
			Log.d(TAG, "EnableDeviceNoti()");
		}

	}

	/**
	 * Each missing piece (proxy, device, service, characteristic) ends the method after at most a
	 * log, and the read result is logged only on failure.
	 */
	private void DummyReadForSecLevelCheck(BluetoothDevice iDevice) {
		if (mBluetoothGatt == null)
			return;

		if (iDevice == null)
			return;

		boolean result = false;
		BluetoothGattService service = mBluetoothGatt.getService(iDevice,
				DIS_UUID);

		if (service == null) {
			showMessage("Dis service not found!");
			return;
		}
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(FIRMWARE_REVISON_UUID);
		if (characteristic == null) {
			showMessage("firmware revison charateristic not found!");
			return;
		}
		result = mBluetoothGatt.readCharacteristic(characteristic);
		if (result == false) {
			showMessage("firmware revison reading is failed!");
			return;
		}
	}

	private void showMessage(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Every command goes through here: mBluetoothGatt must be set, the method returns early with a
	 * log if the device, service or characteristic is missing, and the payload is sent unchanged.
	 */
	public void WriteDevice(BluetoothDevice iDevice, UUID serUuid,
			UUID charUuid, byte[] data) {
		if (iDevice == null)
			return;

		BluetoothGattService service = mBluetoothGatt.getService(iDevice,
				serUuid);
		if (service == null) {
			showMessage("Device service not found!");
			return;
		}
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(charUuid);
		if (characteristic == null) {
			showMessage("Device charateristic not found!");
			return;
		}

		// The current write type is logged before it is overwritten below.
		int storedLevel = characteristic.getWriteType();

		Log.d(TAG, "WriteDevice storedLevel=" + storedLevel);
		// data.toString() logs the array's identity, not its bytes.
		Log.d(TAG, "WriteDevice data=" + data.toString());
		characteristic.setValue(data);
		// write without response
		characteristic.setWriteType(1);
		boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
		Log.d(TAG, "WriteDevice - status = " + status);
	}
	
	/**
	 * Both directions are no-ops while the proxy is not connected.
	 */
	public void scan(boolean bScan) {		
		if (null != mBluetoothGatt) {
			if (bScan) {
				mBluetoothGatt.startScan();
			} else {
				mBluetoothGatt.stopScan();
			}
		}
	}
	
	/**
	 * Payload layout shared by all commands: byte 0 is the ISE_CMD_ code, byte 1 is left 0, and
	 * arguments start at byte 2.
	 */
	private void enableAccess() {
		byte[] payload = new byte[10];
		payload[0] = ISE_CMD_ENABLE_ACCESS;
		
		// Bytes 2 to 9 are a fixed constant sequence sent unchanged on every call.
		payload[2] = 0x38;
		payload[3] = 0x38;
		payload[4] = 0x33;
		payload[5] = 0x4c;
		payload[6] = 0x57;
		payload[7] = 0x20;
		payload[8] = 0x53;
		payload[9] = 0x4f; 
		
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);

	}
	
	/**
	 * Clearing savedAddress makes onScanResult match by name; the scan restarts so a matching
	 * device can be found again.
	 */
	private void connectWithKey(String key) {
		savedKey = key;
		savedAddress = null;
		
		scan(true);
	}
	
	/**
	 * savedKey is left as it is, but a non-null address takes precedence in onScanResult.
	 */
	private void connectWithAddress(String address) {
		savedAddress = address;
		Log.d("SavedAddress", address);
		scan(true);
	}

	/**
	 * One-byte request; the device's reply is handled by the ISE_CMD_READ_ALARM_STAGE case.
	 */
	private void readAlarmStatus() {
		byte[] payload = new byte[1];
		payload[0] = ISE_CMD_READ_ALARM_STAGE;
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);

	}
	
	private void readAlarmProfileAtIndex(int alarmIndex) {
		
		if (alarmIndex == -1) {
			showMessage("Invalid Profile Index");
			return;
		}
		
		byte[] payload = new byte[3];
		payload[0] = ISE_CMD_READ_ALARM_PROFILE;
		// The cast keeps the low 8 bits, so index 256 is sent as 0.
		payload[2] = (byte)alarmIndex;
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);

	}
	
	private void readClock() {
		byte[] payload = new byte[1];
		payload[0] = ISE_CMD_READ_CLOCK;
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);
	}
	
	private void setSoundAndLight(byte soundType, byte soundLevel,
			byte lightLevel) {
		// Arguments are written in reverse of the parameter order: light level at byte 2, sound
		// level at byte 3, sound type at byte 4.
		byte[] payload = new byte[5];
		payload[0] = ISE_CMD_SET_LIGHT_SOUND;
		payload[2] = lightLevel;
		payload[3] = soundLevel;
		payload[4] = soundType;
		
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);
		
	}

	/**
	 * An out-of-range hour, minute, second or millisecond value logs and returns without writing
	 * anything.
	 */
	public void setClock(int hour, int minute, int second, int millisecond,
			int weekDay) {
		
		if (hour > 23 || hour < 0) {
			showMessage("setClock error - range for hour is 0 - 23");
			return;
		}
		
		if (minute > 59 || minute < 0) {
			showMessage("setClock error - range for minute is 0 - 59");
			return;
		}
		
		if (second > 59 || second < 0) {
			showMessage("setClock error - range for second is 0 - 59");
			return;
		}	
		
		if (millisecond > 3 || millisecond < 0) {
			showMessage("setClock error - range for millisecond is 0 - 3");
			return;
		}
	
		// Fields go smallest unit first: setClock(7, 30, 15, 0, 2) sends 0D 00 00 0F 1E 07 02.
		byte[] payload = new byte[7];
		payload[0] = ISE_CMD_SET_CLOCK;
		
		payload[2] = (byte)millisecond;
		payload[3] = (byte)second;
		payload[4] = (byte)minute;
		payload[5] = (byte)hour;
		payload[6] = (byte)weekDay;
		
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);

	}
	
	/**
	 * Builds two bit masks from "on" strings in the bundle. Every key read here must be present:
	 * the numbers must parse as decimal ints, and the day and flag keys go through bitConversion,
	 * which calls equals on the value.
	 */
	public void setAlarmProfileAtIndex(int alarmIndex, Bundle bund,
			boolean alarmOn) {
		int soundType = Integer.parseInt(bund.getString("soundType"));
		int hours = Integer.parseInt(bund.getString("hours"));
		Log.d("hours at setting", hours + "");
		int min = Integer.parseInt(bund.getString("minds"));
		// Characters are appended Sunday first, followed by a padding 0, and the string is
		// reversed before it is parsed as binary, so Sunday lands in bit 0 and Saturday in bit 6.
		// Example: only Monday and Friday on gives "01000100", reversed "00100010", which is 34.
		String week = "";
		week += bitConversion(bund.getString("sunday"));
		week += bitConversion(bund.getString("monday"));
		week += bitConversion(bund.getString("tuesday"));
		week += bitConversion(bund.getString("wednesday"));
		week += bitConversion(bund.getString("thursday"));
		week += bitConversion(bund.getString("friday"));
		week += bitConversion(bund.getString("saturday"));
		week += "0";
		String week_s = new StringBuilder(week).reverse().toString();
		int week_b = Integer.parseInt(week_s, 2);

		// After the reverse below, bit 0 is set when any day is on, bit 1 is LightOn, bit 2 is
		// always 1, bit 3 is alarmOn, bit 4 is snoozeOn and bits 5 to 7 stay 0. Example: some day
		// on, light on, alarm on and snooze off gives "11110000", reversed "00001111", which is
		// 15.
		String alarmOnOff = "";
		// Parsing the unreversed string as decimal serves only as a zero test: it is 0 exactly
		// when no day is on, and the largest value, 11111110, fits in an int.
		if (Integer.parseInt(week) == 0) {
			alarmOnOff += "0";
		} else {
			alarmOnOff += "1";
		}

		alarmOnOff += bitConversion(bund.getString("LightOn"));
		alarmOnOff += "1";

		if (alarmOn) {
			alarmOnOff += "1";
		} else {
			alarmOnOff += "0";
		}
		alarmOnOff += bitConversion(bund.getString("snoozeOn"));
		alarmOnOff += "000";

		String alarmOnOff_s = new StringBuilder(alarmOnOff).reverse()
				.toString();
		int alarmOnOff_b = Integer.parseInt(alarmOnOff_s, 2);

		// Same 8-byte layout the device returns for ISE_CMD_READ_ALARM_PROFILE.
		byte[] bytedata = new byte[8];
		bytedata[0] = ISE_CMD_SET_ALARM_PROFILE;
		bytedata[2] = (byte)alarmIndex;
		bytedata[3] = (byte)soundType;
		bytedata[4] = (byte)min;
		bytedata[5] = (byte)hours;
		bytedata[6] = (byte)week_b;
		bytedata[7] = (byte)alarmOnOff_b;

		Log.d(TAG, "week = " + week_s);
		Log.d(TAG, "alarm = " + alarmOnOff_s);
		Log.d(TAG, "alarm = " + Integer.toString(alarmOnOff_b));
		Log.d(TAG, "week = " + Integer.toString(week_b));
		Log.d(TAG, "hours = " + hours);
		Log.d(TAG, "min = " + min);
		Log.d(TAG, "index = " + alarmIndex);
		
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, bytedata);

	}	
	
	/**
	 * Only the exact lowercase "on" yields "1"; anything else, including "ON", yields "0", and a
	 * null value throws.
	 */
	private String bitConversion(String data) {
		String newData;
		if (data.equals("on")) {
			newData = "1";
		} else {
			newData = "0";
		}
		return newData;
	}	
	
	/**
	 * The realtime control commands share code 0x0F and differ only in byte 2: 1 here, 2 for
	 * snooze, 3 for trackerAlarmNow and 4 for stopAlarm.
	 */
	public void cancelSleep() {
		Log.d(TAG, "cancelSleep");
		byte[] bytedata = new byte[3];
		bytedata[0] = ISE_CMD_REALTIME_CONTROL;
		bytedata[2] = 0x01;

		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, bytedata);

	}

	public void snooze() {
		byte[] bytedata = new byte[3];
		bytedata[0] = ISE_CMD_REALTIME_CONTROL;
		bytedata[2] = 0x02;

		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, bytedata);

	}	
	
	public void trackerAlarmNow() {
		byte[] bytedata = new byte[3];
		bytedata[0] = ISE_CMD_REALTIME_CONTROL;
		bytedata[2] = 0x03;

		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, bytedata);

	}

	public void stopAlarm() {
		byte[] bytedata = new byte[3];
		bytedata[0] = ISE_CMD_REALTIME_CONTROL;
		bytedata[2] = 0x04;

		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, bytedata);

	}	

	/**
	 * Accepts 1 to 4 only; any other value logs an error and sends nothing.
	 */
	public void setSleepTimer(int sleepTime) {
		
		if (sleepTime < 1 || sleepTime > 4) {
			Log.e(TAG, "Sleep Time:" + Integer.toString(sleepTime) + " is invalid");
			return;
		}
		
		byte[] payload = new byte[3];
		payload[0] = ISE_CMD_SET_SLEEP_TIMER;
		payload[2] = (byte)sleepTime;
		WriteDevice(mDevice, WL388_SERVICE,
				WL388_CHARACTERISTICS, payload);

	} 

	/**
	 * Sends 201 with the device address; mDevice must already be set, which onScanResult does
	 * before connecting.
	 */
	public void onDeviceFound() {

		Log.d(TAG, "onDeviceFound");

		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 201);
		intent.putExtra("COMMAND_VALUE_1", mDevice.getAddress());
		sendBroadcast(intent);
	}

	/**
	 * 214 is sent when a matching scan result is turned away because of its bond state.
	 */
	public void onNoDeviceFound() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 214);
		sendBroadcast(intent);
	}

	public void onServiceDiscovered(String address) {
	}

	public void onDeviceEnabled() {

	}

	/**
	 * Values are put as byte extras, so listeners must read them with getByteExtra.
	 */
	public void onEnableAccess(byte softVer, byte resetStatus) {

		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 215);
		intent.putExtra("COMMAND_VALUE_1", softVer);
		intent.putExtra("COMMAND_VALUE_2", resetStatus);

		sendBroadcast(intent);
	}
	
	public void onReadAlarmAndSleepStage(byte alarmStage, byte snoozeRemain,
			byte sleepStage, byte alarmType) {

		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 202);
		intent.putExtra("COMMAND_VALUE_1", alarmStage);
		intent.putExtra("COMMAND_VALUE_2", snoozeRemain);
		intent.putExtra("COMMAND_VALUE_3", sleepStage);
		intent.putExtra("COMMAND_VALUE_4", alarmType);

		sendBroadcast(intent);
	}
	
	public void onSetClock() {

		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 206);

		sendBroadcast(intent);
	}

	/**
	 * Carries the six reply fields unchanged, including the raw week and alarm bit masks laid out
	 * as in setAlarmProfileAtIndex.
	 */
	public void onReadAlarmProfiles(byte alarmIndex, byte soundType,
			byte minute, byte hour, byte week, byte alarm) {

		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 203);
		intent.putExtra("COMMAND_VALUE_1", alarmIndex);
		intent.putExtra("COMMAND_VALUE_2", soundType);
		intent.putExtra("COMMAND_VALUE_3", minute);
		intent.putExtra("COMMAND_VALUE_4", hour);
		intent.putExtra("COMMAND_VALUE_5", week);
		intent.putExtra("COMMAND_VALUE_6", alarm);

		sendBroadcast(intent);
	}	
	
	public void onReadLightSound(byte lightLevel, byte soundLevel,
			byte soundType) {

		Intent intent = new Intent();
		intent.setAction("com.elmebex.illumishine");
		intent.putExtra("RECEIVE", 205);
		intent.putExtra("COMMAND_VALUE_1", lightLevel);
		intent.putExtra("COMMAND_VALUE_2", soundLevel);
		intent.putExtra("COMMAND_VALUE_3", soundType);

		sendBroadcast(intent);
	}
	
	/**
	 * Failure is not broadcast; listeners only ever see 207, for success.
	 */
	public void onSetAlarmProfile(boolean bSuccess) {
		if (bSuccess) {
			
			Intent intent = new Intent();
			intent.setAction("com.elmebex.illumishine");
			intent.putExtra("RECEIVE", 207);
			sendBroadcast(intent);
		}
	}

}
