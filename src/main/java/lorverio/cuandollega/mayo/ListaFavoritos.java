/*
 * Lists the saved favourites and opens LineaParada for the one picked. Rows are built from
 * Main.arrayList_Favoritos, and the click handler reads that same list by position, so each row
 * matches its index.
 */
package lorverio.cuandollega.mayo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import lorverio.cuandollega.mayo.clases.Actividad;
import lorverio.cuandollega.mayo.clases.Favoritos;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;

import java.util.ArrayList;

/** The kept stop and line pairs; a picked one shows its arrivals. */
public class ListaFavoritos extends Actividad {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reread on every creation, so favourites saved since then appear.
		Main.arrayList_Favoritos = DatabaseManager.getInstance().recuperarFavoritos();
		ArrayList<String> filas = new ArrayList<String>();
		for (Favoritos f : Main.arrayList_Favoritos) {
			filas.add(getString(R.string.parada_linea, f.get_parada(), f.get_linea()));
		}

		mostrarLista(getString(R.string.favoritas), filas, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Favoritos f = Main.arrayList_Favoritos.get(position);
				Main.seleccion_descripcionLinea = f.get_linea();
				startActivity(new Intent(ListaFavoritos.this, LineaParada.class).putExtra("parada", f.get_parada()));
			}
		});
	}
}
