package app.device.sync;

import app.device.bracelet.link.DeviceLink;
import app.device.bracelet.link.SyncCallback;

/**
 * Base class for the sync state machines.
 *
 * Each subclass drives its own command sequence. They all share the same
 * tiny contract: an entry point that hands over the link + callback, and
 * frame handlers that get the raw hex string array.
 */
public abstract class SyncProtocol {

    /** Starts the protocol on the given link. */
    public abstract void attach(DeviceLink link, SyncCallback callback);

    /** Handles an incoming frame. */
    public abstract void onFrame(String[] frame);

    /** Tears the protocol down. */
    public abstract void stop();

    /** Handles an incoming response frame. */
    public abstract void onResponse(String[] frame);
}
