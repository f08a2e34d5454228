package unnamed;

/** A job's context, handed in by the caller: its elements by key. */
public interface JobContext {
    Object get(Object key);
}
