/*
 * Starts the app under Robolectric and prints what the start leaves behind. iniciarMain runs Main
 * through create, start and resume, then creates each service Main asked for, since Robolectric
 * only records start requests. esperar then pumps the main looper until no dialog is open.
 */
package lorverio.cuandollega.mayo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import lorverio.cuandollega.mayo.clases.Linea;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import transit.example.ServicioWeb;

/**
 * The app's start here, where Robolectric is its Android host: `mvn test -Dtest=Arranque` (the
 * normal test run leaves it out). It starts the web-service stand-in, launches Main as Android
 * would, creates the services Main starts, lets the start-up work finish and prints the screen and
 * the stored lines. The tests start the app through iniciarMain() too, once the stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServicioWeb.iniciar();
		Main main = iniciarMain();
		// Ten seconds of looper time let delayed posts from the start run before printing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		System.out.println("== Pantalla principal ==");
		for (int id : new int[] { R.id.main_linearLayaut_btn_linea, R.id.main_linearLayaut_btn_parada,
				R.id.main_linearLayaut_btn_favoritas, R.id.main_linearLayaut_btn_paradasCercanas }) {
			// Each button is a layout whose first child is its label TextView.
			System.out.println("[" + ((TextView) ((ViewGroup) main.findViewById(id)).getChildAt(0)).getText() + "]");
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Closed dialogs are listed too, each read as an AlertDialog to get its message.
			System.out.println("Diálogo: " + shadowOf((AlertDialog) d).getMessage() + (d.isShowing() ? " (abierto)" : " (cerrado)"));
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("== Líneas guardadas ==");
		for (Linea l : Main.ordenarLineas(DatabaseManager.getInstance().recuperarTodasLineas())) {
			System.out.println(l.get_codigo() + " " + l.get_descripcion());
		}
	}

	/** Does Android's part of a start and returns Main once its start-up work is over. */
	public static Main iniciarMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Takes each recorded start once, in order, until the queue is empty.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// Only create() runs: a service's onCreate executes, but onStartCommand does not.
			Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
		}
		esperar();
		return main;
	}

	/** Runs the main looper, while background work goes on, until no dialog is open. */
	public static void esperar() throws Exception {
		// At most 1000 rounds of about 10 ms each, so roughly ten seconds; after that it returns
		// even with a dialog still open.
		for (int i = 0; i < 1000 && ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The real sleep lets background threads post their results to the looper.
			Thread.sleep(10);
		}
	}
}
