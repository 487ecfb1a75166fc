/*
 * Robolectric tests of Main's start and of line ordering, with ServicioWeb started before each
 * test. Starts go through Arranque.iniciarMain, so services exist and dialogs have closed before
 * asserting. Stored lines are read back in ordenarLineas order, and the "Fecha" preference gates
 * the daily download.
 */
package lorverio.cuandollega.mayo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import lorverio.cuandollega.mayo.clases.Linea;
import lorverio.cuandollega.mayo.clases.Util;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import transit.example.ServicioWeb;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void iniciarServicio() throws Exception {
		ServicioWeb.iniciar();
	}

	/**
	 * Descriptions only, in the order the app shows them.
	 */
	private ArrayList<String> lineasGuardadas() {
		ArrayList<String> descripciones = new ArrayList<String>();
		for (Linea l : Main.ordenarLineas(DatabaseManager.getInstance().recuperarTodasLineas())) {
			descripciones.add(l.get_descripcion());
		}
		return descripciones;
	}

	@Test
	public void elInicioBorraUnaVezYDescargaLasLineasUnaVezPorDia() throws Exception {
		DatabaseManager.init(app);
		// A line saved before the first start must be gone afterwards, which shows the one-time
		// wipe.
		DatabaseManager.getInstance().agregarLinea(new Linea(99, "VIEJA", ""));

		Arranque.iniciarMain();
		// Downloaded descriptions come back with numbers first by value, then the rest ignoring
		// case.
		assertEquals(Arrays.asList("2", "10", "101", "a", "K"), lineasGuardadas());
		SharedPreferences prefs = app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
		long fecha = prefs.getLong("Fecha", 0);
		// In milliseconds; less than a minute before now means this start wrote the date.
		assertTrue(System.currentTimeMillis() - fecha < 60000);
		assertEquals("YOUR_USER_ID", Util.LoadPreferences("KEY_USERID", "", app));
		boolean atajo = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Any broadcast with the launcher's install-shortcut action counts.
			atajo |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction());
		}
		assertTrue(atajo);
		assertEquals("true", Util.LoadPreferences("ISBUSQVOZ", "false", app));

		// The same day: neither a second wipe nor a second download.
		DatabaseManager.getInstance().eliminarLineas();
		// One own line in an empty table shows whether a start wipes or downloads.
		DatabaseManager.getInstance().agregarLinea(new Linea(98, "PROPIA", ""));
		Arranque.iniciarMain();
		assertEquals(Arrays.asList("PROPIA"), lineasGuardadas());
		assertEquals(fecha, prefs.getLong("Fecha", 0));

		// More than a day later the lines are downloaded again.
		prefs.edit().putLong("Fecha", fecha - 2 * 86400000L).commit();
		Arranque.iniciarMain();
		// There is no second wipe, so the own line stays and sorts after "K" by name.
		assertEquals(Arrays.asList("2", "10", "101", "a", "K", "PROPIA"), lineasGuardadas());
	}

	@Test
	public void sinServicioAvisaYNoGuardaFecha() throws Exception {
		System.setProperty("http.proxyPort", "1");
		Arranque.iniciarMain();
		assertEquals(app.getString(R.string.reintente_mas_tarde), ShadowToast.getTextOfLatestToast());
		// A failed start saves no date, so the next start tries again.
		assertFalse(app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).contains("Fecha"));
		assertTrue(lineasGuardadas().isEmpty());
	}

	@Test
	public void sinRedLosChequeosDeConexionNoFrenanLaPantalla() throws Exception {
		// A null active network makes checkInternetConnection return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline there are six checks a second apart; the start returns while they go on.
		Robolectric.buildActivity(Main.class).setup();
		// The first dialog shown is the connection check's, and it is still open when setup()
		// returns.
		Dialog chequeo = ShadowDialog.getShownDialogs().get(0);
		assertTrue(chequeo.isShowing());
		Arranque.esperar();
		assertFalse(chequeo.isShowing());
	}

	@Test
	public void ordenarLineasPoneLosNumerosPrimeroYElRestoPorNombre() {
		ArrayList<Linea> lineas = new ArrayList<Linea>();
		// 2147483648 is one more than the largest int, yet it still sorts as a number; "C1"
		// contains a letter, so it sorts by name.
		for (String d : new String[] { "b", "10", "A", "2147483648", "2", "C1" }) {
			lineas.add(new Linea(0, d, ""));
		}
		ArrayList<String> orden = new ArrayList<String>();
		for (Linea l : Main.ordenarLineas(lineas)) {
			orden.add(l.get_descripcion());
		}
		// By value, 2 comes before 10, which text order would reverse; names then ignore case: A,
		// b, C1.
		assertEquals(Arrays.asList("2", "10", "2147483648", "A", "b", "C1"), orden);
	}
}
