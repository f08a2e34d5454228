package unnamed;

public final class Outcome {
    /** The error held by a Failure, or null for any other result. */
    public static Throwable exceptionOrNull(Object result) {
        return (result instanceof Failure) ? ((Failure) result).exception : null;
    }
}
