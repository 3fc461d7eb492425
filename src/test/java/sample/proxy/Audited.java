/*
 * An interface with one abstract method and a default tag method returning "tag".
 */
package sample.proxy;

public interface Audited {
    String audit();

    default String tag() { return "tag"; }
}
