package sample.rmi;

/**
 * A counter exported by the object server in the remote stub tests.
 */
public class Counter {
    private int value;

    public int add(int n) {
        // value starts at 0, so on a fresh counter the first add(n) returns n.
        value += n;
        return value;
    }

    public int get() {
        return value;
    }

    public void fail() {
        // Always throws, so a test can check how a remote exception reaches the client.
        throw new IllegalStateException("counter broken");
    }

    /** Never called: a stub of a class with a native method still loads. */
    public native void unbound();
}
