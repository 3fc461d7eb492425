package sample.expr;

/**
 * An interface whose nested class calls a private static method of the interface, as a
 * nestmate may.
 */
public interface Greeter {
    String greet();

    /**
     * A private interface method; Loud may call it only as a nestmate.
     */
    private static String shout(String s) {
        return s.toUpperCase();
    }

    /** Greets through the private method of its enclosing interface. */
    class Loud implements Greeter {
        public String greet() {
            // Returns "HI".
            return shout("hi");
        }
    }
}
