/*
 * Holds a name and an int kind, both fixed at construction.
 */
package unnamed;

/** A named constant. */
public final class Marker {
    public final String name;
    public final int kind;

    public Marker(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }
}
