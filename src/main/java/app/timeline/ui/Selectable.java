/*
 * Empty marker interface with no methods.
 */
package app.timeline.ui;

public interface Selectable{

}
