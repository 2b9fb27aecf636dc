// Stand-in for the Baidu location SDK (com.baidu.location): a device stand-in that reports Android's
// last known location (GPS, else network provider) to its listeners; it reports nothing when there is none.
// Coordinates are passed on as the device gives them (no conversion to coorType).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String tag = "LocationClient";
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	/**
	 * Asks for a fix; listeners get it on the main thread.
	 * @return 0 requested, 1 not started
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = locate();
				if (location != null) {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
		return 0;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (loc == null) {
			return null;
		}
		Address address = null;
		if (option.isNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					address = list.get(0);
				}
			} catch (IOException e) {
				Log.i(tag, "geocoder: " + e);
			}
		}
		return new BDLocation(loc.getLatitude(), loc.getLongitude(),
				address == null ? null : address.getAdminArea(),
				address == null ? null : address.getLocality(),
				address == null ? null : address.getSubLocality());
	}
}
