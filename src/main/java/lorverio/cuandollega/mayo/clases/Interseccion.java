/*
 * An empty class: it declares no fields, constructors or methods.
 */
package lorverio.cuandollega.mayo.clases;

public class Interseccion {
}
