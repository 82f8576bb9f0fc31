/*
 * Keeps Bluetooth LE connections to two kinds of peripheral, type bit 1 and type bit 2 (logged as
 * portal and gamepad), using static state shared by callers, two worker threads and the Bluetooth
 * callbacks. Callers set bits in _scanDeviceType, and the scan thread turns them into rotating
 * one-second LE scans. Each scan hit that passes the duplicate and favorite-address checks becomes
 * a ConnectJob in _connectionQueue. The connect thread takes jobs one at a time and calls
 * connectGatt, after which GattCallback adds or removes a BleGatt in _connectedGatts and forwards
 * later events to it. initialize must run first because it creates every collection and the lock,
 * and shutdown sets them back to null.
 */
package com.torvozo.rangers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.activision.skylanders.trapteam.TfbNativeActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BleManager {
	
	/**
	 * Devices already seen in the current scan window; every stopScanning call clears it so that a
	 * device is reconsidered in the next window. The scan thread clears it while the scan callbacks
	 * add to it on the Bluetooth thread, so the list is synchronized.
	 */
	static List<BluetoothDevice> _discoveredDevices;
	/**
	 * Devices with a queued or started connection; an entry leaves only when GattCallback sees its
	 * connection state change, or on a bulk clear.
	 */
	static ArrayList<BluetoothDevice> _connectingDevices;
	/**
	 * Pending connection jobs, bounded at eight by initialize, filled by the scan callbacks and
	 * drained by the connect thread.
	 */
	static ArrayBlockingQueue<ConnectJob> _connectionQueue;
	/**
	 * BleGatt wrappers for connected peripherals, matched to framework callbacks by the identity
	 * of their BluetoothGatt.
	 */
	static ArrayList<BleGatt> _connectedGatts;
	
	/**
	 * Optional required address per int key; when one is present, ScanCallback queues only a
	 * device whose address string equals it.
	 */
	static Hashtable<Integer,String> _favoriteAddress;
	/**
	 * Bit mask of requested device types, bit 1 and bit 2; zero makes the scan thread stop any
	 * active scan.
	 */
	static AtomicInteger _scanDeviceType;
	/**
	 * While true, the scan thread stops scanning and loops every second instead of every 100 ms.
	 */
	static AtomicBoolean _suspend;
	/**
	 * Single permit held by startScanning, stopScanning and onConnectionStateChange, so a scan
	 * start or stop never overlaps connection bookkeeping.
	 */
	static Semaphore _scanLock;
	static boolean _threadsRunning;
	static Thread _scanThread;
	static Thread _connectThread;
	static boolean _verbose;
	
	/**
	 * One scan callback and one GATT callback per device type, so each event carries its type
	 * without a lookup.
	 */
	private static final ScanCallback _portalScanCallback = new ScanCallback(BleGatt.kDeviceTypePortal);
	private static final ScanCallback _gamepadScanCallback = new ScanCallback(BleGatt.kDeviceTypeGamepad);
	private static final GattCallback _portalGattCallback = new GattCallback(BleGatt.kDeviceTypePortal);
	private static final GattCallback _gamepadGattCallback = new GattCallback(BleGatt.kDeviceTypeGamepad);
	
	private static final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (_verbose) {
					Log.v("BleManager", "BluetoothAdapter state changed");
				}
				
				// A missing extra yields ERROR, which matches neither branch and is ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_TURNING_OFF) {
					if (_verbose) {
						Log.v("BleManager", "BluetoothAdapter turning off");
					}
					
					// The threads are joined first so that neither worker touches the lists while
					// they are emptied; each BleGatt then drops its characteristic and gatt
					// references.
					stopThreads();
					_connectingDevices.clear();
					_connectionQueue.clear();
					// A copy is walked, since the disconnection callbacks remove entries on their own thread.
					for (BleGatt g : new ArrayList<BleGatt>(_connectedGatts)) {
						g.assignCharacteristic(null);
						g.assignGatt(null);
					}
					_connectedGatts.clear();
				}
				else if (state == BluetoothAdapter.STATE_ON) {
					if (_verbose) {
						Log.v("BleManager", "BluetoothAdapter turning on");
					}
					
					// startThreads does nothing if the workers were never stopped.
					startThreads();
				}
			}
		}
	};

	public static void clearFavoriteForDevice(int deviceType) {
		_favoriteAddress.remove(deviceType);
	}

	// This disconnects from all peripherals and stops scanning.
	public static void disconnect() {
		// Clearing the mask makes the scan thread stop scanning on its next pass. Removal from
		// _connectedGatts happens later, in onConnectionStateChange, when the disconnected state
		// arrives.
		_scanDeviceType.set(0);			
		_connectingDevices.clear();
		_connectionQueue.clear();
		// A copy is walked, since the callbacks remove entries from the list on their own thread.
		for (BleGatt g : new ArrayList<BleGatt>(_connectedGatts)) {
			g.disconnect();
		}
	}
	
	// This asks the user to enable Bluetooth if it is not enabled yet.
	public static void enableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing default adapter also leads to the enable request; the result returns to the
		// activity under the given request code, whose sign bit is masked off because a negative
		// code asks for no result.
		if ((adapter == null) || !adapter.isEnabled()) {
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			TfbNativeActivity activity = TfbNativeActivity.getInstance();
			activity.startActivityForResult(i, 0xABBAF00D & 0x7FFFFFFF);
		}
	}
	
	private static BleGatt findBleGatt(BluetoothGatt gatt) {
		// Comparison is by reference, so only the exact BluetoothGatt object returned by
		// connectGatt matches.
		for (BleGatt bleGatt : _connectedGatts) {
			if (bleGatt.getGatt() == gatt)
				return bleGatt;
		}
		return null;
	}

	// This initializes BLE functionality. It should be called early, like when the activity is created.
	public static void initialize() {
		_discoveredDevices = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
		_connectingDevices = new ArrayList<BluetoothDevice>();
		// ScanCallback offers jobs to this queue, which refuses them while eight jobs are waiting.
		_connectionQueue = new ArrayBlockingQueue<ConnectJob>(8);
		_connectedGatts = new ArrayList<BleGatt>();
		_favoriteAddress = new Hashtable<Integer,String>();
		_scanDeviceType = new AtomicInteger(0);
		_suspend = new AtomicBoolean(false);
		_scanLock = new Semaphore(1);
		_threadsRunning = false;
		_verbose = false;

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    TfbNativeActivity.getInstance().registerReceiver(_broadcastReceiver, filter);
	    
	    startThreads();
	}
	
	// Parse incoming BLE advertisement packets to find the 16-bit and 128-bit service UUIDs.
	private static List<UUID> parseUUIDs(byte[] advertisedData) {
		List<UUID> uuids = new ArrayList<UUID>();
		int offset = 0;
		
		// Advertising data is a run of structures, each made of a length byte counting the type
		// byte plus the data, then the type, then the data. By the Bluetooth standard, types 0x02
		// and 0x03 carry 16-bit service UUIDs and 0x06 and 0x07 carry 128-bit ones; other types
		// are skipped.
		while (offset < (advertisedData.length - 2)) {
			int len = advertisedData[offset++];
			// A zero length marks the padding after the last structure.
			if (len == 0)
				break;
			
			int type = advertisedData[offset++];
			switch (type) {
				case 0x02:
				case 0x03:
					// Each pass takes two bytes, low byte first, and expands them into the base
					// UUID. For example, 0x0F then 0x18 give 0000180f-0000-1000-8000-00805f9b34fb;
					// a structure of length 5 holds two such UUIDs, and the loop ends when len
					// reaches 1.
					while (len > 1) {
						int uuid16 = advertisedData[offset++] & 0xFF;
						uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
						len -= 2;
						uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
					}
					break;
					
				case 0x06:
				case 0x07:
					// len still counts the type byte, so a structure of length 17 yields one
					// 128-bit UUID and leaves len at 1.
					while (len >= 16) {
						try {
							// Wrap the advertised bits and order them.
							ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
							// With little-endian order the first long read is the low half of the
							// UUID and the second long is the high half.
							long leastSignificantBits = buffer.getLong();
							long mostSignificantBits = buffer.getLong();
							uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
						}
						catch (IndexOutOfBoundsException e) {
							Log.e("BleManager", e.toString());
							continue;
						}
						finally {
							// Move the offset to read the next uuid.
							offset += 15;
							len -= 16;
						}
					}
					break;
					
				default:
					// Skips the data of an unhandled structure, which is len minus the type byte.
					offset += (len - 1);
					break;
			}
		}

		return uuids;
	}
	
	public static void resume() {
		_suspend.set(false);
	}
	
	public static void setFavoriteForDevice(int deviceType, String address) {
		_favoriteAddress.put(deviceType, address);
	}
	
	public static void setVerbose(boolean verbose) {
		_verbose = verbose;
	}

	// This simply stops all BLE functionality. Normally, this would be done when the activity is destroyed.
	public static void shutdown() {
		TfbNativeActivity activity = TfbNativeActivity.getInstance();
	    activity.unregisterReceiver(_broadcastReceiver);
	    stopThreads();
	    // Every shared collection and the lock are now null, so initialize must run again before
	    // any other call.
	    _scanLock = null;
		_discoveredDevices = null;
		_connectingDevices = null;
		_connectionQueue = null;
		_connectedGatts = null;
		_favoriteAddress = null;
	}
	
	// This requests everything to start scanning for some kind of device.
	public static void startScanningForDevice(int deviceMask) {
		startScanningForDevice(deviceMask, null);
	}
	
	// This requests everything to start scanning for some kind of device. If an address is provided,
	// then this will only connect to devices with that specific physical address.
	public static void startScanningForDevice(int deviceMask, String address) {
		if (address != null) {
			if (_verbose) {
				Log.v("BleManager", String.format("Requesting scan for device %s", address));
			}
			// The address is stored under each type in the mask, 1 or 2, as ScanCallback looks it up.
			if ((deviceMask & BleGatt.kDeviceTypePortal) != 0)
				_favoriteAddress.put(BleGatt.kDeviceTypePortal, address);
			if ((deviceMask & BleGatt.kDeviceTypeGamepad) != 0)
				_favoriteAddress.put(BleGatt.kDeviceTypeGamepad, address);
		}
		// Adds to the bits already requested; for example, a mask of 1 with deviceMask 2 becomes
		// 3, and type 2 joins the scan rotation.
		_scanDeviceType.set(_scanDeviceType.get() | deviceMask);
	}

	// This starts the scanning thread and the connection thread.
	static private void startThreads() {
		if (!_threadsRunning) {
			if (_verbose) {
				Log.v("BleManager", "Starting threads...");
			}
			
			// Each worker's _running flag is made before it starts, so stopThreads can stop a
			// worker that has not run yet.
			ScanThread._running = new AtomicBoolean(true);
			_scanThread = new Thread(new ScanThread());
			_scanThread.setName("BleManagerScanThread");
			_scanThread.start();
			
			ConnectThread._running = new AtomicBoolean(true);
			_connectThread = new Thread(new ConnectThread());
			_connectThread.setName("BleManagerConnectThread");
			_connectThread.start();
			
			if (_verbose) {
				Log.v("BleManager", "Threads started.");
			}
			
			_threadsRunning = true;
		}
	}

	// This requests everything to stop scanning for some kind of device.
	public static void stopScanningForDevice(int deviceMask) {
		if ((deviceMask & BleGatt.kDeviceTypePortal) != 0)
			_favoriteAddress.remove(BleGatt.kDeviceTypePortal);
		if ((deviceMask & BleGatt.kDeviceTypeGamepad) != 0)
			_favoriteAddress.remove(BleGatt.kDeviceTypeGamepad);
		// Clears bits only; for example, mask 3 with deviceMask 1 becomes 2.
		_scanDeviceType.set(_scanDeviceType.get() & ~deviceMask);
	}

	// This stops the scanning thread and the connection thread.
	static private void stopThreads() {
		if (_threadsRunning) {
			if (_verbose) {
				Log.v("BleManager", "Stopping threads...");
			}
			
			// The connect thread notices the flag within its 500 ms poll, or after up to two more
			// seconds if it is pausing after a job. The scan thread notices within one 100 ms or
			// one-second sleep.
			ConnectThread._running.set(false);
			try {
				_connectThread.join();
			}
			catch (Exception e) { }
			_connectThread = null;
			
			ScanThread._running.set(false);
			try {
				_scanThread.join();
			}
			catch (Exception e) { }
			_scanThread = null;
			
			if (_verbose) {
				Log.v("BleManager", "Threads stopped.");
			}
			
			_threadsRunning = false;
		}
	}
	
	// This pauses scanning temporarily.
	public static void suspend() {
		_suspend.set(true);
	}

	// Interface for LE scans. Once a device is found, we either check if we want to connect to it
	// or not. If we do, then add it to the connection queue to initiate a connection.
	private static class ScanCallback implements BluetoothAdapter.LeScanCallback {
		/**
		 * Set to 1 or 2 by the two static instances; it selects the favorite key and the
		 * ConnectJob type.
		 */
		private int _deviceType = 0;
		public ScanCallback(int deviceType) {
			_deviceType = deviceType;
		}
		
		boolean isAlreadyDiscovered(BluetoothDevice device) {
			// A device counts as known if it was seen in this window, is already connecting or is
			// still queued, so one advertiser has at most one job at a time.
			if (_discoveredDevices.contains(device))
				return true;
			if (_connectingDevices.contains(device))
				return true;
			
			for(ConnectJob c : _connectionQueue) {
				if (c._device.equals(device))
					return true;
			}
			
			return false;
		}
		
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (_verbose) {
				// UUIDs are parsed only for logging; acceptance does not depend on them, since the
				// scan itself was filtered by service UUID.
				List<UUID> uuids = BleManager.parseUUIDs(scanRecord);
				for (int i = 0; i < uuids.size(); i++) {
					Log.v("BleManager", String.format("onLeScan(%d) %s with UUID %s", _deviceType, device.getName(), uuids.get(i)));
				}
			}
			
			// Skip devices we already found and are trying to process.
			if (isAlreadyDiscovered(device))
				return;

			// Mark if we've already seen this device once.
			_discoveredDevices.add(device);
			
			// If we have identified a favorite address, we will only try to connect to them.
			String favoriteAddress = _favoriteAddress.get(_deviceType);
			// With no favorite stored for this type, every new device is accepted.
			boolean isFavoriteDevice = (favoriteAddress == null ? true : favoriteAddress.equals(device.getAddress()));
			if (isFavoriteDevice) {
				if (_verbose) {
					Log.v("BleManager", String.format("Accepting connection with peripheral %s (%s).", device.getName(), device.getAddress()));
				}

				ConnectJob c = new ConnectJob(device, _deviceType);
				// Later hits for this device are skipped until its connection state changes; a
				// full queue refuses the job, and the device is tried again in the next window.
				if (_connectionQueue.offer(c))
					_connectingDevices.add(c._device);
			}
			else {
				if (_verbose) {
					Log.v("BleManager", String.format("Rejecting connection with peripheral %s (%s != %s).", device.getName(), device.getAddress(), favoriteAddress));
				}
			}
		}
	}
	
	private static class ConnectThread implements Runnable {
		public static AtomicBoolean _running;
		
		@Override
		public void run() {
			while (_running.get()) {
				ConnectJob c = null;
				try {
					// This waits up to 500ms for a job to process.
					c = BleManager._connectionQueue.poll(500, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e) { }

				// The timed poll lets the loop recheck _running at least every half second while
				// idle.
				if (c != null) {
					// Pause between connection jobs.
					c.process();
					// connectGatt returns before the connection is made, so this pause keeps
					// connection attempts at least two seconds apart.
					try { Thread.sleep(2000); } catch (Exception e) { }
				}
			}
		}
	}

	// Interface for connection callbacks. These callbacks are on a background thread.
	// The order of BluetoothGatt is 1) Create connection.
	// 2) Establish connection.
	// 3) Discover services of the device.
	static private class GattCallback extends BluetoothGattCallback {
		/**
		 * Used only in the verbose log line.
		 */
		private int _deviceType = 0;
		public GattCallback(int deviceType) {
			_deviceType = deviceType;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Forwards to the BleGatt registered for this connection in onConnectionStateChange;
			// the other forwarding callbacks use the same lookup.
			BleGatt bleGatt = findBleGatt(gatt);
			bleGatt.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BleGatt bleGatt = findBleGatt(gatt);
			bleGatt.onCharacteristicWrite(gatt, characteristic, status);
		}
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (_verbose) {
    			Log.v("BleManager", String.format("onConnectionStateChange(%d) %s (state %d)", _deviceType, gatt.getDevice().getName(), newState));
    		}
			
			// Holding the scan lock keeps this bookkeeping from overlapping a scan start or stop
			// on the scan thread.
			_scanLock.acquireUninterruptibly();
    		if (newState == BluetoothProfile.STATE_CONNECTED) {
    			if (status == BluetoothGatt.GATT_SUCCESS) {
    				// A repeated connected event for the same BluetoothGatt is logged rather than
    				// adding a duplicate wrapper.
    				if (findBleGatt(gatt) == null) {
	    				BleGatt g = new BleGatt();
	    				g.setVerbose(_verbose);
	    				g.assignGatt(gatt);
	    				_connectedGatts.add(g);
    				}
    				else {
    					Log.e("BleManager", "Attempting to add an existing peripheral.");
    				}
    			}
    			else {
    				Log.e("BleManager", String.format("Failed to connect to device %s (%d).", gatt.getDevice().getName(), status));
    				// A connected state with a failing status is torn down; the disconnected event
    				// that follows finds no wrapper, logs and closes the connection.
    				gatt.disconnect();
    			}
    		}
    		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
    			BleGatt bleGatt = findBleGatt(gatt);
    			if (bleGatt != null) {
    				// The wrapper is removed before its references are cleared, so later callback
    				// lookups no longer find it.
    				_connectedGatts.remove(bleGatt);
	    			bleGatt.assignCharacteristic(null);
	    			bleGatt.assignGatt(null);
    			}
    			else {
    				Log.e("BleManager", "Attempting to remove a non-existent peripheral.");
    				// A failed connection has no wrapper to close it, so its client slot is freed here.
    				gatt.close();
    			}
    		}

    		// Remove from the connecting list.
			BluetoothDevice device = gatt.getDevice();
			// This runs for every state change, whether it succeeded or failed, so the device
			// stops blocking new scan hits once the discovered list is next cleared.
			if (_connectingDevices.contains(device))
				_connectingDevices.remove(device);
    		_scanLock.release();
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BleGatt bleGatt = findBleGatt(gatt);
			bleGatt.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BleGatt bleGatt = findBleGatt(gatt);
			bleGatt.onDescriptorWrite(gatt, descriptor, status);
		}

		// This is the final step in connection processing.
		@Override
    	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BleGatt bleGatt = findBleGatt(gatt);
			bleGatt.onServicesDiscovered(gatt, status);
    	}
	}
	
	// Nothing more than a simple holder for connection related things. This is what is put into
	// the connection queue for processing.
	static class ConnectJob {
		BluetoothDevice _device;
		int _deviceType;
		
		public ConnectJob(BluetoothDevice device, int deviceType) {
			_device = device;
			_deviceType = deviceType;
		}
		
		// This will start the connection process. Note that the "connectGatt" is itself an asynchronous call.
		public void process() {
			// The bits are tested independently, so a job with both bits set would open two
			// connections; ScanCallback only creates jobs with type 1 or 2.
			if ((_deviceType & BleGatt.kDeviceTypePortal) != 0) {
				if (_verbose) {
					Log.v("BleManager", String.format("Attempting a connection with portal %s.", _device.getName()));
				}
				// autoConnect false requests a direct connection; results arrive on the per-type
				// GattCallback.
				_device.connectGatt(TfbNativeActivity.getInstance(), false, _portalGattCallback);
			}

			if ((_deviceType & BleGatt.kDeviceTypeGamepad) != 0) {
				if (_verbose) {
					Log.v("BleManager", String.format("Attempting a connection with gamepad %s.", _device.getName()));
				}
				_device.connectGatt(TfbNativeActivity.getInstance(), false, _gamepadGattCallback);
			}
		}
	}
	
	// This runs in the background and continuously looks for existing devices, based of the
	// device types we're interested in. This ensure that we always know if they've been physically
	// turned on or placed in range.
	static private class ScanThread implements Runnable {
		/**
		 * Position in the scan rotation, advanced by getNextScanDeviceType.
		 */
		int _rollingScanIndex;
		/**
		 * Start time of the current slot in milliseconds; zero makes the first pass start a slot
		 * at once.
		 */
		long _rollingScanStart;
		/**
		 * Types whose callbacks are currently registered, so that the next stopScanning stops
		 * exactly those.
		 */
		AtomicInteger _scanDeviceTypeActive;
		public static AtomicBoolean _running;
		
		// This returns a device type to scan. We rotate through device types, with idle slots
		// in between, rather than scanning for all of them at once.
		int getNextScanDeviceType(int scanDeviceType) {
			int nextScanDeviceType = 0;
			// With both bits set, successive calls return 1, 0, 2, then 0 as index 3 resets to 0,
			// giving one-second slots for type 1, idle, type 2, idle. With only bit 1 set, case 2
			// falls through to the reset, so the cycle is 1, 0, 0. A slot whose bit is clear
			// yields 0.
			switch (_rollingScanIndex++) {
				case 0:
					if ((scanDeviceType & BleGatt.kDeviceTypePortal) != 0)
						nextScanDeviceType = BleGatt.kDeviceTypePortal;
					break;
				case 1:
					break;
				case 2:
					if ((scanDeviceType & BleGatt.kDeviceTypeGamepad) != 0) {
						nextScanDeviceType = BleGatt.kDeviceTypeGamepad;
						break;
					}
				default:
					_rollingScanIndex = 0;
					break;
			}
			return nextScanDeviceType;
		}
		
		@Override
		public void run() {
			_scanDeviceTypeActive = new AtomicInteger(0);
			_rollingScanIndex = 0;
			_rollingScanStart = 0;
			
			while (_running.get()) {
				boolean suspend = _suspend.get();
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// While Bluetooth is off, or the device has none, the loop only sleeps.
				if (adapter != null && adapter.isEnabled()) {
					int scanDeviceType = _scanDeviceType.get();
					int scanDeviceTypeActive = _scanDeviceTypeActive.get();
					if (suspend || scanDeviceType == 0) {
						// Stops only what was last started, then records that nothing is active.
						stopScanning(scanDeviceTypeActive);
						_scanDeviceTypeActive.set(0);
					}
					else {
						// Rolling scan is limited to 1 second intervals.
						if ((System.currentTimeMillis() - _rollingScanStart) >= 1000) {
							scanDeviceType = getNextScanDeviceType(scanDeviceType);
							// The old scan stops before the next starts, so only one type's
							// callback is registered at a time; an idle slot passes 0 and starts
							// nothing.
							stopScanning(scanDeviceTypeActive);
							startScanning(scanDeviceType);
							_scanDeviceTypeActive.set(scanDeviceType);
							_rollingScanStart = System.currentTimeMillis();
						}
					}
				}
				
				// Sleep longer while suspended.
				int threadSleep = 100;
				if (suspend)
					threadSleep = 1000;
				try { Thread.sleep(threadSleep); } catch (Exception e) { }
			}
		}
		
		void startScanning(int scanDeviceType) {
			// The lock is taken even for type 0 and is released on every path.
			_scanLock.acquireUninterruptibly();
			if (scanDeviceType != 0) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if ((scanDeviceType & BleGatt.kDeviceTypePortal) != 0) {
					if (_verbose) {
						Log.v("BleManager", String.format("Start scanning for portal UUID %s", BleGatt.kUUIDPortalDevice));
					}
					adapter.startLeScan(new UUID[] { BleGatt.kUUIDPortalDevice }, _portalScanCallback);
				}
				if ((scanDeviceType & BleGatt.kDeviceTypeGamepad) != 0) {
					if (_verbose) {
						Log.v("BleManager", String.format("Start scanning for gamepad UUID %s", BleGatt.kUUIDGamepadDevice));
					}
					adapter.startLeScan(new UUID[] { BleGatt.kUUIDGamepadDevice }, _gamepadScanCallback);
				}
			}
			_scanLock.release();
		}

		void stopScanning(int scanDeviceType) {
			// Cleared on every slot change or stop, so devices that were seen but never queued are
			// reconsidered in the next scan.
			_discoveredDevices.clear();
			_scanLock.acquireUninterruptibly(); 
			if (scanDeviceType != 0) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if ((scanDeviceType & BleGatt.kDeviceTypePortal) != 0) {
					if (_verbose) {
						Log.v("BleManager", String.format("Stop scanning for portal UUID %s", BleGatt.kUUIDPortalDevice));
					}
					adapter.stopLeScan(_portalScanCallback);
				}
				if ((scanDeviceType & BleGatt.kDeviceTypeGamepad) != 0) {
					if (_verbose) {
						Log.v("BleManager", String.format("Stop scanning for gamepad UUID %s", BleGatt.kUUIDGamepadDevice));
					}
					adapter.stopLeScan(_gamepadScanCallback);
				}
			}
			_scanLock.release();
		}
	}
}
