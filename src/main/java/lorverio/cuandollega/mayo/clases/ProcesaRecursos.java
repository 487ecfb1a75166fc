/*
 * Parses an answer by its type code into Main's shared lists or, for type 8, the user-id
 * preference. Rows and fields are split first, then the switch builds one object per row. A list
 * is assigned only after every row parses, so a bad row keeps the previous list.
 */
package lorverio.cuandollega.mayo.clases;

import android.content.Context;

import lorverio.cuandollega.mayo.Main;

import java.util.ArrayList;

/**
 * Reads the web service's answers: "0|" and then rows split by "//", fields by ";". Returns 0
 * when the answer was taken, -1 for an error answer, a malformed row or an unknown type.
 */
public class ProcesaRecursos {

	public static int procesarRecurso(String respuesta, int tipo, Context context) {
		try {
			// A null answer throws here and also ends in -1 through the catch.
			if (!respuesta.startsWith("0|")) {
				return -1;
			}
			ArrayList<String[]> filas = new ArrayList<String[]>();
			for (String fila : respuesta.substring(2).split("//")) {
				// Empty rows, as after a trailing "//", are skipped: "0|1;Norte//" gives one row.
				if (fila.length() > 0) {
					filas.add(fila.split(";"));
				}
			}

			switch (tipo) {
			case 5:
				ArrayList<Pais> paises = new ArrayList<Pais>();
				for (String[] f : filas) {
					// A non-numeric code, or a row with fewer than two fields, throws and returns
					// -1.
					paises.add(new Pais(Integer.parseInt(f[0]), f[1]));
				}
				Main.arrayList_Pais = paises;
				break;
			case 6:
				ArrayList<Provincia> provincias = new ArrayList<Provincia>();
				for (String[] f : filas) {
					provincias.add(new Provincia(Integer.parseInt(f[0]), f[1]));
				}
				Main.arrayList_Provincia = provincias;
				break;
			case 7:
				ArrayList<Ciudad> ciudades = new ArrayList<Ciudad>();
				for (String[] f : filas) {
					ciudades.add(new Ciudad(Integer.parseInt(f[0]), f[1]));
				}
				Main.arrayList_Ciudad = ciudades;
				break;
			case 8:
				// Only the first field of the first row is kept; an answer with no rows returns
				// -1.
				Util.SavePreferences("KEY_USERID", filas.get(0)[0], context);
				break;
			case 12:
				ArrayList<ParadaCercana> paradas = new ArrayList<ParadaCercana>();
				for (String[] f : filas) {
					paradas.add(new ParadaCercana(f[0], f[1], f[2]));
				}
				Main.arrayList_ParadasCercanas = paradas;
				break;
			default:
				return -1;
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
