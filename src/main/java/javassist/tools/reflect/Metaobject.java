package javassist.tools.reflect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A runtime metaobject: the object that the methods and field accesses of a reflective
 * object are trapped into. A user extends it and overrides the <code>trap*</code> methods;
 * the defaults run what the base-level object would have run.
 *
 * @see ClassMetaobject
 * @see Metalevel
 */
public class Metaobject implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The class metaobject of the base-level object. */
    protected ClassMetaobject classmetaobject;

    /** The base-level object. */
    protected Metalevel baseobject;

    /** The reflective methods of the base-level class, by identifier. */
    protected transient Method[] methods;

    /**
     * methods is transient and is fetched again after deserialization. defaultReadObject must run
     * first, because it restores classmetaobject.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        methods = classmetaobject.getReflectiveMethods();
    }

    /**
     * Constructs a metaobject for a base-level object. The reflective class calls it while the
     * base-level object is being constructed.
     *
     * @param self      the base-level object.
     * @param args      the arguments passed to the constructor of <code>self</code>.
     */
    public Metaobject(Object self, Object[] args) {
        // The cast throws ClassCastException if the class of self does not implement Metalevel.
        baseobject = (Metalevel)self;
        classmetaobject = baseobject._getClass();
        methods = classmetaobject.getReflectiveMethods();
    }

    /**
     * Returns the class metaobject of the base-level object.
     */
    public final ClassMetaobject getClassMetaobject() {
        return classmetaobject;
    }

    /**
     * Returns the object whose calls and field accesses this metaobject receives.
     */
    public final Object getObject() {
        return baseobject;
    }

    /**
     * Returns the name of the method that has the given identifier.
     */
    public final String getMethodName(int identifier) {
        return classmetaobject.getMethodName(identifier);
    }

    /**
     * Intercepts a read of a field of the base-level object. The default reads the field.
     *
     * @param name      the name of the field.
     * @return the value of the field.
     */
    public Object trapFieldRead(String name) {
        try {
            // getField finds only public fields, inherited ones included. For a static field,
            // Field.get ignores the object argument.
            return classmetaobject.getJavaClass().getField(name).get(getObject());
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            // Only the message is kept; the cause and its stack trace are dropped.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Intercepts a write of a field of the base-level object. The default writes the field.
     *
     * @param name      the name of the field.
     * @param value     the new value of the field.
     */
    public void trapFieldWrite(String name, Object value) {
        try {
            classmetaobject.getJavaClass().getField(name).set(getObject(), value);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Intercepts a call of a method of the base-level object. The default runs the original
     * method.
     *
     * @param identifier        the identifier of the called method.
     * @param args              the arguments of the call.
     * @return the value that the method returns.
     */
    public Object trapMethodcall(int identifier, Object[] args) throws Throwable {
        try {
            // identifier must be a valid index into methods, or this throws
            // ArrayIndexOutOfBoundsException.
            return methods[identifier].invoke(getObject(), args);
        }
        catch (InvocationTargetException e) {
            // The method's own exception is rethrown unwrapped, so callers see what the base-level
            // method threw.
            throw e.getTargetException();
        }
        catch (IllegalAccessException e) {
            throw new CannotInvokeException(e);
        }
    }
}
