/*
 * Checks that once RemindFire gets reminder 7's alarm, notification 7 is posted with the
 * reminder's text and three broadcast actions aimed at RemindAct. It also checks that nothing is
 * posted without notification permission. ring is shared with RemindActTest to arm and fire
 * reminder 7.
 */
package com.domovoy.domovoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ReminderScheduler;

@RunWith(RobolectricTestRunner.class)
public class RemindFireTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Arms reminder 7 and fires its alarm's own PendingIntent, as Android does when it is due. */
    static void ring(Application app) throws Exception {
        // Arms id 7 as active, with a null list and a single time one hour ahead.
        ReminderScheduler.scheduleReminder(app, 7, true, null, System.currentTimeMillis() + 3_600_000L, "Полить цветы");
        // The PendingIntent is sent at once instead of waiting; get(0) assumes this is the only
        // scheduled alarm.
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).operation.send();
        // Idling the main looper delivers the broadcast to RemindFire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDueReminderShowsWithItsSnoozeButtons() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ring(app);
        final Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Полить цветы", n.extras.getString(Notification.EXTRA_TEXT));
        final String[] choices = {"hour", "tomorrow", "done"};
        final String[] labels = {"Через час", "Завтра", "Готово"};
        assertEquals(3, n.actions.length);
        for (int i = 0; i < 3; i++) {
            // getSavedIntent exposes the intent inside each action's PendingIntent, so its target
            // and "by" extra can be checked.
            final Intent intent = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals(labels[i], n.actions[i].title.toString());
            assertEquals(RemindAct.class.getName(), intent.getComponent().getClassName());
            assertEquals(choices[i], intent.getStringExtra("by"));
            assertTrue(shadowOf(n.actions[i].actionIntent).isBroadcastIntent());
        }
    }

    @Test
    public void withoutNotificationPermissionNothingIsPosted() throws Exception {
        // No permission is granted here, so with POST_NOTIFICATIONS missing the manager must hold
        // zero notifications.
        ring(app);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
