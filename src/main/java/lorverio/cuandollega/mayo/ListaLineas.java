/*
 * Lists the stored lines in Main.ordenarLineas order and opens LineaParada for the one picked. The
 * pick's code and description go into Main's selection before the start. No stop extra is passed,
 * so the user types the stop.
 */
package lorverio.cuandollega.mayo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import lorverio.cuandollega.mayo.clases.Actividad;
import lorverio.cuandollega.mayo.clases.Linea;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;

import java.util.ArrayList;
import java.util.Comparator;

/** The stored lines in Main's order; a picked line is asked for at a stop. */
public class ListaLineas extends Actividad implements Comparator<Linea> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Final so the click handler can map a row position back to its Linea.
		final ArrayList<Linea> lineas = Main.ordenarLineas(DatabaseManager.getInstance().recuperarTodasLineas());
		ArrayList<String> descripciones = new ArrayList<String>();
		for (Linea linea : lineas) {
			descripciones.add(linea.get_descripcion());
		}

		mostrarLista(getString(R.string.lineas), descripciones, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Main.seleccion_codigoLinea = lineas.get(position).get_codigo();
				Main.seleccion_descripcionLinea = lineas.get(position).get_descripcion();
				startActivity(new Intent(ListaLineas.this, LineaParada.class));
			}
		});
	}

	/** Text descriptions in alphabetical order, ignoring case. */
	public int compare(Linea a, Linea b) {
		// Descriptions that differ only in case, such as "a" and "A", give 0.
		return a.get_descripcion().compareToIgnoreCase(b.get_descripcion());
	}
}
