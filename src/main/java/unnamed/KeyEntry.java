/*
 * Holds one keyset entry's status, numeric id, type URL and output prefix type, all fixed at
 * construction. LibraryCallsTest builds these to feed describeKeys.
 */
package unnamed;

/** One key of a keyset. */
public final class KeyEntry {
    public enum PrefixType { TINK, LEGACY, RAW, CRUNCHY }

    public final KeyState status;
    public final int keyId;
    public final String typeUrl;
    public final PrefixType prefixType;

    public KeyEntry(KeyState status, int keyId, String typeUrl, PrefixType prefixType) {
        this.status = status;
        this.keyId = keyId;
        this.typeUrl = typeUrl;
        this.prefixType = prefixType;
    }
}
