/*
 * Shows the next arrivals at one stop as list rows. The line is read once from Main's selection
 * when the screen is built. The stop comes from the field, or from a "parada" extra that fills the
 * field and presses the query button. TareaArribos asks the web service off the main thread, and
 * the favourite button saves the same stop and line.
 */
package lorverio.cuandollega.mayo;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.mayo.clases.Actividad;
import lorverio.cuandollega.mayo.clases.Favoritos;
import lorverio.cuandollega.mayo.clases.Util;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;
import lorverio.cuandollega.mayo.servidor.ServicioWebSoap;

/**
 * Next arrivals at a stop for the line chosen in Main.seleccion_descripcionLinea, or for all lines
 * ("TODOS") when none is. Opened with a "parada" extra, it asks at once.
 */
public class LineaParada extends Actividad {

	private String linea;
	private EditText edtParada;
	private ListView lista;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linea_parada);
		// The favourite button calls getInstance(), so the manager must exist even when this is
		// the first screen opened.
		DatabaseManager.init(getApplicationContext());

		linea = Main.seleccion_descripcionLinea != null ? Main.seleccion_descripcionLinea : "TODOS";
		((TextView) findViewById(R.id.lineaParada_txt_linea)).setText(linea);
		edtParada = (EditText) findViewById(R.id.lineaParada_edt_parada);
		lista = (ListView) findViewById(R.id.lineaParada_lista);

		findViewById(R.id.lineaParada_btn_consultar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String parada = paradaIngresada();
				if (parada != null) {
					new TareaArribos().execute(parada);
				}
			}
		});

		findViewById(R.id.lineaParada_btn_favorito).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String parada = paradaIngresada();
				if (parada != null) {
					// Stop and line form the table's key, so saving the same pair twice replaces
					// the row.
					DatabaseManager.getInstance().agregarFavorito(new Favoritos(parada, linea));
					Toast.makeText(LineaParada.this, R.string.favorito_agregado, Toast.LENGTH_SHORT).show();
				}
			}
		});

		String parada = getIntent().getStringExtra("parada");
		if (parada != null) {
			edtParada.setText(parada);
			// Going through the click handler gives an extra the same empty check and task as a
			// typed stop.
			findViewById(R.id.lineaParada_btn_consultar).performClick();
		}
	}

	/** The stop typed in, or null after a toast when the field is empty. */
	private String paradaIngresada() {
		// A field holding only spaces counts as empty.
		String parada = edtParada.getText().toString().trim();
		if (parada.length() == 0) {
			Toast.makeText(this, R.string.ingrese_parada, Toast.LENGTH_SHORT).show();
			return null;
		}
		return parada;
	}

	private class TareaArribos extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Locked before the dialog shows and released after it closes, so a rotation cannot
			// rebuild the screen mid-query.
			fijarPantalla();
			dialog = ProgressDialog.show(LineaParada.this, getString(R.string.app_name), getString(R.string.aguarde), true);
		}

		@Override
		protected String doInBackground(String... parada) {
			// The saved user id goes along, or the empty default when none is saved.
			return ServicioWebSoap.SWFRecuperarProximosArribos(parada[0], linea,
					Util.LoadPreferences("KEY_USERID", "", LineaParada.this));
		}

		@Override
		protected void onPostExecute(String respuesta) {
			dialog.dismiss();
			liberarPantalla();
			// For example, "0|12 min//25 min" lists the rows "12 min" and "25 min". Any other
			// prefix only shows the error toast and leaves the old rows.
			if (respuesta.startsWith("0|")) {
				lista.setAdapter(new ArrayAdapter<String>(LineaParada.this, android.R.layout.simple_list_item_1,
						respuesta.substring(2).split("//")));
			} else {
				Toast.makeText(LineaParada.this, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
