package unnamed;

public final class ContextKeys {
    /** The key of a context's ExceptionSink. */
    public static final Object EXCEPTION_HANDLER = new Object();
}
