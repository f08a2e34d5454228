/*
 * Backs a List<Reminder> with an array that grows as add is called. Once readOnly is set, add
 * throws UnsupportedOperationException. AbstractList builds iteration and the other read methods
 * from get and size.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Arrays;

/** A growable list of reminders that can be made read-only once it is filled. */
public final class ReminderList extends AbstractList<Reminder> {
    public static final ReminderList EMPTY = new ReminderList(0);

    static {
        // EMPTY is shared by every user, so it is sealed when the class loads, and any add on it
        // throws.
        EMPTY.readOnly = true;
    }

    public int length;
    public boolean readOnly;
    private Reminder[] items;

    public ReminderList(int capacity) {
        items = new Reminder[capacity];
    }

    public void checkMutable() {
        if (readOnly) throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(Reminder r) {
        checkMutable();
        // Growing to length * 2 + 1 lets even a zero-capacity list grow: capacity goes 0, 1, 3, 7,
        // 15.
        if (length == items.length) items = Arrays.copyOf(items, length * 2 + 1);
        items[length++] = r;
        return true;
    }

    @Override
    public Reminder get(int index) {
        // Only the first length slots hold reminders; the array past them is spare capacity.
        if (index < 0 || index >= length) throw new IndexOutOfBoundsException(String.valueOf(index));
        return items[index];
    }

    @Override
    public int size() {
        return length;
    }
}
