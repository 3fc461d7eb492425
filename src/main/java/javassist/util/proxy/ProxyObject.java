package javassist.util.proxy;

/**
 * The interface that every class made by {@link ProxyFactory} implements,
 * as the last of its interfaces.  It adds read access to the handler.
 */
public interface ProxyObject extends Proxy {
    /**
     * Returns the handler of this proxy object.
     */
    MethodHandler getHandler();
}
