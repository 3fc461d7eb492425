package javassist.util.proxy;

/**
 * Lets the handler of a proxy object be replaced. Classes made by
 * {@link ProxyFactory} implement it.
 *
 * @see ProxyFactory
 */
public interface Proxy {
    /**
     * Sets the handler that receives the forwarded calls of this proxy object.
     *
     * @param mi        the handler.
     */
    void setHandler(MethodHandler mi);
}
