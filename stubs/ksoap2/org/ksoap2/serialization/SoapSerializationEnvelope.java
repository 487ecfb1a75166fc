/*
 * Stand-in for the ksoap2 client library, which no registry reachable here serves. Written from
 * the app's own calls: only the members it uses.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.StringReader;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Writes a SOAP 1.1 request from a SoapObject and reads the "...Result" text of the answer. */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET services expect the method's properties in the method's own namespace. */
	public boolean dotNet;

	private SoapObject salida;
	private Object respuesta;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		salida = soapObject;
	}

	public Object getResponse() {
		return respuesta;
	}

	public String escribir() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		String metodo = dotNet ? salida.name : "n0:" + salida.name;
		xml.append('<').append(metodo).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escapar(salida.namespace)).append("\">");
		for (String[] p : salida.propiedades) {
			xml.append('<').append(p[0]).append('>').append(escapar(p[1])).append("</").append(p[0]).append('>');
		}
		xml.append("</").append(metodo).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/** Takes the text of the first element whose name ends in "Result"; a SOAP fault is an error. */
	public void leer(String xml) throws IOException {
		respuesta = null;
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(new StringReader(xml));
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				// Here a fault fails the call itself, as a plain IOException. In ksoap2 the call
				// parses the fault, and getResponse throws it as a SoapFault.
				if (p.getName().endsWith("Fault")) {
					throw new IOException("SOAP fault: " + xml);
				}
				if (p.getName().endsWith("Result")) {
					// Only this one element's text is kept. ksoap2 would read the whole body.
					respuesta = new SoapPrimitive(p.nextText());
					return;
				}
			}
		} catch (org.xmlpull.v1.XmlPullParserException ex) {
			throw new IOException(ex);
		}
	}

	private static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
