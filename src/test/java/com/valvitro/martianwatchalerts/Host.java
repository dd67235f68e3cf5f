package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the Android system for the tests, as the device would: runs the services the app starts
 * and stops, hands SpwatchService's binder to every bind while it runs (binds without
 * BIND_AUTO_CREATE wait for it), and plays the paired watch with Robolectric's Bluetooth shadows.
 */
class Host {
	static final String WATCH_ADDRESS = "00:11:22:33:44:55";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, keyed by class name, as the system keeps.
	 */
	final Map<String, Service> running = new HashMap<String, Service>();
	/** Every intent a service was started with, in order. */
	final List<Intent> started = new ArrayList<Intent>();
	/** The start id each running service was last started with. */
	private final Map<String, Integer> startIds = new HashMap<String, Integer>();
	private int lastStartId = 0;
	final List<DataSource> played = new ArrayList<DataSource>();
	/**
	 * Connections that got SpwatchService's binder, compared by identity, so two binds are never
	 * merged by equals. It is cleared when that service stops, so the next instance is delivered
	 * again.
	 */
	private final Set<ServiceConnection> delivered = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	private final ComponentName link;
	BluetoothDevice watch;
	/** The tab screen open() opened, to pause and resume it as the user leaves and comes back. */
	ActivityController<? extends Activity> screen;

	Host() {
		// LocalBroadcastManager keeps one instance for the process; each test has a new app.
		try {
			// A private field of the support library; if it is renamed, every test fails here with
			// an AssertionError.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		link = new ComponentName(app, SpwatchService.class);
		// Robolectric then connects no bind to it itself; deliverBinds hands the binder over, and
		// only while SpwatchService runs.
		shadowOf(app).declareComponentUnbindable(link);
		// The device's media player plays whatever it is given (short); what it played is kept,
		// files by path or Uri and the app's raw sounds by their offset in the package.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played.add(source);
				// Every source lasts 100 ms and prepares at once.
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				// A file descriptor has no path, so it is named by its offset; sound() builds the
				// same name so that entries in played compare equal.
				return "offset:" + offset;
			}
		});
		// No test reaches a weather server unless it points the app at the stand-in.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("weather", false).commit();
	}

	/** A bonded device named "Martian Watch", Bluetooth on. */
	Host pairWatch() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		watch = ShadowBluetoothDevice.newInstance(WATCH_ADDRESS);
		shadowOf(watch).setName("Martian Watch");
		shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		return this;
	}

	SpwatchService link() {
		return (SpwatchService) running.get(SpwatchService.class.getName());
	}

	BluetoothSocket socket() {
		return link().mConnectThread.getSocket();
	}

	/**
	 * Runs stopped, then started services and pending binds until nothing more happens (the app
	 * stops a service before it starts it again, as Home's Connect does). A service that stopped
	 * itself after its last start ends, as the system ends it.
	 */
	void run() {
		boolean busy = true;
		while (busy) {
			// Runs posted work first, so the starts and stops it makes are queued before they are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			// Stops are taken before starts, so a stop followed by a start gives a new instance.
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				stop(intent.getComponent().getClassName());
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			// Copied because stop() removes from running.
			for (Map.Entry<String, Service> service : new ArrayList<Map.Entry<String, Service>>(running.entrySet())) {
				ShadowService shadow = shadowOf(service.getValue());
				// An IntentService's worker stops it by its start id, which the shadow writes after
				// the flag: read as 0 there, it is not written yet.
				int stopId = shadow.getStopSelfId();
				// stopSelf(id) ends the service only for its latest start id. A plain stopSelf()
				// reads 0, but an IntentService's 0 means the id is not written yet, so it keeps
				// running for now.
				if (shadow.isStoppedBySelf() && (stopId == startIds.get(service.getKey())
						|| (stopId == 0 && !(service.getValue() instanceof IntentService)))) {
					stop(service.getKey());
					busy = true;
				}
			}
			// A delivered bind counts as activity, since onServiceConnected may start or post more
			// work.
			busy |= deliverBinds();
		}
	}

	/** Runs the host until the condition holds (the link's threads run on their own). */
	void runUntil(Callable<Boolean> condition) throws Exception {
		// 2000 rounds with a 10 ms sleep each: about 20 seconds plus run time before failing.
		for (int i = 0; i < 2000; i++) {
			run();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/** What a content provider of the phone answers to a query. */
	interface Rows {
		Cursor query(Uri uri, String[] projection);
	}

	/** Installs a content provider of the phone (contacts, calendar) that answers with these rows. */
	void provider(String authority, final Rows rows) {
		ContentProvider provider = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			// Selection, arguments and sort order are ignored; the Rows answer decides everything.
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return rows.query(uri, projection);
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		// Gives the provider a context; the registration makes the test resolver route this
		// authority to it.
		provider.attachInfo(app, info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	/** The phone's contacts: one person with this number. */
	void contact(final String number, final String name) {
		provider(ContactsContract.AUTHORITY, new Rows() {
			public Cursor query(Uri uri, String[] projection) {
				MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
				// The last path segment is the number looked up; compare tolerates formatting
				// differences, and any other number gets an empty cursor.
				if (PhoneNumberUtils.compare(uri.getLastPathSegment(), number)) cursor.addRow(new Object[] { name });
				return cursor;
			}
		});
	}

	/** Fires the repeating alarm set for this service, as the alarm clock does. */
	void fire(Class<?> service) throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent found = null;
		// If several alarms are set for the service, the last one listed is fired.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
				found = alarm.operation;
		assertNotNull(service.getSimpleName() + " scheduled", found);
		found.send();
		// Lets the started service handle the alarm's intent.
		run();
	}

	/** Opens the app from its launcher with this firmware known and the welcome screen done. */
	Activity open(float firmware) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("firmware_version", firmware)
				.putBoolean("welcome_done", true).commit();
		Intent next = StartTest.launch(app);
		// Builds whichever activity the launch intent names, with that intent.
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup();
		Activity tabs = screen.get();
		// Home refreshes the status one second after it opens.
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(app).contains("connection_status");
			}
		});
		return tabs;
	}

	/** Opens the app, taps Home's Connect and waits for the link and the sync after it. */
	Activity openConnected(float firmware) throws Exception {
		Activity tabs = open(firmware);
		tabs.findViewById(R.id.connectButton).performClick();
		// frames() drops everything written up to now, so the test's awaits see only frames
		// written after this call.
		connected();
		frames();
		return tabs;
	}

	/** Lets the app's delayed work (handlers on the main thread) run. */
	void later(int seconds) {
		// Moves the main looper's clock on, running the handlers that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		run();
	}

	/** Waits until the link is up. */
	void connected() throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return link() != null && link().isConnected();
			}
		});
		// From here the app's writes are read into received.
		drain(socket());
	}

	/**
	 * Ends the app's services, as the system does when the process goes, and lets their
	 * one-second timers lapse so that none fires into the next test.
	 */
	void close() throws InterruptedException {
		for (String name : new ArrayList<String>(running.keySet())) stop(name);
		// Longer than one second, so that the services' timers lapse before the next test.
		Thread.sleep(1200);
		// Clears the file-descriptor transform set in the constructor.
		DataSource.reset();
	}

	/** The app's raw sound as the media player gets it. */
	DataSource sound(int raw) {
		// Same "offset:" form as the transform, so it equals what played holds.
		return DataSource.toDataSource("offset:" + app.getResources().openRawResourceFd(raw).getStartOffset());
	}

	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = running.get(name);
		// The service is created only on its first start; later starts reuse the instance and call
		// onStartCommand again.
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, service);
		}
		started.add(intent);
		// Ids increase across all services, so a stopSelf(id) from an older start never matches.
		startIds.put(name, ++lastStartId);
		service.onStartCommand(intent, 0, lastStartId);
	}

	private void stop(String name) {
		Service service = running.remove(name);
		if (service == null) return;
		// onDestroy runs before the unbinding, as it does on the device.
		service.onDestroy();
		// What the service left bound the system unbinds: no callback reaches it any more.
		for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections()))
			if (ownedBy(connection, service)) app.unbindService(connection);
		if (service instanceof SpwatchService) {
			// Every connection that got this instance's binder is told it is gone.
			for (ServiceConnection connection : delivered) connection.onServiceDisconnected(link);
			delivered.clear();
		}
	}

	/** True when the connection is an inner object of this service. */
	private static boolean ownedBy(ServiceConnection connection, Service service) {
		for (Field field : connection.getClass().getDeclaredFields()) {
			// this$ fields hold the enclosing instance of an inner or anonymous class; a
			// connection with none is owned by no service.
			if (!field.getName().startsWith("this$")) continue;
			field.setAccessible(true);
			try {
				if (field.get(connection) == service) return true;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}

	private boolean deliverBinds() {
		SpwatchService service = link();
		if (service == null) return false;
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		// Bound minus unbound leaves the binds still live.
		bound.removeAll(shadowOf(app).getUnboundServiceConnections());
		boolean any = false;
		for (ServiceConnection connection : bound) {
			// add is true only the first time, so each connection is connected once per
			// SpwatchService instance.
			if (delivered.add(connection)) {
				connection.onServiceConnected(link, service.onBind(null));
				any = true;
			}
		}
		return any;
	}

	/** The frames the app wrote to the watch since the last call, as {command, payload...}. */
	List<int[]> frames() throws IOException {
		// Frames read earlier by await and not taken come first, keeping the order of writing.
		List<int[]> frames = new ArrayList<int[]>(unread);
		unread.clear();
		frames.addAll(read());
		return frames;
	}

	private List<int[]> read() throws IOException {
		settle();
		List<int[]> frames = new ArrayList<int[]>();
		synchronized (received) {
			byte[] b = received.toByteArray();
			int i = parsed;
			// A frame is a command byte, a two-byte big-endian length, then the payload; for
			// example, 3C 00 01 05 becomes {0x3C, 5}. A partial frame stays unread until the rest
			// arrives, and parsed points at its start.
			while (i + 3 <= b.length) {
				int length = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
				if (i + 3 + length > b.length) break;
				int[] frame = new int[length + 1];
				frame[0] = b[i] & 0xff;
				for (int k = 0; k < length; k++) frame[k + 1] = b[i + 3 + k] & 0xff;
				frames.add(frame);
				i += 3 + length;
			}
			parsed = i;
		}
		return frames;
	}

	/** Everything the app wrote to the socket since the last read, framed or not. */
	byte[] raw() throws IOException {
		settle();
		synchronized (received) {
			byte[] b = received.toByteArray();
			byte[] rest = Arrays.copyOfRange(b, parsed, b.length);
			// Marks all bytes read, including a partial frame, so read() starts after them.
			parsed = b.length;
			return rest;
		}
	}

	/** Bytes the watch has received, read off the socket as they come, as the watch does. */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int parsed = 0;
	private BluetoothSocket drained;
	private InputStream drainedSink;
	private Thread drainer;

	/** Waits until the watch has taken all the app wrote so far. */
	private void settle() throws IOException {
		// Before any link there is no reader to wait for.
		if (drainer == null) return;
		try {
			while (drainedSink.available() > 0 || drainer.getState() == Thread.State.RUNNABLE) Thread.sleep(1);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void drain(BluetoothSocket socket) {
		// Each socket gets one reader; a new socket after a reconnect gets its own.
		if (socket == drained) return;
		drained = socket;
		final InputStream sink = shadowOf(socket).getOutputStreamSink();
		drainedSink = sink;
		Thread watch = new Thread("watch") {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					// Ends when the stream ends (read returns -1) or the socket closes.
					for (int n; (n = sink.read(buffer)) > 0; ) {
						synchronized (received) {
							received.write(buffer, 0, n);
						}
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		};
		// Daemon, so a reader blocked on a socket does not keep the JVM alive.
		watch.setDaemon(true);
		watch.start();
		drainer = watch;
	}

	/** Frames read by await and not yet taken by it. */
	private final List<int[]> unread = new ArrayList<int[]>();

	/**
	 * Waits for the app to write a frame with this command; returns the last one written. Frames
	 * of other commands stay for later awaits.
	 */
	int[] await(final int command) throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() throws IOException {
				unread.addAll(read());
				return last(unread, command) != null;
			}
		});
		int[] found = last(unread, command);
		// Every frame of this command is removed, earlier ones too, so the next await of it waits
		// for a new write.
		for (int i = unread.size() - 1; i >= 0; i--) if (unread.get(i)[0] == command) unread.remove(i);
		return found;
	}

	/** Waits for the app to write exactly this frame. */
	void awaitFrame(final int... frame) throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() throws IOException {
				// frames() takes every frame read, so frames that do not match are gone for later
				// awaits.
				for (int[] sent : frames()) if (Arrays.equals(sent, frame)) return true;
				return false;
			}
		});
	}

	/** The last frame written with this command, or null. */
	int[] last(List<int[]> frames, int command) {
		int[] found = null;
		// The last match wins.
		for (int[] frame : frames) if (frame[0] == command) found = frame;
		return found;
	}

	/** Sends a frame from the watch to the app and lets the app handle it. */
	void fromWatch(int command, int... payload) throws IOException {
		byte[] frame = new byte[payload.length + 3];
		frame[0] = (byte) command;
		// The length is big-endian and payload values keep their low 8 bits only; for example,
		// command 76 with {4, 0} gives 4C 00 02 04 00.
		frame[1] = (byte) (payload.length >> 8);
		frame[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) frame[i + 3] = (byte) payload[i];
		shadowOf(socket()).getInputStreamFeeder().write(frame);
		shadowOf(socket()).getInputStreamFeeder().flush();
		// The link's reader takes the frame, then hands it to the main thread.
		try {
			while (socket().getInputStream().available() > 0) Thread.sleep(5);
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// Handles that post on the main thread.
		run();
	}
}
