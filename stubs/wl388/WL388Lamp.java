/*
 * Stand-in for a WL388 lamp, a Bluetooth LE device that this machine lacks. The host names its
 * BluetoothDevice and places it in IN_RANGE, where the BLE SDK stand-in's scan and connect reach
 * it. It advertises a flags field and its name, serves 0000ffe2/0000ffe6 (with its CCC 2902) and
 * 180a/2a26, records each frame written to ffe6, and answers the frames that the service reads
 * an answer to, from the state that it keeps, once its CCC enables notifications.
 */
package wl388;

import android.bluetooth.BluetoothDevice;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WL388Lamp {

	/** The lamps that the radio reaches. */
	public static final List<WL388Lamp> IN_RANGE = new ArrayList<>();

	public final BluetoothDevice device;
	public final byte[] advertisement;
	public final Map<UUID, BluetoothGattService> services = new HashMap<>();

	/** Each frame written to ffe6, in the order it arrived. */
	public final List<byte[]> received = new ArrayList<>();
	/** The value of its CCC descriptor. */
	public byte[] ccc = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
	/** The client it is connected to, if any. */
	public BluetoothGatt link;

	// held by the lamp itself
	public final byte version = 0x12;
	public final byte resetStatus = 0x01;
	/** alarm stage, snooze remaining, sleep stage, alarm type */
	public final byte[] stages = { 0x02, 0x05, 0x01, 0x03 };

	// kept from what it was sent
	/** millisecond code, second, minute, hour, weekday */
	public final byte[] clock = new byte[5];
	/** light level, sound level, sound type */
	public final byte[] lightSound = new byte[3];
	/** index, sound type, minute, hour, week, alarm flags; by index */
	private final Map<Byte, byte[]> profiles = new HashMap<>();

	/** flags: the advertisement's flags field; (flags & 3) == 0 is broadcast mode. */
	public WL388Lamp(BluetoothDevice device, int flags) {
		this.device = device;
		byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
		advertisement = new byte[5 + name.length];
		advertisement[0] = 2; // length of the flags field
		advertisement[1] = 0x01;
		advertisement[2] = (byte) flags;
		advertisement[3] = (byte) (1 + name.length);
		advertisement[4] = 0x09; // complete local name
		System.arraycopy(name, 0, advertisement, 5, name.length);
		services.put(uuid(0xffe2), new BluetoothGattService(
				new BluetoothGattCharacteristic(uuid(0xffe6), null,
						new BluetoothGattDescriptor(uuid(0x2902)))));
		services.put(uuid(0x180a), new BluetoothGattService(
				new BluetoothGattCharacteristic(uuid(0x2a26),
						"1.2".getBytes(StandardCharsets.US_ASCII))));
	}

	/** A frame written to ffe6 reaches the lamp; returns the answer it notifies, or null. */
	public byte[] write(byte[] frame) {
		received.add(frame);
		byte[] answer;
		switch (frame[0]) {
		case 0x08: // enable access
			answer = answer(0x08, version, (byte) 0, resetStatus);
			break;
		case 0x09: // read alarm and sleep stage
			answer = answer(0x09, stages);
			break;
		case 0x0A: // read alarm profile
			answer = answer(0x0A, profiles.getOrDefault(frame[2],
					new byte[] { frame[2], 0, 0, 0, 0, 0 }));
			break;
		case 0x0C: // set light and sound
			System.arraycopy(frame, 2, lightSound, 0, lightSound.length);
			answer = answer(0x0C, Arrays.copyOf(lightSound, 6));
			break;
		case 0x0D: // set clock
			System.arraycopy(frame, 2, clock, 0, clock.length);
			answer = answer(0x0D, (byte) 0);
			break;
		case 0x0E: // set alarm profile
			profiles.put(frame[2], Arrays.copyOfRange(frame, 2, 8));
			answer = answer(0x0E, (byte) 0);
			break;
		default: // read clock, realtime control, sleep timer: no answer that the service reads
			return null;
		}
		return Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
				? answer : null;
	}

	/** The lamp drops its link. */
	public void dropLink() {
		if (link != null)
			link.linkLost(this);
		link = null;
	}

	private static byte[] answer(int command, byte... values) {
		byte[] answer = new byte[2 + values.length];
		answer[0] = (byte) command;
		System.arraycopy(values, 0, answer, 2, values.length);
		return answer;
	}

	private static UUID uuid(int shortUuid) {
		return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805f9b34fbL);
	}
}
