/*
 * Stand-in for the beacon device SDK's BeaconRegion (the SDK is not served by any registry): a
 * UUID with optional major and minor (-1 for any) and an identifier.
 */
package jp.abidarma.android.ble.beacon;

import java.util.UUID;

public class BeaconRegion {
    public enum RegionState { Unknown, Inside, Outside }

    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private final String mIdentifier;
    private boolean mNotifyEntryStateOnDisplay;

    public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mIdentifier = identifier;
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

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setNotifyEntryStateOnDisplay(boolean notify) {
        mNotifyEntryStateOnDisplay = notify;
    }

    public boolean getNotifyEntryStateOnDisplay() {
        return mNotifyEntryStateOnDisplay;
    }

    /** True when the beacon has this region's UUID and, where given, its major and minor. */
    public boolean contains(Beacon beacon) {
        return mUuid.equals(beacon.getUuid())
                && (mMajor < 0 || mMajor == beacon.getMajor())
                && (mMinor < 0 || mMinor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeaconRegion && ((BeaconRegion) o).mIdentifier.equals(mIdentifier);
    }

    @Override
    public int hashCode() {
        return mIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return mIdentifier + "[" + mUuid + " " + mMajor + "/" + mMinor + "]";
    }
}
