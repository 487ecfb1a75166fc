/*
 * Immutable code and name of a city, built by ProcesaRecursos from each row of the type 7 answer.
 */
package lorverio.cuandollega.mayo.clases;

public class Ciudad {

	private int _codigo;
	private String _nombreCiudad;

	public Ciudad(int codigo, String nombre) {
		_codigo = codigo;
		_nombreCiudad = nombre;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_nombreCiudad() {
		return _nombreCiudad;
	}
}
