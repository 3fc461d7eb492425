package javassist;

import java.util.HashMap;

/**
 * A map from old class names to new class names, used when a member or a class is copied.
 * Names are kept in the JVM internal form ("java/lang/String"); the <code>put</code> and
 * <code>get</code> methods accept either form.
 *
 * @see CtNewConstructor#copy(CtConstructor, CtClass, ClassMap)
 */
public class ClassMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    private ClassMap parent;

    /**
     * Makes an empty map.
     */
    public ClassMap() {
        parent = null;
    }

    /**
     * Lookups fall back to map, while new mappings go only into this map.
     */
    ClassMap(ClassMap map) {
        parent = map;
    }

    /**
     * Maps <code>oldname</code> to <code>newname</code>. Either name may be given in the Java
     * form or in the JVM internal form. A name mapped to itself is not recorded; an existing
     * mapping of <code>oldname</code> is replaced.
     *
     * @return the old mapping or null.
     */
    @Override
    public String put(String oldname, String newname) {
        // Only the identical String object is caught here; an equal but distinct string goes on to
        // the checks below.
        if (oldname == newname)
            return oldname;

        String oldname2 = toJvmName(oldname);
        String s = get(oldname2);
        // An existing mapping of the name to itself, found here or in a parent, is kept and
        // returned; any other mapping is replaced.
        if (s == null || !s.equals(oldname2))
            return super.put(oldname2, toJvmName(newname));
        else
            return s;
    }

    /**
     * Maps <code>oldname</code> to <code>newname</code> unless <code>oldname</code> is
     * already mapped.
     */
    public void putIfNone(String oldname, String newname) {
        if (oldname == newname)
            return;

        String oldname2 = toJvmName(oldname);
        String s = get(oldname2);
        // get also searches the parent chain, so a mapping held by a parent counts as present.
        if (s == null)
            super.put(oldname2, toJvmName(newname));
    }

    /**
     * Returns the JVM name that the given JVM name is mapped to, or null.
     */
    @Override
    public String get(Object jvmClassName) {
        // The key is not converted, so it must already be in the JVM internal form.
        String found = super.get(jvmClassName);
        if (found == null && parent != null)
            return parent.get(jvmClassName);
        else
            return found;
    }

    /**
     * Converts a class name into the JVM internal form.
     */
    public static String toJvmName(String classname) {
        return javassist.bytecode.Descriptor.toJvmName(classname);
    }
}
