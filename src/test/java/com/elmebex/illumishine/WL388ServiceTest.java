package com.elmebex.illumishine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import wl388.WL388Lamp;

/** Drives the service as Android creates it, with lamp stand-ins in range, as callers do: by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WL388ServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<WL388Service> service;
	private WL388Lamp lamp;

	@Before
	public void setUp() {
		// IN_RANGE is static and outlives each test, so it is emptied first; otherwise lamps from
		// earlier tests would still be scanned and connected.
		WL388Lamp.IN_RANGE.clear();
		lamp = lamp("00:11:22:33:44:55", "ISE 1234", 0x06);
		shadowOf(app).grantPermissions("com.elmebex.illumishine.permission.CONTROL");
		service = Robolectric.buildService(WL388Service.class).create();
		// Lets the posted proxy and registration callbacks run, so every test begins with the
		// service registered and scanning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WL388Lamp lamp(String address, String name, int flags) {
		// The name must be set before the lamp is built, because its constructor copies
		// device.getName() into the advertisement and would fail on a null name.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		WL388Lamp lamp = new WL388Lamp(device, flags);
		WL388Lamp.IN_RANGE.add(lamp);
		return lamp;
	}

	private static Intent command(int action) {
		return new Intent("com.elmebex.illumishine").putExtra("ACTION", action);
	}

	/** Sends a command and returns the RECEIVE broadcasts that answer it. */
	private List<Intent> send(Intent command) {
		// Counts broadcasts first, so the sublist below holds only this command's broadcasts. The
		// command itself is in that list, and the RECEIVE filter drops it.
		int before = shadowOf(app).getBroadcastIntents().size();
		app.sendBroadcast(command);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.subList(before, sent.size()).stream()
				.filter(intent -> intent.hasExtra("RECEIVE")).collect(Collectors.toList());
	}

	private static List<Integer> codes(List<Intent> answers) {
		return answers.stream().map(intent -> intent.getIntExtra("RECEIVE", 0))
				.collect(Collectors.toList());
	}

	/** Connects the lamp as a caller does, and clears what that wrote. */
	private void connect() {
		send(command(101).putExtra("COMMAND_VALUE_1", "1234"));
		lamp.received.clear();
	}

	/** The frames that reached the lamp, in hex. */
	private List<String> frames() {
		List<String> frames = new ArrayList<>();
		for (byte[] frame : lamp.received) {
			StringBuilder hex = new StringBuilder();
			for (byte b : frame)
				hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", b));
			frames.add(hex.toString());
		}
		return frames;
	}

	@Test
	public void startScansOnceRegisteredAndTakesCommands() throws Exception {
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertTrue(ShadowLog.getLogsForTag("WL388Service").stream().anyMatch(
				log -> log.msg.startsWith("onScanResult() - device=") && log.msg.contains("44:55")));
		send(command(102));
		assertTrue(ShadowLog.getLogsForTag("WL388Service").stream().anyMatch(
				log -> log.msg.equals("ACTION_READ_ALARM_SLEEP_STAGE")));

		// another app, without the service's permission, is not heard
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// Cleared first, so any log line from the service would break the empty-list assertion
		// below.
		ShadowLog.clear();
		app.createPackageContext(other.packageName, 0).sendBroadcast(command(102));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), ShadowLog.getLogsForTag("WL388Service"));
	}

	@Test
	public void connectByKeyConnectsOnlyTheLampWithThatKey() {
		// A second lamp with key 5678, so the key has to pick one lamp out of two.
		WL388Lamp other = lamp("00:11:22:33:66:77", "ISE 5678", 0x06);
		List<Intent> answers = send(command(101).putExtra("COMMAND_VALUE_1", "5678"));
		// The answers arrive in the order 213, then 201 with the address, then 213 again. The
		// address is read from the middle one.
		assertEquals(List.of(213, 201, 213), codes(answers));
		assertEquals("00:11:22:33:66:77", answers.get(1).getStringExtra("COMMAND_VALUE_1"));
		// An enabled CCC on the other lamp shows that the service wrote its descriptor, and the
		// untouched first lamp was never linked.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, other.ccc);
		assertNull(lamp.link);
	}

	@Test
	public void connectByAddress() {
		List<Intent> answers = send(command(113).putExtra("COMMAND_VALUE_1", "00:11:22:33:44:55"));
		assertEquals(List.of(213, 201, 213), codes(answers));
		assertEquals("00:11:22:33:44:55", answers.get(1).getStringExtra("COMMAND_VALUE_1"));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lamp.ccc);
	}

	@Test
	public void bondedOrBroadcastingLampIsNotConnected() {
		// A bonded lamp is refused with the single answer 214 and gets no link.
		shadowOf(lamp.device).setBondState(BluetoothDevice.BOND_BONDED);
		assertEquals(List.of(214), codes(send(command(101).putExtra("COMMAND_VALUE_1", "1234"))));
		assertNull(lamp.link);

		// The flags 0x04 give 0x04 & 3 = 0, which is broadcast mode. That lamp gets no answer at
		// all and no link.
		WL388Lamp broadcasting = lamp("00:11:22:33:66:77", "ISE 5678", 0x04);
		assertEquals(List.of(), codes(send(command(101).putExtra("COMMAND_VALUE_1", "5678"))));
		assertNull(broadcasting.link);
	}

	@Test
	public void stopLeavesCommandsUnheard() {
		service.destroy();
		ShadowLog.clear();
		assertEquals(List.of(), send(command(101).putExtra("COMMAND_VALUE_1", "1234")));
		assertEquals(List.of(), ShadowLog.getLogsForTag("WL388Service"));
		assertNull(lamp.link);
	}

	@Test
	public void enableAccess() {
		connect();
		List<Intent> answers = send(command(100));
		// The lamp answers 08 00 version 00 resetStatus, and the service passes version and
		// resetStatus on as values 1 and 2.
		assertEquals(List.of("08 00 38 38 33 4c 57 20 53 4f"), frames());
		assertEquals(List.of(215), codes(answers));
		assertEquals(lamp.version, answers.get(0).getByteExtra("COMMAND_VALUE_1", (byte) -1));
		assertEquals(lamp.resetStatus, answers.get(0).getByteExtra("COMMAND_VALUE_2", (byte) -1));
	}

	@Test
	public void readAlarmAndSleepStage() {
		connect();
		List<Intent> answers = send(command(102));
		// The one-byte request 09 is answered with 09 00 and the four stage bytes, which come back
		// as values 1 to 4 in order.
		assertEquals(List.of("09"), frames());
		assertEquals(List.of(202), codes(answers));
		for (int i = 0; i < 4; i++)
			assertEquals(lamp.stages[i], answers.get(0).getByteExtra("COMMAND_VALUE_" + (i + 1), (byte) -1));
	}

	@Test
	public void setAlarmProfileThenReadItBack() {
		connect();
		Bundle profile = new Bundle();
		for (String day : new String[] { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" })
			profile.putString(day, "off");
		profile.putString("monday", "on");
		profile.putString("friday", "on");
		profile.putString("soundType", "3");
		profile.putString("hours", "6");
		profile.putString("minds", "45");
		profile.putString("LightOn", "on");
		profile.putString("snoozeOn", "off");
		assertEquals(List.of(207), codes(send(command(107).putExtra("COMMAND_VALUE_1", 2)
				.putExtra("COMMAND_VALUE_2", profile).putExtra("COMMAND_VALUE_3", true))));
		// Frame bytes after 0e 00 are index 2, sound type 3, minute 45 = 0x2d, hour 6, week 0x22
		// and flags 0x0f. Minute comes before hour, and Monday and Friday set bits 1 and 5 of the
		// week byte.
		assertEquals(List.of("0e 00 02 03 2d 06 22 0f"), frames());

		List<Intent> answers = send(command(103).putExtra("COMMAND_VALUE_1", 2));
		// Index 1, because the set frame is still at index 0 of received.
		assertEquals("0a 00 02", frames().get(1));
		assertEquals(List.of(203), codes(answers));
		// The lamp stored bytes 2 to 7 of the set frame under index 2, and the read gives the same
		// six bytes back.
		byte[] expected = { 2, 3, 45, 6, 0x22, 0x0f };
		for (int i = 0; i < 6; i++)
			assertEquals(expected[i], answers.get(0).getByteExtra("COMMAND_VALUE_" + (i + 1), (byte) -1));

		// Without COMMAND_VALUE_1 nothing reaches the lamp and nothing is answered, so received
		// still holds the two earlier frames.
		assertEquals(List.of(), send(command(103)));
		assertEquals(2, lamp.received.size());
	}

	@Test
	public void readClock() {
		connect();
		// The lamp does not answer 0b, so no RECEIVE follows.
		assertEquals(List.of(), send(command(104)));
		assertEquals(List.of("0b"), frames());
	}

	@Test
	public void setLightAndSound() {
		connect();
		List<Intent> answers = send(command(105).putExtra("COMMAND_VALUE_1", (byte) 4)
				.putExtra("COMMAND_VALUE_2", (byte) 7).putExtra("COMMAND_VALUE_3", (byte) 9));
		// The frame holds the three values in reverse order: sent 4, 7, 9, it carries 09 07 04.
		// The answer gives them back as 9, 7, 4.
		assertEquals(List.of("0c 00 09 07 04"), frames());
		assertEquals(List.of(205), codes(answers));
		assertEquals(9, answers.get(0).getByteExtra("COMMAND_VALUE_1", (byte) -1));
		assertEquals(7, answers.get(0).getByteExtra("COMMAND_VALUE_2", (byte) -1));
		assertEquals(4, answers.get(0).getByteExtra("COMMAND_VALUE_3", (byte) -1));
	}

	private static Intent setClock(int hour, int millisecond) {
		return command(106).putExtra("COMMAND_VALUE_1", hour).putExtra("COMMAND_VALUE_2", 30)
				.putExtra("COMMAND_VALUE_3", 15).putExtra("COMMAND_VALUE_4", millisecond)
				.putExtra("COMMAND_VALUE_5", 2);
	}

	@Test
	public void setClockKeepsTheTimeAndRefusesOutOfRange() {
		connect();
		assertEquals(List.of(206), codes(send(setClock(23, 3))));
		// The frame is reversed from the extras: millisecond code 3, second 15 = 0x0f, minute 30 =
		// 0x1e, hour 23 = 0x17, then weekday 2.
		assertEquals(List.of("0d 00 03 0f 1e 17 02"), frames());
		assertArrayEquals(new byte[] { 3, 15, 30, 23, 2 }, lamp.clock);

		// Hour 24 and millisecond code 4 are both refused before anything is written, so the lamp
		// still holds only the first frame.
		assertEquals(List.of(), send(setClock(24, 0)));
		assertEquals(List.of(), send(setClock(7, 4)));
		assertEquals(1, lamp.received.size());
	}

	@Test
	public void realtimeControl() {
		connect();
		// Actions 108 to 111 become realtime frames 0f 00 01 to 0f 00 04, in order.
		for (int action = 108; action <= 111; action++)
			send(command(action));
		assertEquals(List.of("0f 00 01", "0f 00 02", "0f 00 03", "0f 00 04"), frames());
	}

	@Test
	public void sleepTimerTakesOneToFour() {
		connect();
		send(command(112).putExtra("COMMAND_VALUE_1", (byte) 3));
		send(command(112).putExtra("COMMAND_VALUE_1", (byte) 0));
		send(command(112).putExtra("COMMAND_VALUE_1", (byte) 5));
		// Only 3 reached the lamp; 0 and 5 fell outside one to four and wrote nothing.
		assertEquals(List.of("10 00 03"), frames());
	}

	@Test
	public void disconnection() {
		connect();
		int before = shadowOf(app).getBroadcastIntents().size();
		lamp.dropLink();
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast after the drop is the one checked.
		Intent dropped = shadowOf(app).getBroadcastIntents().get(before);
		assertEquals(216, dropped.getIntExtra("RECEIVE", 0));
	}
}
