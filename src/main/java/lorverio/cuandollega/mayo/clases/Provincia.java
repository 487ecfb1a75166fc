/*
 * Immutable code and name of a province, built by ProcesaRecursos from each type 6 row.
 */
package lorverio.cuandollega.mayo.clases;

public class Provincia {

	private int _codigo;
	private String _nombreProvincia;

	public Provincia(int codigo, String nombre) {
		_codigo = codigo;
		_nombreProvincia = nombre;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_nombreProvincia() {
		return _nombreProvincia;
	}
}
