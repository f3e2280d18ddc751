/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package app.device.command.factory;

public class PlaceholderFactory {
}
