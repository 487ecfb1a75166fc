/*
 * Static helpers that read and write string values in the private preferences file named by
 * Main.sharedPrefkey, opening it through the Context given to each call.
 */
package lorverio.cuandollega.mayo.clases;

import android.content.Context;

import lorverio.cuandollega.mayo.Main;

/** Access to the application's preferences file (Main.sharedPrefkey). */
public class Util {

	private static Util instancia;

	public static void init(Context context) {
		if (instancia == null) {
			instancia = new Util();
		}
	}

	public static Util getInstanceUtil() {
		return instancia;
	}

	public static String LoadPreferences(String key, String defecto, Context context) {
		return context.getSharedPreferences(Main.sharedPrefkey, Context.MODE_PRIVATE).getString(key, defecto);
	}

	public static void SavePreferences(String key, String value, Context context) {
		// commit() writes before returning, so an immediate load sees the value.
		context.getSharedPreferences(Main.sharedPrefkey, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
