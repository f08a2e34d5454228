/*
 * Keeps the app's reminders in a JSON file in internal storage, turns them into AlarmManager
 * alarms and posts notifications for them, and also carries unrelated static helpers for file
 * copying, debug strings, key listings, status names and exception routing. A choice from a
 * notification action reaches snooze, which posts it to the server and passes the returned due
 * time or list of times to scheduleReminder. scheduleReminder drops the id's stored reminders,
 * adds the new future times and hands the whole list to rescheduleAll. rescheduleAll caps the list
 * at 64 alarms, cancels the alarms of every stored and given id, saves the capped list and
 * registers one alarm per kept reminder. The reminder file is the shared state: loadReminders
 * reads it and saveReminders replaces it, so rescheduleAll must read the old ids before it saves.
 */
package unnamed;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.domovoy.app.R;
import com.domovoy.domovoy.MainActivity;
import com.domovoy.domovoy.RemindAct;
import com.domovoy.domovoy.RemindFire;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups static reminder, notification and utility helpers; concrete subclasses supply the
 * abstract holder and node operations declared at the end.
 */
public abstract class ReminderScheduler {
    public static boolean rReflResolved;
    public static long lastScheduledAt;
    public static Method rAlarmInexact, rAlarmExact, rCanExact;

    public static final Marker NO_DECISION = new Marker("NO_DECISION", 6);
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final Tag DEFAULT_TAG = new Tag(9);
    public static final Marker NONE = new Marker("NONE", 6);
    public static final Marker PENDING = new Marker("PENDING", 6);

    /**
     * Parses the stored JSON array and rebuilds each entry through createReminder, so an entry
     * that is not an object, or that has a non-positive id or time or bad text, is skipped. A
     * missing "id" reads as 0 through optInt and is therefore dropped.
     */
    public static List<Reminder> loadReminders(Context c) {
        final File f = new File(c.getFilesDir(), FILE_NAME);
        if (f.exists()) {
            try {
                final String s;
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                    s = Support.readText(reader);
                }
                final JSONArray a = new JSONArray(s);
                final ReminderList out = new ReminderList(10);
                for (int i = 0, n = a.length(); i < n; i++) {
                    final JSONObject o = a.optJSONObject(i);
                    if (o == null) continue;
                    final int id = o.optInt("id");
                    final long at = o.optLong("at");
                    final String text = o.optString("text");
                    final Reminder r = createReminder(at, text, id);
                    if (r != null) out.add(r);
                }
                // The list is marked read-only only after every entry has been added.
                out.checkMutable();
                out.readOnly = true;
                // If no entry survived validation, the shared empty ReminderList is returned
                // instead of the new one.
                if (out.length > 0) return out;
                return ReminderList.EMPTY;
            } catch (Exception ignore) {}
        }
        // Reached when the file does not exist or when reading or parsing throws, so a corrupt
        // file reads as having no reminders.
        return Collections.emptyList();
    }

    /**
     * Trims the text and returns null unless id and time are positive and the trimmed text has 1
     * to 300 characters. For example, a text of only spaces trims to empty and yields null.
     */
    public static Reminder createReminder(long at, String text, int id) {
        text = TextKit.trim(text).toString();
        if (id > 0 && at > 0 && !text.isEmpty() && text.length() <= TEXT_MAX) return new Reminder(at, text, id);
        return null;
    }

    /**
     * Maximum text length in characters. Storage and scheduling reject longer texts, while
     * showNotification cuts them down to this length.
     */
    private static final int TEXT_MAX = 300;

    /**
     * Posts or replaces the notification with this id, showing the trimmed text and the given
     * action buttons in order. It returns silently for a non-positive id, empty text, a missing
     * notification permission or no NotificationManager.
     */
    public static void showNotification(int id, Context c, String text, Notification.Action... actions) {
        text = TextKit.trim(text).toString();
        // Truncation happens before the checks, so a 350-character text is shown as its first 300
        // characters rather than dropped.
        text = text.substring(0, Math.min(TEXT_MAX, text.length()));
        if (id <= 0 || text.length() == 0 || !canPostNotifications(c)) return;
        final NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // From Android 8 on, a notification needs a channel; creating a channel that already
        // exists does not duplicate it, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.prepare();
            final NotificationChannel channel = ChannelHelper.newChannel();
            ChannelConfig.apply(channel);
            nm.createNotificationChannel(channel);
        }
        // The request code is the reminder id, so each reminder gets its own PendingIntent for
        // opening the main screen, and FLAG_UPDATE_CURRENT refreshes an existing one.
        final PendingIntent open = PendingIntent.getActivity(c, id, new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before channels existed, importance was set per notification through priority, so the
        // older builder gets high priority here.
        final Notification.Builder b =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?
                ChannelHelper.newBuilder(c):
                new Notification.Builder(c). setPriority(Notification.PRIORITY_HIGH);
        for (final Notification.Action action : actions) b.addAction(action);
        final Notification notification = b
                .setSmallIcon  (R.drawable.ic_remind)
                .setContentTitle("Домовой")
                .setContentText (text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .build();
        // Reusing the reminder id as the notification id makes a later message for the same
        // reminder replace the earlier one.
        nm.notify(id, notification);
    }

    /**
     * Below Android 13 posting needs no runtime permission; from Android 13 on, it needs
     * POST_NOTIFICATIONS to have been granted.
     */
    public static boolean canPostNotifications(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a notification button that broadcasts the id and snooze choice to RemindAct. The data
     * URI differs for each choice, so buttons that share the reminder id as request code still get
     * separate PendingIntents with their own extras.
     */
    public static Notification.Action createSnoozeAction(Context c, int id, String by, String label) {
        final Intent intent = new Intent(c, RemindAct.class).setData(Uri.parse("domovoy://snooze/" + id + "/" + by))
                .putExtra("id", id).putExtra("by", by);
        final PendingIntent broadcast = PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(0, label, broadcast).build();
    }

    /**
     * Sends a snooze choice to the server and applies its reply. by must be non-null, since equals
     * is called on it before any guard, and must be "hour", "tomorrow" or "done"; any other value
     * or a non-positive id does nothing. A missing or empty stored session token shows the
     * session-expired notification without any network call.
     */
    public static void snooze(int id, Context c, String by) {
        if (id <= 0 || (!by.equals("hour") && !by.equals("tomorrow") && !by.equals("done"))) return;
        final SharedPreferences p = c.getSharedPreferences("domovoy_session", Context.MODE_PRIVATE);
        String token = p.getString("dmv-app", null);
        token = (token != null)? token: "";
        if (token.length() == 0) {
            showNotification(id, c, "Сессия кончилась. Возьми новый код командой /app в Telegram.");
            return;
        }
        try {
            final String json = new JSONObject().put("id", id).put("by", by).toString();
            final byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The base URL is read from the system property domovoy.api, with a built-in fallback
            // when the property is not set.
            final HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("domovoy.api", "https://reminder-api.example") + "/api/app/reminders/snooze").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            // The length is the UTF-8 byte count of the body, not its character count, which
            // matters once the text holds non-ASCII characters.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            final int code = connection.getResponseCode();
            // A 2xx reply is read from the input stream and any other from the error stream, which
            // can be null; a null stream leaves the body empty.
            final InputStream s = (code >= 200 && code < 300)?
                connection.getInputStream():
                connection.getErrorStream();
            String raw = null;
            if (s != null) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8), 8192)) {
                    raw = Support.readText(r);
                }
            }
            raw = (raw != null)? raw: "";
            connection.disconnect();
            // A 401 reply clears the token with a synchronous commit, so the next snooze asks for
            // a new code at once instead of retrying with the stale token.
            if (code == 401) {
                // Session expired: forget the stored token.
                p.edit().remove("dmv-app").commit();
                showNotification(id, c, "Сессия кончилась. Возьми новый код командой /app в Telegram.");
                return;
            }
            JSONObject o = null;
            // A body that is not a JSON object leaves o null, which later selects the generic
            // retry message and skips rescheduling.
            try { o = new JSONObject(raw); } catch (Exception ignore) {}
            String message = (o != null)? o.optString("text"): null;
            message = (message != null)? message: "";
            message = (message.length() != 0)? message: "Не получилось. Попробуй ещё раз.";
            // Only exactly 200 reschedules; other 2xx codes just show the server's message.
            if (code == 200 && o != null) {
                final JSONObject r  = o. optJSONObject("reminder");
                final String  due   = (r != null)? r. optString("dueAt"):              null;
                // A missing or unparseable dueAt becomes 0, which scheduleReminder discards
                // because it is not in the future.
                final long    at    = parseIsoDate((due != null)? due: "");
                final String  txt   = (r != null)? r. optString("text"):               null;
                // Without an explicit "active" flag, a reply whose message starts with "Убрал" is
                // taken to mean the reminder was turned off.
                final boolean on    =  (o.has("active"))? o.optBoolean("active"):
                                    !message.startsWith("Убрал");
                // ahead has three states: key absent gives null, so the single dueAt is used; key
                // present but not an array gives an empty list, so nothing is scheduled; an array
                // gives its parsed times, and each unparseable entry becomes 0 and is later
                // filtered out.
                final List ahead;
                if (r != null && r.has("ahead")) {
                    final JSONArray arr = r.optJSONArray("ahead");
                    if (arr == null) {
                        ahead = Collections.emptyList();
                    } else {
                        final List<Long> list = new ArrayList<>();
                        for (int i = 0, n = arr. length(); i < n; ++i)
                            list.add(parseIsoDate(arr. optString(i)));
                        ahead = list;
                    }
                } else {
                    ahead = null;
                }
                scheduleReminder(c, id, on, ahead, at, (txt != null)? txt: "");
                showNotification(id, c, message);
            } else {
                showNotification(id, c, message);
            }
        } catch (Exception e) {
            // Network, stream and JSON errors all end here with the generic retry notification;
            // the stored reminders are left unchanged.
            showNotification(id, c, "Не получилось. Попробуй ещё раз.");
        }
    }

    /**
     * Replaces every stored reminder of this id with new ones and then reschedules everything. If
     * the reminder is inactive or its trimmed text is empty or over 300 characters, the id is
     * simply removed.
     */
    public static void scheduleReminder(Context c, int id, boolean active, List<Long> ahead, long at, String text) {
        final List<Reminder> kept = new ArrayList<>();
        for (final Reminder r : loadReminders(c)) if (r.id != id) kept.add(r);
        text = TextKit.trim(text).toString();
        if (active && text.length() > 0 && text.length() <= TEXT_MAX) {
            final long now    = System. currentTimeMillis();
            final long maxMap = now + MAX_MAP_MS;
            // Without an ahead list, the single due time is used as a one-element list.
            final List<Long> times = (ahead == null)? (List<Long>) listOf(at): ahead;
            final HashSet<Long> seen = new HashSet<>();
            for (final long a : times) {
                // Only times more than one minute ahead and at most 1830 days away are kept, each
                // at most once. For example, with now = T and times [T+30s, T+2h, T+2h], only one
                // reminder at T+2h is added.
                if (a > now + MIN_AHEAD_MS && a <= maxMap && seen.add(a))
                    kept. add(new Reminder(a, text, id));
            }
        }
        rescheduleAll(c, kept);
    }

    static final String FILE_NAME = "domovoy-reminders.json";

    static final long MIN_AHEAD_MS = 60_000L;

    /**
     * 1830 days in milliseconds, which is 158,112,000,000. The leading 1830L makes the whole
     * product long, so it cannot overflow int.
     */
    static final long MAX_MAP_MS = 1830L * 24 * 60 * 60 * 1000;

    /**
     * Cancels every alarm that may exist for this id, and FLAG_NO_CREATE keeps the lookups from
     * creating any new PendingIntent. Extras are not part of PendingIntent matching, so intents
     * built without the text still match the registered alarms.
     */
    public static void cancelReminder(Context c, int id) {
        final AlarmManager am = c. getSystemService(AlarmManager. class);
        if (am == null) return;
        // Matches an alarm registered with the bare id as request code and no data URI.
        final PendingIntent pi = PendingIntent.getBroadcast(c, id, new Intent(c, RemindFire. class). putExtra("id", id), PendingIntent. FLAG_NO_CREATE | PendingIntent. FLAG_IMMUTABLE);
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }

        // Clears alarms numbered 20 per id, with request codes id*20+n for n from 0 to 19. For id
        // 3 these are codes 60 to 79.
        for (int n = 0; n < ALARM_MAX - ALARM_MIN + 1; ++n) {
            cancelAlarm(c, am, id, n, ((id * (ALARM_MAX - ALARM_MIN + 1) + n) & Integer.MAX_VALUE));
        }
        // Clears the numbering used by rescheduleAll, with request codes id*64+n for n from 0 to
        // 63. For id 3 these are codes 192 to 255.
        for (int n = 0; n < ALARM_SLOTS; ++n) {
            cancelAlarm(c, am, id, n, (int) (((long) id * ALARM_SLOTS + n) & Integer.MAX_VALUE));
        }
    }

    static final int ALARM_MIN = 0;

    static final int ALARM_MAX = 19;

    /**
     * Used both as the number of alarm slots per id and as the total cap on alarms registered by
     * rescheduleAll.
     */
    static final int ALARM_SLOTS = 64;

    /**
     * Cancels one alarm only if a PendingIntent with this request code and ring URI already
     * exists; the URI keeps slots of the same id apart.
     */
    public static void cancelAlarm(Context c, AlarmManager am, int id, int n, int requestCode) {
        final PendingIntent pi = PendingIntent.getBroadcast(c, requestCode, new Intent(c, RemindFire.class). setData(Uri. parse("domovoy://ring/" + id + "/" + n)), PendingIntent. FLAG_NO_CREATE | PendingIntent. FLAG_IMMUTABLE);
        if (pi == null) return;
        am.cancel(pi);
        pi.cancel();
    }

    /**
     * Makes the registered alarms and the stored file match the given list. Reminders not strictly
     * in the future or beyond 1830 days are dropped, and the rest are grouped by id in first-seen
     * order, with each group sorted by ReminderOrder(0).
     */
    public static void rescheduleAll(Context c, List<Reminder> list) {
        final AlarmManager am = c. getSystemService(AlarmManager. class);
        if (am == null) return;
        final long now    = System. currentTimeMillis();
        final long maxMap = now + MAX_MAP_MS;
        final List<Reminder> clean = new ArrayList<>();
        for (final Reminder r : list) if (r.atMillis > now && r.atMillis <= maxMap) clean.add(r);
        final Map<Integer, List<Reminder>> byId = new LinkedHashMap<>();
        for (final Reminder r : clean) {
            List<Reminder> bucket = byId.get(r.id);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byId.put(r.id, bucket);
            }
            bucket.add(r);
        }
        for (final List<Reminder> bucket : byId. values()) if (bucket. size() > 1) Collections.sort(bucket, new ReminderOrder(0));
        // Take reminders round by round across ids, so every id gets slots before any gets many.
        final List<Reminder> mapped = new ArrayList<>();
        // Round k takes the k-th reminder of each id, sorted by ReminderOrder(1), until 64 are
        // taken. For example, with id A holding 3 reminders and id B holding 1, the rounds give A1
        // and B1, then A2, then A3.
        for (int round = 0; mapped. size() < ALARM_SLOTS; ++round) {
            final List<Reminder> head = new ArrayList<>();
            for (final List<Reminder> bucket : byId. values()) {
                if (round < bucket. size()) head. add(bucket. get(round));
            }
            if (head. isEmpty()) break;
            if (head. size() > 1) Collections.sort(head, new ReminderOrder(1));
            for (final Reminder r : head) {
                if (mapped. size() == ALARM_SLOTS) break;
                mapped. add(r);
            }
        }
        // The capped selection is sorted once more, by ReminderOrder(2), into the order it is
        // saved and registered in.
        final Comparator order = new ReminderOrder(2);
        final List<Reminder> sorted;
        if (mapped.size() <= 1) {
            if (mapped.size() == 0) sorted = Collections.emptyList();
            else sorted = listOf(mapped.get(0));
        } else {
            final Object[] array = mapped.toArray(new Object[0]);
            Arrays.sort(array, order);
            sorted = (List) Arrays.asList(array);
        }
        // The old ids are read from the file before saveReminders overwrites it, so ids that drop
        // out of the list or lose every slot to the cap still have their alarms cancelled.
        final Set<Integer> ids = new LinkedHashSet<>();
        for (final Reminder r : loadReminders(c)) ids. add(r.id);
        for (final Reminder r : list) ids. add(r.id);
        for (final int id : ids) cancelReminder(c, id);
        saveReminders(c, sorted);
        // Counts the slots used so far per id, so each reminder gets the next slot n of its id in
        // sorted order.
        final Map<Integer, Integer> used = new HashMap<>();
        for (final Reminder r : sorted) {
            final int id = r.id;
            final long at = r.atMillis;
            Integer lookup = used.get(id);
            if (lookup == null) lookup = 0;
            final int n = lookup;
            // Keeps n inside the id's block of 64 request codes; with at most 64 reminders
            // selected in total, no id can get more.
            if (n >= ALARM_SLOTS) continue;
            used. put(id, n + 1);
            // The request code is id*64+n with the sign bit cleared, so for id 5, slot 2 uses 322.
            // The ring URI keeps each slot's intent distinct, and the extras carry the id and text
            // to RemindFire.
            final PendingIntent p = PendingIntent.getBroadcast(c, (int) (((long) id * ALARM_SLOTS + n) & Integer.MAX_VALUE), new Intent(c, RemindFire.class). setData(Uri. parse("domovoy://ring/" + id + "/" + n)). putExtra("id", id). putExtra("text", r.text), PendingIntent. FLAG_UPDATE_CURRENT | PendingIntent. FLAG_IMMUTABLE);
            // Without permission for exact alarms, fall back to inexact delivery.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am. canScheduleExactAlarms()) {
                    am. setAndAllowWhileIdle(AlarmManager. RTC_WAKEUP, at, p);
                    continue;
                }
                am. setExactAndAllowWhileIdle(AlarmManager. RTC_WAKEUP, at, p);
            } catch (SecurityException e) {
                // A SecurityException on the exact call also falls back to inexact delivery, so
                // the reminder is still registered.
                am. setAndAllowWhileIdle(AlarmManager. RTC_WAKEUP, at, p);
            }
        }
    }

    /**
     * Writes the list as a JSON array to a temporary file and renames it over the real one, so a
     * failed write leaves the old file in place. If the rename fails, the file is written directly
     * and the temporary copy removed. Any failure, including IOException, is rethrown unchecked to
     * the caller.
     */
    public static void saveReminders(Context c, List<Reminder> list) {
        try {
            final JSONArray a = new JSONArray();
            for (final Reminder r : list) a. put(new JSONObject(). put("id", r.id). put("at", r.atMillis). put("text", r.text));
            final File f   = new File(c. getFilesDir(), FILE_NAME);
            final File tmp = new File(c. getFilesDir(), FILE_NAME + ".tmp");
            final String json = a. toString();
            final Charset charset = StandardCharsets.UTF_8;
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                writeText(out, json, charset);
            }
            if (!tmp. renameTo(f)) {
                final String again = a. toString();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    writeText(out, again, charset);
                }
                tmp. delete();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Short texts are encoded at once, longer ones in chunks through a fixed buffer.
    public static final void writeText(FileOutputStream stream, String text, Charset charset) throws IOException {
        if (text.length() < 16384) {
            stream.write(text.getBytes(charset));
            return;
        }
        final CharsetEncoder encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        final CharBuffer chars = CharBuffer.allocate(8192);
        // Each 8192-character chunk can take up to maxBytesPerChar bytes per character, so one
        // chunk always fits. For UTF-8 this is 8192 * 3 = 24576 bytes.
        final ByteBuffer bytes = ByteBuffer.allocate(8192 * (int) Math.ceil(encoder.maxBytesPerChar()));
        int carried = 0;
        int end;
        for (int start = 0; start < text.length(); start = end) {
            // A char carried over from the last chunk sits at index 0, so this chunk fills from
            // index carried and takes one fewer new char.
            final int count = Math.min(8192 - carried, text.length() - start);
            end = start + count;
            text.getChars(start, end, chars.array(), carried);
            ((Buffer) chars).limit(count + carried);
            carried = 1;
            // endOfInput is true only for the last chunk, so the encoder may hold back a trailing
            // high surrogate until its pair arrives. Malformed input is replaced, so a
            // non-underflow result means the output buffer overflowed.
            if (!encoder.encode(chars, bytes, end == text.length()).isUnderflow()) {
                Checks.fail("Check failed.");
                break;
            }
            stream.write(bytes.array(), 0, bytes.position());
            // The encoder leaves at most one char unconsumed, a high surrogate at the end of the
            // chunk, which is moved to index 0 for the next round. For example, if char 8191 of a
            // 20000-char text is a high surrogate, the next chunk copies 8191 new chars into
            // indexes 1 to 8191.
            if (chars.position() != chars.limit()) {
                chars.put(0, chars.get());
            } else {
                carried = 0;
            }
            ((Buffer) chars).clear();
            ((Buffer) bytes).clear();
        }
    }

    /**
     * Parses a UTC timestamp ending in a literal Z, first with milliseconds and then without, and
     * returns epoch milliseconds. An empty value, or one that neither pattern parses, gives 0.
     */
    public static long parseIsoDate(String s) {
        final String value = TextKit.trim(s).toString();
        if (value.length() != 0) {
            final String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
            for (int i = 0; i < patterns.length; i++) {
                try {
                    // A new formatter is created for each attempt, since SimpleDateFormat keeps
                    // parse state and is not safe to share between threads.
                    final DateFormat format = new SimpleDateFormat(patterns[i], Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    final Date date = format.parse(value);
                    if (date != null) return date.getTime();
                } catch (Exception ignore) {}
            }
        }
        return 0L;
    }

    /**
     * Returns an immutable, untyped list holding just o.
     */
    public static List listOf(Object o) {
        return Collections.singletonList(o);
    }

    private static final long ASSET_COPY_BUFFER_SIZE = 1024 * 10;

    /**
     * Copies the descriptor's contents into a new asset*.tmp file in dir and leaves that file on
     * disk for the caller. The descriptor is wrapped in an auto-closing stream, so closing the
     * stream also closes the descriptor.
     */
    public static File copyToTempFile(final ParcelFileDescriptor in, File dir) throws IOException {
        final InputStream asset = new ParcelFileDescriptor.AutoCloseInputStream(in);
        try {
            // Make sure that the directory exists
            dir.mkdirs();

            // An IOException here, when dir cannot hold the temp file, propagates as is, while
            // read and write failures below are wrapped in RuntimeException.
            final File tmpFile = File.createTempFile("asset", ".tmp", dir);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(tmpFile);
                final byte[] buffer = new byte[(int) ASSET_COPY_BUFFER_SIZE];
                for (int read; (read = asset.read(buffer)) >= 0; )
                    output.write(buffer, 0, read);
            } catch (IOException e) {
                close(asset);
                close(output);
                tmpFile.delete();
                throw new RuntimeException(e);
            } catch (Throwable e) {
                close(asset);
                close(output);
                tmpFile.delete();
                throw e;
            }
            close(asset);
            close(output);
            return tmpFile;
        } finally {
            // Closes the stream again on every path, which is harmless because close ignores
            // IOException.
            close(asset);
        }
    }

    /**
     * Null-safe close that swallows IOException; any runtime exception thrown by close still
     * propagates.
     */
    public static void close(final Closeable closeable) {
        try
        {
            // Ok to close null & Closeable.close() can only throw IOException
            if (closeable != null)
                closeable. close();
        }
        catch (final IOException ignored) {}
    }

    /**
     * Dispatched tasks use their own toString. Others get their toString followed by @ and the
     * identity hash in hex; if building that string throws, the throwable is kept in a Failure,
     * and the class name is used in place of toString.
     */
    public static final String toDebugString(Resumable task) {
        if (task instanceof DispatchedResumable) {
            return task.toString();
        }
        Object o;
        try {
            o = task + "@" + hexIdentity(task);
        } catch (Throwable e) {
            o = new Failure(e);
        }
        return (String) (Outcome.exceptionOrNull(o) != null ? task.getClass().getName() + "@" + hexIdentity(task) : o);
    }

    /**
     * Caps a string at 127 characters; a 200-character string keeps its first 127.
     */
    public static String limitLength(String s) {
        if (s.length() <= 127) {
            return s;
        }
        return s.substring(0, 127);
    }

    /**
     * The registry is read under the class lock, but the view it returns is then used after the
     * lock is released. An unknown name, or one mapped to null, throws GeneralSecurityException.
     */
    public static KeyTemplateSpec findKeyTemplate(String name) throws GeneralSecurityException {
        Map map;
        synchronized (TemplateRegistry.class) {
            map = Collections.unmodifiableMap(TemplateRegistry.templates);
        }
        final KeyTemplateSpec template = (KeyTemplateSpec) map.get(name);
        if (template == null) {
            throw new GeneralSecurityException("cannot find key template: ".concat(name));
        }
        return template;
    }

    /**
     * Identity hash in hex, independent of any overridden hashCode.
     */
    public static final String hexIdentity(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }

    /**
     * Walks every entry of every list and maps status ordinals 1, 2 and 3 to enabled, disabled and
     * destroyed; any other ordinal goes to Checks.fail and ends the method. Its effect is the
     * checks: a primary whose key id is not among the entries raises IllegalStateException.
     */
    public static void describeKeys(PrimitiveEntries entries) {
        final ArrayList<KeyInfo> list = new ArrayList<>();
        final Iterator iterator = entries.entries.values().iterator();
        while (iterator.hasNext()) {
            for (final KeyEntry entry : (List<KeyEntry>) iterator.next()) {
                final int ordinal = entry.status.ordinal();
                final KeyState state;
                if (ordinal == 1) {
                    state = KeyState.ENABLED;
                } else if (ordinal == 2) {
                    state = KeyState.DISABLED;
                } else if (ordinal == 3) {
                    state = KeyState.DESTROYED;
                } else {
                    Checks.fail("Unknown key status");
                    return;
                }
                final int keyId = entry.keyId;
                String typeUrl = entry.typeUrl;
                // Drops the 34-character "type.googleapis.com/google.crypto." prefix, so
                // "type.googleapis.com/google.crypto.X" becomes "X"; other type URLs stay whole.
                if (typeUrl.startsWith("type.googleapis.com/google.crypto.")) {
                    typeUrl = typeUrl.substring(34);
                }
                final String prefix = entry.prefixType.name();
                list.add(new KeyInfo(state, keyId, typeUrl, prefix));
            }
        }
        final KeyEntry primary = entries.primary;
        final Integer primaryId = (primary != null) ? primary.keyId : null;
        try {
            if (primaryId != null) {
                final int wanted = primaryId;
                final int size = list.size();
                int i = 0;
                KeyInfo info;
                // Linear search for the primary key id; running past the end of the list throws,
                // which the catch below turns into IllegalStateException.
                do {
                    if (i >= size) {
                        throw new GeneralSecurityException("primary key ID is not present in entries");
                    }
                    info = list.get(i);
                    i++;
                } while (info.id != wanted);
            }
            Collections.unmodifiableList(list);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps a status code to its constant name. Codes without a case, such as 1, 9, 11 and 12, and
     * any out-of-range value, give "unknown status code: " followed by the number.
     */
    public static String statusCodeName(int code) {
        switch (code) {
            case -1:
                return "SUCCESS_CACHE";
            case 0:
                return "SUCCESS";
            case 2:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3:
                return "SERVICE_DISABLED";
            case 4:
                return "SIGN_IN_REQUIRED";
            case 5:
                return "INVALID_ACCOUNT";
            case 6:
                return "RESOLUTION_REQUIRED";
            case 7:
                return "NETWORK_ERROR";
            case 8:
                return "INTERNAL_ERROR";
            case 10:
                return "DEVELOPER_ERROR";
            case 13:
                return "ERROR";
            case 14:
                return "INTERRUPTED";
            case 15:
                return "TIMEOUT";
            case 16:
                return "CANCELED";
            case 17:
                return "API_NOT_CONNECTED";
            case 18:
                return "DEAD_CLIENT";
            case 19:
                return "REMOTE_EXCEPTION";
            case 20:
                return "CONNECTION_SUSPENDED_DURING_CALL";
            case 21:
                return "RECONNECTION_TIMED_OUT_DURING_UPDATE";
            case 22:
                return "RECONNECTION_TIMED_OUT";
            default:
                return "unknown status code: " + code;
        }
    }

    /**
     * Hands the exception to the context's handler when one is set. If the lookup or the handler
     * itself throws, that new throwable is wrapped, with the original added as suppressed unless
     * it is the same object, and passed to the fallback handler. With no handler, the original
     * goes to the fallback.
     */
    public static final void handleCoroutineException(JobContext context, Throwable exception) {
        try {
            final ExceptionSink sink = (ExceptionSink) context.get(ContextKeys.EXCEPTION_HANDLER);
            if (sink != null) {
                sink.handle(exception);
                return;
            }
        } catch (Throwable e) {
            if (exception != e) {
                final RuntimeException wrapped = new RuntimeException("Exception while trying to handle coroutine exception", e);
                wrapped.addSuppressed(exception);
                exception = wrapped;
            }
            Support.handleUncaught(context, exception);
            return;
        }
        Support.handleUncaught(context, exception);
    }

    /**
     * An InvocationTargetException means the invoked method itself threw, so its cause is
     * rethrown: runtime exceptions as they are, anything else wrapped. Other reflection failures
     * are only logged at verbose level.
     */
    public static void logReflectionError(String name, Exception e) {
        if (e instanceof InvocationTargetException) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
        Log.v("Trace", "Unable to call " + name + " via reflection", e);
    }

    /**
     * Integer and other Number types become Long, with fractions cut off, so 2.9 gives 2; null and
     * non-numbers give null.
     */
    public static Long toLongOrNull(Object value) {
        if (value instanceof Integer) {
            return (long) ((Number) value).intValue();
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }

    // Keeps a single element as is and collects several into an ArrayList.
    public static final Object appendOrWrap(Object current, Object element) {
        if (current == null) {
            return element;
        }
        if (current instanceof ArrayList) {
            ((ArrayList) current).add(element);
            return current;
        }
        final ArrayList list = new ArrayList<>(4);
        list.add(current);
        list.add(element);
        return list;
    }

    public abstract boolean casCallback(Holder holder, Callback update);

    public abstract boolean casValue(Holder holder, Object expect, Object update);

    public abstract boolean casNodes(Holder holder, Node expect, Node update);

    public abstract Object newValue();

    public abstract void linkNext(Node node, Node next);

    public abstract void setThread(Node node, Thread thread);

    public abstract ReminderScheduler withName(String name, Options options);

    /**
     * Erasure lets a checked throwable be thrown without a throws clause. It never returns; the
     * return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
        throw (T) e;
    }
}
