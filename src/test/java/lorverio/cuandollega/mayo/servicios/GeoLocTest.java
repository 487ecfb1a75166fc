/*
 * Exercises the GeoLoc service under Robolectric through Android's system services. It covers the
 * report alarm GeoLoc schedules, the ongoing notification whose icon follows the data connection,
 * the location it keeps and the report fields built from it, the COMUNICACION broadcast, and the
 * teardown when Main is left. reportar() is the shared step: it fires the next scheduled alarm,
 * runs the main looper and reads the notification back. Main is started before each test, and the
 * tests expect that start to have set GeoLoc running.
 */
package lorverio.cuandollega.mayo.servicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lorverio.cuandollega.mayo.Arranque;
import lorverio.cuandollega.mayo.Main;
import lorverio.cuandollega.mayo.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import transit.example.ServicioWeb;

@RunWith(RobolectricTestRunner.class)
public class GeoLocTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Main main;
	/**
	 * Kept so that reportar and alSalirSeQuitaLaNotificacionYNoVuelve read the same manager.
	 */
	private ShadowNotificationManager notificaciones;

	@Before
	public void iniciar() throws Exception {
		ServicioWeb.iniciar();
		main = Arranque.iniciarMain();
		notificaciones = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Fires GeoLoc's report alarm and returns the notification it leaves. */
	private Notification reportar() {
		ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires whichever alarm is due next, on the expectation that GeoLoc's report is the only
		// alarm scheduled.
		alarmas.fireAlarm(alarmas.peekNextScheduledAlarm());
		// Runs, within one simulated second, whatever the alarm posted to the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Looks the notification up by the id android.R.string.yes. Robolectric gives null when no
		// notification has that id, which the last test relies on.
		return notificaciones.getNotification(android.R.string.yes);
	}

	@Test
	public void elReporteNotificaSegunLaConexion() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is the listener registered with the telephony manager. Calling it directly
		// simulates changes in the data connection state.
		PhoneStateListener telefono = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener();

		// With mobile data connected, the notification is expected to show the GPRS icon, the
		// notificationTitle text and the ongoing flag.
		telefono.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
		Notification n = reportar();
		assertEquals(R.drawable.icongprs, n.icon);
		assertEquals(app.getString(R.string.notificationTitle), shadowOf(n).getContentTitle());
		assertTrue(shadowOf(n).isOngoing());

		telefono.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
		// Once mobile data is off and Wi-Fi is the active network, the icon is expected to switch
		// to the Wi-Fi one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(R.drawable.iconwifi, reportar().icon);

		// With no active network at all, the icon is expected to be the off one.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(R.drawable.iconoff, reportar().icon);

		// A destroyed service leaves no receiver behind.
		Intent alarma = new Intent(GeoLoc.ACTION_NAME);
		// Receivers for GeoLoc's action are counted before a second service is created and
		// destroyed. An equal count afterwards shows that destroy removes what create registered.
		int receptores = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarma).size();
		Robolectric.buildService(GeoLoc.class).create().destroy();
		assertEquals(receptores, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarma).size());
	}

	@Test
	public void unaUbicacionLlegaAlReporte() {
		// Ten simulated seconds pass first, the same wait after which
		// alSalirSeQuitaLaNotificacionYNoVuelve finds location listeners registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location fijo = new Location(LocationManager.NETWORK_PROVIDER);
		fijo.setLatitude(-34.9205);
		fijo.setLongitude(-57.9536);
		fijo.setSpeed(10);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(-34.9205, GeoLoc.getCurrentLocation().getLatitude(), 1e-9);
		Map<String, String> cadena = new HashMap<String, String>();
		for (NameValuePair par : GeoLoc.getCadena("hola")) {
			cadena.put(par.getName(), par.getValue());
		}
		assertEquals("-34.9205", cadena.get("latitud"));
		// The speed of 10 m/s is expected to be reported in km/h: 10 × 3.6 = 36.0.
		assertEquals("36.0", cadena.get("velocidad"));
		// The frame is expected to hold the latitude and longitude of the fix and the text given
		// to getCadena, here "hola".
		assertTrue(GeoLoc.ultimaTramaGPS, GeoLoc.ultimaTramaGPS.matches("\\d+;false;-34.9205;-57.9536;.*;hola;.*"));
	}

	@Test
	public void unMensajeComunicacionSeMuestra() {
		// The toast appears only once the main looper runs the receiver, which is why idle()
		// follows.
		app.sendBroadcast(new Intent(Main.ACTION_NAME).putExtra("COMUNICACION", "Desvío por obras en Mitre"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Desvío por obras en Mitre", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alSalirSeQuitaLaNotificacionYNoVuelve() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(1, notificaciones.size());

		// Leaving Main is expected to remove the notification and the location listeners and to
		// stop the report, so a later alarm leaves no notification.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(0, notificaciones.size());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(null, reportar());
	}
}
