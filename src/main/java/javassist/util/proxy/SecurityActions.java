package javassist.util.proxy;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Reflective look-ups done inside privileged blocks, and the class of a caller.
 */
class SecurityActions {
    /**
     * The shared instance, used to ask for the calling class.
     */
    static final SecurityActions stack = new SecurityActions();

    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass, which throws
     * UnsupportedOperationException on a walker without it.
     */
    private static final StackWalker walker
        = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Returns the class of the method that called the method calling this one:
     * if <code>A.f</code> calls <code>B.g</code> and <code>B.g</code> calls
     * <code>getCallerClass()</code>, the result is <code>A</code>.
     */
    Class<?> getCallerClass() {
        // Frame 0 is getCallerClass itself and frame 1 its caller, so skipping two reaches the
        // caller's caller; a shorter stack gives null.
        return walker.walk(frames -> frames.skip(2).findFirst())
                     .map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
    }

    /**
     * Returns the declared method of <code>clazz</code> with the given name
     * and parameter types.
     */
    static Method getDeclaredMethod(final Class<?> clazz, final String name,
                                    final Class<?>[] types)
        throws NoSuchMethodException
    {
        try {
            return AccessController.doPrivileged(
                (PrivilegedExceptionAction<Method>)() -> clazz.getDeclaredMethod(name, types));
        }
        catch (PrivilegedActionException e) {
            throw rethrow(e.getException());
        }
    }

    /**
     * Returns a method handle for the declared method of <code>clazz</code>,
     * made accessible first.
     */
    static MethodHandle getMethodHandle(final Class<?> clazz, final String name,
                                        final Class<?>[] params)
        throws NoSuchMethodException
    {
        try {
            return AccessController.doPrivileged(
                (PrivilegedExceptionAction<MethodHandle>)() -> {
                    Method m = clazz.getDeclaredMethod(name, params);
                    // Made accessible before unreflect so that private methods of other classes
                    // can become handles through this class's lookup.
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m);
                });
        }
        catch (PrivilegedActionException e) {
            throw rethrow(e.getException());
        }
    }

    /**
     * Returns rather than throws a NoSuchMethodException so call sites can write "throw
     * rethrow(...)"; unchecked exceptions pass through, other checked ones are wrapped in
     * RuntimeException.
     */
    private static NoSuchMethodException rethrow(Exception e) {
        if (e instanceof NoSuchMethodException)
            return (NoSuchMethodException)e;
        else if (e instanceof RuntimeException)
            throw (RuntimeException)e;
        else
            throw new RuntimeException(e);
    }
}
