package unnamed;

/** A key's status; the ordinal of UNKNOWN is 0, those of the known states 1 to 3. */
public enum KeyState { UNKNOWN, ENABLED, DISABLED, DESTROYED }
