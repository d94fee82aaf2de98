/*
 * Scans for Bluetooth LE devices whose advertised manufacturer data match a configured product,
 * holds one GATT connection to a chosen device, and relays scan and GATT events to a single
 * BleCallback. startScan loads the product list and runs an unfiltered low-latency scan that stops
 * itself after SCAN_PERIOD; processResult checks each result and reports matches with
 * onDeviceFound. connect replaces any open connection and starts service discovery once connected.
 * writeCharacteristic and enableNotification search the discovered services, so they need
 * onServicesDiscovered first, and their outcomes arrive later in onDataSent and onDescriptorWrite.
 * The Opus decode hooks only log.
 */
package com.bralavan.outeyeai.record;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralavan.outeyeai.record.opus.OpusConfiguration;
import com.bralavan.outeyeai.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class BleManager extends BaseManager {
    private static final String TAG = "BleManager";
    /**
     * Delay for stopScanTask, so each scan ends on its own 10 000 ms after it starts unless
     * stopScan runs first.
     */
    private static final long SCAN_PERIOD = 10000; // 10 seconds
    /**
     * Descriptor that enableNotification looks for on the target characteristic and writes the
     * enable or disable value into; other descriptors are left alone.
     */
    private static final UUID BLE_NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Stays null when there is no Bluetooth service or adapter, and then startScan and stopScan do
     * nothing.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * The one open GATT connection; connect, disconnect and release close and null it, and
     * writeCharacteristic and enableNotification fail while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keeps startScan from starting a second scan and stopScan from stopping one that isn't
     * running.
     */
    private boolean mScanning = false;
    /**
     * Bound to the main looper, so the timed stop runs on the main thread whatever thread called
     * startScan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so stopScan can remove exactly the delayed task that startScan posted.
     */
    private final Runnable stopScanTask = this::stopScan;

    private final Context mContext;
    private ScanCallback mScanCallback;
    private BleCallback mBleCallback;

    /**
     * Fetched afresh by each startScan and read by processResult; null until the first scan
     * starts.
     */
    private List<BleProduct> bleProducts;

    /**
     * Looks up the adapter at once; without Bluetooth the scan calls do nothing and
     * isBluetoothEnabled returns false.
     */
    public BleManager(Context context) {
        super();
        mContext = context;
        initialize();
    }

    /**
     * The adapter and scanner are looked up only here; the adapter returns no scanner while
     * Bluetooth is off, and then startScan stays a no-op for this instance.
     */
    private void initialize() {
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if(mBluetoothAdapter != null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }

        // The scanner identifies a scan by this callback object, so the same instance is passed to
        // both startScan and stopScan and must not be replaced between them.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                processResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                // Batched results are handled one by one, exactly like single results.
                for (ScanResult result : results) {
                    processResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e(TAG, "Scan failed with error code: " + errorCode);
            }
        };
    }

    /**
     * A result matches a product when its manufacturer data under product.manufacturerId is at
     * least bytesMinLength long and holds companyId at companyIndex and productId at productIndex;
     * every product is checked, so a device matching two products is reported twice. Example:
     * companyIndex 0, productIndex 1, bytesMinLength 3 and data {companyId, productId, 0x5A}
     * match.
     */
    private void processResult(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return;
        }
        bleProducts.forEach(product -> {
            byte[] data = scanRecord.getManufacturerSpecificData(product.manufacturerId);
            if (data != null) {
                Log.d(TAG, "processResult data: " + StringUtil.bytesToHex(data));
                // The length check is evaluated first, so the index reads after it run only on
                // data of at least bytesMinLength bytes.
                if (data.length >= product.bytesMinLength
                        && data[product.companyIndex] == product.companyId
                        && data[product.productIndex] == product.productId
                ) {

                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    byte battery = 0;
                    // A batteryIndex of 0 means no battery byte and battery stays 0, so byte 0 is
                    // never read as battery; with batteryIndex 2 and data {c, p, 0x5A} the battery
                    // is 0x5A.
                    if (product.batteryIndex > 0) {
                        battery = data[product.batteryIndex];
                    }
                    if (mBleCallback != null) {
                        mBleCallback.onDeviceFound(device, product, rssi, battery);
                    }
                }
            }
        });
    }

    public void startScan() {
        // Returns quietly when there is no scanner or a scan is running, so a second call doesn't
        // restart the timer.
        if (mBluetoothLeScanner == null|| mScanning) {
            return;
        }

        // Reloaded at every start, so products set through BleProduct.setAllProductsFromJSON take
        // effect at the next scan; an empty list means no result ever matches.
        bleProducts = BleProduct.getAllBleProduct();

        // No filters, so every advertising device is reported and matching is left to
        // processResult.
        List<ScanFilter> filters = new ArrayList<>();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        mScanning = true;
        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);

        // The timed stop; stopScan removes it when called earlier.
        mHandler.postDelayed(stopScanTask, SCAN_PERIOD);

        Log.d(TAG, "Started BLE scan");
    }

    /**
     * Does nothing when no scan is running.
     */
    public void stopScan() {
        if (mBluetoothLeScanner == null || !mScanning) {
            return;
        }
        // A manual stop cancels the timed one, which would otherwise cut a later scan short.
        mHandler.removeCallbacks(stopScanTask);
        mScanning = false;
        mBluetoothLeScanner.stopScan(mScanCallback);
        Log.d(TAG, "Stopped BLE scan");
    }

    /**
     * Results come only through the callback below; a null device just logs.
     */
    public void connect(final BluetoothDevice device) {
        if (device == null) {
            Log.e(TAG, "Device is null");
            return;
        }
        // The old connection is disconnected and closed before the new one opens, so at most one
        // GATT connection is held.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // autoConnect false asks for a direct connection attempt now instead of waiting for the
        // device to reappear.
        mBluetoothGatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Any status other than success counts as a drop whatever newState is: the
                // listener gets onDisconnected with that status and the gatt is closed.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "Connected to device: " + device.getAddress());
                        // Discovery is requested before onConnected is sent, so listeners should
                        // wait for onServicesDiscovered before writing or enabling notifications.
                        gatt.discoverServices();

                        if (mBleCallback != null) {
                            mBleCallback.onConnected(device);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "Disconnected from device: " + device.getAddress());

                        if (mBleCallback != null) {
                            // A clean disconnect reports status 0, the value of GATT_SUCCESS,
                            // while a failure passes its non-zero GATT status.
                            mBleCallback.onDisconnected(device, 0);
                        }
                        gatt.close();
                    }
                } else {
                    Log.e(TAG, "Connection state change failed with status: " + status);

                    if (mBleCallback != null) {
                        mBleCallback.onDisconnected(device, status);
                    }
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // A failed discovery only logs; the listener gets no onServicesDiscovered and the
                // service lists stay empty.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "Services discovered");
                    if (mBleCallback != null) {
                        mBleCallback.onServicesDiscovered(gatt);
                    }
                } else {
                    Log.e(TAG, "Service discovery failed with status: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "Characteristic read: " + characteristic.getUuid());
                    if (mBleCallback != null) {
                        // Reads and notifications both reach the listener through onDataReceived,
                        // so it cannot tell them apart.
                        mBleCallback.onDataReceived(characteristic.getUuid(), characteristic.getValue());
                    } else {
                        Log.w(TAG, "onCharacteristicRead: mBleCallback is null");
                    }
                } else {
                    Log.e(TAG, "Characteristic read failed with status: " + status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // The write outcome is reported here; the return value of writeCharacteristic only
                // says whether the write was started.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "Characteristic write successful: " + characteristic.getUuid());
                    if (mBleCallback != null) {
                        mBleCallback.onDataSent(characteristic.getUuid(), true);
                    }
                } else {
                    Log.e(TAG, "Characteristic write failed with status: " + status);
                    if (mBleCallback != null) {
                        mBleCallback.onDataSent(characteristic.getUuid(), false);
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.d(TAG, "Characteristic changed: " + characteristic.getUuid());
                if (mBleCallback != null) {
                    mBleCallback.onDataReceived(characteristic.getUuid(), characteristic.getValue());
                } else {
                    Log.w(TAG, "onCharacteristicChanged: mBleCallback is empty.");
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (mBleCallback != null) {
                    // Passes the raw status through, failures included, so the listener must check
                    // it.
                    mBleCallback.onDescriptorWrite(descriptor.getCharacteristic().getUuid(), descriptor.getUuid(), descriptor.getValue(), status);
                }
            }
        });
    }

    /**
     * Does nothing when no connection is open.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Returns false for a null command, no connection, no discovered services or no characteristic
     * with this UUID; otherwise it returns whether the GATT write was started, and the result
     * arrives later in onDataSent.
     */
    public boolean writeCharacteristic(UUID characteristicUuid, byte[] command) {
        if (command == null) {
            Log.d(TAG, "writeCharacteristic: data is empty");
            return false;
        }
        Log.d(TAG, "writeCharacteristic: " + characteristicUuid.toString() + " command: " + StringUtil.bytesToHex(command));
        if (mBluetoothGatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            return false;
        }

        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        // The list is empty until service discovery has completed.
        if (services == null || services.isEmpty()) {
            Log.e(TAG, "Service not found: is empty!");
            return false;
        }

        final AtomicReference<BluetoothGattCharacteristic> targetCharacteristic= new AtomicReference<>();
        // Every service is searched and a later match overwrites an earlier one, so if several
        // services hold this UUID the last one is written.
        services.forEach(service -> {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                targetCharacteristic.set(characteristic);
            }
        });

        if (targetCharacteristic.get() != null) {
            // The value is stored on the characteristic first because writeCharacteristic sends
            // the characteristic's current value.
            targetCharacteristic.get().setValue(command);
            return mBluetoothGatt.writeCharacteristic(targetCharacteristic.get());
        }
        return false;
    }

    /**
     * Works in two steps: setCharacteristicNotification registers locally, then the notify
     * descriptor is written so the device itself starts or stops sending; failures only log or
     * return, and the descriptor outcome arrives in onDescriptorWrite.
     */
    public void enableNotification(UUID characteristicUuid, boolean enable) {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            return;
        }

        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        if (services == null || services.isEmpty()) {
            Log.e(TAG, "Service not found: is empty!");
            return;
        }

        final AtomicReference<BluetoothGattCharacteristic> targetCharacteristic= new AtomicReference<>();
        // As in writeCharacteristic, the last service holding this UUID wins.
        services.forEach(service -> {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                targetCharacteristic.set(characteristic);
            }
        });

        if (targetCharacteristic.get() != null) {
            boolean success = mBluetoothGatt.setCharacteristicNotification(targetCharacteristic.get(), enable);

            List<BluetoothGattDescriptor> bluetoothGattDescriptors = targetCharacteristic.get().getDescriptors();
            // When local registration fails or the characteristic has no descriptors, nothing is
            // written to the device.
            if (!success || bluetoothGattDescriptors == null || bluetoothGattDescriptors.isEmpty()) {
                return;
            }

            for (BluetoothGattDescriptor descriptor : bluetoothGattDescriptors) {
                if (descriptor.getUuid().equals(BLE_NOTIFY_DESCRIPTOR_UUID)) {
                    if (enable) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    mBluetoothGatt.writeDescriptor(descriptor);
                    Log.d(TAG, "enableNotification: " + descriptor.getUuid().toString() + " status: " + enable);
                }
            }
        }
    }

    /**
     * Only one listener is kept; a new one replaces the old and null drops every event.
     */
    public void setBleCallback(BleCallback callback) {
        mBleCallback = callback;
    }

    /**
     * False both when there is no adapter and when Bluetooth is off.
     */
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    // 释放资源
    public void release() {
        // Stopping the scan also removes the pending timed stop from the main handler.
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The Opus decode hooks only log here; the decoded data and output path are not used.
     */
    @Override
    public void onOpusDecodeStart(OpusConfiguration config) {
        Log.d(TAG, "Opus decode started");
    }

    @Override
    public void onOpusDecoded(byte[] pcmData) {
        Log.d(TAG, "Opus decoded: " + pcmData.length + " bytes");
    }

    @Override
    public void onOpusDecodeComplete(String outputPath) {
        Log.d(TAG, "Opus decode completed: " + outputPath);
    }

    @Override
    public void onOpusDecodeError(int errorCode, String message) {
        Log.e(TAG, "Opus decode error: " + errorCode + ", " + message);
    }

    // 回调接口
    public interface BleCallback {
        // 设备发现
        void onDeviceFound(BluetoothDevice device, BleProduct product, int rssi, byte battery);

        // 已连接
        void onConnected(BluetoothDevice device);

        // 断开连接
        void onDisconnected(BluetoothDevice device, int status);

        // 服务发现完成
        void onServicesDiscovered(BluetoothGatt gatt);

        // 数据发送状态
        void onDataSent(UUID characteristicUuid, boolean success);

        // 接收到数据
        void onDataReceived(UUID characteristicUuid, byte[] data);

        // descriptor被写了
        void onDescriptorWrite(UUID characteristicUuid, UUID descriptorUuid, byte[] data, int status);
    }
}
