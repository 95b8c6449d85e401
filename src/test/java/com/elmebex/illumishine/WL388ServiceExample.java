package com.elmebex.illumishine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wl388.WL388Lamp;

/**
 * The start: Robolectric plays Android, which creates the service; this does the host's part.
 * It names a device "ISE 1234", puts a lamp stand-in in range, sends commands as a caller does
 * and prints each RECEIVE broadcast and each frame that reached the lamp.
 * Run: mvn -B test -Dtest=WL388ServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class WL388ServiceExample {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled only while the looper runs inside send, and cleared at the end of each send, so no
	 * answer carries over to the next command.
	 */
	private final List<String> answers = new ArrayList<>();
	private WL388Lamp lamp;

	@Test
	public void run() {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Commands go out on the same action as answers, so the commands this class sends
				// reach this receiver too; only intents carrying RECEIVE are answers.
				if (!intent.hasExtra("RECEIVE"))
					return;
				StringBuilder line = new StringBuilder("  RECEIVE " + intent.getIntExtra("RECEIVE", 0));
				// Prints up to six values, the most that an answer here carries (the alarm-profile
				// read gives six).
				for (int i = 1; i <= 6; i++)
					if (intent.hasExtra("COMMAND_VALUE_" + i))
						line.append(", _" + i + " = " + intent.getExtras().get("COMMAND_VALUE_" + i));
				answers.add(line.toString());
			}
		}, new IntentFilter("com.elmebex.illumishine"));

		// Android grants the app the signature permission that it declares and that guards the service
		shadowOf(app).grantPermissions("com.elmebex.illumishine.permission.CONTROL");
		Robolectric.buildService(WL388Service.class).create();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("ISE 1234");
		// The flags 0x06 give 0x06 & 3 = 2, which is not 0, so the lamp advertises as connectable
		// rather than in broadcast mode.
		lamp = new WL388Lamp(device, 0x06);
		// The lamp can join after create because the GATT proxy reaches the service only through
		// posted callbacks, so any scan started from them runs at the first idle and still finds
		// it.
		WL388Lamp.IN_RANGE.add(lamp);

		// The key 1234 is the number in the device name ISE 1234.
		send("connect by key 1234", new Intent().putExtra("ACTION", 101).putExtra("COMMAND_VALUE_1", "1234"));
		send("enable access", new Intent().putExtra("ACTION", 100));
		send("set clock 07:30:15, weekday 2", new Intent().putExtra("ACTION", 106).putExtra("COMMAND_VALUE_1", 7)
				.putExtra("COMMAND_VALUE_2", 30).putExtra("COMMAND_VALUE_3", 15).putExtra("COMMAND_VALUE_5", 2));
		Bundle alarm = new Bundle();
		for (String day : new String[] { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" })
			alarm.putString(day, day.equals("monday") || day.equals("friday") ? "on" : "off");
		alarm.putString("soundType", "3");
		alarm.putString("hours", "6");
		alarm.putString("minds", "45");
		alarm.putString("LightOn", "on");
		alarm.putString("snoozeOn", "off");
		send("set alarm profile 2: 06:45, monday and friday", new Intent().putExtra("ACTION", 107)
				.putExtra("COMMAND_VALUE_1", 2).putExtra("COMMAND_VALUE_2", alarm).putExtra("COMMAND_VALUE_3", true));
		send("read alarm profile 2", new Intent().putExtra("ACTION", 103).putExtra("COMMAND_VALUE_1", 2));
	}

	private void send(String what, Intent command) {
		System.out.println("ACTION " + command.getIntExtra("ACTION", 0) + ": " + what);
		// Remembers how many frames the lamp held, so only this command's frames are printed
		// below.
		int seen = lamp.received.size();
		app.sendBroadcast(command.setAction("com.elmebex.illumishine"));
		// Runs the broadcast delivery, the service's handling and every GATT operation posted
		// during it, until the queue is empty.
		shadowOf(Looper.getMainLooper()).idle();
		for (byte[] frame : lamp.received.subList(seen, lamp.received.size())) {
			StringBuilder hex = new StringBuilder("  lamp received");
			for (byte b : frame)
				hex.append(String.format(" %02x", b));
			System.out.println(hex);
		}
		answers.forEach(System.out::println);
		answers.clear();
	}
}
