/*
 * Tests the assorted static helpers that ReminderScheduler exposes, each with its own inputs. They
 * cover ISO date parsing, copying a file descriptor into a new folder, template lookup and keyset
 * checks. They also cover status code names, routing of job errors, debug strings, unwrapping of
 * reflection errors and small value helpers. The thread's uncaught-exception handler is swapped in
 * one test and restored in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseIsoDate() {
        // One second after the epoch is 1000 ms.
        assertEquals(1000L, ReminderScheduler.parseIsoDate("1970-01-01T00:00:01Z"));
        // Surrounding spaces are trimmed, and .250 adds 250 ms to the 1000.
        assertEquals(1250L, ReminderScheduler.parseIsoDate(" 1970-01-01T00:00:01.250Z "));
        // Both the offset form and a blank string are expected to give 0.
        assertEquals(0L, ReminderScheduler.parseIsoDate("1970-01-01T03:00:01+03:00"));
        assertEquals(0L, ReminderScheduler.parseIsoDate(" "));
    }

    @Test
    public void copyToTempFile() throws IOException {
        final byte[] bytes = new byte[25_000];
        // The bytes cycle through every byte value, so a dropped or reordered byte changes the
        // content.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        final File source = tmp.newFile();
        Files.write(source.toPath(), bytes);
        // This folder does not exist yet, so copyToTempFile must create it to put the copy there.
        final File dir = new File(tmp.getRoot(), "new/folder");
        final File copy = ReminderScheduler.copyToTempFile(ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY), dir);
        assertEquals(dir, copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void findKeyTemplate() throws GeneralSecurityException {
        final KeyTemplateSpec template = new KeyTemplateSpec();
        // The registry is filled under the class lock, as TemplateRegistry documents.
        synchronized (TemplateRegistry.class) {
            TemplateRegistry.templates.put("AES128_GCM", template);
        }
        assertSame(template, ReminderScheduler.findKeyTemplate("AES128_GCM"));
        // An unknown name must raise GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> ReminderScheduler.findKeyTemplate("NOPE"));
    }

    /**
     * Puts every entry under one "prefix" key and sets primary as given, which may be null.
     */
    private static PrimitiveEntries keyset(KeyEntry primary, KeyEntry... entries) {
        final PrimitiveEntries keyset = new PrimitiveEntries();
        keyset.entries.put("prefix", Arrays.asList(entries));
        keyset.primary = primary;
        return keyset;
    }

    @Test
    public void describeKeys() {
        final KeyEntry a = new KeyEntry(KeyState.ENABLED, 1, "type.googleapis.com/google.crypto.tink.AesGcmKey", KeyEntry.PrefixType.TINK);
        final KeyEntry b = new KeyEntry(KeyState.DESTROYED, 2, "custom/Key", KeyEntry.PrefixType.RAW);
        // Both pass: primary b is among the entries, though DESTROYED, and a keyset may have a
        // null primary.
        ReminderScheduler.describeKeys(keyset(b, a, b));
        ReminderScheduler.describeKeys(keyset(null, a));
        // A primary missing from the entries must fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ReminderScheduler.describeKeys(keyset(b, a)));
        final KeyEntry unknown = new KeyEntry(KeyState.UNKNOWN, 3, "custom/Key", KeyEntry.PrefixType.RAW);
        // Here the primary is present, so the failure comes from the entry whose status is
        // UNKNOWN.
        assertThrows(IllegalStateException.class, () -> ReminderScheduler.describeKeys(keyset(a, a, unknown)));
    }

    @Test
    public void statusCodeName() {
        // 7 maps to "NETWORK_ERROR"; 9 has no name and gets the fallback text with the number.
        assertEquals("NETWORK_ERROR", ReminderScheduler.statusCodeName(7));
        assertEquals("unknown status code: 9", ReminderScheduler.statusCodeName(9));
    }

    @Test
    public void handleCoroutineException() {
        final List<Throwable> uncaught = new ArrayList<>();
        final Thread.UncaughtExceptionHandler old = Thread.currentThread().getUncaughtExceptionHandler();
        // The thread's handler is replaced to capture uncaught errors and restored in finally.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            final Exception error = new Exception("job failed");
            final List<Throwable> sunk = new ArrayList<>();
            // The context maps EXCEPTION_HANDLER to a sink, so the error goes to the sink and not
            // to the thread's handler.
            ReminderScheduler.handleCoroutineException(Map.of(ContextKeys.EXCEPTION_HANDLER, (ExceptionSink) sunk::add)::get, error);
            assertEquals(Collections.singletonList(error), sunk);
            assertTrue(uncaught.isEmpty());

            // With no sink in the context, the error reaches the thread's uncaught handler.
            ReminderScheduler.handleCoroutineException(key -> null, error);
            assertEquals(Collections.singletonList(error), uncaught);

            final IllegalStateException sinkError = new IllegalStateException("sink broke");
            final ExceptionSink broken = e -> { throw sinkError; };
            // When the sink throws, the handler receives a new error caused by the sink's
            // exception, with the job's error attached as suppressed.
            ReminderScheduler.handleCoroutineException(Map.of(ContextKeys.EXCEPTION_HANDLER, broken)::get, error);
            assertSame(sinkError, uncaught.get(1).getCause());
            assertSame(error, uncaught.get(1).getSuppressed()[0]);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void toDebugString() {
        final Resumable task = new Resumable() {
            @Override public String toString() { return "task"; }
        };
        // A plain Resumable prints as its toString, "@", and its identity hash in hex.
        assertEquals("task@" + Integer.toHexString(System.identityHashCode(task)), ReminderScheduler.toDebugString(task));
        final DispatchedResumable dispatched = new DispatchedResumable() {
            @Override public String toString() { return "dispatched"; }
        };
        // A DispatchedResumable prints its own toString alone.
        assertEquals("dispatched", ReminderScheduler.toDebugString(dispatched));
        final Resumable broken = new Resumable() {
            @Override public String toString() { throw new IllegalStateException(); }
        };
        // When toString throws, the class name and hexIdentity are used instead.
        assertEquals(broken.getClass().getName() + "@" + ReminderScheduler.hexIdentity(broken), ReminderScheduler.toDebugString(broken));
    }

    @Test
    public void logReflectionError() {
        final IllegalArgumentException runtime = new IllegalArgumentException();
        // An unchecked cause of InvocationTargetException is rethrown as it is.
        assertSame(runtime, assertThrows(IllegalArgumentException.class,
                () -> ReminderScheduler.logReflectionError("m", new InvocationTargetException(runtime))));
        final IOException checked = new IOException();
        // A checked cause comes out wrapped in a RuntimeException.
        assertSame(checked, assertThrows(RuntimeException.class,
                () -> ReminderScheduler.logReflectionError("m", new InvocationTargetException(checked))).getCause());
        // Other reflection errors are not thrown; they are logged under tag "Trace" with the
        // method's name.
        ReminderScheduler.logReflectionError("hidden", new IllegalAccessException());
        assertEquals("Unable to call hidden via reflection", ShadowLog.getLogsForTag("Trace").get(0).msg);
    }

    @Test
    public void valueHelpers() {
        // Numbers become Long, truncated so that 7.9 gives 7; a String such as "5" is not parsed
        // and gives null.
        assertEquals(Long.valueOf(5), ReminderScheduler.toLongOrNull(5));
        assertEquals(Long.valueOf(7), ReminderScheduler.toLongOrNull(7.9));
        assertNull(ReminderScheduler.toLongOrNull("5"));

        // With null the item comes back alone; two single items make a new list; an existing list
        // gets the item appended in place and is returned as the same object.
        assertEquals("a", ReminderScheduler.appendOrWrap(null, "a"));
        final Object two = ReminderScheduler.appendOrWrap("a", "b");
        assertEquals(Arrays.asList("a", "b"), two);
        assertSame(two, ReminderScheduler.appendOrWrap(two, "c"));
        assertEquals(Arrays.asList("a", "b", "c"), two);

        final String longText = "x".repeat(200);
        // 200 characters are cut to 127; shorter text comes back as the same instance.
        assertEquals(127, ReminderScheduler.limitLength(longText).length());
        assertSame("short", ReminderScheduler.limitLength("short"));
        assertEquals(Collections.singletonList("one"), ReminderScheduler.listOf("one"));
    }
}
