/*
 * Base Activity for the app's screens. Each onCreate overwrites one static notification manager,
 * and the orientation pair brackets background tasks. mostrarLista builds the shared list screen,
 * and viewExit stops what Main and GeoLoc keep running.
 */
package lorverio.cuandollega.mayo.clases;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lorverio.cuandollega.mayo.Main;
import lorverio.cuandollega.mayo.R;
import lorverio.cuandollega.mayo.servicios.GeoLoc;

import java.util.List;

/**
 * Base of every screen: keeps the notification manager that Main and GeoLoc post with, and locks
 * the orientation while a background task runs.
 */
public class Actividad extends Activity {

	/**
	 * Static, so the last screen created sets it; it is null until any screen has run onCreate.
	 */
	public static NotificationManager mNM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	public void fijarPantalla() {
		// LOCKED keeps the current orientation; without the matching liberarPantalla call the
		// screen stays fixed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public void liberarPantalla() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/** Shows the list layout with a title and one row per text; picking a row calls alElegir. */
	protected void mostrarLista(CharSequence titulo, List<String> filas, AdapterView.OnItemClickListener alElegir) {
		// Replaces the whole content view. alElegir receives the row position, which is an index
		// into filas.
		setContentView(R.layout.lista);
		((TextView) findViewById(R.id.lista_titulo)).setText(titulo);
		ListView lista = (ListView) findViewById(R.id.lista_listView);
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filas));
		lista.setOnItemClickListener(alElegir);
	}

	/**
	 * Ends what Main started: the periodic report stops posting, location updates stop and the
	 * ongoing notification is removed.
	 */
	public void viewExit() {
		Main.isRunning = false;
		GeoLoc.stopLocationReceiving();
		GeoLoc.CerrarNotificacion();
	}
}
