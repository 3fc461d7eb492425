package sample.pool;

/**
 * A serializable interface-typed sample without a static initializer.
 */
public abstract class Tagged implements java.io.Serializable, Cloneable {
    /**
     * There are no static fields, so the class has no static initializer.
     */
    int[] codes;
    final char mark = 'x';

    abstract Object tag(String[] names, double weight);

    protected final void clear() {
        codes = null;
    }
}
