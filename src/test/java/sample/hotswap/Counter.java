/*
 * A class whose value method returns the constant 1.
 */
package sample.hotswap;

public class Counter {
    public int value() { return 1; }
}
