/*
 * Holds the three text fields of a type 12 row in order: identifier, description, distance. The
 * distance stays as text, shown exactly as the service sent it.
 */
package lorverio.cuandollega.mayo.clases;

/** One row of the nearby-stops answer. */
public class ParadaCercana {

	private String _identificador;
	private String _descripcion;
	private String _distancia;

	public ParadaCercana(String identificador, String descripcion, String distancia) {
		_identificador = identificador;
		_descripcion = descripcion;
		_distancia = distancia;
	}

	public String get_identificador() {
		return _identificador;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	public String get_distancia() {
		return _distancia;
	}
}
