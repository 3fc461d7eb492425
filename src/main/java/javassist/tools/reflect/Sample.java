package javassist.tools.reflect;

/**
 * The template of the methods that {@link Reflection} adds to a reflective class. Each added
 * method is a copy of one of these, wrapped so that it receives its arguments as an array and
 * a constant that identifies the method or field.
 */
class Sample {
    private Metaobject _metaobject;
    private static ClassMetaobject _classobject;

    /**
     * Forwards a call of an instance method to the metaobject, or runs the method itself
     * through the class metaobject if there is no metaobject. Returns the call's result.
     */
    public Object trap(Object[] args, int identifier) throws Throwable {
        Metaobject mobj = _metaobject;
        // With no metaobject, the call runs through the class metaobject instead of failing.
        if (mobj == null)
            return ClassMetaobject.invoke(this, identifier, args);
        else
            return mobj.trapMethodcall(identifier, args);
    }

    /**
     * Forwards a call of a static method to the class metaobject and returns its result.
     */
    public static Object trapStatic(Object[] args, int identifier) throws Throwable {
        return _classobject.trapMethodcall(identifier, args);
    }

    /**
     * Forwards a read of the named field to the metaobject of the object in
     * <code>args[0]</code>, or to the class metaobject if it is null; returns the value read.
     */
    public static Object trapRead(Object[] args, String name) {
        if (args[0] == null)
            return _classobject.trapFieldRead(name);
        else
            return ((Metalevel)args[0])._getMetaobject().trapFieldRead(name);
    }

    /**
     * Forwards a write of <code>args[1]</code> to the named field to the metaobject of the
     * object in <code>args[0]</code>, or to the class metaobject if it is null. Returns null.
     */
    public static Object trapWrite(Object[] args, String name) {
        Metalevel base = (Metalevel)args[0];
        if (base == null)
            _classobject.trapFieldWrite(name, args[1]);
        else
            base._getMetaobject().trapFieldWrite(name, args[1]);

        // The template must return Object to be shared, but the write accessor wrapped around it
        // returns void.
        return null;
    }
}
