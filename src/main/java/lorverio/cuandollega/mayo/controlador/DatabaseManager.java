/*
 * Keeps the lines and favourites tables behind one shared instance. init() must run before
 * getInstance(), which returns null until then. onCreate makes the tables the first time the
 * database is opened. Writes replace rows that have the same key, and each read builds a new list
 * from a cursor that is closed before returning.
 */
package lorverio.cuandollega.mayo.controlador;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lorverio.cuandollega.mayo.clases.Favoritos;
import lorverio.cuandollega.mayo.clases.Linea;

import java.util.ArrayList;

/** The app's SQLite database: the lines of the group and the favourite stops. */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "cuandollega.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseManager instance;
	private final Context contexto;

	private DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		contexto = context;
	}

	/** Creates the manager once per application; a null context is ignored. */
	public static void init(Context context) {
		// Keyed on the application context. Repeated calls, like LineaParada's on every creation,
		// reuse the instance; only a different application context builds a new one.
		if (context != null && (instance == null || instance.contexto != context.getApplicationContext())) {
			instance = new DatabaseManager(context.getApplicationContext());
		}
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// codigo is the key, so adding an existing code overwrites its description and route.
		db.execSQL("CREATE TABLE lineas (codigo INTEGER PRIMARY KEY, descripcion TEXT, recorrido TEXT)");
		// One stop can be saved for several lines, but each pair only once.
		db.execSQL("CREATE TABLE favoritos (parada TEXT, linea TEXT, PRIMARY KEY (parada, linea))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void agregarLinea(Linea linea) {
		ContentValues valores = new ContentValues();
		valores.put("codigo", linea.get_codigo());
		valores.put("descripcion", linea.get_descripcion());
		valores.put("recorrido", linea.get_recorrido());
		getWritableDatabase().insertWithOnConflict("lineas", null, valores, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ArrayList<Linea> recuperarTodasLineas() {
		ArrayList<Linea> lineas = new ArrayList<Linea>();
		// No ordering is requested, so callers such as ListaLineas sort the list themselves.
		Cursor c = getReadableDatabase().query("lineas", new String[] { "codigo", "descripcion", "recorrido" },
				null, null, null, null, null);
		while (c.moveToNext()) {
			lineas.add(new Linea(c.getInt(0), c.getString(1), c.getString(2)));
		}
		c.close();
		return lineas;
	}

	public void eliminarLineaPorId(int codigo) {
		// A code that is not stored deletes nothing and raises no error.
		getWritableDatabase().delete("lineas", "codigo = ?", new String[] { String.valueOf(codigo) });
	}

	public void eliminarLineas() {
		getWritableDatabase().delete("lineas", null, null);
	}

	/** Returns -1 when no stored line has that description. */
	public int recuperarCodLineaPorDescripcion(String descripcion) {
		// When several lines share a description, the first row the cursor gives decides the code.
		Cursor c = getReadableDatabase().query("lineas", new String[] { "codigo" }, "descripcion = ?",
				new String[] { descripcion }, null, null, null);
		int codigo = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return codigo;
	}

	public void agregarFavorito(Favoritos favorito) {
		ContentValues valores = new ContentValues();
		valores.put("parada", favorito.get_parada());
		valores.put("linea", favorito.get_linea());
		getWritableDatabase().insertWithOnConflict("favoritos", null, valores, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ArrayList<Favoritos> recuperarFavoritos() {
		ArrayList<Favoritos> favoritos = new ArrayList<Favoritos>();
		// No ordering is requested; an empty table gives an empty list.
		Cursor c = getReadableDatabase().query("favoritos", new String[] { "parada", "linea" }, null, null,
				null, null, null);
		while (c.moveToNext()) {
			favoritos.add(new Favoritos(c.getString(0), c.getString(1)));
		}
		c.close();
		return favoritos;
	}

	public void eliminarFavoritos() {
		// Only favourites are cleared; the lines table is untouched.
		getWritableDatabase().delete("favoritos", null, null);
	}
}
