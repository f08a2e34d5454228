package unnamed;

/** One armed time of a reminder: when it rings, what it says, and the service's id. */
public final class Reminder {
    public final long atMillis;
    public final String text;
    public final int id;

    public Reminder(long at, String text, int id) {
        this.atMillis = at;
        this.text = text;
        this.id = id;
    }
}
