/*
 * Builds a SOAP 1.1 request from two parallel vectors, calls the service and returns its answer as
 * text. Any failure gives one error string, which ProcesaRecursos rejects because it lacks "0|".
 */
package lorverio.cuandollega.mayo.controlador;

import android.content.Context;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** Generic calls to the web service, used to place the app in a city. */
public class Controlador {

	private static final String NAMESPACE = "http://serviciosWebSms.transit.example/";
	private static final String URL = "http://servicioswebsms.transit.example/ServicioWebHorariosProximos.asmx";

	public Controlador(Context context) {
	}

	/**
	 * Calls the method named by the "funcion" pair, with every other pair as a property. Returns
	 * the answer, or "-1|ERROR" when the call fails.
	 */
	public static String comunicacionConServidor(Vector<String> nombres, Vector<String> contenidos) {
		try {
			// The vectors match by index. Without a "funcion" name, indexOf gives -1, get throws,
			// and the error string is returned.
			String funcion = contenidos.get(nombres.indexOf("funcion"));
			SoapObject request = new SoapObject(NAMESPACE, funcion);
			for (int i = 0; i < nombres.size(); i++) {
				if (!nombres.get(i).equals("funcion")) {
					request.addProperty(nombres.get(i), contenidos.get(i));
				}
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Set for the service's .NET endpoint.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The timeout is 30,000 ms, and the SOAP action is the namespace followed by the
			// method name.
			HttpTransportSE transporte = new HttpTransportSE(URL, 30000);
			transporte.call(NAMESPACE + funcion, envelope);
			return envelope.getResponse().toString();
		} catch (Exception e) {
			return "-1|ERROR";
		}
	}
}
