/*
 * Immutable stop and line pair; the favourites table keys on both values together.
 */
package lorverio.cuandollega.mayo.clases;

/** A stop kept together with the line asked for at it. */
public class Favoritos {

	private String _parada;
	private String _linea;

	public Favoritos(String parada, String linea) {
		_parada = parada;
		_linea = linea;
	}

	public String get_parada() {
		return _parada;
	}

	public String get_linea() {
		return _linea;
	}
}
