package sample.convert;

/**
 * Collects what the converted code of {@link ConvSample} calls.
 */
public class Log {
    /**
     * Static and never cleared here, so text gathers entries from every call; each entry ends with
     * a space.
     */
    public static StringBuilder text = new StringBuilder();

    public static void add(String s) {
        text.append(s).append(' ');
    }
}
