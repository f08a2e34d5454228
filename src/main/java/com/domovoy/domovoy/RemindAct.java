package com.domovoy.domovoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ReminderScheduler;

/** A snooze button's target: sends the choice to the reminders service off the main thread. */
public class RemindAct extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        final PendingResult result = goAsync();
        final Context app = c.getApplicationContext();
        final int id = intent.getIntExtra("id", 0);
        final String by = intent.getStringExtra("by");
        new Thread(() -> {
            try {
                ReminderScheduler.snooze(id, app, by);
            } finally {
                result.finish();
            }
        }).start();
    }
}
