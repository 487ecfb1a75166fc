/*
 * A screen whose only content is a TextView with the app's name, built in code rather than from a
 * layout.
 */
package lorverio.cuandollega.mayo;

import android.os.Bundle;
import android.widget.TextView;

import lorverio.cuandollega.mayo.clases.Actividad;

/** Shows the app's name. */
public class Presentacion extends Actividad {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView nombre = new TextView(this);
		nombre.setText(R.string.app_name);
		setContentView(nombre);
	}
}
