/*
 * A row of the lineas table: numeric key, listed description and route text. The empty constructor
 * leaves all three unset, and only code and description can change afterwards.
 */
package lorverio.cuandollega.mayo.clases;

public class Linea {

	private int _codigo;
	private String _descripcion;
	private String _recorrido;

	public Linea() {
	}

	public Linea(int codigo, String descripcion, String recorrido) {
		_codigo = codigo;
		_descripcion = descripcion;
		_recorrido = recorrido;
	}

	public int get_codigo() {
		return _codigo;
	}

	public void set_codigo(int codigo) {
		_codigo = codigo;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	public void set_descripcion(String descripcion) {
		_descripcion = descripcion;
	}

	public String get_recorrido() {
		return _recorrido;
	}
}
