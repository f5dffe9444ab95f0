/*
 * Exposes a bracelet tracker SDK to JavaScript. init adds a Tracker to mTrackerMap for each new
 * MAC address and hands the whole set, with mTrackerCallback, to the TrackerManager; the callback
 * forwards SDK updates as device events. startTracker creates the TrackerManager later on the main
 * thread, so init fails with E_BT_NOT_READY until a later call finds it. When Bluetooth is off,
 * init parks its promise in mStartBTPromise and settles it from onActivityResult after the enable
 * dialog returns.
 */
package hk.edu.garderio.cse.eimjc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.bracelet.sdk.tracker.Tracker;
import app.bracelet.sdk.tracker.TrackerManager;
import app.bracelet.sdk.tracker.TrackerManager.TrackerCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackerAndroid extends ReactContextBaseJavaModule implements LifecycleEventListener {

  private static final String E_INVALID_FORMAT = "E_INVALID_FORMAT";
  private static final String E_UNKNOWN = "E_UNKNOWN";
  private static final String E_INVALID_TYPE = "E_INVALID_TYPE";
  private static final String E_DENIED = "E_DENIED";
  private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
  private static final String E_TRACKER_MANAGER_NOT_INIT = "E_TRACKER_MANAGER_NOT_INIT";
  private static final String E_TRACKER_NOT_FOUND = "E_TRACKER_NOT_FOUND";
  private static final String E_REQUIRED_MAC_ADDRESS = "E_REQUIRED_MAC_ADDRESS";
  private static final String E_ALREADY_IN_PROGRESS = "E_ALREADY_IN_PROGRESS";
  private static final String E_BT_NOT_READY = "E_BT_NOT_READY";
  private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
  private static final int REQUEST_ENABLE_BT = 3;
  /**
   * Null until the Runnable posted by startTracker runs; each method that uses it checks for null
   * first.
   */
  public TrackerManager mTrackerManager;
  /**
   * Keyed by the exact address strings passed to init; entries are only added, so trackers persist
   * across init calls.
   */
  public HashMap<String, Tracker> mTrackerMap;
  private BluetoothAdapter mBtAdapter = null;
  private ReactApplicationContext mReactContext;
  /**
   * Holds the init promise while the Bluetooth enable dialog is open; while non-null, further init
   * calls reject.
   */
  private Promise mStartBTPromise;
  /**
   * Set once init succeeds with Bluetooth on and cleared when the user cancels the enable dialog;
   * while true, each resume rechecks Bluetooth.
   */
  private boolean isInit = false;

  public TrackerAndroid(ReactApplicationContext reactContext) {
    super(reactContext);
    mTrackerMap = new HashMap<>();
    reactContext.addLifecycleEventListener(this);
    mReactContext = reactContext;
    mReactContext.addActivityEventListener(mActivityEventListener);
    // If no activity is attached yet, checkBluetooth returns false and the manager is left for
    // init to start.
    if (checkBluetooth()) {
      startTracker();
    }
  }

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity, int requestCode,
        int resultCode, Intent data) {
      // A result code of 0 (RESULT_CANCELED) on the enable request clears isInit even with no
      // promise pending, so onHostResume stops prompting.
      if (requestCode == REQUEST_ENABLE_BT && resultCode == 0) {
        isInit = false;
      }
      if (mStartBTPromise == null || requestCode != REQUEST_ENABLE_BT) {
        return;
      }
      Promise promise = mStartBTPromise;
      // Cleared before settling so a new init call is accepted afterwards.
      mStartBTPromise = null;
      if (promise == null) {
        return;
      };

      String errorCode;
      String errorMsg;
      // A cancelled dialog or a manager not yet created rejects with E_DENIED; a non-cancel result
      // with the adapter still off gives E_BT_NOT_READY.
      if (mTrackerManager == null || resultCode == 0) {
        errorCode = E_DENIED;
        errorMsg = "Not allow having bluetooth permission";
      } else if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
        errorCode = E_BT_NOT_READY;
        errorMsg = "Bluetooth is not ready";
      } else {
        startTracker();
        promise.resolve(true);
        return;
      }
      promise.reject(errorCode, errorMsg);
    }
  };

  private boolean checkBluetooth() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return false;
    }
    // Initializes a Bluetooth adapter through BluetoothManager.
    if (mBtAdapter == null) {
      final BluetoothManager bluetoothManager = (BluetoothManager) getReactApplicationContext()
          .getSystemService(Context.BLUETOOTH_SERVICE);
      mBtAdapter = bluetoothManager.getAdapter();
    }
    // Ensures Bluetooth is available on the device and it is enabled. If not,
    // displays a dialog requesting user permission to enable Bluetooth.
    if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }
    // Evaluated after launching the dialog, so it is false whenever the dialog was shown; the
    // user's answer arrives later in onActivityResult.
    return mBtAdapter != null && mBtAdapter.isEnabled();
  }

  private void startTracker() {
    // The null check runs on the calling thread while the assignment happens later on the main
    // thread, so mTrackerManager is still null when this returns.
    if (mTrackerManager == null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        public void run() {
          mTrackerManager = new TrackerManager(mReactContext.getApplicationContext());
        }

      });
    }
  }

  @Override
  public String getName() {
    return "TrackerAndroid";
  }

  @ReactMethod
  public void init(ReadableArray addresses, Promise promise) {
    if (mStartBTPromise != null){
      promise.reject(E_ALREADY_IN_PROGRESS, "Already requesting start Bluetooth");
      return;
    }
    String errorCode;
    String errorMsg;
    // This branch rejects even when Bluetooth is ready, because startTracker only posts the
    // creation; the caller must call init again once the manager exists.
    if (mTrackerManager == null) {
      if (checkBluetooth()) {
        startTracker();
      }
      errorCode = E_BT_NOT_READY;
      errorMsg = "Bluetooth is not ready";
    } else if (addresses.size() == 0) {
      errorCode = E_REQUIRED_MAC_ADDRESS;
      errorMsg = "Init module required at least 1 mac address";
    } else {
      // A non-string element rejects at once, but trackers made for earlier elements stay in the
      // map; an address already present keeps its existing Tracker and status.
      for (int i = 0; i < addresses.size(); i++) {
        if (addresses.getType(i) == ReadableType.String) {
          if (addresses.getType(i) == ReadableType.String) {
            String addressStr = addresses.getString(i);
            if (mTrackerMap.get(addressStr) == null) {
              Tracker tracker = new Tracker(addressStr);
              mTrackerMap.put(addressStr, tracker);
            }
          } else {
            errorCode = E_INVALID_FORMAT;
            errorMsg = "input mac addresses must be string with format XX:XX:XX:XX:XX:XX";
            promise.reject(errorCode, errorMsg);
            return;
          }
        } else {
          errorCode = E_INVALID_TYPE;
          errorMsg = "input type of address must be String with format XX:XX:XX:XX:XX:XX";
          promise.reject(errorCode, errorMsg);
          return;
        }
      }
      // The manager receives a fresh list of every tracker in the map, including those from
      // earlier init calls.
      mTrackerManager.setTrackers(new ArrayList<>(mTrackerMap.values()));
      mTrackerManager.setCallback(mTrackerCallback);

      try {
        // Bluetooth on resolves at once; with no activity no dialog can be shown, so it rejects;
        // otherwise checkBluetooth has just opened the dialog and the promise waits for
        // onActivityResult.
        if (checkBluetooth()) {
          mStartBTPromise = null;
          isInit = true;
          promise.resolve(true);
        } else if (getCurrentActivity() == null) {
          promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist");
        } else {
          mStartBTPromise = promise;
        }
      } catch (Exception e) {
        promise.reject(E_UNKNOWN, e);
      }
      return;
    }
    promise.reject(errorCode, errorMsg);
  }

  @ReactMethod
  public void sync(Promise promise) {
    if (mTrackerManager != null) {
      // Resolves as soon as syncData returns, without waiting for any callback event.
      mTrackerManager.syncData();
      promise.resolve(true);
    } else {
      promise.reject(E_TRACKER_MANAGER_NOT_INIT, "Tracker is not yet initialize.");
    }
  }

  @ReactMethod
  public void getTracker(String macAddress, Promise promise) {
    // Lookup is by exact string, so the address must match the case used in init.
    Tracker tracker = mTrackerMap.get(macAddress);
    if (tracker != null) {
      WritableMap trackerMap = Arguments.createMap();
      trackerMap.putString("macAddress",tracker.macAddress);
      trackerMap.putString("status",tracker.status);
      promise.resolve(trackerMap);
    } else {
      promise.reject(E_TRACKER_NOT_FOUND, "Tracker not exists");
    }
  }

  @Override
  public void onHostResume() {
    // Rechecking on resume reopens the enable dialog if Bluetooth was turned off while the app was
    // paused.
    if (isInit) {
      checkBluetooth();
    }
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
  }

  /**
   * Each method packs its arguments into a map and emits it to JavaScript through
   * RCTDeviceEventEmitter under the given event name.
   */
  private TrackerCallback mTrackerCallback = new TrackerCallback() {

    @Override
    public void onTrackerUpdated(Tracker tracker) {
      WritableMap map = Arguments.createMap();
      map.putString("trackerMacAddress", tracker.macAddress);
      map.putString("trackerStatus", tracker.status);
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("OnTrackerUpdated", map);

      // The SDK's Tracker may be a different object, so its status is copied onto the map's entry
      // for getTracker; an unknown address only gets the event.
      Tracker currentTracker = mTrackerMap.get(tracker.macAddress);
      if (currentTracker != null) {
        currentTracker.status = tracker.status;
      }

    }

    @Override
    public void onCurrentDisplayStep(String trackerMacAddress, int stepCount) {
      WritableMap map = Arguments.createMap();
      map.putString("trackerMacAddress", trackerMacAddress);
      map.putInt("num", stepCount);
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("OnCurrentDisplayStep", map);

    }

    @Override
    public void onStepRecordUpdated(String trackerMacAddress, long timestamp, int interval,
        int stepCount) {
      WritableMap map = Arguments.createMap();
      map.putString("trackerMacAddress", trackerMacAddress);
      // The long timestamp is widened to double, which holds it exactly up to 2^53.
      map.putDouble("timestamp", timestamp);
      map.putInt("interval", interval);
      map.putInt("stepCount", stepCount);
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("OnStepRecordUpdated", map);

    }

    @Override
    public void onNumberOfStepRecord(String trackerMacAddress, int totalCount) {
      WritableMap map = Arguments.createMap();
      map.putString("trackerMacAddress", trackerMacAddress);
      map.putInt("num", totalCount);
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("OnNumberOfStepRecord", map);
    }
  };
}
