package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class Support {
    /** Reads all of the reader's text. */
    public static String readText(Reader reader) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final char[] buffer = new char[8192];
        for (int read; (read = reader.read(buffer)) >= 0; ) sb.append(buffer, 0, read);
        return sb.toString();
    }

    /** Hands an error that nothing handled to the current thread's uncaught-exception handler. */
    public static void handleUncaught(JobContext context, Throwable exception) {
        final Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
