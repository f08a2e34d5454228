/*
 * Wraps one int value, fixed at construction.
 */
package unnamed;

public final class Tag {
    public final int value;

    public Tag(int value) {
        this.value = value;
    }
}
