/*
 * Builds MainActivity under Robolectric and checks that setup requested the notification
 * permission. It then presses Save twice: with only spaces nothing is stored and the field shows
 * an error; with padded text the trimmed "abc-123" is stored under "dmv-app".
 */
package com.domovoy.domovoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.domovoy.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void keepsTheCodeFromAppAsTheSessionToken() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This holds only when the simulated SDK is 33 or later and the permission was not granted
        // before setup.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        final SharedPreferences prefs = activity.getSharedPreferences("domovoy_session", 0);
        final EditText code = activity.findViewById(R.id.code);

        code.setText("   ");
        activity.findViewById(R.id.save).performClick();
        assertFalse(prefs.contains("dmv-app"));
        assertNotNull(code.getError());

        // Leading spaces and a trailing space and newline must all be trimmed away.
        code.setText("  abc-123 \n");
        activity.findViewById(R.id.save).performClick();
        assertEquals("abc-123", prefs.getString("dmv-app", null));
    }
}
