package app.device.bracelet.link;

import android.bluetooth.BluetoothGatt;

/** What a sync protocol reports to; TrackerManager fills one for each tracker. */
public abstract class SyncCallback {

    public static final String STATUS_OK = "OK";
    public static final String STATUS_FAIL = "FAIL";
    public static final String STATUS_STARTED = "STARTED";

    /** PAIRED ends a History session after its handshake; SYNC reads the records. */
    public enum Mode { SYNC, PAIRED }

    public interface StepListener {
        void onSteps(String address, int steps);
    }

    public Mode mode = Mode.SYNC;
    /** The GATT connection that a finished protocol disconnects. */
    public BluetoothGatt connection;
    public StepListener stepListener;

    public abstract void saveRecord(String address, long time, int interval, int steps);

    public abstract void reportTotal(String address, int total);

    public abstract void notifyStatus(String status);
}
