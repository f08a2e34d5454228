/*
 * Checks the reminders file that ReminderScheduler keeps as JSON in "domovoy-reminders.json" in
 * the app's files folder. Saved reminders must load back in order with their text intact, as a
 * list that refuses changes. Invalid entries are skipped, and a broken or missing file loads as
 * empty. Long content must be written in chunks without splitting a character. writeFile puts raw
 * JSON in place so loading can be tested on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderStoreTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private void writeFile(String json) throws Exception {
        // The name must match the file ReminderScheduler reads, or the loads below would find no
        // file.
        try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), "domovoy-reminders.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void savedRemindersLoadBackAndRefuseChanges() {
        // The quoted word checks that JSON escaping survives a round trip.
        ReminderScheduler.saveReminders(c, Arrays.asList(new Reminder(1000L, "Полить цветы", 3), new Reminder(2000L, "Call \"mum\"", 5)));
        final List<Reminder> loaded = ReminderScheduler.loadReminders(c);
        assertEquals(2, loaded.size());
        assertEquals(3, loaded.get(0).id);
        assertEquals(1000L, loaded.get(0).atMillis);
        assertEquals("Полить цветы", loaded.get(0).text);
        assertEquals("Call \"mum\"", loaded.get(1).text);
        // The loaded list must refuse add with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> loaded.add(new Reminder(1L, "x", 1)));
    }

    @Test
    public void onlyValidEntriesLoad() throws Exception {
        final char[] tooLong = new char[301];
        Arrays.fill(tooLong, 'я');
        // Of six entries only the first is valid. The others lack an id or a time, have blank
        // text, exceed the accepted length with 301 characters, or are not an object. The kept
        // text comes back trimmed.
        writeFile("[{\"id\":1,\"at\":5,\"text\":\"  ok  \"}, {\"at\":5,\"text\":\"no id\"}, {\"id\":2,\"text\":\"no time\"},"
                + "{\"id\":3,\"at\":5,\"text\":\"   \"}, {\"id\":4,\"at\":5,\"text\":\"" + new String(tooLong) + "\"}, 7]");
        final List<Reminder> loaded = ReminderScheduler.loadReminders(c);
        assertEquals(1, loaded.size());
        assertEquals("ok", loaded.get(0).text);

        // An id of 0 is rejected as well.
        writeFile("[{\"id\":0,\"at\":5,\"text\":\"x\"}]");
        assertTrue(ReminderScheduler.loadReminders(c).isEmpty());
        // Truncated JSON loads as empty instead of throwing.
        writeFile("[{\"id\":1,");
        assertTrue(ReminderScheduler.loadReminders(c).isEmpty());
        // With no file at all the result is also empty.
        new File(c.getFilesDir(), "domovoy-reminders.json").delete();
        assertTrue(ReminderScheduler.loadReminders(c).isEmpty());
    }

    @Test
    public void longTextIsWrittenInChunksAndLoadsBackWhole() throws Exception {
        final List<Reminder> many = new ArrayList<>();
        // Each text is about 120 characters, so the 100 entries come to well over 8192 characters
        // and need several chunks.
        for (int id = 1; id <= 100; id++) many.add(new Reminder(id * 1000L, "Напоминание номер " + id + " ".repeat(100) + "!", id));
        ReminderScheduler.saveReminders(c, many);
        final List<Reminder> loaded = ReminderScheduler.loadReminders(c);
        assertEquals(100, loaded.size());
        assertEquals(100, loaded.get(99).id);
        assertEquals(many.get(99).text, loaded.get(99).text);

        // a surrogate pair split across the first 8192-char chunk is carried whole into the next
        final String text = "a".repeat(8191) + "\uD83D\uDD14" + "я".repeat(9000);
        final File f = new File(c.getFilesDir(), "long.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 8191 'a' characters put the pair's first half at index 8191, the last of the first
            // 8192-char chunk, and its second half at 8192. A split pair would not encode back to
            // the same text, so the comparison below would fail.
            ReminderScheduler.writeText(out, text, StandardCharsets.UTF_8);
        }
        assertEquals(text, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
}
