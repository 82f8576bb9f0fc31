/*
 * Manages one Bluetooth LE GATT connection to a peripheral offering one of two vendor services,
 * and reports connection changes to native code. assignGatt stores a connection and starts service
 * discovery. onServicesDiscovered picks the first supported service and its characteristics and
 * passes them to assignCharacteristic, which enables notifications, sets the device-type bits,
 * calls the native connection callback and starts the write thread. Notifications are queued by
 * onCharacteristicChanged and drained by readCharacteristic, while writeCharacteristic queues
 * buffers that WriteThread sends one at a time. _characteristicLock allows only one descriptor or
 * characteristic write in flight, and the matching completion method releases it.
 */
package com.torvozo.rangers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class BleGatt {
    /**
     * Vendor UUIDs for the portal service and its characteristics; a portal may expose one shared
     * characteristic or a separate read (…1542) and write (…1543) pair.
     */
    static UUID kUUIDPortalService = UUID.fromString("533E1530-3ABE-F33F-CD00-594E8B0A8EA3");
    static UUID kUUIDPortalCharacteristic = UUID.fromString("533E1540-3ABE-F33F-CD00-594E8B0A8EA3");
    static UUID kCBUUIDPortalCharacteristicRead = UUID.fromString("533E1542-3ABE-F33F-CD00-594E8B0A8EA3");
    static UUID kCBUUIDPortalCharacteristicWrite = UUID.fromString("533E1543-3ABE-F33F-CD00-594E8B0A8EA3");
    public static UUID kUUIDPortalDevice = UUID.fromString("00001530-0000-1000-8000-00805F9B34FB");
    static UUID kUUIDGamepadService = UUID.fromString("533E1531-3ABE-F33F-CD00-594E8B0A8EA3");
    static UUID kUUIDGamepadCharacteristic = UUID.fromString("533E1541-3ABE-F33F-CD00-594E8B0A8EA3");
    public static UUID kUUIDGamepadDevice = UUID.fromString("00001531-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to send notifications.
     */
    static UUID kUUIDDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bit flags OR'd into _deviceType, so a check such as (_deviceType & kDeviceTypePortal) != 0
     * tests one kind independently of the other.
     */
    public static final int kDeviceTypeNone = 0;
    public static final int kDeviceTypePortal = 0x1;
    public static final int kDeviceTypeGamepad = 0x2;
    int _deviceType = kDeviceTypeNone;
    BluetoothGatt _gatt = null;
    BluetoothGattCharacteristic _characteristic = null;
    BluetoothGattCharacteristic _characteristicWrite = null;
    /**
     * Each lock guards its own queue: _readLock guards _readPackets between
     * onCharacteristicChanged and readCharacteristic, and _writeLock guards _writePackets between
     * writeCharacteristic and WriteThread.
     */
    Semaphore _readLock = new Semaphore(1);
    Semaphore _writeLock = new Semaphore(1);
    ArrayList<byte[]> _readPackets = new ArrayList<byte[]>();
    ArrayList<byte[]> _writePackets = new ArrayList<byte[]>();
    /**
     * Capacity of each queue; when a queue already holds this many packets, adding one drops index
     * 0, so with 10 the eleventh packet evicts the oldest.
     */
    int _maxPackets = 10;
    /**
     * Gate with one permit: taken before a descriptor or characteristic write and released by
     * onDescriptorWrite or onCharacteristicWrite on success, or at once when the write cannot be
     * started. When a write reports failure it stays taken and the connection is disconnected
     * instead.
     */
    Semaphore _characteristicLock = new Semaphore(1);
    Thread _writeThread = new Thread(new WriteThread());
    boolean _writeThreadRunning;
    boolean _verbose;

    /**
     * The write thread is only named here; assignCharacteristic starts it once a characteristic is
     * set.
     */
    public BleGatt() {
        _writeThread.setName("BleGattWriteThread");
        _verbose = false;
    }
    public void assignCharacteristic(BluetoothGattCharacteristic characteristic) {
        assignCharacteristic(characteristic, null);
    }
    /**
     * Expects assignGatt to have set _gatt first. A non-null previous characteristic is torn down
     * before the new pair is installed.
     */
    public void assignCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattCharacteristic characteristicWrite) {
        assert _gatt != null : "There shouldn't be a service characteristic without a service gatt.";
        if ((_characteristic != null)) {
            // Releasing the gate unblocks a WriteThread waiting on a completion, so it can see the
            // cleared flag and leave its loop; join then waits for it to finish.
            _characteristicLock.release();
            _writeThreadRunning = false;
            try {
                _writeThread.join();
            } catch (Exception e) {}
            // The next connection starts with a free gate of exactly one permit and a fresh thread.
            _characteristicLock.drainPermits();
            _characteristicLock.release();
            _writeThread = new Thread(new WriteThread(), "BleGattWriteThread");
            // Each connection callback earlier is matched here by the disconnection callback for
            // the same bit, and the type is reset to none.
            if ((_deviceType & kDeviceTypePortal) != 0) {
                portalDisconnectionCallback(this);
            }
            if ((_deviceType & kDeviceTypeGamepad) != 0) {
                gamepadDisconnectionCallback(this);
            }
            _deviceType = kDeviceTypeNone;
        }
        _characteristic = characteristic;
        _characteristicWrite = characteristicWrite;
        // The one-argument form ends up here, so a single characteristic serves both reading and
        // writing.
        if (_characteristicWrite == null)
            _characteristicWrite = characteristic;
        if (_characteristic != null) {
            if (_gatt.setCharacteristicNotification(_characteristic, true)) {
                BluetoothGattDescriptor descriptor = _characteristic.getDescriptor(kUUIDDescriptor);
                if (descriptor != null) {
                    if (_verbose) {
                        Log.v("BleGatt", String.format("Enabling notification of descriptor %s", descriptor.getUuid()));
                    }
                    // Taking the gate before the descriptor write keeps WriteThread from issuing a
                    // characteristic write until onDescriptorWrite confirms notifications are
                    // enabled.
                    _characteristicLock.acquireUninterruptibly();
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!_gatt.writeDescriptor(descriptor)) {
                        _characteristicLock.release();
                    }
                }
                // For a portal with a separate pair, _characteristic is the read characteristic
                // (…1542), which matches here.
                if (Arrays.asList(kUUIDPortalCharacteristic, kCBUUIDPortalCharacteristicRead,
                                  kCBUUIDPortalCharacteristicWrite).contains(_characteristic.getUuid())) {
                    _deviceType |= kDeviceTypePortal;
                    portalConnectionCallback(this);
                }
                if (_characteristic.getUuid().equals(kUUIDGamepadCharacteristic)) {
                    _deviceType |= kDeviceTypeGamepad;
                    gamepadConnectionCallback(this);
                }
            } else {
                // If notifications cannot be enabled, the peripheral is disconnected; the write
                // thread is still started below.
                Log.e("BleGatt", String.format("Failed to update notification state for service characteristic %s.", _characteristic));
                _gatt.disconnect();
            }
            // Set before the start, so a teardown that comes before the thread runs still stops it.
            _writeThreadRunning = true;
            _writeThread.start();
        }
    }
    /**
     * Closes any previous connection before storing the new one. Discovery results arrive later
     * through onServicesDiscovered. Passing null only closes the old connection.
     */
    public void assignGatt(BluetoothGatt gatt) {
        if (_gatt != null) {
            _gatt.close();
            if (_verbose) {
                Log.v("BleGatt", "Peripheral disconnected!");
            }
        }
        _gatt = gatt;
        if (_gatt != null) {
            _gatt.discoverServices();
            if (_verbose) {
                Log.v("BleGatt", "Peripheral connected!");
            }
        }
    }
    public void disconnect() {
        // Needs a connection; _gatt must not be null.
        _gatt.disconnect();
    }
    public String getAddress() {
        // Returns null when no connection is assigned.
        return _gatt != null ? _gatt.getDevice().getAddress() : null;
    }
    public int getDeviceType() {
        return _deviceType;
    }
    public BluetoothGatt getGatt() {
        return _gatt;
    }
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is cloned so that later updates to the characteristic cannot change a queued
        // packet. Empty values are not queued.
        byte[] packet = characteristic.getValue().clone();
        if (packet.length > 0) {
            _readLock.acquireUninterruptibly();
            if (_readPackets.size() >= _maxPackets) {
                _readPackets.remove(0);
            }
            _readPackets.add(packet);
            _readLock.release();
        }
    }
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Success frees the gate so WriteThread may send the next packet. On failure the gate
        // stays held and the link is dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            _characteristicLock.release();
        } else {
            Log.e("BleGatt", String.format("Failed to write to characteristic %s", characteristic));
            gatt.disconnect();
        }
    }
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (_verbose) {
            // Only logs the descriptor bytes in hex; apart from disconnecting on failure, a read
            // result has no effect on state.
            byte[] value = descriptor.getValue();
            String valueStr = String.format("onDescriptorRead (%d)", value.length);
            for (int i = 0; i < value.length; ++i) {
                valueStr += String.format(" %02x", value[i]);
            }
            Log.v("BleGatt", valueStr);
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("BleGatt", String.format("Failed to read from descriptor %s", descriptor));
            gatt.disconnect();
        }
    }
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (_verbose) {
            byte[] value = descriptor.getValue();
            String valueStr = String.format("onDescriptorWrite (%d)", value.length);
            for (int i = 0; i < value.length; ++i) {
                valueStr += String.format(" %02x", value[i]);
            }
            Log.v("BleGatt", valueStr);
        }
        // Success releases the gate taken in assignCharacteristic before the notification
        // descriptor write.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            _characteristicLock.release();
        } else {
            Log.e("BleGatt", String.format("Failed to write to descriptor %s", descriptor));
            gatt.disconnect();
        }
    }
    /**
     * Only the first supported service in the discovered list is used, because of the break. A
     * failed discovery, or no supported service, disconnects.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean bServiceFound = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                UUID serviceUUID = service.getUuid();
                if (_verbose) {
                    Log.v("BleGatt", String.format("Discovered service %s for gatt %s", serviceUUID, gatt));
                }
                if (serviceUUID.equals(kUUIDPortalService) || serviceUUID.equals(kUUIDGamepadService)) {
                    BluetoothGattCharacteristic characteristic = null;
                    BluetoothGattCharacteristic characteristicWrite = null;
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    // A single characteristic serves both directions unless separate read/write ones are present.
                    for (BluetoothGattCharacteristic charact : characteristics) {
                        UUID charactUUID = charact.getUuid();
                        if (_verbose) {
                            Log.v("BleGatt", String.format("Discovered characteristic %s", charactUUID));
                        }
                        if (charactUUID.equals(kUUIDPortalCharacteristic)) {
                            characteristic = charact;
                            characteristicWrite = charact;
                        } else if (charactUUID.equals(kCBUUIDPortalCharacteristicRead)) {
                            characteristic = charact;
                        } else if (charactUUID.equals(kCBUUIDPortalCharacteristicWrite)) {
                            characteristicWrite = charact;
                        } else if (charactUUID.equals(kUUIDGamepadCharacteristic)) {
                            characteristic = charact;
                            characteristicWrite = charact;
                        }
                    }

                    // Both directions are required: a portal service with …1542 but without …1543
                    // leaves characteristicWrite null and disconnects. The shared portal or
                    // gamepad characteristic fills both.
                    if (characteristic != null && characteristicWrite != null) {
                        assignCharacteristic(characteristic, characteristicWrite);
                    } else {
                        Log.e("BleGatt", "No supported characteristic found on the service.");
                        gatt.disconnect();
                    }
                    bServiceFound = true;
                    break;
                }
            }
            if (!bServiceFound) {
                Log.e("BleGatt", "No supported service found on the peripheral.");
                gatt.disconnect();
            }
        } else {
            Log.e("BleGatt", String.format("Failed to discover services for %s", gatt.getDevice().getName()));
            gatt.disconnect();
        }
    }
    /**
     * Removes the oldest queued packet and copies at most data.length bytes, returning the count,
     * or 0 when the queue is empty. A 20-byte packet read into a 16-byte array returns 16, and the
     * last 4 bytes are lost because the packet has already been removed.
     */
    public int readCharacteristic(byte[] data) {
        int maxSize = 0;
        byte[] packet = null;
        _readLock.acquireUninterruptibly();
        if (_readPackets.size() > 0) {
            packet = _readPackets.get(0);
            _readPackets.remove(0);
        }
        _readLock.release();
        if (packet != null) {
            maxSize = Math.min(packet.length, data.length);
            System.arraycopy(packet, 0, data, 0, maxSize);
        }
        return maxSize;
    }
    public void setMaxPackets(int maxPackets) {
        // Applies to both queues and is checked on each later add; a queue already above the new
        // size shrinks by only one packet per add.
        _maxPackets = maxPackets;
    }
    public void setVerbose(boolean verbose) {
        _verbose = verbose;
    }
    public void writeCharacteristic(byte[] buffer) {
        _writeLock.acquireUninterruptibly();
        if (_writePackets.size() >= _maxPackets) {
            _writePackets.remove(0);
        }
        // The array is queued by reference, so changes the caller makes to it before it is sent
        // change what is written.
        _writePackets.add(buffer);
        _writeLock.release();
    }
    /**
     * Native functions, each given this instance; assignCharacteristic calls the connection pair
     * after setup and the disconnection pair during teardown.
     */
    public static native void portalConnectionCallback(BleGatt npBleGatt);
    public static native void portalDisconnectionCallback(BleGatt npBleGatt);
    public static native void gamepadConnectionCallback(BleGatt npBleGatt);
    public static native void gamepadDisconnectionCallback(BleGatt npBleGatt);
    /**
     * Polls the write queue every 10 ms and sends the oldest packet. It waits on the gate so that
     * only one characteristic write is outstanding until onCharacteristicWrite reports success.
     */
    private class WriteThread implements Runnable {
        @Override
        public void run() {
            while (_writeThreadRunning) {
                if (_characteristicWrite != null) {
                    byte[] packet = null;
                    _writeLock.acquireUninterruptibly();
                    if (_writePackets.size() > 0) {
                        packet = _writePackets.get(0);
                        _writePackets.remove(0);
                    }
                    _writeLock.release();
                    if (packet != null) {
                        // Blocks until the previous descriptor or characteristic write completes
                        // successfully; after a write that reports failure the gate is never
                        // released, and the thread waits here until assignCharacteristic releases it.
                        _characteristicLock.acquireUninterruptibly();
                        if (!_characteristicWrite.setValue(packet)) {
                            Log.e("BleGatt", String.format("Failed to update service characteristic %s.", _characteristicWrite));
                        }
                        if (!_gatt.writeCharacteristic(_characteristicWrite)) {
                            Log.e("BleGatt", String.format("Failed to write service characteristic %s.", _characteristicWrite));
                            // No completion will come for a write that never started.
                            _characteristicLock.release();
                        }
                    }
                }
                try {
                    // Short sleep between polls, so an empty queue does not spin the CPU; a queued
                    // packet waits up to about this long before it is taken.
                    Thread.sleep(10);
                } catch (Exception e) {}
            }
        }
    }
}
