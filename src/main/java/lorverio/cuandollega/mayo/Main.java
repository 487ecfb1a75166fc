/*
 * Main is the app's start screen. onCreate clears the stored lines once, based on a preference
 * flag. It then checks the connection on background threads and wires the menu buttons that open
 * the other screens. It also starts the notification, the broadcast receiver and the daily refresh
 * of lines. MyAsyncTask reads the MODO field in each of its steps, so MODO must be set before
 * every execute call: CONSUL_LINEA downloads lines as XML into the database, and
 * UBICANDO_APLICACION resolves country, province and city codes on the server.
 * TareaSegundoPlanoParadasCercanas fetches stops near the GPS position and opens their list. The
 * public static fields hold lists and selections at class level, outside any single Main instance.
 */
package lorverio.cuandollega.mayo;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import lorverio.cuandollega.mayo.clases.Actividad;
import lorverio.cuandollega.mayo.clases.Bandera;
import lorverio.cuandollega.mayo.clases.Calle;
import lorverio.cuandollega.mayo.clases.Ciudad;
import lorverio.cuandollega.mayo.clases.Favoritos;
import lorverio.cuandollega.mayo.clases.GrupoLinea;
import lorverio.cuandollega.mayo.clases.Interseccion;
import lorverio.cuandollega.mayo.clases.Linea;
import lorverio.cuandollega.mayo.clases.Pais;
import lorverio.cuandollega.mayo.clases.Parada;
import lorverio.cuandollega.mayo.clases.ParadaCercana;
import lorverio.cuandollega.mayo.clases.ParadaInterseccion;
import lorverio.cuandollega.mayo.clases.ProcesaRecursos;
import lorverio.cuandollega.mayo.clases.Provincia;
import lorverio.cuandollega.mayo.clases.PuntosRuta;
import lorverio.cuandollega.mayo.clases.Util;
import lorverio.cuandollega.mayo.controlador.Controlador;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;
import lorverio.cuandollega.mayo.servicios.Comunicacion;
import lorverio.cuandollega.mayo.servicios.EstadoTelefono;
import lorverio.cuandollega.mayo.servicios.GeoLoc;
import lorverio.cuandollega.mayo.servicios.GeoloMat;
import lorverio.cuandollega.mayo.servidor.ServicioWebSoap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Main extends Actividad {

	/**
	 * Action that broadcastReceiver is registered for in seguirConOnCreate; any broadcast with
	 * this action and a "COMUNICACION" string extra is shown as a long toast.
	 */
	public static final String ACTION_NAME = "lorverio";
	public static final String ACTION_NAME_SELECCIONPARADA = "SELECCIONPARADA";

	/**
	 * Replaced by a new empty list at the start of every obtenerParadasCercanas call, so after an
	 * exception or a response not starting with "0|" that method leaves it empty.
	 */
	public static ArrayList<ParadaCercana> arrayList_ParadasCercanas;
	/**
	 * Set to the application context in onCreate; the static method crearAtajoBusqVoz dereferences
	 * it, so it must only run after onCreate has assigned it.
	 */
	public static Context mContext = null;
	public static ArrayList<Favoritos> arrayList_Favoritos;
	public static ArrayList<GrupoLinea> arrayList_GrupoLinea;
	public static ArrayList<Parada> arrayList_Paradas;
	public static ArrayList<PuntosRuta> arrayList_Ruta;

	/**
	 * Preferences file holding the "Fecha" timestamp, in epoch milliseconds, of the last
	 * successful line refresh in MyAsyncTask.
	 */
	private final String SHARED_PREFS_FILE = "MisPreferencias";

	public static String Titulo = "";
	public static String Descripcion = "";
	public static ArrayList<Parada> arrayList_ParadasTmp;
	/**
	 * Rebuilt by the XML parser at START_DOCUMENT and cleared once the user configuration for a
	 * city has been fetched.
	 */
	public static List<Linea> arrayList_Lineas = null;

	public static ArrayList<Ciudad> arrayList_Ciudad;
	public static ArrayList<Provincia> arrayList_Provincia;
	public static ArrayList<Pais> arrayList_Pais;
	public static ArrayList<Bandera> arrayList_Banderas;
	public static ArrayList<Calle> arrayList_Calles;
	public static ArrayList<Interseccion> arrayList_Interseccion;
	public static ArrayList<ParadaInterseccion> arrayList_ParadaInterseccion;
	public static Parada paradatmp;
	public static Boolean isDebug;
	public static int seleccion_codigoCalle;
	public static int seleccion_codigoInter;
	public static String seleccion_descripcionCalle;
	public static String seleccion_descripcionInterseccion;
	public static int seleccion_codigoLinea;
	public static String seleccion_descripcionLinea;

	public static boolean maprunning = false;
	public static boolean isLineas = true;
	public static int return_lat = 0;
	public static int return_lon = 0;

	public static boolean existeError = false;
	public static String mensaje = "";
	/**
	 * Written by each connection-check thread and read right after by the same thread to decide
	 * whether to retry.
	 */
	public static Boolean conectado = false;

	/**
	 * Values of MODO that pick MyAsyncTask's behaviour; UBICANDO_APLICACION is also sent as a
	 * message to handler_conexion, which only treats what 0 specially.
	 */
	static final int CONSUL_LINEA = 1;
	static final int UBICANDO_APLICACION = 2;
	static final int CHEQUEANDO_CONEXION = 3;

	private Util utilman;
	/**
	 * Created on the main thread in onCreate, so handleMessage runs there and may touch the dialog
	 * and show toasts for the worker threads.
	 */
	private Handler handler_conexion;
	/**
	 * Used as a Runnable: every attempt wraps it in a new Thread, because a Thread object cannot
	 * be started twice.
	 */
	private Thread th_conexion;
	private ProgressDialog dialog;

	public static String sharedPrefkey = "datosAplicacionMovil";
	public BroadcastReceiver broadcastReceiver;

	private DatabaseManager manager;

	private LinearLayout linearLayout_btn_linea;
	private LinearLayout linearLayout_btn_paradas;
	private LinearLayout linearLayout_btn_paradasCercanas;
	private LinearLayout linearLayout_btn_favoritas;

	public static boolean isRunning = false;
	public static boolean isPorComoLlegar = false;
	public static boolean isPantallaLinea = false;
	private GeoLoc geoloc;
	private GeoloMat gps;
	public boolean isUbicExitosa;

	/**
	 * Must be assigned before new MyAsyncTask().execute(), since onPreExecute, doInBackground and
	 * onPostExecute all switch on it.
	 */
	int MODO;

	private Controlador ctrlServidor;
	public String pais;
	public String provincia;
	public String ciudad;
	public Comunicacion comunicacion;
	private ImageButton btn_recorridos;

	private ArrayList<Linea> listaLineasBD = null;
	/**
	 * Counts connection retries for this activity instance; only incremented, never reset.
	 */
	private int intento = 0;

	/**
	 * Fixed notification id, so every call to showNotification replaces the same notification
	 * instead of adding another.
	 */
	public int NOTIFICATION = android.R.string.yes;
	private String TAG = " | Main | ";
	private String nuevaMarkesina = "";
	private boolean procesoMarkesina = false;
	private int lineas_index_insert = 0;
	private int lineas_max_indexInsert = 0;
	/**
	 * Holds the line being filled while the parser is between a <Linea> start tag and its end tag.
	 */
	private Linea lineaLeida = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static so that static helpers such as crearAtajoBusqVoz can reach a context; the
		// application context is taken so no activity is held.
		mContext = getApplicationContext();

		// Views must exist before anything else touches them; iniciarlayout calls setContentView
		// and binds the click listeners.
		iniciarlayout();

		comunicacion = new Comunicacion(mContext);
		geoloc = new GeoLoc();
		gps = new GeoloMat(this);
		ctrlServidor = new Controlador(mContext);

		DatabaseManager.init(mContext);
		Util.init(mContext);

		utilman = Util.getInstanceUtil();

		DatabaseManager.init(mContext);

		System.out.println(TAG + "   START GPS,ESTADO TELEFONO ");
		// A failure to start either service is reported only by a toast; creation continues either
		// way.
		try {
			startService(new Intent(this, GeoLoc.class));
			startService(new Intent(this, EstadoTelefono.class));

		} catch (Exception e) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_LONG).show();
		}

		// The default "true" means that on first launch every stored line is deleted once; the
		// flag is then saved as "false", so later launches skip this block.
		String limpiezaDb = Util.LoadPreferences("LIMPIEZADB", "true", mContext);
		if (limpiezaDb.equals("true")) {
			manager = DatabaseManager.getInstance();
			// Lines are ordered by ordenarLineas before deletion; each one is then removed by its
			// code.
			listaLineasBD = ordenarLineas(manager.recuperarTodasLineas());
			if (listaLineasBD.size() != 0) {
				for (Linea linea : listaLineasBD) {
					manager.eliminarLineaPorId(linea.get_codigo());
				}
			}
			Util.SavePreferences("LIMPIEZADB", "false", mContext);
		}

		isDebug = false;

		// Any message cancels the "checking connection" dialog; only what 0, sent after every
		// check has failed, also shows a toast. cancel is wrapped in a try so a failure there is
		// ignored.
		handler_conexion = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0:
					Toast.makeText(mContext, getString(R.string.chequeando_conexi_n), Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					dialog.cancel();
				} catch (Exception e) {
				}
			}
		};

		// Shown before the first check thread starts, so the dialog field is already set when the
		// handler later cancels it.
		dialog = ProgressDialog.show(Main.this, getResources().getString(R.string.app_name),
				getResources().getString(R.string.chequeando_conexi_n), true);

		// Checks the connection, retrying up to five times
		th_conexion = new Thread() {

			public void run() {
				try {
					System.out.println(TAG + " ( check conexion servidor) - intento " + intento);
					// Result kept in the static conectado field; the one-second sleep runs after
					// the check, inside the same try.
					conectado = EstadoTelefono.checkInternetConnection(mContext);
					sleep(1000);
				} catch (Exception e) {
				}

				// There are at most five retries after the first check, which makes six checks in
				// total. Each check runs on a thread of its own, so the one-second sleep between
				// checks doesn't hold up the screen.
				if (conectado == false && intento < 5) {
					intento++;
					new Thread(th_conexion).start();
				} else {
					// Reached when connected, or on the final attempt; the message only dismisses
					// the dialog.
					handler_conexion.sendEmptyMessage(UBICANDO_APLICACION);
				}

				// Example: on the sixth check (intento 5) with no connection, the else branch
				// above sends UBICANDO_APLICACION and this branch then sends 0, so the dialog is
				// cancelled and the toast appears.
				if (conectado == false && intento >= 5) {
					handler_conexion.sendEmptyMessage(0);
				}
			}

		};

		new Thread(th_conexion).start();

		// "NUEVO" is saved as "true" by ubicarAplicacionEnCiudad once the user configuration for a
		// city has been loaded.
		String aux = Util.LoadPreferences("NUEVO", "false", mContext);
		String isAtajoVoz = Util.LoadPreferences("ISBUSQVOZ", "false", mContext);
		if (!isDebug) {
			if (aux.equals("false")) {
				SharedPreferences prefs = getSharedPreferences(sharedPrefkey, MODE_PRIVATE);
				SharedPreferences.Editor prefEdit = prefs.edit();
				prefEdit.commit();

				Util.LoadPreferences("NUEVO", "false", mContext);

				isAtajoVoz = Util.LoadPreferences("ISBUSQVOZ", "false", mContext);
			}
			// The voice-search shortcut is requested only while ISBUSQVOZ is "false"; the flag is
			// then saved as "true", so the shortcut is requested once per install.
			if (isAtajoVoz.equals("false")) {
				crearAtajoBusqVoz();
				Util.SavePreferences("ISBUSQVOZ", "true", mContext);
				overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
			}

			aux = "true";
			String pId = "YOUR_USER_ID";
			// Stores the user id value under KEY_USERID in the app preferences handled by Util.
			Util.SavePreferences("KEY_USERID", pId, mContext);

			if (aux.equals("false")) {
				if ((EstadoTelefono.var_conexion3g && EstadoTelefono.var_intSignalLevel > 9
						|| EstadoTelefono.checkInternetConnection(mContext))) {

					try {
						double latitude = 0, longitude = 0;
						if (gps.canGetLocation()) {
							latitude = gps.getLatitude();
							longitude = gps.getLongitude();
						}

						Geocoder geocoder = new Geocoder(this, Locale.getDefault());
						List<Address> addresses;

						addresses = geocoder.getFromLocation(latitude, longitude, 1);

						if (addresses != null && latitude != longitude) {
							if (addresses.get(0).getAddressLine(3) == null) {
								pais = addresses.get(0).getCountryName();
								provincia = addresses.get(0).getAddressLine(1);
								ciudad = addresses.get(0).getLocality();
							} else {
								pais = addresses.get(0).getCountryName();
								provincia = addresses.get(0).getAddressLine(2);
								ciudad = addresses.get(0).getAddressLine(1);
							}

							MODO = UBICANDO_APLICACION;
							new MyAsyncTask().execute();

						} else {

							Intent intent = new Intent();
							intent.setClass(this, Presentacion.class);
							intent.putExtra("irA", "Configuracion");
							startActivity(intent);
							overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
							finish();
						}
					} catch (IOException e) {
						Intent intent = new Intent();
						intent.setClass(this, Presentacion.class);
						intent.putExtra("irA", "Configuracion");
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
						finish();
					}
				} else {
					mensajeSinConexion();
				}
			} else {
				// Shows the ongoing notification, schedules the location start, registers the
				// receiver and starts the line refresh.
				seguirConOnCreate();
			}
		}
	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Every call replaces the whole view tree, so the four buttons are looked up and their
	 * listeners attached again each time.
	 */
	private void iniciarlayout() {
		setContentView(R.layout.activity_main);

		linearLayout_btn_linea = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_linea);
		linearLayout_btn_paradas = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_parada);
		linearLayout_btn_favoritas = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_favoritas);
		linearLayout_btn_paradasCercanas = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_paradasCercanas);

		linearLayout_btn_linea.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final Intent intent = new Intent();
				intent.setClass(Main.this, ListaLineas.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.right_out);

			}
		});

		linearLayout_btn_paradas.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(Main.this, LineaParada.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);

			}
		});

		linearLayout_btn_favoritas.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(Main.this, ListaFavoritos.class);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);

			}
		});

		linearLayout_btn_paradasCercanas.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A new GeoloMat is built on every click so the availability check reflects the
				// current location settings; the nearby-stops task then reads this same gps field.
				gps = new GeoloMat(Main.this);
				if (gps.canGetLocation()) {
					// Only runs when a location can be obtained; otherwise the user is offered the
					// location settings screen.
					new TareaSegundoPlanoParadasCercanas().execute();
				} else {
					showSettingsAlert();
				}

			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloading the layout after a configuration change re-applies the layout resources and
		// rebinds the buttons.
		iniciarlayout();

	}

	/**
	 * Builds an alert whose only button finishes the activity.
	 */
	private void mensajeSinConexion() {


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name) + "");

		builder.setMessage(getString(R.string.mensajenoexisteconexion))
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Main.this.finish();

					}
				}).create();

		builder.show();

	}

	private void seguirConOnCreate() {
		// Set before anything else in this setup, so isRunning already reads true while the rest
		// of it runs.
		isRunning = true;
		showNotification();

		final Handler handler_alarm = new Handler();
		// Posted below as a Runnable, so after ten seconds its run() executes on the main looper
		// and starts location receiving there.
		final Thread alarma = new Thread() {
			public void run() {

				System.out.println(TAG + "   Thread  -  geoloc ");
				geoloc.startLocationReceiving();
				handler_alarm.sendEmptyMessage(0);

			};
		};

		handler_alarm.postDelayed(alarma, 10000);

		// Shows a toast for each received intent that carries a "COMUNICACION" string extra; other
		// intents are ignored.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent != null) {
					if (intent.getStringExtra("COMUNICACION") != null) {
						String message = intent.getStringExtra("COMUNICACION");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		// Registered here and unregistered in onDestroy; if this method never ran, the field stays
		// null, which onDestroy checks for.
		registerReceiver(broadcastReceiver, new IntentFilter(ACTION_NAME));

		// MODO is set right before execute because the task reads it in every step.
		MODO = CONSUL_LINEA;
		new MyAsyncTask().execute();
	}

	/**
	 * Offers the system location settings screen; show is wrapped in a try so a failure to display
	 * the alert only prints a stack trace.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setTitle(getResources().getString(R.string.app_name));
		alertDialog
				.setMessage(getResources().getString(
						R.string.mensaje_para_usar_esta_opcion_debera_permitir_algun_acceso_a_la_ubicacion));
		alertDialog.setPositiveButton(getResources().getString(R.string.configure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}

				});
		alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		try {

			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an ongoing notification whose tap brings Main to the front; it also stores the title
	 * and description in the static Titulo and Descripcion fields.
	 */
	public void showNotification() {

		CharSequence title = getText(R.string.notificationTitle);
		Titulo = title.toString();
		Descripcion = getString(R.string.notificationDesc);

		Notification notification;

		if (EstadoTelefono.checkInternetConnection(mContext) == true
				&& EstadoTelefono.isConectedWifi(mContext) != true) {

			notification = new Notification(R.drawable.notificiacion, title, System.currentTimeMillis());

		} else if (EstadoTelefono.checkInternetConnection(mContext) == true
				&& EstadoTelefono.isConectedWifi(mContext) == true) {

			notification = new Notification(R.drawable.notificiacion, title, System.currentTimeMillis());

		} else {

			notification = new Notification(R.drawable.notificiacion, title, System.currentTimeMillis());

		}

		Intent intent = new Intent(this, Main.class);
		// CLEAR_TOP with SINGLE_TOP reuses a Main already at the top of its task instead of
		// stacking a new one; NEW_TASK allows launching from outside an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// An ongoing event cannot be cleared by the user from the notification list.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.setLatestEventInfo(this, getText(R.string.notificationTitle),
				getText(R.string.notificationDesc), contentIntent);
		mNM.notify(NOTIFICATION, notification);
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver was never registered; that exception is
		// swallowed so super.onDestroy always runs.
		try {
			if (broadcastReceiver != null)
				unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	// Resolves the country, province and city codes on the server, then fetches the user configuration
	private boolean ubicarAplicacionEnCiudad() {

		// proceso uses 0 for success, as returned by ProcesaRecursos. Each level is tried up to
		// three times with a one-second pause between tries. Any exception returns false at once,
		// and a level that is still non-zero after three tries also returns false. Example: the
		// country list fails twice and succeeds on the third try, and the search then moves on to
		// the province level.
		int proceso = 1;
		int i = 0;

		while (i < 3 && proceso != 0) {
			try {
				proceso = cargarRecursoPais();
				if (proceso == 0) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			} catch (Exception e) {
				return false;
			}
			i++;
		}
		if (proceso == 0) {
			proceso = 1;
			int contPais = 0;
			String codPais = null;
			// The first country whose name contains the upper-cased geocoded name wins, so a
			// geocoded "Argentina" matches a server name "ARGENTINA". With no match, proceso stays
			// 1 and the method returns false.
			for (Pais unPais : Main.arrayList_Pais) {
				if (unPais.get_nombrePais().contains(pais.toUpperCase())) {
					codPais = String.valueOf(unPais.get_codigo());
					proceso = 0;

					break;
				}
				contPais++;
			}

			if (proceso == 0) {
				proceso = 1;
				i = 0;

				while (i < 3 && proceso != 0) {
					try {
						proceso = cargarRecursoProvincia(codPais);
						if (proceso == 0) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						return false;
					}
					i++;
				}

				if (proceso == 0) {

					proceso = 1;
					int contProvincia = 0;

					String codProvincia = null;
					for (Provincia unaProvincia : Main.arrayList_Provincia) {

						// Same contains test as for the country, against the province names
						// downloaded for codPais.
						if (unaProvincia.get_nombreProvincia().contains(provincia.toUpperCase())) {
							codProvincia = String.valueOf(unaProvincia.get_codigo());
							proceso = 0;

							break;
						}
						contProvincia++;
					}

					if (proceso == 0) {
						proceso = 1;
						i = 0;

						while (i < 3 && proceso != 0) {
							try {
								proceso = cargarRecursoCiudad(codProvincia);
								if (proceso == 0) {
									break;
								}
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}
							} catch (Exception e) {
								return false;
							}
							i++;

						}

						if (proceso == 0) {
							proceso = 1;

							String codCiudad = null;
							for (Ciudad unaCiudad : Main.arrayList_Ciudad) {

								// Same contains test again, against the city names downloaded for
								// codProvincia.
								if (unaCiudad.get_nombreCiudad().contains(ciudad.toUpperCase())) {
									codCiudad = String.valueOf(unaCiudad.get_codigo());
									proceso = 0;

									break;
								}
								contProvincia++;
							}
							if (proceso == 0) {
								proceso = 1;
								i = 0;
								while (i < 3 && proceso != 0) {
									try {
										proceso = RecuperarUserId(codCiudad);
										if (proceso == 0) {

											// On success the new city's configuration replaces the
											// local data: "NUEVO" is marked true, stored lines and
											// favourites are deleted, and the static lists are
											// emptied.
											Util.SavePreferences("NUEVO", "true", mContext);

											manager = DatabaseManager.getInstance();

											manager.eliminarLineas();
											manager.eliminarFavoritos();
											if (arrayList_GrupoLinea != null) {
												arrayList_GrupoLinea.clear();
											}
											if (arrayList_Paradas != null) {
												arrayList_Paradas.clear();
											}
											if (arrayList_Lineas != null) {
												arrayList_Lineas.clear();
											}

											break;
										}

										try {
											Thread.sleep(1000);
										} catch (Exception e) {
										}
									} catch (Exception e) {
										return false;
									}
									i++;

								}
							} else {
								return false;
							}

						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

		if (proceso == 0) {
			return true;
		} else
			return false;

	}

	/**
	 * Request parameters are two parallel vectors; the name at each index pairs with the value at
	 * the same index, so both vectors must be appended in step.
	 */
	private int cargarRecursoPais() {
		Vector<String> nombrePais = new Vector<String>();
		Vector<String> contenidoPais = new Vector<String>();

		nombrePais.addElement("funcion");
		contenidoPais.addElement("Paises");

		String resultadoPais = Controlador.comunicacionConServidor(nombrePais, contenidoPais);

		// The callers treat a result of 0 as success and anything else as a reason to retry.
		int proceso = ProcesaRecursos.procesarRecurso(resultadoPais, 5, mContext);

		return proceso;
	}

	/**
	 * Sends the chosen country code along with the function name; the caller retries on a non-zero
	 * result.
	 */
	private int cargarRecursoProvincia(String codigoPais) {
		Vector<String> nombreProvincia = new Vector<String>();
		Vector<String> contenidoProvincia = new Vector<String>();

		nombreProvincia.addElement("codigoPais");
		contenidoProvincia.addElement(codigoPais);
		nombreProvincia.addElement("funcion");
		contenidoProvincia.addElement("Provincias");

		String resultadoProvincia = Controlador.comunicacionConServidor(nombreProvincia,
				contenidoProvincia);

		int proceso = ProcesaRecursos.procesarRecurso(resultadoProvincia, 6, mContext);

		return proceso;
	}

	/**
	 * Same pattern as the province request, keyed by the province code found in the province list.
	 */
	private int cargarRecursoCiudad(String codigoProvincia) {
		Vector<String> nombreCiudad = new Vector<String>();
		Vector<String> contenidoCiudad = new Vector<String>();

		nombreCiudad.addElement("funcion");
		contenidoCiudad.addElement("Ciudades");
		nombreCiudad.addElement("codigoProvincia");
		contenidoCiudad.addElement(codigoProvincia);
		String resultadoCiudad = Controlador.comunicacionConServidor(nombreCiudad, contenidoCiudad);

		int proceso = ProcesaRecursos.procesarRecurso(resultadoCiudad, 7, mContext);

		return proceso;
	}

	/**
	 * Fetches the user configuration for the chosen city; on 0, ubicarAplicacionEnCiudad resets
	 * the local lines and favourites.
	 */
	private int RecuperarUserId(String codigoCiudad) {

		Vector<String> nombre = new Vector<String>();
		Vector<String> contenido = new Vector<String>();
		nombre.addElement("codigoCiudad");
		contenido.addElement(codigoCiudad);
		nombre.addElement("funcion");
		contenido.addElement("ConfiguracionUsuario");

		String resultado = Controlador.comunicacionConServidor(nombre, contenido);

		int proceso = ProcesaRecursos.procesarRecurso(resultado, 8, mContext);
		return proceso;

	}

	/**
	 * Returns -1 unless the response starts with "0|"; a null or one-character response throws in
	 * substring, which is caught, and -1 is returned.
	 */
	public int obtenerParadasCercanas(String lat, String lon) {

		arrayList_ParadasCercanas = new ArrayList<ParadaCercana>();
		int proceso = -1;

		try {

			String resultado = ServicioWebSoap.SWFRecuperarParadasCercanas(lat, lon);

			String mensaje = resultado.substring(0, 2);
			if (mensaje.equals("0|")) {
				proceso = ProcesaRecursos.procesarRecurso(resultado, 12, mContext);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return proceso;
	}

	@SuppressWarnings("unused")
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Only created for CONSUL_LINEA and UBICANDO_APLICACION; onPostExecute dismisses it.
		 */
		ProgressDialog mProgressDialog;

		int proceso = -1;

		@Override
		protected void onPreExecute() {

			// Paired with liberarPantalla in onPostExecute.
			fijarPantalla();
			switch (MODO) {
			case CONSUL_LINEA:
				mProgressDialog = ProgressDialog.show(Main.this, getResources().getString(R.string.app_name),
						getResources().getString(R.string.actualizando_lineas));
				break;
			case UBICANDO_APLICACION:
				mProgressDialog = ProgressDialog.show(Main.this, getResources()
						.getString(R.string.app_name), getResources().getString(R.string.ubicando_aplicacion));
				break;

			default:

				break;
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			switch (MODO) {

			case CONSUL_LINEA:
				try {
					// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
					long dia = 86400000;
					long tiempo = System.currentTimeMillis();
					SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFS_FILE,
							MODE_PRIVATE);
					// When "Fecha" was never saved, it reads 120,000 ms, so on first run the
					// elapsed time is almost the current epoch time and a refresh happens.
					// Example: saved at 1,000,000 and now 90,000,000 gives 89,000,000 >
					// 86,400,000, so the lines are fetched again.
					long fecha = sharedPreferences.getLong("Fecha", 2 * 60000);
					long resultado = (tiempo - fecha);

					// Lines are refreshed at most once a day
					if (resultado > dia) {


						String XMLData = ServicioWebSoap.SWFRecuperarLineas(3, "YOUR_USER_ID");

						Log.i("datosXML", "XMLData " + XMLData);

						// A response without a <Linea> element gets a "try later" toast on the UI
						// thread, and "Fecha" is not updated, so the next run tries again.
						if (XMLData.contains("<Linea>")) {

							try {
								XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
								factory.setNamespaceAware(true);
								XmlPullParser xpp = factory.newPullParser();
								xpp.setInput(new StringReader(XMLData));
								int eventType = xpp.getEventType();
								while (eventType != XmlPullParser.END_DOCUMENT) {

									switch (eventType) {
									case XmlPullParser.START_DOCUMENT:
										// A new list per parse means lines from an earlier
										// download are not kept.
										arrayList_Lineas = new ArrayList<Linea>();
										break;
									case XmlPullParser.START_TAG:
										// A new Linea starts at each <Linea> tag; codigoLineaGrupo
										// and descripcion are only read once a Linea has been
										// started.
										if (xpp.getName().equals("Linea")) {
											lineaLeida = new Linea();

										} else if (lineaLeida != null) {

											if (xpp.getName().equals("codigoLineaGrupo")) {
												// A non-numeric codigoLineaGrupo throws here. The
												// catch below ends the task, so no line is stored
												// and "Fecha" stays unchanged.
												lineaLeida.set_codigo(Integer.parseInt(xpp.nextText()));
											} else if (xpp.getName().equals("descripcion")) {
												lineaLeida.set_descripcion(xpp.nextText());
											}
										}
										break;
									case XmlPullParser.END_TAG:

										System.out.println("End tag " + xpp.getName());
										// The line is appended only at its closing tag, after its
										// child values have been read.
										if (xpp.getName().equals("Linea") && lineaLeida != null) {
											arrayList_Lineas.add(lineaLeida);
											Log.v("PARSER", " = " + lineaLeida.get_codigo() + " = " + lineaLeida.get_descripcion() + " = ");
										}

										break;
									case XmlPullParser.TEXT:
										break;
									default:
										break;
									}

									eventType = xpp.next();
								}
							} catch (Exception e) {
								Log.e("UbicacionCamara", "Exception parse xml: " + e);
								// Returning here skips both the database inserts and the "Fecha"
								// update.
								return null;
							}

							for (Linea miLinea : arrayList_Lineas) {

								// Each parsed line is stored with its code and description and an
								// empty third value.
								Linea line = new Linea(miLinea.get_codigo(), miLinea.get_descripcion(), "");

								manager = DatabaseManager.getInstance();

								DatabaseManager.init(mContext);
								manager.agregarLinea(line);

							}


							// Saved only after every insert, so an exception earlier in this block
							// leaves the refresh due on the next run.
							android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putLong("Fecha", tiempo);
							editor.commit();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Main.this, getResources().getString(R.string.reintente_mas_tarde),
											Toast.LENGTH_LONG).show();
								}
							});

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case UBICANDO_APLICACION:

				// The result stays in the field and is not used by onPostExecute.
				isUbicExitosa = ubicarAplicacionEnCiudad();
				break;

			}

			return null;
		}

		protected void onPostExecute(Void result) {

			switch (MODO) {

			default:
				// Every mode goes through default here, so the dialog is dismissed and the screen
				// released whatever the outcome.
				mProgressDialog.dismiss();
				liberarPantalla();
				break;

			}
		}

		/**
		 * Writes the map of all sharedPrefkey preferences as one serialized object. It returns
		 * true only when writeObject succeeded, and the stream is flushed and closed in finally
		 * either way.
		 */
		private boolean saveSharedPreferencesToFile(File dts) {
			boolean res = false;

			ObjectOutputStream output = null;
			try {
				output = new ObjectOutputStream(new FileOutputStream(dts));
				SharedPreferences pref =
						getSharedPreferences(sharedPrefkey, MODE_PRIVATE);
				output.writeObject(pref.getAll());

				res = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return res;
		}

	}

	/**
	 * Fetches the stops near the current GPS position in the background and opens
	 * ListaParadasCercanas only when that succeeds; otherwise it shows a toast.
	 */
	public class TareaSegundoPlanoParadasCercanas extends AsyncTask<Void, Void, Void> {

		/**
		 * Starts at 0 and is overwritten by obtenerParadasCercanas; procesado turns false when
		 * there is no position or an exception occurs.
		 */
		int proceso = 0;
		ProgressDialog dialog;
		boolean procesado = true;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(Main.this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(false);

			// The dialog is not cancelable, so this listener lets the back key close it; returning
			// false leaves the key event unconsumed.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							dialog.cancel();
						} catch (Exception e) {
						}

					}

					return false;
				}
			});

			fijarPantalla();
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A latitude of exactly 0 is treated as no fix. The coordinates are sent with a
				// comma as the decimal mark, for example -34.6 becomes "-34,6".
				if (gps.getLatitude() != 0) {
					proceso = obtenerParadasCercanas(String.valueOf(gps.getLatitude()).replace(".", ","),
							String.valueOf(gps.getLongitude()).replace(".", ","));
				} else {
					procesado = false;
				}

			} catch (Exception e) {
				procesado = false;
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			// Both tests are needed: proceso 0 from the server and procesado for a usable position
			// with no exception.
			if (proceso == 0 && procesado) {
				Intent intent = new Intent(Main.this, ListaParadasCercanas.class);
				try {
					// Accuracy and GPS state are passed as extras to the list screen; a failure to
					// read them only prints a stack trace, and the screen still opens.
					intent.putExtra("precision", gps.getPrecision());
					intent.putExtra("isGPSEnable", gps.getIsGPSEnable());
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(intent);
			} else {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
			liberarPantalla();

		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		viewExit();
	}

	/**
	 * Numeric descriptions come first in ascending order, then the rest sorted with the
	 * ListaLineas comparator. Example: "10", "A", "2" gives "2", "10", "A". The caller's list is
	 * emptied and a different list is returned; any exception returns null.
	 */
	public static ArrayList<Linea> ordenarLineas(ArrayList<Linea> lineas) {
		ArrayList<Linea> enteros = new ArrayList<Linea>();
		ArrayList<Linea> strings = new ArrayList<Linea>();
		try {
			for (int i = 0; i < lineas.size(); i++) {
				if (isInteger(lineas.get(i).get_descripcion())) {
					enteros.add(lineas.get(i));
				} else {
					strings.add(lineas.get(i));
				}
			}

			enteros = ordenarNumeros(enteros);

			lineas.clear();
			lineas = enteros;
			Collections.sort(strings, new ListaLineas());

			// j is the total count and k the numeric count, so strings.get(ii - k) walks the
			// sorted strings from index 0.
			int j = enteros.size() + strings.size();
			int k = enteros.size();
			for (int ii = k; ii < j; ii++) {
				lineas.add(strings.get(ii - k));
			}
		} catch (Exception e) {
			lineas = null;
		}

		return lineas;
	}

	/**
	 * Bubble sort on the integer value of each description, repeating full passes until one makes
	 * no swap. Example: 5, 3, 9 becomes 3, 5, 9 after one pass, and a second pass with no swaps
	 * ends the loop.
	 */
	private static ArrayList<Linea> ordenarNumeros(ArrayList<Linea> numeros) {

		int cuentaintercambios = 0;
		boolean ordenado = false;

		while (!ordenado) {

			for (int i = 0; i < numeros.size() - 1; i++) {
				if (Integer.valueOf(numeros.get(i).get_descripcion()) > Integer.valueOf(numeros.get(i + 1)
						.get_descripcion())) {
					Linea aux = numeros.get(i);
					numeros.set(i, numeros.get(i + 1));
					numeros.set(i + 1, aux);
					cuentaintercambios++;

				}
			}
			if (cuentaintercambios == 0) {
				ordenado = true;
			}
			cuentaintercambios = 0;

		}
		return numeros;
	}

	/**
	 * A null, blank, non-numeric or out-of-int-range description, such as "99999999999", makes
	 * parseInt throw, so the result is false.
	 */
	private static boolean isInteger(String descripcion) {
		boolean flag = false;
		try {
			Integer.parseInt(descripcion);
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Broadcasts the launcher's install-shortcut action for a ConsultaPorVoz entry with its own
	 * name and icon. It needs mContext, so it must run after onCreate; a failed send only prints a
	 * stack trace.
	 */
	public static void crearAtajoBusqVoz() {
		Intent shortcutIntent = new Intent(mContext.getApplicationContext(), ConsultaPorVoz.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent intent3 = new Intent();
		intent3.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent3.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				mContext.getResources().getString(R.string.busq_voz_launcher));
		intent3.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher_voz2));

		intent3.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		try {
			mContext.getApplicationContext().sendBroadcast(intent3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
