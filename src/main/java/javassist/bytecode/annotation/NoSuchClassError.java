package javassist.bytecode.annotation;

/**
 * Thrown when a class named in an annotation cannot be loaded or linked.
 */
public class NoSuchClassError extends Error {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception.
     *
     * @param className     the name of the class that could not be had.
     * @param cause         the error thrown while loading it.
     */
    public NoSuchClassError(String className, Error cause) {
        // The message is the cause's toString, and the cause is kept for getCause.
        super(cause.toString(), cause);
    }
}
