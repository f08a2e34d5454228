package unnamed;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A keyset's entries, grouped under their prefix, and its primary entry. */
public final class PrimitiveEntries {
    public final ConcurrentMap<Object, List<KeyEntry>> entries = new ConcurrentHashMap<>();
    public KeyEntry primary;
}
