/*
 * Drives the app's screens end to end under Robolectric against the local SOAP server that
 * ServicioWeb.iniciar() starts. Each test clicks a button on the Main screen, follows the screen
 * it started with abrir, picks list rows with elegir and reads the rows shown with filas. Every
 * step that waits on the server calls Arranque.esperar() before any rows are read.
 * Main.seleccion_descripcionLinea is a static shared by all tests, so iniciar clears it before
 * each one.
 */
package lorverio.cuandollega.mayo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import transit.example.ServicioWeb;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Main main;

	@Before
	public void iniciar() throws Exception {
		// iniciar() starts the server only on its first call, but it resets http.proxyHost and
		// http.proxyPort on every call. This undoes the port 1 that
		// paradasCercanasSinRespuestaOSinUbicacion sets.
		ServicioWeb.iniciar();
		main = Arranque.iniciarMain();
		// It is a static, so it is cleared here. Otherwise a line chosen in an earlier test could
		// satisfy the check in unaLineaElegidaDaSusArribos without any click.
		Main.seleccion_descripcionLinea = null;
	}

	/** Opens the screen the activity started, as Android would, and waits for its first answer. */
	private static <T extends Activity> T abrir(Activity desde, Class<T> clase) throws Exception {
		// Robolectric takes the intent off its queue. If no screen was started, the intent is null
		// and the next line fails with a NullPointerException rather than an assertion.
		Intent intent = shadowOf(desde).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent that was started, so whatever extras the caller
		// put in reach it. setup() then runs it through create, start and resume.
		T pantalla = Robolectric.buildActivity(clase, intent).setup().get();
		Arranque.esperar();
		return pantalla;
	}

	/**
	 * Reads each adapter item's toString in list order. A list with no adapter yet gives an empty
	 * list instead of failing, so the size 0 check after a rejected stop holds either way.
	 */
	private static List<String> filas(Activity pantalla, int lista) {
		ListView l = (ListView) pantalla.findViewById(lista);
		List<String> filas = new ArrayList<String>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			filas.add(l.getAdapter().getItem(i).toString());
		}
		return filas;
	}

	/**
	 * Always clicks in R.id.lista_listView. It passes no view, and the row number as both position
	 * and id, so a listener that reads the clicked view would get null.
	 */
	private static void elegir(Activity pantalla, int fila) {
		ListView l = (ListView) pantalla.findViewById(R.id.lista_listView);
		l.performItemClick(null, fila, fila);
	}

	private static void consultar(LineaParada pantalla, String parada) throws Exception {
		((EditText) pantalla.findViewById(R.id.lineaParada_edt_parada)).setText(parada);
		pantalla.findViewById(R.id.lineaParada_btn_consultar).performClick();
		Arranque.esperar();
	}

	@Test
	public void unaLineaElegidaDaSusArribos() throws Exception {
		main.findViewById(R.id.main_linearLayaut_btn_linea).performClick();
		ListaLineas lineas = abrir(main, ListaLineas.class);
		// The lines are expected in exactly this order, so a change in how the screen orders them
		// breaks this test.
		assertEquals(Arrays.asList("2", "10", "101", "a", "K"), filas(lineas, R.id.lista_listView));

		elegir(lineas, 1);
		assertEquals("10", Main.seleccion_descripcionLinea);
		LineaParada parada = abrir(lineas, LineaParada.class);
		consultar(parada, "1234");
		List<String> arribos = filas(parada, R.id.lineaParada_lista);
		assertEquals(1, arribos.size());
		// The server counts each arrival in whole minutes from the current clock, so only the
		// shape of the row is matched, never a fixed number.
		assertTrue(arribos.get(0), arribos.get(0).matches("10 \\d+ min"));
	}

	@Test
	public void arribosDeTodasLasLineasYParadaVaciaRechazada() throws Exception {
		main.findViewById(R.id.main_linearLayaut_btn_parada).performClick();
		LineaParada parada = abrir(main, LineaParada.class);

		// A blank stop is expected to give a toast asking for a stop and to leave the list empty.
		consultar(parada, " ");
		assertEquals(app.getString(R.string.ingrese_parada), ShadowToast.getTextOfLatestToast());
		assertEquals(0, filas(parada, R.id.lineaParada_lista).size());

		// No line was chosen on this path. Stop 1234 is therefore expected to list one row per
		// line, 10 first and then K.
		consultar(parada, "1234");
		List<String> arribos = filas(parada, R.id.lineaParada_lista);
		assertEquals(2, arribos.size());
		assertTrue(arribos.get(0).startsWith("10 ") && arribos.get(1).startsWith("K "));
	}

	@Test
	public void unaFavoritaGuardadaMuestraSusArribos() throws Exception {
		main.findViewById(R.id.main_linearLayaut_btn_parada).performClick();
		LineaParada parada = abrir(main, LineaParada.class);
		((EditText) parada.findViewById(R.id.lineaParada_edt_parada)).setText("1240");
		parada.findViewById(R.id.lineaParada_btn_favorito).performClick();

		main.findViewById(R.id.main_linearLayaut_btn_favoritas).performClick();
		ListaFavoritos favoritos = abrir(main, ListaFavoritos.class);
		assertEquals(Arrays.asList("Parada 1240 - Línea TODOS"), filas(favoritos, R.id.lista_listView));

		elegir(favoritos, 0);
		List<String> arribos = filas(abrir(favoritos, LineaParada.class), R.id.lineaParada_lista);
		assertTrue(arribos.toString(), arribos.size() == 2 && arribos.get(0).matches("(2|101) \\d+ min"));
	}

	@Test
	public void paradasCercanasConUbicacion() throws Exception {
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(-34.6037);
		posicion.setLongitude(-58.3816);
		posicion.setAccuracy(12);
		// simulateLocation stores the fix as the GPS provider's last known location and hands it
		// to any registered listeners.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(posicion);

		main.findViewById(R.id.main_linearLayaut_btn_paradasCercanas).performClick();
		// The wait comes between the click and abrir, so the request the button makes has time to
		// return first.
		Arranque.esperar();
		ListaParadasCercanas cercanas = abrir(main, ListaParadasCercanas.class);
		List<String> filas = filas(cercanas, R.id.lista_listView);
		assertEquals(5, filas.size());
		// "(0 m)" means the fix lies within half a metre of stop 1234, because the server rounds
		// distances to whole metres. The server also caps its answer at five stops, nearest first.
		assertEquals("1234 - Av. San Martín y Mitre (0 m)", filas.get(0));

		elegir(cercanas, 1);
		List<String> arribos = filas(abrir(cercanas, LineaParada.class), R.id.lineaParada_lista);
		assertEquals(2, arribos.size());
	}

	@Test
	public void paradasCercanasSinRespuestaOSinUbicacion() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location posicion = new Location(LocationManager.NETWORK_PROVIDER);
		posicion.setLatitude(-34.6037);
		posicion.setLongitude(-58.3816);
		shadowOf(lm).simulateLocation(posicion);
		// Sending the proxy to port 1 makes the request fail to connect, so the could-not-retrieve
		// toast is expected.
		System.setProperty("http.proxyPort", "1");
		main.findViewById(R.id.main_linearLayaut_btn_paradasCercanas).performClick();
		Arranque.esperar();
		assertEquals(app.getString(R.string.mensajenopodemosrecuperarlainformacion), ShadowToast.getTextOfLatestToast());

		// With both providers off, the button is expected to ask for location access in a dialog
		// and to start nothing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main.findViewById(R.id.main_linearLayaut_btn_paradasCercanas).performClick();
		assertEquals(app.getString(R.string.mensaje_para_usar_esta_opcion_debera_permitir_algun_acceso_a_la_ubicacion),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No earlier call in this test took an intent off the queue. A null here therefore shows
		// that neither click started a screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void consultaPorVozDeUnaParada() throws Exception {
		// The screen is built directly. On create it is expected to ask for speech recognition
		// through startActivityForResult, which the next line reads back.
		ConsultaPorVoz voz = Robolectric.buildActivity(ConsultaPorVoz.class).setup().get();
		Intent pedido = shadowOf(voz).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.getAction());

		Intent dicho = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("parada 1234")));
		// receiveResult hands the answer back as if the recognizer had returned it. "parada 1234"
		// is expected to fill stop 1234, list its two arrivals and finish the voice screen.
		shadowOf(voz).receiveResult(pedido, Activity.RESULT_OK, dicho);
		LineaParada parada = abrir(voz, LineaParada.class);
		assertEquals("1234", ((EditText) parada.findViewById(R.id.lineaParada_edt_parada)).getText().toString());
		assertEquals(2, filas(parada, R.id.lineaParada_lista).size());
		assertTrue(voz.isFinishing());
	}
}
