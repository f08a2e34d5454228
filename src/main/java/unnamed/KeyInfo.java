package unnamed;

/** What describeKeys tells of one key. */
public final class KeyInfo {
    public final int id;

    public KeyInfo(KeyState state, int id, String typeUrl, String prefix) {
        this.id = id;
    }
}
