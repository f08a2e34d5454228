/*
 * Receives a due reminder's alarm and posts its notification through ReminderScheduler, using the
 * "id" extra (0 if absent) and the "text" extra. It adds three actions whose choices "hour",
 * "tomorrow" and "done" carry the same id.
 */
package com.domovoy.domovoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ReminderScheduler;

/** The alarm's target: shows the reminder with its snooze buttons. */
public class RemindFire extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        final int id = intent.getIntExtra("id", 0);
        ReminderScheduler.showNotification(id, c, intent.getStringExtra("text"),
                ReminderScheduler.createSnoozeAction(c, id, "hour", "Через час"),
                ReminderScheduler.createSnoozeAction(c, id, "tomorrow", "Завтра"),
                ReminderScheduler.createSnoozeAction(c, id, "done", "Готово"));
    }
}
