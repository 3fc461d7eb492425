package sample.compiler;

/**
 * Called from code compiled in the compiler tests: a static method and an interface.
 */
public class Helper {
    /** Counts the calls of {@link #count()}. */
    public static int calls;

    public static int count() {
        // Pre-increment: the first call returns 1.
        return ++calls;
    }

    /** Implemented by compiled classes. */
    public interface Task {
        String run(int n);
    }
}
