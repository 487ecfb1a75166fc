/*
 * A started Service that, between onCreate and onDestroy, copies the mobile data state and GSM
 * signal strength into two static fields. It returns no binder. The two static checks query the
 * connectivity manager directly and work whether or not the service runs.
 */
package lorverio.cuandollega.mayo.servicios;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/** Keeps the phone's mobile data and signal state while it runs. */
public class EstadoTelefono extends Service {

	/**
	 * False and 0 until the first callback, and both keep their last values after the service
	 * stops.
	 */
	public static boolean var_conexion3g = false;
	public static int var_intSignalLevel = 0;

	private TelephonyManager telefono;

	private final PhoneStateListener escucha = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// Only DATA_CONNECTED gives true; connecting, suspended and disconnected all give
			// false.
			var_conexion3g = state == TelephonyManager.DATA_CONNECTED;
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			var_intSignalLevel = signalStrength.getGsmSignalStrength();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telefono = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telefono.listen(escucha, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	public void onDestroy() {
		telefono.listen(escucha, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean checkInternetConnection(Context context) {
		NetworkInfo red = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network (null) counts as offline.
		return red != null && red.isConnected();
	}

	public static boolean isConectedWifi(Context context) {
		NetworkInfo red = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// A connected mobile network gives false here, while checkInternetConnection gives true.
		return red != null && red.isConnected() && red.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
