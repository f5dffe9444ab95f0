package app.bracelet.sdk.tracker;

/** A bracelet known by its MAC address; status is its last sync status (SyncCallback.STATUS_*). */
public class Tracker {

    public String macAddress;
    public String status;

    public Tracker(String macAddress) {
        this.macAddress = macAddress;
    }
}
