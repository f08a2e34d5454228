package unnamed;

public final class KeyAnnotations {
    public static final KeyAnnotations EMPTY = new KeyAnnotations();
}
