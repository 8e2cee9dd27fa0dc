/*
 * Wraps a Google Play services GoogleApiClient to pass device locations to an optional
 * OnLocationCallback. init builds and connects the client and prepares a balanced-power request.
 * When the connection succeeds, the last known location is passed on at once and periodic updates
 * are requested, and the shared listener forwards each one. start and stop reconnect or tear down
 * that same client, so they do nothing until init has run. The class also checks whether location
 * is switched on in system settings and can open that settings screen.
 */
package jp.co.galsaza.beebea.data;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {
	public static final String TAG = LocationHelper.class.getSimpleName();
	/**
	 * Updates are requested about every 10 seconds, but are accepted as often as every 5 seconds
	 * when other requests produce them sooner.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;

	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000L;

	private GoogleApiClient mGoogleApiClient;

	private LocationRequest mLocationRequest;

	private Activity mActivity;

	/**
	 * May be null, in which case locations are still received but are dropped.
	 */
	private OnLocationCallback mOnLocationCallback;

	public interface OnLocationCallback {
		public void onLoadWithLocation(Location location);
	}

	public LocationHelper(Activity activity) {
		this.mActivity = activity;
		this.mOnLocationCallback = null;
	}
	public LocationHelper(Activity activity, OnLocationCallback onLocationCallback) {
		this.mActivity = activity;
		this.mOnLocationCallback = onLocationCallback;
	}
	
	/**
	 * Does nothing before init has built the client, or while the client is already connected.
	 * Reconnecting leads to onConnected, which requests updates again.
	 */
	public void start() {
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}

	/**
	 * Updates are removed only while the client is connected, and before it disconnects. When it
	 * is not connected, nothing happens.
	 */
	public void stop() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
			mGoogleApiClient.disconnect();
		}
	}

	private void startLocationUpdates() {
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
		} catch (SecurityException e) {
			// Without the location permission no updates come, as for the last location.
			e.printStackTrace();
		}
	}

	/**
	 * The client starts connecting before the request exists. onConnected uses mLocationRequest,
	 * so it relies on createLocationRequest having run by the time the connection completes.
	 */
	public void init() {
		buildGoogleApiClient();
		createLocationRequest(UPDATE_INTERVAL_IN_MILLISECONDS, FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS,
				LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Log.e(TAG, "LocationListener => onLocationChanged");
			if (mOnLocationCallback != null) {
				mOnLocationCallback.onLoadWithLocation(location);
			}
		}
	};

	/**
	 * Reuses an existing client on repeated calls, so the callbacks are not registered twice, and
	 * it starts a connection attempt on every call.
	 */
	private synchronized void buildGoogleApiClient() {
		Log.e(TAG, "Building GoogleApiClient");
		if (mGoogleApiClient == null) {

			mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addConnectionCallbacks(mConnectionCallbacks)
					.addOnConnectionFailedListener(mOnConnectionFailedListener).addApi(LocationServices.API).build();
		}
		mGoogleApiClient.connect();
	}

	private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnectionSuspended(int cause) {
			Log.e(TAG, "GoogleApiClient => onConnectionSuspended");
			// A suspended connection is reconnected straight away, and a successful reconnect runs
			// onConnected again.
			mGoogleApiClient.connect();
		}

		@Override
		public void onConnected(Bundle bundle) {
			Log.e(TAG, "GoogleApiClient => onConnected");
			try {
				// The last known location can be null. Callers then get nothing until the first
				// periodic update arrives.
				Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				if (location != null && mOnLocationCallback != null) {
					mOnLocationCallback.onLoadWithLocation(location);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			// A missing location permission is only logged here too.
			startLocationUpdates();
		}
	};

	private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// A failure is only logged and not retried, so no locations come until start is called
			// again.
			Log.e(TAG, "GoogleApiClient => onConnectionFailed");
		}
	};

	private void createLocationRequest(long interval, long fastestInterval, int priority) {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(interval);
		mLocationRequest.setFastestInterval(fastestInterval);
		mLocationRequest.setPriority(priority);
	}

	/**
	 * On KitKat and later the location mode setting decides. If it cannot be read, locationMode
	 * stays 0, which equals LOCATION_MODE_OFF, so the result is false.
	 */
	public boolean isLocationEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			// Before KitKat, any non-empty list of allowed providers, such as one holding only
			// gps, counts as enabled.
			String locationProviders = Settings.Secure.getString(mActivity.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	public void openSettingsScreen() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		mActivity.startActivity(intent);
	}
}
