/*
 * Turns one spoken phrase into a stop query. onCreate starts the speech recognizer, and
 * onActivityResult takes its answer and either opens LineaParada for all lines or shows a toast.
 * The screen closes itself either way.
 */
package lorverio.cuandollega.mayo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import lorverio.cuandollega.mayo.clases.Actividad;

import java.util.ArrayList;

/** Opened by the home-screen shortcut: a spoken stop number gives its arrivals for all lines. */
public class ConsultaPorVoz extends Actividad {

	private static final int RECONOCER_VOZ = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.parada));
		try {
			startActivityForResult(intent, RECONOCER_VOZ);
		} catch (ActivityNotFoundException e) {
			// With no recognizer installed, the cancelled path runs at once: toast, then finish.
			onActivityResult(RECONOCER_VOZ, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> resultados = resultCode == RESULT_OK && data != null
				? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
		// Only the top candidate counts, and every non-digit is dropped. "parada 1234" gives
		// "1234", while a phrase without digits leaves nothing and gets the toast.
		String parada = resultados != null && !resultados.isEmpty() ? resultados.get(0).replaceAll("\\D", "") : "";

		if (parada.length() == 0) {
			Toast.makeText(this, R.string.voz_sin_parada, Toast.LENGTH_LONG).show();
		} else {
			Main.seleccion_descripcionLinea = null;
			startActivity(new Intent(this, LineaParada.class).putExtra("parada", parada));
		}
		finish();
	}
}
