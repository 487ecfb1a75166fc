/*
 * Runs as an Android service that keeps the latest device position and cell data in static fields
 * and reports them on a timer. onCreate builds one listener for the GPS provider and one for the
 * network provider, registers the shared broadcast receiver and schedules a repeating wake-up
 * alarm that fires that receiver's action. Each firing posts a delayed task that refreshes the
 * status-bar notification through Enviar and copies the best current fix into the static fields
 * through getCurrentLocation. getCadena turns those fields into the server's name-value pairs and
 * a Registro line. The static state is shared by every caller, so onCreate must have run first.
 */
package lorverio.cuandollega.mayo.servicios;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import lorverio.cuandollega.mayo.Main;
import lorverio.cuandollega.mayo.R;
import lorverio.cuandollega.mayo.clases.Actividad;
import lorverio.cuandollega.mayo.clases.Registro;
import lorverio.cuandollega.mayo.clases.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GeoLoc extends Service {

	private static final String TAG_GEOLOC2 = "GEOLOC2";

	/* Intenciones broadcast */
	public static final String ACTION_NAME = "lorverio.largador.Frecuencia";

	static final int SOUND1 = 1;
	static final int SOUND2 = 2;

	// Posicion

	static double latitude = 0.0;
	static double longitude = 0.0;
	static float speed = 0.0f;
	static float direction = -1.0f;
	/**
	 * Location area code and cell id as text, in that order; setCell replaces the whole array, and
	 * getCadena sends them as "lac" and "cellid".
	 */
	static String[] LacCid = { "0", "0" };
	/**
	 * Country code at index 0 and network code at index 1; setCell overwrites both when the
	 * operator string can be split.
	 */
	static String[] MccMnc = { "72", "310" };

	// id para el sistema
	static String codigoreducido;
	static String server;
	// boolean para el servidor
	static String gps = "false";

	/**
	 * Set by getCurrentLocation to the fix it chose, or left null when neither listener holds a
	 * valid fix.
	 */
	public static Location locgps;
	private static IntentFilter myFilter = new IntentFilter(ACTION_NAME);
	private static Intent intentBro;
	public static boolean isJava = false;
	public static Context mContext = null;
	public static LocationManager mLocationManager = null;

	/**
	 * Minimum interval in milliseconds and minimum distance in metres passed to
	 * requestLocationUpdates: 10 s and 10 m for network, 1 s and 5 m for GPS.
	 */
	public int MINTIME_NETWORK = 10000, MINTIME_GPS = 1000;
	public final int MINDISTANCE_NETWORK = 10, MINDISTANCE_GPS = 5;

	/**
	 * Last Registro line built by getCadena, kept so other code can read the most recent report.
	 */
	public static String ultimaTramaGPS;
	/**
	 * Fixed notification id, so each Enviar call replaces the earlier notification instead of
	 * adding another.
	 */
	public static int NOTIFICATION = android.R.string.yes;
	private static Notification notification = null;
	private static CharSequence titulo;
	private static CharSequence descripcion;
	static int cantidadFotos = 0;
	static int enviarFoto = 0;
	public static String fotoAEliminar = "";

	/**
	 * onCreate overwrites frecReporte with 15000, so from then on it holds the alarm interval in
	 * milliseconds, not seconds.
	 */
	public static int TIME_FREC_PHONEALARMSERVICE = 30;
	public static int frecReporte = 60;
	// alarm utilizado para generar el broadcast periodico
	// para reportar la ubicacion
	public static AlarmManager alarm_PhoneAlarmService;
	// id de intent que utiliza el alarm
	public static PendingIntent pendingIntent_phoneAlarmService;

	/**
	 * Speed in km/h derived by getCadena from the speed in m/s; for example 10 m/s gives 36.0.
	 */
	static float auxSpeed = 0.0f;

	private static Util utilman;
	public static int id_registroGPS;
	private static Util u;

	/**
	 * Order matters here: the listeners must be built before registerReceiver, because the
	 * LocationListener constructor is what assigns broadcastReceiver.
	 */
	@Override
	public void onCreate() {

		mContext = getApplicationContext();
		Util.init(mContext);
		utilman = Util.getInstanceUtil();

		if (mContext != null) {
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

			// Index 0 is GPS and index 1 is network; getCurrentLocation scans in this order, so a
			// valid GPS fix always wins over a network fix.
			mLocationListeners[0] = new LocationListener(LocationManager.GPS_PROVIDER);
			mLocationListeners[1] = new LocationListener(LocationManager.NETWORK_PROVIDER);

		}

		Intent i = new Intent(ACTION_NAME);
		// The alarm below first fires 5 s after creation and then every frecReporte milliseconds,
		// using the same action as this filter, so every firing reaches broadcastReceiver.
		mContext.registerReceiver(broadcastReceiver, myFilter);

		// definicion del intent broadcast que dispara el alarm
		pendingIntent_phoneAlarmService = PendingIntent.getBroadcast(mContext,
				0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// definicion de un alarm para disparar el reporte periodico
		alarm_PhoneAlarmService = (AlarmManager) mContext
				.getSystemService(ALARM_SERVICE);
		// definicion del timer de repeticion, envia un broadcast especifico
		// que es atrapado por un RECEIVER y ejecuta el THREAD
		// de envio

		frecReporte = 15 * 1000;
		// establecimiento del alarma con la frecuencia de reporte
		alarm_PhoneAlarmService.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + (5 * 1000), frecReporte,
				pendingIntent_phoneAlarmService);
		System.out.println(TAG + " Service created....");

		
	}
	

	public IBinder onBind(Intent arg0) {
		return null;
	}

	/********************************************************/

	public static void CerrarNotificacion() {
		// Clears every notification on the shared manager, including the ongoing one posted by
		// Enviar.
		Actividad.mNM.cancelAll();
	}

	/********************************************************/

	public void startLocationReceiving() {
		System.out.println(TAG + "   START LOCATION RECEIVING "); // Logs para
																	// trackear
																	// el
																	// resultado
																	// de los
																	// mensajes
				if (mLocationManager != null) {
					try {
						// Each provider is requested in its own try block, so a missing provider
						// or a denied permission on one still lets the other start.
						mLocationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, MINTIME_NETWORK,
								MINDISTANCE_NETWORK, mLocationListeners[1]);
					} catch (java.lang.SecurityException ex) {
					} catch (IllegalArgumentException ex) {
						// No hay proveedor de posicionamiento

					}
					try {
						mLocationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, MINTIME_GPS,
								MINDISTANCE_GPS, mLocationListeners[0]);
					} catch (java.lang.SecurityException ex) {
					} catch (IllegalArgumentException ex) {
						// No hay proveedor de posicionamiento

					}
				}
	}

	/********************************************************/

	public static void Enviar() {
		// Picks the icon from the connection state: mobile data first, then Wi-Fi with a working
		// connection, otherwise the offline icon.
		Notification notification = null;

		CharSequence titulo = Main.Titulo;
		CharSequence descripcion = Main.Descripcion;

		if (EstadoTelefono.var_conexion3g) {
			notification = new Notification(R.drawable.icongprs, titulo,
					System.currentTimeMillis());

		} else if (EstadoTelefono.checkInternetConnection(mContext) && EstadoTelefono.isConectedWifi(mContext)) {

			notification = new Notification(R.drawable.iconwifi, titulo,
					System.currentTimeMillis());

		} else {

			notification = new Notification(R.drawable.iconoff, titulo,
					System.currentTimeMillis());
		}

		Intent intent = new Intent(mContext, Main.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(mContext, 0, intent, 0);

		// Ongoing flag keeps the notification in place until CerrarNotificacion cancels it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.setLatestEventInfo(mContext, titulo, descripcion,
				contentIntent);

		Actividad.mNM.notify(NOTIFICATION, notification);
	}

	/********************************************************/

	public static void stopLocationReceiving() {
		// Removes both listeners; a failure on one is logged and the loop still removes the other.
		if (mLocationManager != null) {
			for (int i = 0; i < mLocationListeners.length; i++) {
				try {
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
					// Excepcion al detener la recepcion de datos de ubicacion.
					System.out.println(TAG + " (stopLocationReceiving) "
							+ ex.getMessage());

				}

			}
		}
	}

	/********************************************************/



	private static Date parseDate(String date, String format)
			throws ParseException {
		// A new formatter is built on each call; an unparsable date raises ParseException to the
		// caller.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.parse(date);
	}

	public static LocationListener[] mLocationListeners = new LocationListener[2];

	/**
	 * Keeps the last fix from one provider and whether it is still usable; current() hands it out
	 * only while mValid is true.
	 */
	private class LocationListener implements android.location.LocationListener {

		boolean mValid = false;
		Location mLastLocation;
		String mProvider;

		public LocationListener(String provider) {
			mProvider = provider;
			mLastLocation = new Location(mProvider);

			// Both listeners assign this same static field, so the receiver built by the last
			// constructor, the network one, is the one that gets registered.
			broadcastReceiver = new BroadcastReceiver() {

				public void onReceive(Context arg0, Intent intent) {

					Handler hand_reporte = new Handler();

					// The Thread is posted to the handler as a Runnable, so its run executes one
					// second later on the handler's looper rather than on a thread of its own.
					Thread thReporte = new Thread() {

						@Override
						public void run() {

							System.out.println(TAG + " (Thread reporte ) "
									+ " - getCurrentLocation(); ");
							Enviar();
							getCurrentLocation();
							hand_reporte.sendEmptyMessage(0);

						}
					};

					// The report runs only while the Main screen reports itself as running;
					// otherwise the firing is only logged.
					if (Main.isRunning)
						hand_reporte.postDelayed(thReporte, 1000);
					else
						System.out.println(TAG + " (Thread reporte ) "
								+ " problema - servicio vivo? ");

				}
			};

		}



		public void onLocationChanged(Location newLocation) {
			// A fix at exactly 0,0 is dropped and leaves mValid and the last location unchanged.
			if (newLocation.getLatitude() == 0.0
					&& newLocation.getLongitude() == 0.0) {

			} else {

				if (newLocation != null) {

					latitude = newLocation.getLatitude();
					longitude = newLocation.getLongitude();
					speed = newLocation.getSpeed();
					direction = newLocation.getBearing();
					setCell();
					// The fix time is replaced with the device clock, so the stored time is when
					// the fix arrived here.
					newLocation.setTime(System.currentTimeMillis());
				}

				mLastLocation.set(newLocation);

				mValid = true;
			}
		}

		public void onProviderEnabled(String provider) {
			// The gps flag sent to the server follows whichever provider was enabled most
			// recently.
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				gps = "true";
			}
			if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				gps = "false";
			}
		}

		public void onProviderDisabled(String provider) {
			// Disabling the provider or losing service makes current() return null until a new
			// non-zero fix arrives.
			mValid = false;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status == LocationProvider.OUT_OF_SERVICE) {
				mValid = false;
			}
		}

		public Location current() {
			return mValid ? mLastLocation : null;
		}
	}

	private static String TAG = "  | GEOLOC | ";

	

	/**
	 * Returns the first valid fix in listener order (GPS, then network), copies it into the static
	 * position fields and refreshes the cell data; with no valid fix it returns null and leaves
	 * those fields unchanged.
	 */
	public static Location getCurrentLocation() {
		Location l = null;
		locgps = null;

		for (int i = 0; i < mLocationListeners.length; i++) {
			LocationListener ll = mLocationListeners[i];

			l = ll.current();

			if (l == null) {
				Log.i(TAG, "location null");
				continue;
			}

			if (l.getProvider().equals(LocationManager.GPS_PROVIDER))
				gps = "true";
			if (l.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				gps = "false";

			latitude = l.getLatitude();
			longitude = l.getLongitude();
			speed = l.getSpeed();
			direction = l.getBearing();

			setCell();

			// PONER EN GLOBAL LA LOCATION QUE SI O SI ITERA UNA LOCATION
			locgps = l;

			Log.i(TAG, " location [" + i + "] - [latitude]" + l.getLatitude()
					+ " [longitude]" + l.getLongitude());

			// Stops at the first usable fix, so a valid network fix is never read once GPS has
			// one.
			break;
		}
		return locgps;
	}

	public static List<NameValuePair> getCadena(String texto) {
		
		// NaN is replaced before sending: speed becomes 0 and direction becomes -1, the same value
		// used before any bearing is known.
		if(String.valueOf(speed).equals("NaN")){
			speed=0;
		}
		if(String.valueOf(direction).equals("NaN")){
			direction=-1;
		}
		
		// Location speed is in metres per second; multiplying by 3.6 gives km/h.
		auxSpeed = (float) (GeoLoc.speed * 3.6);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("gps", gps));
		nvps.add(new BasicNameValuePair("latitud", String.valueOf(latitude)));
		nvps.add(new BasicNameValuePair("longitud", String.valueOf(longitude)));
		nvps.add(new BasicNameValuePair("lac", LacCid[0]));
		nvps.add(new BasicNameValuePair("cellid", LacCid[1]));
		nvps.add(new BasicNameValuePair("mnc", MccMnc[1]));
		nvps.add(new BasicNameValuePair("mcc", MccMnc[0]));
		nvps.add(new BasicNameValuePair("fechaUltima", String.valueOf((new Date())
				.getTime())));
		nvps.add(new BasicNameValuePair("texto", texto));
		nvps.add(new BasicNameValuePair("velocidad", String.valueOf(GeoLoc.auxSpeed)));
		nvps.add(new BasicNameValuePair("sentido", String.valueOf(GeoLoc.direction)));
		nvps.add(new BasicNameValuePair("isJava", String.valueOf(isJava)));

		// Builds the same field values as the pairs above into a Registro, though each reads its
		// own current time, so the two timestamps can differ by a few milliseconds.
		Registro reg = new Registro(id_registroGPS,gps, String.valueOf(latitude),
				String.valueOf(longitude), LacCid[0], LacCid[1], MccMnc[1],
				MccMnc[0], String.valueOf((new Date()).getTime()), texto,
				String.valueOf(auxSpeed), String.valueOf(direction),
				String.valueOf(isJava));
		
		ultimaTramaGPS = reg.getCadena();
		System.out.println(ultimaTramaGPS);
		
			
		
		return nvps;
	}



	public static void setCell() {
		TelephonyManager tel = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		CellLocation location = tel.getCellLocation();

		try {

			// Drops the first and last character of the cell location text and splits the rest on
			// commas; for example "[123,456]" gives {"123","456"}.
			LacCid = location.toString().substring(1,
					location.toString().length() - 1).split(",");

			// Operator text is split after its third character, so "12345" gives country "123" and
			// network "45". A null cell location or a short operator string throws, and the
			// exception is only logged, but LacCid may already have been replaced by then.
			String networkOperator = tel.getNetworkOperator();
			if (networkOperator != null) {
				MccMnc[0] = networkOperator.substring(0, 3);
				MccMnc[1] = networkOperator.substring(3);
			}

		} catch (Exception e) {

			Log.i(TAG_GEOLOC2, "" + e.getMessage());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered and the alarm is cancelled with the same PendingIntent that
		// scheduled it, so no more reports fire after the service stops.
		mContext.unregisterReceiver(broadcastReceiver);

		try {

			alarm_PhoneAlarmService
					.cancel(pendingIntent_phoneAlarmService);

		} catch (Exception e) {

			Log.e(TAG_GEOLOC2,
					"AlarmManager update was not canceled. " + e.toString());

		}

	}

	public static BroadcastReceiver broadcastReceiver;

}
