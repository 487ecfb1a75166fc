/*
 * Stand-in for the ksoap2 client library, which no registry reachable here serves. Written from
 * the app's own calls: only the members it uses.
 */
package org.ksoap2;

/** A SOAP envelope of one protocol version. */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public final int version;

	/**
	 * This constructor only records the version. In ksoap2 the constructor also chooses the
	 * envelope and encoding namespaces from it.
	 */
	public SoapEnvelope(int version) {
		this.version = version;
	}
}
