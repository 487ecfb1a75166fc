/*
 * Lists the nearby stops that ProcesaRecursos stored in Main.arrayList_ParadasCercanas, titled
 * with the position's precision. A pick clears the line selection and opens LineaParada with the
 * stop's identifier, which queries all lines at once.
 */
package lorverio.cuandollega.mayo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import lorverio.cuandollega.mayo.clases.Actividad;
import lorverio.cuandollega.mayo.clases.ParadaCercana;

import java.util.ArrayList;

/** The stops nearest the position, with its precision; a picked stop shows all its arrivals. */
public class ListaParadasCercanas extends Actividad {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing "precision" extra shows as 0, and a missing "isGPSEnable" counts as off, which
		// adds the no-GPS note.
		String titulo = getString(R.string.precision, getIntent().getFloatExtra("precision", 0));
		if (!getIntent().getBooleanExtra("isGPSEnable", false)) {
			titulo += getString(R.string.sin_gps);
		}
		ArrayList<String> filas = new ArrayList<String>();
		for (ParadaCercana p : Main.arrayList_ParadasCercanas) {
			// Identifier, description and distance fill the row format in that order.
			filas.add(getString(R.string.parada_cercana, p.get_identificador(), p.get_descripcion(), p.get_distancia()));
		}

		mostrarLista(titulo, filas, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Main.seleccion_descripcionLinea = null;
				startActivity(new Intent(ListaParadasCercanas.this, LineaParada.class).putExtra("parada",
						Main.arrayList_ParadasCercanas.get(position).get_identificador()));
			}
		});
	}
}
