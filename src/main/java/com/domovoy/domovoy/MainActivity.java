/*
 * Lets the user enter a code and, on Save, stores the trimmed text in the private
 * "domovoy_session" preferences under "dmv-app", replacing any earlier value. Blank input is
 * refused with an error on the field and nothing is stored. On Android 13 and later, each creation
 * asks for the notification permission if ReminderScheduler reports it missing.
 */
package com.domovoy.domovoy;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.domovoy.app.R;

import unnamed.ReminderScheduler;

/** The main screen: keeps the code that the bot's /app command gives as the session token. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final EditText code = findViewById(R.id.code);
        findViewById(R.id.save).setOnClickListener(v -> {
            final String t = code.getText().toString().trim();
            if (t.isEmpty()) {
                code.setError(getString(R.string.code_empty));
                return;
            }
            // apply writes in the background, so the value is readable from these preferences at
            // once but may reach disk later.
            getSharedPreferences("domovoy_session", MODE_PRIVATE).edit().putString("dmv-app", t).apply();
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ReminderScheduler.canPostNotifications(this)) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
