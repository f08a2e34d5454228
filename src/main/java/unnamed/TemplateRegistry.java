package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Key templates by name; callers fill it while holding the class's lock. */
public final class TemplateRegistry {
    public static final Map<String, KeyTemplateSpec> templates = new HashMap<>();
    public static final AtomicReference<Object> state = new AtomicReference<>();
}
