/*
 * Tests the app's SOAP calls and the reading of their answers against the local server of
 * ServicioWeb, which builds each answer from its data file and the clock. Answers are strings of
 * the form "code|body", where rows end in "//" and fields are split by ";".
 * ProcesaRecursos.procesarRecurso takes such an answer and a resource number, fills Main's static
 * lists or the preferences, and returns 0 or -1. The resource numbers used here are 5 for
 * countries, 6 for provinces, 7 for cities, 8 for the user's configuration and 12 for the nearest
 * stops.
 */
package lorverio.cuandollega.mayo.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import lorverio.cuandollega.mayo.Main;
import lorverio.cuandollega.mayo.clases.Linea;
import lorverio.cuandollega.mayo.clases.ProcesaRecursos;
import lorverio.cuandollega.mayo.clases.Util;
import lorverio.cuandollega.mayo.controlador.Controlador;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transit.example.ServicioWeb;

@RunWith(RobolectricTestRunner.class)
public class ServicioWebSoapTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void iniciar() throws Exception {
		ServicioWeb.iniciar();
		DatabaseManager.init(app);
		DatabaseManager.getInstance().agregarLinea(new Linea(1, "10", ""));
		DatabaseManager.getInstance().agregarLinea(new Linea(3, "K", ""));
	}

	@Test
	public void proximosArribosFiltradosPorLasLineasGuardadas() {
		String todos = ServicioWebSoap.SWFRecuperarProximosArribos("1234", "TODOS", "YOUR_USER_ID");
		assertTrue(todos, todos.matches("0\\|10 \\d+ min//K \\d+ min//"));

		String una = ServicioWebSoap.SWFRecuperarProximosArribos("1234", "K", "YOUR_USER_ID");
		assertTrue(una, una.matches("0\\|K \\d+ min//"));

		// The form with a fourth argument of -1 is expected to give exactly the three-argument
		// answer.
		assertEquals(todos, ServicioWebSoap.SWFRecuperarProximosArribos("1234", "TODOS", "YOUR_USER_ID", -1));

		// Stop 1240 is served only by lines that aren't stored.
		assertEquals("0|No existen próximos arribos//",
				ServicioWebSoap.SWFRecuperarProximosArribos("1240", "TODOS", "YOUR_USER_ID"));

		// The service's error for an unknown stop reaches the caller as an error.
		assertEquals("-1|ERROR", ServicioWebSoap.SWFRecuperarProximosArribos("9999", "TODOS", "YOUR_USER_ID"));
		// The server answers an unknown stop with "-1|Parada inexistente". The app reduces this to
		// "-1|ERROR", with or without the fourth argument.
		assertEquals("-1|ERROR", ServicioWebSoap.SWFRecuperarProximosArribos("9999", "TODOS", "YOUR_USER_ID", -1));
	}

	@Test
	public void markesinaYParadasCercanas() {
		assertEquals("0|Servicio normal en todas las líneas.", ServicioWebSoap.SWFRecuperarMarkesina("YOUR_USER_ID"));
		// An unknown user makes the server answer "-1|Usuario desconocido", which is likewise
		// reduced to "-1|ERROR".
		assertEquals("-1|ERROR", ServicioWebSoap.SWFRecuperarMarkesina("OTRO"));

		// The coordinates are sent with decimal commas. The server swaps them for points before it
		// parses them.
		String cercanas = ServicioWebSoap.SWFRecuperarParadasCercanas("-34,6050", "-58,3795");
		// The answer lists the nearest stop first: stop 1240 at 51 m, then stop 1234.
		assertTrue(cercanas, cercanas.startsWith("0|1240;Mitre y Belgrano;51//1234;Av. San Martín y Mitre;"));
		// Resource 12 loads all five rows into Main.arrayList_ParadasCercanas in the server's
		// order.
		assertEquals(0, ProcesaRecursos.procesarRecurso(cercanas, 12, app));
		assertEquals(5, Main.arrayList_ParadasCercanas.size());
		assertEquals("1240", Main.arrayList_ParadasCercanas.get(0).get_identificador());
	}

	/**
	 * Takes names and values in alternating order. An odd count of arguments throws
	 * ArrayIndexOutOfBoundsException when it reaches the last name.
	 */
	private static String llamar(String... pares) {
		Vector<String> nombres = new Vector<String>();
		Vector<String> contenidos = new Vector<String>();
		for (int i = 0; i < pares.length; i += 2) {
			nombres.add(pares[i]);
			contenidos.add(pares[i + 1]);
		}
		return Controlador.comunicacionConServidor(nombres, contenidos);
	}

	@Test
	public void ubicarEnCiudadConControladorYProcesaRecursos() {
		// The chain runs from countries, to the provinces of country 1, to the cities of province
		// 11, to the user of city 110. The last step is stored as the KEY_USERID preference.
		// "funcion" sits in different positions across these calls, so the function is expected to
		// be found by its name.
		assertEquals(0, ProcesaRecursos.procesarRecurso(llamar("funcion", "Paises"), 5, app));
		assertEquals("REPUBLICA ARGENTINA", Main.arrayList_Pais.get(0).get_nombrePais());
		assertEquals(0, ProcesaRecursos.procesarRecurso(llamar("codigoPais", "1", "funcion", "Provincias"), 6, app));
		assertEquals(Arrays.asList(10, 11), Arrays.asList(Main.arrayList_Provincia.get(0).get_codigo(),
				Main.arrayList_Provincia.get(1).get_codigo()));
		assertEquals(0, ProcesaRecursos.procesarRecurso(llamar("funcion", "Ciudades", "codigoProvincia", "11"), 7, app));
		assertEquals("CORDOBA", Main.arrayList_Ciudad.get(0).get_nombreCiudad());
		assertEquals(0, ProcesaRecursos.procesarRecurso(llamar("codigoCiudad", "110", "funcion", "ConfiguracionUsuario"), 8, app));
		assertEquals("CORDOBA01", Util.LoadPreferences("KEY_USERID", "", app));

		// For an unknown function the server returns a SOAP fault with HTTP status 500, which
		// reaches the caller as "-1|ERROR".
		assertEquals("-1|ERROR", llamar("funcion", "Inexistente"));
		// City 999 has no user, so the server answers "-1|Ciudad sin servicio" and processing
		// returns -1.
		assertEquals(-1, ProcesaRecursos.procesarRecurso(llamar("codigoCiudad", "999", "funcion", "ConfiguracionUsuario"), 8, app));
	}

	@Test
	public void procesaRecursosRechazaRespuestasMalFormadas() {
		// Each of these is expected to give -1 rather than throw: an error code, rows whose fields
		// don't fit the resource, and an empty body.
		assertEquals(-1, ProcesaRecursos.procesarRecurso("-1|ERROR", 5, app));
		assertEquals(-1, ProcesaRecursos.procesarRecurso("0|ARGENTINA;1", 5, app));
		assertEquals(-1, ProcesaRecursos.procesarRecurso("0|1234;Plaza", 12, app));
		assertEquals(-1, ProcesaRecursos.procesarRecurso("0|", 8, app));
		assertEquals(-1, ProcesaRecursos.procesarRecurso("0|1;A", 3, app));
	}
}
