/*
 * work adds base to its argument, and the no-argument constructor uses base 10, so work(5) returns
 * 15.
 */
package sample.proxy;

import java.io.Serializable;

public class Service implements Serializable {
    private static final long serialVersionUID = 1L;
    private int base;

    public Service() { this(10); }

    public Service(int base) { this.base = base; }

    public int work(int n) { return base + n; }

    public final int fixed() { return base; }

    /**
     * The cast truncates toward zero: scale(3, 1.5) gives 4.
     */
    protected long scale(long v, double f) { return (long)(v * f); }

    public long callScale(long v, double f) { return scale(v, f); }
}
