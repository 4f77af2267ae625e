/*
 * Empty class with no fields or methods.
 */
package app.auto.library;

public class LibraryStub {
}
