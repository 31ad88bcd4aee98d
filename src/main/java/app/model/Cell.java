/*
 * Mutable holder for one public byte value, with no behaviour.
 */
package app.model;

public final class Cell {

    public byte value;

    public Cell() {
    }
}
