/*
 * Holds an owner and a balance. The public constructor delegates to the protected one, which
 * counts each instance it builds in the static count, and the static initializer sets BANK once.
 */
package sample.pool;

import java.io.Serializable;

/**
 * A serializable class with fields, constructors, methods and a static initializer, for
 * comparing computed serialVersionUIDs with the JDK's.
 */
public class Account implements Serializable, Comparable<Account> {
    static int count;
    private static final String BANK;
    protected long balance;
    private transient Object lock = new Object();
    public String owner;

    static {
        // Depends on System.nanoTime, so the value differs from run to run.
        BANK = "b" + System.nanoTime();
    }

    public Account() {
        this("nobody");
    }

    protected Account(String owner) {
        this.owner = owner;
        count++;
    }

    /**
     * Leaves owner null and does not increase count.
     */
    private Account(int x) {}

    public synchronized void deposit(long amount) {
        balance += amount;
    }

    public long balance() {
        return balance;
    }

    private void audit() {}

    static String bank() {
        return BANK;
    }

    @Override
    public int compareTo(Account other) {
        return Long.compare(balance, other.balance);
    }
}
