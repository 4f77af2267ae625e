/*
 * Holds a width and height pair that can be changed.
 */
package app.clip.model;

/**
 * Class to hold dimensions
 */
public class Dimensions {

    public int width, height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
