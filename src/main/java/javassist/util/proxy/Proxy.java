package javassist.util.proxy;

/**
 * The interface implemented by proxy classes.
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
