/*
 * Stand-in for the beacon device SDK's BeaconLocationManager (the SDK is not served by any
 * registry, and this machine has no Bluetooth radio). It keeps the monitored and ranged regions
 * and calls the listener the app gave it. There is no scanner: a run or a test hands it beacon
 * events through enterRegion, exitRegion and rangeBeacons, on the manager that getLatest()
 * returns.
 */
package jp.abidarma.android.ble.beacon;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BeaconLocationManager {
    public enum Error { BluetoothOff, Unsupported }

    private static BeaconLocationManager sLatest;

    private final Context mContext;
    private BeaconLocationListener mListener;
    private final Set<BeaconRegion> mMonitored = new HashSet<>();
    private final Set<BeaconRegion> mRanged = new HashSet<>();

    public BeaconLocationManager(Context context) {
        mContext = context;
        sLatest = this;
    }

    /** The manager created last, to which a run or a test hands its events. */
    public static BeaconLocationManager getLatest() {
        return sLatest;
    }

    public void setListener(BeaconLocationListener listener) {
        mListener = listener;
    }

    public void startMonitoringForRegion(BeaconRegion region) {
        mMonitored.add(region);
        if (mListener != null) {
            mListener.notifyStartedMonitoringForRegion(this, region);
        }
    }

    public void stopMonitoringForRegion(BeaconRegion region) {
        mMonitored.remove(region);
    }

    public void startRangingBeaconsInRegion(BeaconRegion region) {
        mRanged.add(region);
    }

    public void stopRangingBeaconsInRegion(BeaconRegion region) {
        mRanged.remove(region);
    }

    public Set<BeaconRegion> getMonitoredRegions() {
        return mMonitored;
    }

    public Set<BeaconRegion> getRangedRegions() {
        return mRanged;
    }

    /** Event: the device entered every monitored region. */
    public void enterRegion() {
        for (BeaconRegion region : new ArrayList<>(mMonitored)) {
            if (mListener != null) {
                mListener.notifyDeterminedStateForRegion(this, BeaconRegion.RegionState.Inside, region);
                mListener.notifyEnterRegion(this, region);
            }
        }
    }

    /** Event: the device left every monitored region. */
    public void exitRegion() {
        for (BeaconRegion region : new ArrayList<>(mMonitored)) {
            if (mListener != null) {
                mListener.notifyDeterminedStateForRegion(this, BeaconRegion.RegionState.Outside, region);
                mListener.notifyExitRegion(this, region);
            }
        }
    }

    /** Event: one ranging round; each ranged region gets the beacons it contains. */
    public void rangeBeacons(Beacon... beacons) {
        for (BeaconRegion region : new ArrayList<>(mRanged)) {
            ArrayList<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.contains(beacon)) {
                    inRegion.add(beacon);
                }
            }
            if (mListener != null) {
                mListener.notifyRangeBeaconsInRegion(this, inRegion, region);
            }
        }
    }
}
