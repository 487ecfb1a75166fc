/*
 * Stand-in for the ksoap2 client library, which no registry reachable here serves. Written from
 * the app's own calls: only the members it uses.
 */
package org.ksoap2.serialization;

/** The text value of an answer. */
public class SoapPrimitive {

	private final String valor;

	/**
	 * ksoap2's constructor also takes the element's namespace and name. This one keeps only the
	 * text.
	 */
	public SoapPrimitive(String valor) {
		this.valor = valor;
	}

	@Override
	public String toString() {
		return valor;
	}
}
