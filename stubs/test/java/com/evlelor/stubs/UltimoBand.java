package com.evlelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in of the Ultimo band (a device), for the tests and the app's launcher: its radio on
 * Robolectric's Bluetooth shadows and its firmware, written from what BluetoothDeviceActor sends
 * and parses. Within range and not connected it advertises as NAME to every running LE scan; a
 * connection offers service f000 with f800 (SOS, notify), f801 (clock and user settings, write),
 * f802 (today, read), f803 (history: write a request, the reply is notified) and f804 (settings,
 * write); f800 and f803 carry a 0x2902 descriptor. Its end of the link wraps the phone's
 * BluetoothGattCallback (ShadowBluetoothGatt.setGattCallback), so it hears what the phone writes
 * and answers after the current event, as a radio does.
 *
 * Everything is static: one band per application, a fresh one for each new application (test).
 * Whoever runs it gives it step days and sleep, brings it into range and may press its SOS button.
 * Numbers on the air are little-endian.
 */
public final class UltimoBand {
	public static final String ADDRESS = "C4:BE:84:25:0A:17";
	public static final String NAME = "PR125-0A17";

	static final UUID SERVICE = uuid("f000");
	static final UUID SOS = uuid("f800");
	static final UUID CLOCK_AND_USER = uuid("f801");
	static final UUID TODAY = uuid("f802");
	static final UUID HISTORY = uuid("f803");
	static final UUID SETTINGS = uuid("f804");
	static final UUID CLIENT_CONFIG = uuid("2902");

	/** Slots of ten minutes in a day of sleep records, and slots per sleep reply. */
	static final int SLOTS = 144;
	static final int SLOTS_PER_REPLY = 9;

	/** What the phone wrote: the characteristic's short name ("f804") and the bytes. */
	public static final class Write {
		public final String characteristic;
		public final byte[] value;

		Write(String characteristic, byte[] value) {
			this.characteristic = characteristic;
			this.value = value;
		}

		@Override
		public String toString() {
			StringBuilder hex = new StringBuilder(characteristic).append(' ');
			for (byte b : value) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		}
	}

	/** The band's state; a new one for each application. */
	private static final class Band {
		final Handler handler = new Handler(Looper.getMainLooper());
		BluetoothDevice device;
		boolean inRange;
		boolean advertising;
		Link link;
		int cutReplies;

		/** daysAgo → {steps, exercise minutes}; day 0 is today. */
		final Map<Integer, int[]> stepDays = new TreeMap<Integer, int[]>();
		/** daysAgo → moves of each 10-minute slot from 00:00, -1 where not asleep. */
		final Map<Integer, int[]> sleepDays = new TreeMap<Integer, int[]>();

		final List<Write> writes = new ArrayList<Write>();
		String clock;
		int stepGoal;
		int stride;
		int calorieFactor;
		boolean metric;
		int bmr;
		int notificationMask = 0xFFFF;	// from the factory every alert shows
		int lastAlert;
		final Map<String, String> reminders = new HashMap<String, String>();
	}

	private static Application owner;
	private static Band band;

	private UltimoBand() {
	}

	private static synchronized Band band() {
		Application application = RuntimeEnvironment.getApplication();
		if (band == null || owner != application) {
			owner = application;
			band = new Band();
		}
		return band;
	}

	// ---- the static API for whoever runs the band ----

	/** The band starts advertising (and is found by scans) until it is connected. */
	public static void bringIntoRange() {
		Band b = band();
		b.inRange = true;
		device();
		startAdvertising();
	}

	/** The band goes away: a connection drops and scans no longer find it. */
	public static void leaveRange() {
		Band b = band();
		b.inRange = false;
		if (b.link != null) {
			shadowOf(b.link.gatt).notifyDisconnection(ADDRESS);
		}
	}

	/** A day the band counted: daysAgo 0 is today (read on f802), older days are history. */
	public static void addStepDay(int daysAgo, int steps, int exerciseMinutes) {
		band().stepDays.put(daysAgo, new int[] { steps, exerciseMinutes });
	}

	/**
	 * Sleep the band recorded: from start ("HH:mm", on the day daysAgo) one 10-minute slot per
	 * value, each the moves counted in it; slots past midnight go to the next day.
	 */
	public static void addSleep(int daysAgo, String start, int... movesPerTenMinutes) {
		Band b = band();
		String[] hm = start.split(":");
		int slot = (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) / 10;
		for (int moves : movesPerTenMinutes) {
			int day = daysAgo - slot / SLOTS;
			if (day >= 0) {
				int[] slots = b.sleepDays.get(day);
				if (slots == null) {
					slots = new int[SLOTS];
					Arrays.fill(slots, -1);
					b.sleepDays.put(day, slots);
				}
				slots[slot % SLOTS] = moves;
			}
			slot++;
		}
	}

	/** The SOS button: a notification on f800, when the phone listens to it. */
	public static void pressSos() {
		Band b = band();
		if (b.link != null) {
			notifyPhone(b.link, SOS, new byte[] { 1 });
		}
	}

	/** From now on only the first length bytes of each reply reach the phone (0: all of them). */
	public static void cutReplies(int length) {
		band().cutReplies = length;
	}

	public static boolean isConnected() {
		return band().link != null;
	}

	/** Everything the phone wrote, in order. */
	public static List<Write> getWrites() {
		return Collections.unmodifiableList(new ArrayList<Write>(band().writes));
	}

	/** The band's clock as last set, "yyyy-MM-dd HH:mm:ss", or null. */
	public static String getClock() {
		return band().clock;
	}

	public static int getStepGoal() {
		return band().stepGoal;
	}

	/** The step length the phone sent: 0.4 × height in 0.1 mm, times 0.621 for a miles user. */
	public static int getStride() {
		return band().stride;
	}

	/** Millionths of a kcal per step. */
	public static int getCalorieFactor() {
		return band().calorieFactor;
	}

	/** Basal metabolic rate in hundredths of a kcal a day; 0 when the phone sends none. */
	public static int getBmr() {
		return band().bmr;
	}

	public static boolean isMetric() {
		return band().metric;
	}

	/** Bit n set: alerts with code n are shown (1 messages, 2 calls, 3 e-mail, ... 9 WeChat). */
	public static int getNotificationMask() {
		return band().notificationMask;
	}

	/** The code of the last alert the band showed, 0 before. */
	public static int getLastAlert() {
		return band().lastAlert;
	}

	/** A reminder ("move", "water", "pill") as "HH:mm-HH:mm/every minutes" (0: off), or null. */
	public static String getReminder(String kind) {
		return band().reminders.get(kind);
	}

	// ---- the radio ----

	private static BluetoothDevice device() {
		Band b = band();
		if (b.device == null) {
			b.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
			ShadowBluetoothDevice shadow = shadowOf(b.device);
			shadow.setName(NAME);
			shadow.setGattConnectionInterceptor(UltimoBand::connectionRequested);
		}
		return b.device;
	}

	private static void startAdvertising() {
		final Band b = band();
		if (b.advertising) {
			return;
		}
		b.advertising = true;
		b.handler.post(new Runnable() {
			@Override
			public void run() {
				if (b != band || !b.inRange || b.link != null) {
					b.advertising = false;
					return;
				}
				ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
				List<BluetoothAdapter.LeScanCallback> scans;
				try {
					scans = new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks());
				} catch (ConcurrentModificationException e) {
					scans = Collections.emptyList();	// a scan is starting on its thread: next time
				}
				for (BluetoothAdapter.LeScanCallback scan : scans) {
					scan.onLeScan(b.device, -61, advertisement());
				}
				b.handler.postDelayed(this, 100);
			}
		});
	}

	/** Flags, the 16-bit service f000 and the complete local name. */
	private static byte[] advertisement() {
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[31];
		byte[] head = { 2, 0x01, 0x06, 3, 0x03, 0x00, (byte) 0xF0, (byte) (name.length + 1), 0x09 };
		System.arraycopy(head, 0, record, 0, head.length);
		System.arraycopy(name, 0, record, head.length, name.length);
		return record;
	}

	/**
	 * The phone called connectGatt (on its own thread): the band answers on the main looper once
	 * a connection's time (30 ms) has passed, as a radio does, when connectGatt has long returned.
	 */
	private static void connectionRequested(final BluetoothGatt gatt) {
		final Band b = band();
		final long due = System.nanoTime() + 30000000L;
		b.handler.post(new Runnable() {
			@Override
			public void run() {
				if (System.nanoTime() < due) {
					b.handler.postDelayed(this, 10);
					return;
				}
				if (b != band || !b.inRange || b.link != null) {
					return;					// nobody answers
				}
				ShadowBluetoothGatt shadow = shadowOf(gatt);
				Link link = new Link(b, gatt, shadow.getGattCallback());
				shadow.addDiscoverableService(link.service);
				shadow.allowCharacteristicNotification(link.service.getCharacteristic(SOS));
				shadow.allowCharacteristicNotification(link.service.getCharacteristic(HISTORY));
				shadow.setGattCallback(link);
				b.link = link;
				shadow.notifyConnection(ADDRESS);
			}
		});
	}

	/**
	 * The band's end of one connection. Robolectric's shadow calls it as the phone acts; each
	 * event reaches the phone's callback after the current one, and the band acts on what it got.
	 */
	private static final class Link extends BluetoothGattCallback {
		final Band b;
		final BluetoothGatt gatt;
		final BluetoothGattCallback phone;
		final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final Set<UUID> notifying = new HashSet<UUID>();

		Link(final Band b, BluetoothGatt gatt, BluetoothGattCallback phone) {
			this.b = b;
			this.gatt = gatt;
			this.phone = phone;
			int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
			int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			service.addCharacteristic(withClientConfig(characteristic(SOS, notify | BluetoothGattCharacteristic.PROPERTY_READ)));
			service.addCharacteristic(characteristic(CLOCK_AND_USER, write));
			service.addCharacteristic(new BluetoothGattCharacteristic(TODAY, BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ) {
				@Override
				public byte[] getValue() {
					return cut(b, today(b));	// read from the band's counters when read
				}
			});
			service.addCharacteristic(withClientConfig(characteristic(HISTORY, write | notify)));
			service.addCharacteristic(characteristic(SETTINGS, write));
		}

		private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
			return new BluetoothGattCharacteristic(uuid, properties,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		}

		private static BluetoothGattCharacteristic withClientConfig(BluetoothGattCharacteristic characteristic) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			return characteristic;
		}

		private void deliver(Runnable event) {
			b.handler.post(event);
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && b.link == this) {
				b.link = null;
				if (b.inRange) {
					startAdvertising();
				}
			}
			deliver(() -> phone.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			deliver(() -> phone.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value,
				final int status) {
			deliver(() -> phone.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			final byte[] value = c.getValue().clone();
			deliver(() -> phone.onCharacteristicWrite(g, c, status));
			deliver(() -> received(this, c.getUuid(), value));
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			if (CLIENT_CONFIG.equals(d.getUuid())) {
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					notifying.add(d.getCharacteristic().getUuid());
				} else {
					notifying.remove(d.getCharacteristic().getUuid());
				}
			}
			deliver(() -> phone.onDescriptorWrite(g, d, status));
		}
	}

	/** A notification, when the phone enabled them on that characteristic, after the current event. */
	private static void notifyPhone(final Link link, final UUID uuid, byte[] value) {
		if (!link.notifying.contains(uuid)) {
			return;
		}
		final byte[] sent = cut(link.b, value);
		link.deliver(() -> {
			if (link.b.link == link) {
				BluetoothGattCharacteristic c = link.service.getCharacteristic(uuid);
				c.setValue(sent);
				link.phone.onCharacteristicChanged(link.gatt, c, sent);
			}
		});
	}

	private static byte[] cut(Band b, byte[] reply) {
		return b.cutReplies > 0 && reply.length > b.cutReplies ? Arrays.copyOf(reply, b.cutReplies) : reply;
	}

	// ---- the firmware: what the band does with each write ----

	static void received(Link link, UUID characteristic, byte[] v) {
		Band b = link.b;
		if (b.link != link) {
			return;
		}
		b.writes.add(new Write(characteristic.toString().substring(4, 8), v));
		if (characteristic.equals(CLOCK_AND_USER) && v.length >= 19) {
			b.clock = String.format("%04d-%02d-%02d %02d:%02d:%02d", 2015 + u8(v, 3), u8(v, 4) + 1, u8(v, 5) + 1,
					u8(v, 0), u8(v, 1), u8(v, 2));
			b.stepGoal = le(v, 6, 3) & 0x7FFFFF;
			b.stride = le(v, 9, 2);
			b.calorieFactor = le(v, 11, 4) & 0x7FFFFFFF;
			b.metric = (v[14] & 0x80) != 0;
			b.bmr = le(v, 15, 3);
		} else if (characteristic.equals(HISTORY) && v.length == 1) {
			notifyPhone(link, HISTORY, stepDay(b, u8(v, 0)));
		} else if (characteristic.equals(HISTORY) && v.length >= 2 && (v[0] & 0x80) != 0) {
			notifyPhone(link, HISTORY, sleepReply(b, v[0] & 0x7F, u8(v, 1)));
		} else if (characteristic.equals(SETTINGS) && v.length >= 2) {
			switch (u8(v, 0)) {
			case 0x03:		// notification categories: bit n of the two bytes shows alerts of code n
				b.notificationMask = le(v, 1, 2);
				break;
			case 0x04:
				if ((b.notificationMask >> u8(v, 1) & 1) != 0) {
					b.lastAlert = u8(v, 1);
				}
				break;
			case 0x05:
			case 0x06:
			case 0x07:
				if (v.length >= 7) {
					String kind = u8(v, 0) == 0x05 ? "water" : u8(v, 0) == 0x06 ? "pill" : "move";
					b.reminders.put(kind, String.format("%02d:%02d-%02d:%02d/%d", u8(v, 1), u8(v, 2), u8(v, 3),
							u8(v, 4), le(v, 5, 2)));
				}
				break;
			default:		// 0x01 menu, 0xDE shipping mode: nothing the phone reads back
				break;
			}
		}
	}

	/** f802: today's steps (3 bytes), exercise minutes (2), days of step history, days of sleep (today too). */
	private static byte[] today(Band b) {
		int[] day = b.stepDays.containsKey(0) ? b.stepDays.get(0) : new int[2];
		int historyDays = 0;
		for (int daysAgo : b.stepDays.keySet()) {
			historyDays = Math.max(historyDays, daysAgo);
		}
		int sleepDays = 0;
		for (int daysAgo : b.sleepDays.keySet()) {
			sleepDays = Math.max(sleepDays, daysAgo + 1);
		}
		byte[] value = new byte[7];
		put(value, 0, 3, day[0]);
		put(value, 3, 2, day[1]);
		value[5] = (byte) Math.min(historyDays, 255);
		value[6] = (byte) Math.min(sleepDays, 255);
		return value;
	}

	/**
	 * The reply to a step history request for day n (n + 1 days ago): n, steps (3 bytes), exercise
	 * minutes (2), step goal (3), stride (2), calorie factor (3, its top bit set for km), BMR (3),
	 * the settings being the band's current ones.
	 */
	private static byte[] stepDay(Band b, int n) {
		int[] day = b.stepDays.containsKey(n + 1) ? b.stepDays.get(n + 1) : new int[2];
		byte[] value = new byte[17];
		value[0] = (byte) (n & 0x7F);
		put(value, 1, 3, day[0]);
		put(value, 4, 2, day[1]);
		put(value, 6, 3, b.stepGoal);
		put(value, 9, 2, b.stride);
		put(value, 11, 3, b.calorieFactor & 0x7FFFFF);
		if (b.metric) {
			value[13] |= (byte) 0x80;
		}
		put(value, 14, 3, b.bmr);
		return value;
	}

	/**
	 * The reply to a sleep request for day d (d days ago), slot index i: 0x80 | d, i, and from slot
	 * i up to nine slots of two bytes (moves, 0x80 when asleep; 0, 0 when not); the reply at index 0
	 * starts the day and has two reserved bytes before its slots.
	 */
	private static byte[] sleepReply(Band b, int d, int i) {
		int[] slots = b.sleepDays.get(d);
		int count = Math.max(0, Math.min(SLOTS_PER_REPLY, SLOTS - i));
		int head = i == 0 ? 4 : 2;
		byte[] value = new byte[head + 2 * count];
		value[0] = (byte) (0x80 | d);
		value[1] = (byte) i;
		for (int k = 0; k < count; k++) {
			if (slots != null && slots[i + k] >= 0) {
				value[head + 2 * k] = (byte) Math.min(slots[i + k], 254);
				value[head + 2 * k + 1] = (byte) 0x80;
			}
		}
		return value;
	}

	private static int u8(byte[] v, int at) {
		return v[at] & 0xFF;
	}

	private static int le(byte[] v, int at, int length) {
		int n = 0;
		for (int k = length - 1; k >= 0; k--) {
			n = (n << 8) | u8(v, at + k);
		}
		return n;
	}

	private static void put(byte[] v, int at, int length, int n) {
		for (int k = 0; k < length; k++) {
			v[at + k] = (byte) (n >> (8 * k));
		}
	}

	static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}
}
