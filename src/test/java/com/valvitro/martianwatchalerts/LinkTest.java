package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.concurrent.Callable;

/** Jobs 3 and 15 through SpwatchService: connect, a Home action on the socket, disconnect, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTest {

	private Activity tabs;

	/**
	 * The status text Home last set. (Robolectric's ViewAnimator shadow counts the shown child on
	 * its own, so the child TextSwitcher.setText wrote is its next view.)
	 */
	private String status() {
		return ((TextView) ((TextSwitcher) tabs.findViewById(R.id.connectionIndicator)).getNextView()).getText().toString();
	}

	@Before
	public void setUp() throws Exception {
		tabs = host.open(2.0f);
	}

	private void connect() throws Exception {
		tabs.findViewById(R.id.connectButton).performClick();
		host.connected();
	}

	@Test
	public void connectShowsConnectedAndFindWatchReachesTheSocket() throws Exception {
		connect();
		host.run();
		assertEquals("Connected", status());
		assertFalse(tabs.findViewById(R.id.connectButton).isEnabled());
		// The address kept here is the one an ACL_CONNECTED broadcast for the stored watch
		// reconnects to.
		assertEquals(Host.WATCH_ADDRESS, host.app.getSharedPreferences("silverplus.prefs", 0).getString("last_bda", null));
		host.frames();
		tabs.findViewById(R.id.findWatchButton).performClick();
		host.run();
		// Find watch is a frame of the single byte 0x38.
		assertArrayEquals(new int[] { 0x38 }, host.last(host.frames(), 0x38));
	}

	@Test
	public void disconnectShowsDisconnectedAndClosesTheSocket() throws Exception {
		connect();
		// Kept before disconnecting, because link() is null afterwards.
		BluetoothSocket socket = host.socket();
		tabs.findViewById(R.id.disconnectButton).performClick();
		host.run();
		assertEquals("Disconnected", status());
		assertNull(host.link());
		assertFalse(socket.isConnected());
		// The default is null, so a missing key fails rather than passing.
		assertEquals("Disconnected", PreferenceManager.getDefaultSharedPreferences(host.app).getString("connection_status", null));
	}

	@Test
	public void bluetoothOffShowsDisconnectedAndUnpairingStopsTheLink() throws Exception {
		connect();
		// Bluetooth goes off: the socket closes, then the adapter tells the app.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		shadowOf(host.socket()).getInputStreamFeeder().close();
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		// Runs the queued receivers before the started service is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConnectionStatusService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		// The status changes only after the service has run, so the test waits for it.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Disconnected".equals(status());
			}
		});

		// Unpairing the watch (BOND_NONE) stops the link and turns the spwatch_service setting
		// off.
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, host.watch)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
		host.run();
		assertNull(host.link());
		// Defaults to true, so the assertion fails if the key was never written.
		assertFalse(host.app.getSharedPreferences("receiver_preferences", 0).getBoolean("spwatch_service", true));
	}

	@Test
	public void aclConnectedOfTheStoredWatchReconnectsWithoutAnAddress() throws Exception {
		connect();
		// The watch goes out of range: the link drops.
		BluetoothSocket dropped = host.socket();
		shadowOf(dropped).getInputStreamFeeder().close();
		// Waits until the read on the closed stream has ended the link.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !host.link().isConnected();
			}
		});
		assertEquals("Disconnected", status());
		// The shadow keeps one socket; on a device the next connection has a new one.
		ShadowBluetoothDevice.reset();
		Intent acl = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, host.watch);
		host.app.sendBroadcast(acl);
		host.run();
		host.later(3);
		host.connected();
		assertEquals("Connected", status());
		// Compared by identity: the reconnect must have opened a new socket, not reused the
		// dropped one.
		assertFalse(dropped == host.socket());
	}
}
