package sample.pool;

/**
 * A superclass for classes made in the tests: its constructors are called by made
 * constructors, and {@link #forward(Object[], int)} is the body that wrapped methods call.
 */
public class Base {
    /** Set by the constructors. */
    public String made;

    public Base() {
        made = "none";
    }

    public Base(int n) {
        made = "int " + n;
    }

    public Base(Object[] args, int c) {
        // args must not be null; only its length is recorded.
        made = "array " + args.length + " " + c;
    }

    /**
     * Returns the first argument, an int, times 10 plus the constant.
     */
    public Object forward(Object[] args, int c) {
        // args[0] must be an Integer: {4} with c = 2 gives 42.
        return Integer.valueOf((Integer) args[0] * 10 + c);
    }
}
