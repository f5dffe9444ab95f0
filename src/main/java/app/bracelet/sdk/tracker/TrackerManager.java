/*
 * Runs one GATT session for each tracker in the list. syncData connects to every tracker's MAC
 * address. Each Session then discovers services, picks a sync protocol from the device name, turns
 * on notifications, and attaches the protocol to a DeviceLink and a SyncCallback. Notifications
 * reach the protocol as hex strings, and the protocol's records, totals, displayed steps and
 * statuses go out through the TrackerCallback. Every call that a Session makes into the protocol
 * is posted to the main looper. The callback is read as events arrive, so setCallback must come
 * before syncData.
 */
package app.bracelet.sdk.tracker;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bracelet.crypto.BraceletUtils;
import app.device.bracelet.link.CommandFactory;
import app.device.bracelet.link.DeviceLink;
import app.device.bracelet.link.SyncCallback;
import app.device.sync.HistorySyncProtocol;
import app.device.sync.RecordSyncProtocol;
import app.device.sync.SyncProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Syncs each tracker over Bluetooth LE GATT with the protocol that its bracelet's name calls for,
 * and hands what the protocol reports to the TrackerCallback.
 */
public class TrackerManager {

    /**
     * Receives a Session's reports: status changes of the Tracker object, the bracelet's displayed
     * step count, each step record and the record total. The address is the one the protocol
     * passes, not read from the Tracker.
     */
    public interface TrackerCallback {
        void onTrackerUpdated(Tracker tracker);

        void onCurrentDisplayStep(String trackerMacAddress, int stepCount);

        void onStepRecordUpdated(String trackerMacAddress, long timestamp, int interval, int stepCount);

        void onNumberOfStepRecord(String trackerMacAddress, int totalCount);
    }

    /** The Client Characteristic Configuration descriptor, which turns notifications on. */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept by reference, not copied, and read only when syncData runs, so trackers added to the
     * list later are synced by the next syncData.
     */
    private List<Tracker> trackers = new ArrayList<>();
    private TrackerCallback callback;

    public TrackerManager(Context context) {
        this.context = context;
    }

    public void setTrackers(List<Tracker> trackers) {
        this.trackers = trackers;
    }

    public void setCallback(TrackerCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts one connection per tracker and returns at once; the rest runs on GATT callbacks.
     * Calling it again starts a new Session for each tracker.
     */
    public void syncData() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid MAC,
        // and the exception stops the loop for the trackers after it.
        for (Tracker tracker : trackers)
            manager.getAdapter().getRemoteDevice(tracker.macAddress).connectGatt(context, false, new Session(tracker));
    }

    /** One tracker's connection: GATT events in, protocol reports out. */
    private class Session extends BluetoothGattCallback {

        private final Tracker tracker;
        private SyncProtocol protocol;
        private DeviceLink link;
        /**
         * Becomes true once the protocol reports OK or FAIL. After that, frames and a dropped link
         * no longer reach the protocol.
         */
        private boolean finished = false;

        private final SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void saveRecord(String address, long time, int interval, int steps) {
                callback.onStepRecordUpdated(address, time, interval, steps);
            }

            @Override
            public void reportTotal(String address, int total) {
                callback.onNumberOfStepRecord(address, total);
            }

            @Override
            public void notifyStatus(String status) {
                // Any other status, such as STARTED, sets finished back to false.
                finished = STATUS_OK.equals(status) || STATUS_FAIL.equals(status);
                tracker.status = status;
                callback.onTrackerUpdated(tracker);
            }
        };

        Session(Tracker tracker) {
            this.tracker = tracker;
            // Only the real-time step count goes through this listener. The other reports come
            // through the abstract methods above.
            syncCallback.stepListener = new SyncCallback.StepListener() {
                @Override
                public void onSteps(String address, int steps) {
                    callback.onCurrentDisplayStep(address, steps);
                }
            };
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Posting puts the disconnect after any attach or frame already queued on the main
                // looper. close runs whether or not a protocol was ever attached.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A link that drops before its protocol finished stops that protocol once.
                        if (syncCallback.connection != null && !finished)
                            protocol.stop();
                        gatt.close();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A null name, or one that matches neither bracelet name, leaves protocol null, and
            // the session disconnects below.
            String name = gatt.getDevice().getName();
            if (BraceletUtils.taoName.equals(name))
                protocol = new HistorySyncProtocol();
            else if (BraceletUtils.redAntName.equals(name))
                protocol = new RecordSyncProtocol();
            // The custom service is tried first. Only when the device lacks it are the hm10
            // service and its UUIDs used.
            BluetoothGattService service = gatt.getService(BraceletUtils.customServiceUuid);
            UUID notifyUuid = BraceletUtils.customNotifyUuid;
            UUID writeUuid = BraceletUtils.customWriteUuid;
            if (service == null) {
                service = gatt.getService(BraceletUtils.hm10ServiceUuid);
                notifyUuid = BraceletUtils.hm10NotifyUuid;
                writeUuid = BraceletUtils.hm10WriteUuid;
            }
            // This disconnect comes before syncCallback.connection is set, so the later disconnect
            // event only closes the GATT and stops nothing.
            if (protocol == null || service == null) {
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(notifyUuid);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The link is built before the descriptor write, so it already exists when
            // onDescriptorWrite attaches the protocol.
            link = new DeviceLink(gatt, service.getCharacteristic(writeUuid));
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Notifications are on: the protocol starts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Setting connection marks that the protocol has started. The disconnect
                    // handler stops a protocol only when this is set.
                    syncCallback.connection = gatt;
                    protocol.attach(link, syncCallback);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The bytes become hex strings here, on the GATT callback's thread, so the posted task
            // carries this notification's value. For example, the bytes 0xc1 0x05 become {"c1",
            // "05"}.
            final String[] frame = CommandFactory.toStrings(characteristic.getValue());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A frame that arrives after the protocol finished has no one to go to.
                    if (!finished)
                        protocol.onResponse(frame);
                }
            });
        }
    }
}
