// Stand-in for the Baidu location SDK (a device that can't be had here). start() hands one fix to the
// registered listeners on the main thread: the position set by setTestLocation, else the one given by the
// system properties carkit.location.lat / .lng / .city; with neither, the listeners get null.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private static BDLocation testLocation;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public static void setTestLocation(double latitude, double longitude, String city) {
		testLocation = new BDLocation(latitude, longitude, city, 10f);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is kept but never read, so one start gives one fix, while the Baidu client
	 * repeats fixes every scanSpan milliseconds.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				BDLocation location = currentLocation();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(location);
			}
		});
	}

	public void stop() {
		started = false;
	}

	private BDLocation currentLocation() {
		if (testLocation != null)
			return testLocation;
		String lat = System.getProperty("carkit.location.lat");
		String lng = System.getProperty("carkit.location.lng");
		if (lat == null || lng == null)
			return null;
		return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lng),
				System.getProperty("carkit.location.city"), 10f);
	}
}
