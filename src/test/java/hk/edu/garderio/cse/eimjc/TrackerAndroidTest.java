/*
 * Checks how TrackerAndroid settles its promises. init makes one tracker per address and rejects
 * bad input, a missing manager or a second pending call. With Bluetooth off, init asks to enable
 * it with request code 3 and settles when the result comes back. Resuming the host asks again
 * unless the last request was declined. getTracker and sync reject before init or for an unknown
 * address.
 */
package hk.edu.garderio.cse.eimjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Set;

public class TrackerAndroidTest extends AppHarness {

    @Test
    public void initMakesATrackerPerAddressAndResolves() {
        idle();
        assertEquals(List.of("resolve", true), call(p -> module.init(JavaOnlyArray.of(A, B), p)));
        // One entry per address, keyed by the address string.
        assertEquals(Set.of(A, B), module.mTrackerMap.keySet());
    }

    @Test
    public void initRejections() {
        // The manager is made on the main looper, which has not run yet.
        assertEquals("E_BT_NOT_READY", call(p -> module.init(JavaOnlyArray.of(A), p)).get(1));
        idle();
        // An empty array and an array holding a non-string are rejected with their own codes.
        assertEquals("E_REQUIRED_MAC_ADDRESS", call(p -> module.init(new JavaOnlyArray(), p)).get(1));
        assertEquals("E_INVALID_TYPE", call(p -> module.init(JavaOnlyArray.of(A, 5), p)).get(1));
        bluetooth.setEnabled(false);
        // With Bluetooth off the promise stays unsettled while the enable request is pending. That
        // pending init is what makes the next call fail with E_ALREADY_IN_PROGRESS.
        assertTrue(call(p -> module.init(JavaOnlyArray.of(A), p)).isEmpty());
        assertEquals("E_ALREADY_IN_PROGRESS", call(p -> module.init(JavaOnlyArray.of(A), p)).get(1));
    }

    @Test
    public void bluetoothEnableRequestSettlesThePendingInit() {
        idle();
        bluetooth.setEnabled(false);
        List<Object> init = call(p -> module.init(JavaOnlyArray.of(A), p));
        ShadowActivity.IntentForResult request = shadowOf(context.getCurrentActivity()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // onActivityResult must be called with this same code 3 to settle the pending init.
        assertEquals(3, request.requestCode);
        bluetooth.setEnabled(true);
        // The promise that init took resolves true once the result arrives with Bluetooth on.
        context.onActivityResult(context.getCurrentActivity(), 3, Activity.RESULT_OK, null);
        assertEquals(List.of("resolve", true), init);
    }

    @Test
    public void enableRequestDeniedOrStillOffAndCheckedAgainOnResume() {
        idle();
        bluetooth.setEnabled(false);
        List<Object> denied = call(p -> module.init(JavaOnlyArray.of(A), p));
        // Cancelling rejects with E_DENIED. In the next call, RESULT_OK while the adapter is still
        // off rejects with E_BT_NOT_READY.
        context.onActivityResult(context.getCurrentActivity(), 3, Activity.RESULT_CANCELED, null);
        assertEquals("E_DENIED", denied.get(1));
        List<Object> stillOff = call(p -> module.init(JavaOnlyArray.of(A), p));
        context.onActivityResult(context.getCurrentActivity(), 3, Activity.RESULT_OK, null);
        assertEquals("E_BT_NOT_READY", stillOff.get(1));

        bluetooth.setEnabled(true);
        call(p -> module.init(JavaOnlyArray.of(A), p));
        Activity activity = context.getCurrentActivity();
        shadowOf(activity).clearNextStartedActivities();
        bluetooth.setEnabled(false);
        // Bluetooth is turned off after a successful init, and resuming the host asks again to
        // enable it.
        context.onHostResume(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Declined: the host resumes as the dialog closes, and asks no more.
        context.onActivityResult(activity, 3, Activity.RESULT_CANCELED, null);
        context.onHostResume(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void getTrackerGivesAddressAndStatus() {
        idle();
        call(p -> module.init(JavaOnlyArray.of(A), p));
        List<Object> tracker = call(p -> module.getTracker(A, p));
        assertEquals("resolve", tracker.get(0));
        assertEquals(A, ((ReadableMap) tracker.get(1)).getString("macAddress"));
        // Only the key is checked, because no sync has set a status yet.
        assertTrue(((ReadableMap) tracker.get(1)).hasKey("status"));
    }

    @Test
    public void syncAndGetTrackerBeforeInitOrForAnUnknownAddress() {
        // No idle and no init here: sync rejects, and an address never passed to init is not
        // found.
        assertEquals("E_TRACKER_MANAGER_NOT_INIT", call(module::sync).get(1));
        assertEquals("E_TRACKER_NOT_FOUND", call(p -> module.getTracker(B, p)).get(1));
    }
}
