package jp.co.galsaza.beebea.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Helpers for the default Bluetooth adapter and the system Bluetooth settings screen.
 */
public class BluetoothUtils {

    /**
     * Check Bluetooth is available and enabled on device
     *
     * @return true if enabled
     * false : if disabled or unsupported
     */
    public static boolean isEnabledBluetooth() {
        // The adapter is null on devices without Bluetooth, which this treats the same as
        // disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Open Bluetooth settings of device
     *
     * @param context Context
     */
    public static void openSettingBluetooth(final Context context) {
        // Without FLAG_ACTIVITY_NEW_TASK this start needs an Activity context rather than the
        // application context.
        context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
