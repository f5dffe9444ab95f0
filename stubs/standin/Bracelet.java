package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a bracelet (a device): a Bluetooth LE peripheral on Robolectric's Bluetooth shadows,
 * registered under its MAC address and name. It answers each command written to its write
 * characteristic with the notifications that answer() computes.
 */
public abstract class Bracelet extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public final String address;
    /** Every command written to the bracelet, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    protected Bracelet(String name, String address, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        this.address = address;
        ShadowBluetoothDevice device = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address));
        device.setName(name);
        device.setGattConnectionInterceptor(this);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** The notifications that answer one command. */
    protected abstract List<byte[]> answer(byte[] command);

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        this.gatt = gatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(address);
    }

    /** Drops the link, as a bracelet that goes out of range does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        phone.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        phone.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        phone.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        phone.onCharacteristicWrite(gatt, characteristic, status);
        if (!shadowOf(gatt).isConnected())
            return;
        commands.add(characteristic.getValue());
        // Replies are sent as notifications for a write to any characteristic, whether or not the
        // phone has enabled notifications on the 2902 descriptor, whereas a Bluetooth LE server
        // sends notifications only after that descriptor enables them.
        for (byte[] reply : answer(characteristic.getValue())) {
            notify.setValue(reply);
            phone.onCharacteristicChanged(gatt, notify, reply);
        }
    }

    /** AES/ECB without padding, the cipher that BraceletCrypto.decrypt undoes. */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void putInt(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++)
            to[at + i] = (byte) (value >> (8 * i));
    }
}
