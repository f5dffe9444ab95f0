package com.facebook.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import app.bracelet.crypto.BraceletUtils;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import hk.edu.garderio.cse.eimjc.TrackerAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.HistoryBracelet;
import standin.ReactBridge;
import standin.RecordBracelet;

/**
 * The start: Robolectric is the Android host, and this plays the React Native host's and the JS
 * side's part. It syncs the stand-in bracelets of the file given as -Dbracelets and prints every
 * promise result and event that reaches JS.
 */
@RunWith(RobolectricTestRunner.class)
public class EimStart {

    /** A ReactApplicationContext on which an activity is resumed, as the app's host gives it. */
    public static ReactApplicationContext resumedContext() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        return context;
    }

    /** TrackerAndroid, made by the app's own ReactNativeHost packages. */
    public static TrackerAndroid trackerModule(ReactApplicationContext context) {
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        for (ReactPackage reactPackage : host.getPackages())
            if (!(reactPackage instanceof TurboReactPackage))
                for (NativeModule module : reactPackage.createNativeModules(context))
                    if (module.getName().equals("TrackerAndroid"))
                        return (TrackerAndroid) module;
        throw new IllegalStateException("no TrackerAndroid");
    }

    /** Runs the main looper until every one of the trackers has ended its sync, or a minute passed. */
    public static void runUntilSynced(int trackers) {
        for (int tenths = 0; tenths < 600 && ended() < trackers; tenths++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static long ended() {
        return ReactBridge.events.stream().filter(event -> event.name().equals("OnTrackerUpdated")
                && !event.map().getString("trackerStatus").equals("STARTED")).count();
    }

    @Test
    public void start() throws Exception {
        List<String> addresses = load(System.getProperty("bracelets", "stubs/bracelets.txt"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        TrackerAndroid module = trackerModule(resumedContext());
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> result = new ArrayList<>();
        module.init(JavaOnlyArray.from(addresses), ReactBridge.promise(result));
        System.out.println("init: " + result);
        result.clear();
        module.sync(ReactBridge.promise(result));
        System.out.println("sync: " + result);
        runUntilSynced(addresses.size());
        for (ReactBridge.Event event : ReactBridge.events)
            System.out.println(event.name() + " " + plain(event.map().toHashMap()));
        for (String address : addresses) {
            result.clear();
            module.getTracker(address, ReactBridge.promise(result));
            System.out.println("getTracker " + address + ": " + result.get(0) + " "
                    + (result.get(1) instanceof ReadableMap map ? plain(map.toHashMap()) : result.subList(1, result.size())));
        }
    }

    private static Map<String, Object> plain(Map<String, Object> map) {
        Map<String, Object> sorted = new TreeMap<>(map);
        sorted.replaceAll((key, value) -> value instanceof Double number ? (Object) number.longValue() : value);
        return sorted;
    }

    /** Makes the bracelets that the file names, and gives their MAC addresses. */
    private static List<String> load(String file) throws Exception {
        List<String> addresses = new ArrayList<>();
        HistoryBracelet history = null;
        RecordBracelet record = null;
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "bracelet":
                    addresses.add(f[2]);
                    history = f[1].equals(BraceletUtils.taoName) ? new HistoryBracelet(f[2]) : null;
                    record = f[1].equals(BraceletUtils.redAntName) ? new RecordBracelet(f[2], f[3], Integer.parseInt(f[4])) : null;
                    break;
                case "record":
                    history.records.add(new long[]{epochSeconds(f[1], f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])});
                    break;
                case "block":
                    int[] block = new int[12];
                    block[0] = Integer.parseInt(f[1]);
                    block[1] = (int) epochSeconds(f[2], f[3]);
                    for (int i = 0; i < 10; i++)
                        block[2 + i] = Integer.parseInt(f[4 + i]);
                    record.blocks.add(block);
                    break;
                default:
            }
        }
        return addresses;
    }

    private static long epochSeconds(String date, String time) {
        return LocalDateTime.parse(date + "T" + time).atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
