/*
 * Keeps the thirteen values as text in constructor order. getCadena joins them with ";": an id of
 * 7 starts the frame with "7;", isJava ends it, and a null value shows as "null".
 */
package lorverio.cuandollega.mayo.clases;

import android.text.TextUtils;

/** One location report: its thirteen values, joined into one frame by getCadena(). */
public class Registro {

	private String[] valores;

	public Registro(int id, String gps, String latitud, String longitud, String lac, String cellid,
			String mnc, String mcc, String fecha, String texto, String velocidad, String sentido,
			String isJava) {
		valores = new String[] { String.valueOf(id), gps, latitud, longitud, lac, cellid, mnc, mcc,
				fecha, texto, velocidad, sentido, isJava };
	}

	public String getCadena() {
		return TextUtils.join(";", valores);
	}
}
