package javassist.util.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers called by the code of generated proxy classes.
 * Not meant for direct use.
 */
public class ProxyRuntime {
    /**
     * The handler a proxy object has until {@link Proxy#setHandler(MethodHandler)}
     * is called.  It runs the superclass's method, or throws
     * <code>UnsupportedOperationException</code> if the method is abstract.
     */
    public static final MethodHandler SUPER_CALLER = new SuperCallingHandler();

    private static class SuperCallingHandler implements MethodHandler, java.io.Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public Object invoke(Object self, Method m, Method proceed, Object[] args)
            throws Throwable
        {
            // A null proceed means the superclass has no body for this method, so the call fails
            // and the message names the method.
            if (proceed == null)
                throw new UnsupportedOperationException(m.toString());

            try {
                return proceed.invoke(self, args);
            }
            catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the caller gets the exception the superclass
                // method threw, not InvocationTargetException.
                throw e.getTargetException();
            }
        }

        /**
         * Deserializing yields the shared SUPER_CALLER instead of a new copy, so identity checks
         * against it still hold.
         */
        private Object readResolve() {
            return SUPER_CALLER;
        }
    }

    /**
     * Returns the serialized form of a proxy object; called by the
     * <code>writeReplace</code> method of a proxy class.
     *
     * @param proxy         the proxy object.
     * @param signature     which methods the proxy class forwards.
     */
    public static Object serialForm(Object proxy, byte[] signature) {
        return new SerializedProxy(proxy.getClass(), signature,
                                   ((ProxyObject)proxy).getHandler());
    }
}
