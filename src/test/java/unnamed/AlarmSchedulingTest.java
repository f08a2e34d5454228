/*
 * Checks how ReminderScheduler.scheduleReminder turns a reminder into alarms aimed at RemindFire
 * and into stored entries. The tests cover exact timing when permitted, trimmed text, which extra
 * times are dropped, and removal by id when a reminder is inactive or blank. They also cover a cap
 * of 64 alarms shared across ids. times collects, in ascending order, the trigger times of alarms
 * whose intent carries a given id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.domovoy.domovoy.RemindFire;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;
    private final Context c = RuntimeEnvironment.getApplication();

    private List<ScheduledAlarm> alarms() {
        return shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private List<Long> times(int id) {
        final List<Long> out = new ArrayList<>();
        for (final ScheduledAlarm a : alarms()) {
            // The id is read from the saved intent's "id" extra; 0 is returned when the extra is
            // absent.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0) == id) out.add(a.triggerAtTime);
        }
        // sort(null) uses natural order, so the results compare as ascending lists.
        out.sort(null);
        return out;
    }

    @Test
    public void armsAndStoresAReminder() {
        // Exact alarms are allowed here, so the window checked below must be exact.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        final long at = System.currentTimeMillis() + HOUR;
        // With a null list the single time is armed; the padded text must arrive trimmed.
        ReminderScheduler.scheduleReminder(c, 7, true, null, at, " Полить цветы ");
        final ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, alarms().size());
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(RemindFire.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Полить цветы", shadowOf(alarm.operation).getSavedIntent().getStringExtra("text"));
        assertEquals(7, ReminderScheduler.loadReminders(c).get(0).id);
    }

    @Test
    public void aheadTimesOutsideTheWindowOrRepeatedAreDropped() {
        final long now = System.currentTimeMillis();
        // far is 1830 days ahead, in milliseconds.
        final long far = now + 1830L * 24 * HOUR;
        ReminderScheduler.scheduleReminder(c, 7, true,
                Arrays.asList(now + 30_000, now + HOUR, now + HOUR, now + 2 * HOUR, far - 1000, far + 1000, 0L), 0, "x");
        // Of the seven times, three remain. now + 30 s falls before the window and the second now
        // + HOUR repeats the first. far + 1000 lies past the window's end and 0 is in the past.
        assertEquals(Arrays.asList(now + HOUR, now + 2 * HOUR, far - 1000), times(7));
        assertEquals(3, ReminderScheduler.loadReminders(c).size());
    }

    @Test
    public void inactiveOrEmptyRemovesOnlyThatId() {
        final long now = System.currentTimeMillis();
        ReminderScheduler.scheduleReminder(c, 1, true, Arrays.asList(now + HOUR, now + 2 * HOUR), 0, "one");
        ReminderScheduler.scheduleReminder(c, 2, true, null, now + HOUR, "two");
        ReminderScheduler.scheduleReminder(c, 3, true, null, now + HOUR, "three");
        // Id 1 turned inactive, so both of its alarms must go.
        ReminderScheduler.scheduleReminder(c, 1, false, null, now + HOUR, "one");
        // Id 3 with text of only spaces counts as empty and is removed as well.
        ReminderScheduler.scheduleReminder(c, 3, true, null, now + HOUR, "  ");
        assertEquals(Arrays.asList(), times(1));
        assertEquals(Arrays.asList(), times(3));
        assertEquals(Arrays.asList(now + HOUR), times(2));
        // Only id 2's single alarm and stored entry are left.
        assertEquals(1, alarms().size());
        assertEquals(1, ReminderScheduler.loadReminders(c).size());
    }

    @Test
    public void atMost64AlarmsTakenRoundByRoundAcrossIds() {
        final long now = System.currentTimeMillis();
        final List<Long> many = new ArrayList<>();
        // Id 1 gets 100 hourly times; id 2 gets the first 10 of them.
        for (int k = 1; k <= 100; k++) many.add(now + k * HOUR);
        ReminderScheduler.scheduleReminder(c, 1, true, many, 0, "many");
        ReminderScheduler.scheduleReminder(c, 2, true, many.subList(0, 10), 0, "ten");
        // The cap gives 64 = 10 alarms for id 2 plus the earliest 54 of id 1's 100.
        assertEquals(64, alarms().size());
        assertEquals(10, times(2).size());
        assertEquals(many.subList(0, 54), times(1));
        assertEquals(64, ReminderScheduler.loadReminders(c).size());
    }

    @Test
    public void withoutExactAlarmPermissionAlarmsAreInexact() {
        ReminderScheduler.scheduleReminder(c, 7, true, null, System.currentTimeMillis() + HOUR, "x");
        assertEquals(1, alarms().size());
        // No exact-alarm grant is made here, so the alarm's window must not be exact.
        assertTrue(alarms().get(0).getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
    }
}
