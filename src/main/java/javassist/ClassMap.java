package javassist;

import java.util.HashMap;

/**
 * A map from old class names to new class names, used when a member or a class is copied.
 * Names are kept in the JVM internal form ("java/lang/String"); the <code>put</code> and
 * <code>get</code> methods accept either form.
 *
 * @see CtClass#replaceClassName(ClassMap)
 * @see CtNewMethod#copy(CtMethod, CtClass, ClassMap)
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

    ClassMap(ClassMap map) {
        parent = map;
    }

    /**
     * Maps the name of <code>oldname</code> to the name of <code>newname</code>.
     */
    public void put(CtClass oldname, CtClass newname) {
        put(oldname.getName(), newname.getName());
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
        if (oldname == newname)
            return oldname;

        String oldname2 = toJvmName(oldname);
        String s = get(oldname2);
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
        if (s == null)
            super.put(oldname2, toJvmName(newname));
    }

    /**
     * Returns the JVM name that the given JVM name is mapped to, or null.
     */
    @Override
    public String get(Object jvmClassName) {
        String found = super.get(jvmClassName);
        if (found == null && parent != null)
            return parent.get(jvmClassName);
        else
            return found;
    }

    /**
     * Keeps the class name from being changed: maps it to itself.
     */
    public void fix(CtClass clazz) {
        fix(clazz.getName());
    }

    /**
     * Keeps the class name from being changed: maps it to itself.
     */
    public void fix(String name) {
        String name2 = toJvmName(name);
        super.put(name2, name2);
    }

    /**
     * Converts a class name into the JVM internal form.
     */
    public static String toJvmName(String classname) {
        return javassist.bytecode.Descriptor.toJvmName(classname);
    }

    /**
     * Converts a class name from the JVM internal form into the Java form.
     */
    public static String toJavaName(String classname) {
        return javassist.bytecode.Descriptor.toJavaName(classname);
    }
}
