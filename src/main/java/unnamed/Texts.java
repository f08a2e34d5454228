package unnamed;

public final class Texts {
    public static String join(String text, int value) {
        return text + value;
    }
}
