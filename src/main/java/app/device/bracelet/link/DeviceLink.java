/*
 * Writes command bytes to one bracelet's write characteristic, either now or after a delay on the
 * main looper. It remembers the last command written so that resend can write it again.
 */
package app.device.bracelet.link;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

/** Writes a protocol's commands to the bracelet's write characteristic. */
public class DeviceLink {

    public final String address;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] lastCommand;

    public DeviceLink(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
        this.address = gatt.getDevice().getAddress();
        this.gatt = gatt;
        this.writeCharacteristic = writeCharacteristic;
    }

    /**
     * The delayed write goes through send(byte[]), so it too becomes the command that resend
     * repeats.
     */
    public void send(final byte[] data, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(data);
            }
        }, delayMs);
    }

    public void send(byte[] data) {
        lastCommand = data;
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /** Writes the last command again. */
    public void resend() {
        // Before any send, lastCommand is null and resend writes nothing.
        if (lastCommand != null)
            send(lastCommand);
    }
}
