package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Key templates by name; callers fill it while holding the class's lock. */
public final class TemplateRegistry {
    public static final Map<String, KeyTemplateSpec> templates = new HashMap<>();
}
