/*
 * Defines nothing beyond its type, so instances carry no data.
 */
package app.model;

public final class PlainMarker {

}
