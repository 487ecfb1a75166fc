/*
 * Immutable code and name of a country, built from each type 5 row.
 */
package lorverio.cuandollega.mayo.clases;

public class Pais {

	private int _codigo;
	private String _nombrePais;

	public Pais(int codigo, String nombre) {
		_codigo = codigo;
		_nombrePais = nombre;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_nombrePais() {
		return _nombrePais;
	}
}
