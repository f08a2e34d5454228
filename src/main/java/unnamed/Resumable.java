package unnamed;

/** A task that a caller hands in. */
public interface Resumable {
}
