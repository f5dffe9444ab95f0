package hk.edu.garderio.cse.eimjc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.facebook.react.EimStart;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.Bracelet;
import standin.ReactBridge;

/** The app as it joins itself: MainApplication from the manifest, TrackerAndroid from its host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final String A = "11:22:33:44:55:66";
    static final String B = "AA:BB:CC:DD:EE:01";

    ShadowBluetoothAdapter bluetooth;
    ReactApplicationContext context;
    TrackerAndroid module;

    @Before
    public void startApp() {
        ReactBridge.events.clear();
        bluetooth = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter());
        bluetooth.setEnabled(true);
        context = EimStart.resumedContext();
        module = EimStart.trackerModule(context);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How a module method settled its JS promise: "resolve" or "reject", then the arguments. */
    static List<Object> call(Consumer<Promise> method) {
        List<Object> settled = new ArrayList<>();
        method.accept(ReactBridge.promise(settled));
        return settled;
    }

    /** init with the bracelets' addresses, then sync until each has ended. */
    void sync(Bracelet... bracelets) {
        idle();
        JavaOnlyArray addresses = new JavaOnlyArray();
        for (Bracelet bracelet : bracelets)
            addresses.pushString(bracelet.address);
        assertEquals(List.of("resolve", true), call(p -> module.init(addresses, p)));
        assertEquals(List.of("resolve", true), call(module::sync));
        EimStart.runUntilSynced(bracelets.length);
    }

    /** The maps of one bracelet's events of that name. */
    static List<ReadableMap> events(String address, String name) {
        return ReactBridge.events.stream().filter(event -> event.name().equals(name)
                && event.map().getString("trackerMacAddress").equals(address)).map(ReactBridge.Event::map).toList();
    }

    static List<String> statuses(String address) {
        return events(address, "OnTrackerUpdated").stream().map(map -> map.getString("trackerStatus")).toList();
    }

    /** How many commands the bracelet received with that first byte (History: second byte). */
    static long count(Bracelet bracelet, int index, int command) {
        return bracelet.commands.stream().filter(c -> c.length > index && c[index] == (byte) command).count();
    }
}
