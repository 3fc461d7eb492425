package javassist.util.proxy;

import java.lang.reflect.Method;

/**
 * The handler that a proxy object hands every forwarded call to.
 *
 * @see Proxy#setHandler(MethodHandler)
 */
public interface MethodHandler {
    /**
     * Runs in place of a forwarded method of the proxy object.
     *
     * @param self          the proxy object.
     * @param thisMethod    the method that the proxy class overrides.
     * @param proceed       the method of the proxy class that runs the superclass's
     *                      (or the interface's default) body, or <code>null</code> if the
     *                      method is abstract.  Call it with
     *                      <code>proceed.invoke(self, args)</code>.
     * @param args          the arguments, primitive values boxed.
     * @return              the result; it is unboxed for a primitive return type.
     */
    Object invoke(Object self, Method thisMethod, Method proceed, Object[] args)
        throws Throwable;
}
