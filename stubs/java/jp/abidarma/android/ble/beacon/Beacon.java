/*
 * Stand-in for the beacon device SDK's Beacon (the SDK is not served by any registry): a ranged
 * beacon with the members the app reads. Runs and tests build them and hand them to
 * BeaconLocationManager.rangeBeacons.
 */
package jp.abidarma.android.ble.beacon;

import java.util.UUID;

public class Beacon {
    public enum Proximity { Immediate, Near, Far, Unknown }

    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private final int mRssi;
    private final Proximity mProximity;

    public Beacon(UUID uuid, int major, int minor, int rssi, Proximity proximity) {
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mRssi = rssi;
        mProximity = proximity;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRssi() {
        return mRssi;
    }

    public Proximity getProximity() {
        return mProximity;
    }

    @Override
    public String toString() {
        return "Beacon(" + mMajor + "/" + mMinor + " rssi=" + mRssi + " " + mProximity + ")";
    }
}
