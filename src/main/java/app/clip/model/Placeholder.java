/*
 * Empty class with no fields or methods.
 */
package app.clip.model;

public class Placeholder {

    
}
