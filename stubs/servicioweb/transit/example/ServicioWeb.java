/*
 * Stand-in for the transit web service (the hosts wsandroidNN.transit.example and
 * servicioswebsms.transit.example), which can't be had here. A small SOAP 1.1 server on localhost
 * that answers every method the app calls, computing each answer from the request, the clock and
 * its data file, stubs/servicioweb/datos.txt. iniciar() starts it once and points the app's hosts
 * at it through the JVM's http.proxyHost and http.proxyPort settings.
 */
package transit.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServicioWeb {

	private static HttpServer servidor;

	/** Starts the server once, on a free port, and sends the JVM's HTTP traffic to it. */
	public static synchronized int iniciar() throws IOException {
		if (servidor == null) {
			servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			servidor.createContext("/ServicioWebHorariosProximos.asmx", ServicioWeb::atender);
			servidor.start();
		}
		int puerto = servidor.getAddress().getPort();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(puerto));
		return puerto;
	}

	private static void atender(HttpExchange intercambio) throws IOException {
		String metodo = "";
		String resultado;
		int codigo = 200;
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Element cuerpo = (Element) fabrica.newDocumentBuilder().parse(intercambio.getRequestBody())
					.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
			Element llamada = primerElemento(cuerpo.getFirstChild());
			metodo = llamada.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Element e = primerElemento(llamada.getFirstChild()); e != null; e = primerElemento(e.getNextSibling())) {
				p.put(e.getLocalName(), e.getTextContent());
			}
			resultado = responder(metodo, p, leerDatos());
		} catch (Exception e) {
			codigo = 500;
			resultado = null;
		}

		String respuesta = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
				+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ (resultado == null
						? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escapar(metodo)
								+ "</faultstring></soap:Fault>"
						: "<" + metodo + "Response xmlns=\"http://serviciosWebSms.transit.example/\"><" + metodo
								+ "Result>" + escapar(resultado) + "</" + metodo + "Result></" + metodo + "Response>")
				+ "</soap:Body></soap:Envelope>";
		byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		intercambio.sendResponseHeaders(codigo, bytes.length);
		OutputStream salida = intercambio.getResponseBody();
		salida.write(bytes);
		salida.close();
	}

	/** The answer of one method; null for a method the service doesn't have. */
	static String responder(String metodo, Map<String, String> p, List<String[]> datos) {
		StringBuilder r = new StringBuilder("0|");
		switch (metodo) {
		case "RecuperarLineasPorUserIDYGrupo":
			r = new StringBuilder("<ArrayOfLinea>");
			for (String[] f : filas(datos, "linea", p.get("codigoGrupo"))) {
				r.append("<Linea><codigoLineaGrupo>").append(f[2]).append("</codigoLineaGrupo><descripcion>")
						.append(escapar(f[3])).append("</descripcion></Linea>");
			}
			return r.append("</ArrayOfLinea>").toString();
		case "RecuperarHorarioCuandoLlegaAndroidPorAplicacion":
			if (filas(datos, "parada", null).stream().noneMatch(f -> f[2].equals(p.get("identificadorParada")))) {
				return "-1|Parada inexistente";
			}
			int ahora = LocalTime.now().toSecondOfDay() / 60;
			for (String[] h : filas(datos, "horario", p.get("identificadorParada"))) {
				if (!p.get("codigoLineaGrupo").equals("0") && !p.get("codigoLineaGrupo").equals(h[2])) {
					continue;
				}
				int primera = minutos(h[3]), ultima = minutos(h[4]), cada = Integer.parseInt(h[5]);
				int proximo = ahora <= primera ? primera : primera + (ahora - primera + cada - 1) / cada * cada;
				if (proximo > ultima) {
					proximo = primera + 24 * 60;
				}
				for (String[] l : datos) {
					if (l[0].equals("linea") && l[2].equals(h[2])) {
						r.append(l[3]).append(";").append(proximo - ahora).append(" min//");
					}
				}
			}
			return r.toString();
		case "RecuperarMarkesinaCuandoLlegaAndroidPorUserId":
			List<String[]> textos = filas(datos, "markesina", p.get("userId"));
			return textos.isEmpty() ? "-1|Usuario desconocido" : "0|" + textos.get(0)[2];
		case "RecuperarParadasMasCercanasPorGrupo":
			double lat = Double.parseDouble(p.get("latitud").replace(',', '.'));
			double lon = Double.parseDouble(p.get("longitud").replace(',', '.'));
			List<String[]> paradas = filas(datos, "parada", p.get("codigoGrupo"));
			List<long[]> cercanas = new ArrayList<long[]>();
			for (int i = 0; i < paradas.size(); i++) {
				String[] f = paradas.get(i);
				cercanas.add(new long[] { Math.round(metros(lat, lon, Double.parseDouble(f[4]), Double.parseDouble(f[5]))), i });
			}
			cercanas.sort((a, b) -> Long.compare(a[0], b[0]));
			for (long[] c : cercanas.subList(0, Math.min(5, cercanas.size()))) {
				String[] f = paradas.get((int) c[1]);
				r.append(f[2]).append(";").append(f[3]).append(";").append(c[0]).append("//");
			}
			return r.toString();
		case "Paises":
			for (String[] f : filas(datos, "pais", null)) {
				r.append(f[1]).append(";").append(f[2]).append("//");
			}
			return r.toString();
		case "Provincias":
		case "Ciudades":
			String tipo = metodo.equals("Provincias") ? "provincia" : "ciudad";
			for (String[] f : filas(datos, tipo, p.get(tipo.equals("provincia") ? "codigoPais" : "codigoProvincia"))) {
				r.append(f[2]).append(";").append(f[3]).append("//");
			}
			return r.toString();
		case "ConfiguracionUsuario":
			List<String[]> usuarios = filas(datos, "usuario", p.get("codigoCiudad"));
			return usuarios.isEmpty() ? "-1|Ciudad sin servicio" : "0|" + usuarios.get(0)[2];
		default:
			return null;
		}
	}

	/** Rows of one kind whose second field is the given key (any key when it is null). */
	private static List<String[]> filas(List<String[]> datos, String tipo, String clave) {
		List<String[]> elegidas = new ArrayList<String[]>();
		for (String[] f : datos) {
			if (f[0].equals(tipo) && (clave == null || f[1].equals(clave))) {
				elegidas.add(f);
			}
		}
		return elegidas;
	}

	private static List<String[]> leerDatos() throws IOException {
		List<String[]> datos = new ArrayList<String[]>();
		for (String linea : Files.readAllLines(Paths.get("stubs/servicioweb/datos.txt"), StandardCharsets.UTF_8)) {
			if (!linea.isEmpty() && !linea.startsWith("#")) {
				datos.add(linea.split(";"));
			}
		}
		return datos;
	}

	private static int minutos(String hora) {
		return LocalTime.parse(hora).toSecondOfDay() / 60;
	}

	/** Great-circle distance in metres. */
	private static double metros(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	private static Element primerElemento(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
