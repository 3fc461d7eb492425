package javassist.util;

/**
 * The method that {@link HotSwapper} calls to raise the debugger event in
 * which it redefines classes: a method-entry request filtered to this class
 * stops the calling thread on entry to {@link #doSwap()}.
 */
class Trigger {
    /**
     * Does nothing; only its entry matters.
     */
    void doSwap() {}
}
