package unnamed;

public final class ErrorChains {
    public static void attach(Throwable error, Throwable other) {
        error.addSuppressed(other);
    }
}
