package unnamed;

import java.util.Comparator;

/** Orders reminders by time; mode 0 by time alone, other modes then by id. */
public final class ReminderOrder implements Comparator<Reminder> {
    private final int mode;

    public ReminderOrder(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Reminder a, Reminder b) {
        final int byTime = Long.compare(a.atMillis, b.atMillis);
        if (byTime != 0 || mode == 0) return byTime;
        return Integer.compare(a.id, b.id);
    }
}
