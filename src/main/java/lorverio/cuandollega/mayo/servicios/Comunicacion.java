/*
 * Its only member is a constructor that takes a Context and keeps nothing.
 */
package lorverio.cuandollega.mayo.servicios;

import android.content.Context;

public class Comunicacion {

	public Comunicacion(Context context) {
	}
}
