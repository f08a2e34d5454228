package unnamed;

/** A key template, registered by name in TemplateRegistry. */
public class KeyTemplateSpec {
}
