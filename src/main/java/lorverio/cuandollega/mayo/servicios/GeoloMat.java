/*
 * Reads provider states and one cached fix in the constructor and never refreshes them.
 * canGetLocation reports enabled providers, not whether a fix exists.
 */
package lorverio.cuandollega.mayo.servicios;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known position, read once from the location service when built. */
public class GeoloMat {

	private boolean isGPSEnable;
	private boolean isNetworkEnable;
	private Location location;

	public GeoloMat(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		try {
			if (isGPSEnable) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			// The network fix is used only when GPS is off or has no cached fix.
			if (location == null && isNetworkEnable) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// Without location permission there is no fix, as if none were cached.
			location = null;
		}
	}

	public boolean canGetLocation() {
		return isGPSEnable || isNetworkEnable;
	}

	public double getLatitude() {
		// With no fix, latitude, longitude and precision all read 0.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public float getPrecision() {
		return location != null ? location.getAccuracy() : 0;
	}

	public boolean getIsGPSEnable() {
		return isGPSEnable;
	}
}
