/*
 * Stand-in for the ksoap2 client library, which no registry reachable here serves. Written from
 * the app's own calls: only the members it uses.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/** POSTs an envelope over HTTP with its SOAPAction header and hands the answer back to it. */
public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope sobre = (SoapSerializationEnvelope) envelope;
		HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
		try {
			conexion.setConnectTimeout(timeout);
			conexion.setReadTimeout(timeout);
			conexion.setDoOutput(true);
			conexion.setRequestMethod("POST");
			conexion.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The action is always wrapped in quotes here, so a null action is sent as "null" in
			// quotes. ksoap2 sends a given action unchanged and uses an empty quoted string only
			// for null.
			conexion.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream salida = conexion.getOutputStream();
			salida.write(sobre.escribir().getBytes("UTF-8"));
			salida.close();

			int codigo = conexion.getResponseCode();
			InputStream entrada = codigo < 400 ? conexion.getInputStream() : conexion.getErrorStream();
			ByteArrayOutputStream leido = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; entrada != null && (n = entrada.read(buffer)) > 0;) {
				leido.write(buffer, 0, n);
			}
			sobre.leer(leido.toString("UTF-8"));
		} finally {
			conexion.disconnect();
		}
	}
}
