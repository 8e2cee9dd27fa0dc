/*
 * Orders beacons from strongest to weakest signal and logs each comparison.
 */
package jp.co.galsaza.beebea;

import android.util.Log;

import java.util.Comparator;

import jp.abidarma.android.ble.beacon.Beacon;

public class BeaconRssiComparator implements Comparator<Beacon> {
    private static final String TAG = BeaconRssiComparator.class.getSimpleName();

    /**
     * 距離が近いものがrssiが大きいので，降順でソートする．
     */
    @Override
    public int compare(Beacon beacon1, Beacon beacon2) {
        Log.d(TAG, TAG + "#compare beacon1:" + beacon1.getRssi() + " beacon2:" + beacon2.getRssi());
        return -(beacon1.getRssi() - beacon2.getRssi());
    }
}
