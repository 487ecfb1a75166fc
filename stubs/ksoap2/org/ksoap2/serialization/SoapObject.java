/*
 * Stand-in for the ksoap2 client library, which no registry reachable here serves. Written from
 * the app's own calls: only the members it uses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A SOAP call: the method's namespace and name, and its named properties in order. */
public class SoapObject {

	final String namespace;
	final String name;
	final List<String[]> propiedades = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * The value is turned into text at once, so null becomes "null". ksoap2 keeps the object
	 * itself and serializes it by its type.
	 */
	public SoapObject addProperty(String nombre, Object valor) {
		propiedades.add(new String[] { nombre, String.valueOf(valor) });
		return this;
	}
}
