/*
 * Stand-in for the beacon device SDK, which cannot be had here. Ranging and region monitoring are
 * available exactly when the device reports Bluetooth LE.
 */
package jp.abidarma.android.ble.beacon;

import android.content.Context;
import android.content.pm.PackageManager;

public class BeaconLocationManager {

	public static class Config {
		public static void setLogEnabled(boolean enabled) {
		}
	}

	public static boolean isRangingAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isRegionMonitoringAvailable(Context context) {
		return isRangingAvailable(context);
	}
}
