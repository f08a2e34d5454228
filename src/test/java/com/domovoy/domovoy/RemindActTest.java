/*
 * Drives RemindAct against a stub reminders service started as a separate Java process before each
 * test and destroyed after it. press stores a token, rings reminder 7 through RemindFireTest.ring,
 * presses one notification button and returns the text of the notification that replaces it. The
 * tests check the moved alarm after "hour", the cleanup after "done", and that a refused or absent
 * token clears the stored code and asks for a new one.
 */
package com.domovoy.domovoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import unnamed.ReminderScheduler;

@RunWith(RobolectricTestRunner.class)
public class RemindActTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Process service;

    @Before
    public void startService() throws Exception {
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The stub runs in source-file mode with three arguments, among them "good-token", the
        // token these tests treat as accepted, and reminder 7's text.
        service = new ProcessBuilder(java, "stubs/ReminderService.java", "0", "good-token", "7=Полить цветы").start();
        // The stub's first output line is passed to the code under test through the "domovoy.api"
        // system property; readLine blocks until that line is printed.
        System.setProperty("domovoy.api", new BufferedReader(new InputStreamReader(service.getInputStream())).readLine());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private String press(String token, int button) throws Exception {
        // commit writes synchronously, so the token is in place before the button is pressed; a
        // null token leaves the preferences as they are.
        if (token != null) app.getSharedPreferences("domovoy_session", 0).edit().putString("dmv-app", token).commit();
        RemindFireTest.ring(app);
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        final Notification rang = shadowOf(nm).getNotification(7);
        // button indexes the notification's actions in the order RemindFire adds them: 0 "hour", 1
        // "tomorrow", 2 "done".
        rang.actions[button].actionIntent.send();
        // Idling the main looper delivers the broadcast to RemindAct, which then hands the work to
        // its own thread.
        shadowOf(Looper.getMainLooper()).idle();
        // snooze runs on its own thread; wait until its answer replaces the reminder
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(7) == rang; i++) Thread.sleep(50);
        // The polls last at most 300 × 50 ms, about 15 s; then the text of whatever notification
        // is posted under id 7 is returned.
        return shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void hourMovesTheReminderAnHourAhead() throws Exception {
        final long before = System.currentTimeMillis();
        assertEquals("Напомню через час: Полить цветы", press("good-token", 0));
        assertEquals(1, alarms().size());
        final long at = alarms().get(0).triggerAtTime;
        // The new alarm must be about an hour out: later than the start plus 3 500 000 ms (58 min
        // 20 s, leaving slack) and earlier than now plus a full hour.
        assertTrue(at > before + 3_500_000L && at < System.currentTimeMillis() + 3_600_000L);
        // The stored reminder must carry the same time as the armed alarm.
        assertEquals(at, ReminderScheduler.loadReminders(app).get(0).atMillis);
    }

    @Test
    public void doneRemovesItsAlarmsAndEntries() throws Exception {
        // Button 2 is "done"; only the reply's opening word is checked.
        assertTrue(press("good-token", 2).startsWith("Убрал"));
        assertEquals(0, alarms().size());
        assertTrue(ReminderScheduler.loadReminders(app).isEmpty());
    }

    @Test
    public void aRefusedOrMissingTokenAsksForANewCode() throws Exception {
        // "old-token" is refused by the stub: the reply must point to /app, the stored code is
        // removed, and the reminder's alarm stays armed.
        assertTrue(press("old-token", 0).contains("/app"));
        assertFalse(app.getSharedPreferences("domovoy_session", 0).contains("dmv-app"));
        assertEquals(1, alarms().size());
        // After that removal no token is stored, so pressing "tomorrow" must also lead to the /app
        // request.
        assertTrue(press(null, 1).contains("/app"));
    }
}
