package javassist.bytecode.annotation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Objects;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationDefaultAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;

/**
 * The invocation handler behind the proxy objects that
 * {@link Annotation#toAnnotationType(ClassLoader, ClassPool)} returns.
 * A call to an element method answers the value written in the annotation,
 * or else the default value in the <code>AnnotationDefault</code> attribute
 * of the annotation type, which is read through the class pool.
 * <code>equals</code>, <code>hashCode</code> and <code>annotationType</code>
 * follow {@link java.lang.annotation.Annotation}.
 */
public class AnnotationImpl implements InvocationHandler {
    private Annotation annotation;
    private ClassPool pool;
    private ClassLoader classLoader;
    private Class<?> annotationType;

    /**
     * Constructs an object of the annotation type, as a proxy.
     *
     * @param cl        the class loader used for the proxy and the values.
     * @param clazz     the annotation type.
     * @param cp        the class pool used to find default values.
     * @param anon      the annotation.
     * @return the proxy object.
     * @throws IllegalArgumentException if no proxy can be made for <code>clazz</code>.
     */
    public static Object make(ClassLoader cl, Class<?> clazz, ClassPool cp,
                              Annotation anon)
        throws IllegalArgumentException
    {
        AnnotationImpl handler = new AnnotationImpl(anon, cp, cl, clazz);
        // The proxy implements only clazz. newProxyInstance rejects a clazz that is not an
        // interface visible from cl.
        return Proxy.newProxyInstance(cl, new Class<?>[] { clazz }, handler);
    }

    private AnnotationImpl(Annotation a, ClassPool cp, ClassLoader loader, Class<?> type) {
        annotation = a;
        pool = cp;
        classLoader = loader;
        annotationType = type;
    }

    /**
     * Answers a call on the proxy.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        String name = method.getName();
        int nargs = method.getParameterCount();
        // Object methods that reach the handler are answered here rather than as elements.
        if (Object.class == method.getDeclaringClass()) {
            if ("equals".equals(name) && nargs == 1)
                return Boolean.valueOf(checkEquals(args[0]));
            else if ("toString".equals(name) && nargs == 0)
                return annotation.toString();
            else if ("hashCode".equals(name) && nargs == 0)
                return Integer.valueOf(annotationHashCode());
        }
        else if ("annotationType".equals(name) && nargs == 0)
            return annotationType;

        // Any other method is an element accessor. A checked exception thrown here reaches the
        // caller wrapped by the proxy, since element methods declare none.
        return value(method);
    }

    /**
     * Returns the value of an element: the one written, else the default.
     */
    private Object value(Method method) throws ClassNotFoundException {
        String name = method.getName();
        // An element missing from the annotation falls back to the default in the class file.
        MemberValue mv = annotation.getMemberValue(name);
        if (mv == null)
            return getDefault(name, method);
        else
            return mv.getValue(classLoader, pool, method);
    }

    private Object getDefault(String name, Method method)
        throws ClassNotFoundException
    {
        String classname = annotation.getTypeName();
        // Without a pool no default can be found, and the call ends in the exception below.
        if (pool != null) {
            try {
                CtClass cc = pool.get(classname);
                ClassFile cf = cc.getClassFile2();
                // Element methods take no parameters, so the name alone identifies one.
                MethodInfo minfo = cf.getMethod(name);
                if (minfo != null) {
                    AnnotationDefaultAttribute ainfo = (AnnotationDefaultAttribute)
                        minfo.getAttribute(AnnotationDefaultAttribute.tag);
                    if (ainfo != null) {
                        MemberValue mv = ainfo.getDefaultValue();
                        return mv.getValue(classLoader, pool, method);
                    }
                }
            }
            catch (NotFoundException e) {
                // Unchecked, so the proxy passes it through unwrapped.
                throw new RuntimeException("annotation type " + classname + " is missing", e);
            }
        }

        throw new RuntimeException(classname + "." + name + "() has neither a value nor a default");
    }

    /**
     * True if <code>obj</code> is of the same annotation type and every
     * element has an equal value (arrays compared element by element).
     */
    private boolean checkEquals(Object obj) throws Exception {
        // isInstance accepts any implementation, including another proxy or an annotation the JVM
        // made.
        if (obj == null || !annotationType.isInstance(obj))
            return false;

        for (Method m : annotationType.getDeclaredMethods()) {
            if (m.getParameterCount() != 0)
                continue;

            // Reads the other object's value through its accessor. deepEquals compares arrays by
            // content.
            if (!Objects.deepEquals(value(m), m.invoke(obj)))
                return false;
        }

        return true;
    }

    /**
     * The sum, over the elements, of 127 times the hash code of the element
     * name xor the hash code of its value, as
     * {@link java.lang.annotation.Annotation#hashCode()} asks.
     */
    private int annotationHashCode() throws Exception {
        // A sum, so the order of getDeclaredMethods does not matter.
        int hash = 0;
        for (Method m : annotationType.getDeclaredMethods()) {
            if (m.getParameterCount() != 0)
                continue;

            // deepHashCode of a one-element array is 31 plus the element's hash,
            // which for an array element is Arrays.hashCode of the right type.
            int valueHash = Arrays.deepHashCode(new Object[] { value(m) }) - 31;
            hash += (127 * m.getName().hashCode()) ^ valueHash;
        }

        return hash;
    }
}
