package javassist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Hashtable;

import javassist.bytecode.Descriptor;

/**
 * A container of {@link CtClass} objects. A class is read from the class paths of the pool
 * the first time it is asked for, and the same object is returned afterwards.
 *
 * <pre>
 * ClassPool pool = ClassPool.getDefault();
 * CtClass cc = pool.get("test.Point");
 * </pre>
 */
public class ClassPool {
    /**
     * If true, this pool looks up a class itself before asking its parent.
     */
    public boolean childFirstLookup = false;

    /**
     * If true, jar files opened by a class path are kept open by the URL cache.
     */
    public static boolean cacheOpenedJarFile = true;

    /** The class paths searched by this pool. */
    protected ClassPoolTail source;

    /** The parent pool, or null. */
    protected ClassPool parent;

    /** The classes made or read so far, by name. */
    protected Hashtable<String, CtClass> classes;

    /** The loaders this pool made to define classes, by their parent. */
    private Hashtable<ClassLoader, DefiningLoader> definingLoaders = new Hashtable<>();

    /**
     * Made lazily by getDefault under the class lock.
     */
    private static ClassPool defaultPool = null;

    private static final int INIT_HASH_SIZE = 191;

    /**
     * Makes a pool without class paths.
     */
    public ClassPool() {
        this(null);
    }

    /**
     * Makes a pool; with <code>useDefaultPath</code> the system path is appended.
     */
    public ClassPool(boolean useDefaultPath) {
        // The primitive types are cached by this(null) before the system path is appended.
        this(null);
        if (useDefaultPath)
            appendSystemPath();
    }

    /**
     * Makes a pool that asks <code>parent</code> first (see {@link #childFirstLookup}).
     */
    public ClassPool(ClassPool parent) {
        this.classes = new Hashtable<String, CtClass>(INIT_HASH_SIZE);
        this.source = new ClassPoolTail();
        this.parent = parent;
        // Only a root pool caches the primitive types; a child pool reaches them through its
        // parent.
        if (parent == null) {
            CtClass[] pt = CtClass.primitiveTypes;
            for (int i = 0; i < pt.length; ++i)
                classes.put(pt[i].getName(), pt[i]);
        }
    }

    /**
     * Returns the default pool, which searches the system path (the context class loader).
     * The same pool is returned on every call.
     */
    public static synchronized ClassPool getDefault() {
        // Synchronized, so concurrent first calls still make only one default pool.
        if (defaultPool == null) {
            defaultPool = new ClassPool(null);
            defaultPool.appendSystemPath();
        }

        return defaultPool;
    }

    /**
     * Returns the class paths as a string.
     */
    @Override
    public String toString() {
        return source.toString();
    }

    /**
     * Returns the cached class of that name, or null.
     */
    protected CtClass getCached(String classname) {
        return classes.get(classname);
    }

    /**
     * Records a class in the cache.
     */
    protected void cacheCtClass(String classname, CtClass c, boolean dynamic) {
        classes.put(classname, c);
    }

    /**
     * Returns the class of that name: a primitive type name ("int"), an array type name
     * ("java.lang.String[]") or a class name ("java.util.List", "Outer$Inner").
     *
     * @throws NotFoundException if the class is not found.
     */
    public CtClass get(String classname) throws NotFoundException {
        CtClass clazz;
        // A null name ends in NotFoundException rather than NullPointerException.
        if (classname == null)
            clazz = null;
        else
            clazz = get0(classname, true);

        if (clazz == null)
            throw new NotFoundException(classname);
        else
            return clazz;
    }

    /**
     * Returns the class of that name, which may also be given as a descriptor of an array
     * type (e.g. "[Ljava.lang.String;").
     */
    public CtClass getCtClass(String classname) throws NotFoundException {
        // An empty name throws StringIndexOutOfBoundsException from charAt.
        if (classname.charAt(0) == '[')
            return Descriptor.toCtClass(classname, this);
        else
            return get(classname);
    }

    /**
     * Looks the class up in the cache, the parent and the class paths.
     *
     * @param useCache      false makes a new object even if one is cached.
     */
    protected synchronized CtClass get0(String classname, boolean useCache)
            throws NotFoundException {
        CtClass clazz = null;
        if (useCache) {
            clazz = getCached(classname);
            if (clazz != null)
                return clazz;
        }

        // In the default parent-first mode, the parent answers before this pool's class paths are
        // searched.
        if (!childFirstLookup && parent != null) {
            clazz = parent.get0(classname, useCache);
            if (clazz != null)
                return clazz;
        }

        clazz = createCtClass(classname, useCache);
        if (clazz != null) {
            if (useCache)
                cacheCtClass(clazz.getName(), clazz, false);

            return clazz;
        }

        // In child-first mode, the parent is asked only after this pool's own paths fail.
        if (childFirstLookup && parent != null)
            clazz = parent.get0(classname, useCache);

        return clazz;
    }

    /**
     * Makes the object for a class that is not cached yet, or returns null if the class
     * file is not found.
     */
    protected CtClass createCtClass(String classname, boolean useCache) {
        if (classname.charAt(0) == '[')
            classname = Descriptor.toClassName(classname);

        if (classname.endsWith("[]")) {
            // The base is the text before the first '[', so "int[][]" gives "int". Only with the
            // cache can a primitive base count as found.
            String base = classname.substring(0, classname.indexOf('['));
            if ((!useCache || getCached(base) == null) && find(base) == null)
                return null;
            else
                return new CtArray(classname, this);
        }
        else if (find(classname) == null)
            return null;
        else
            return new CtClassType(classname, this);
    }

    /**
     * Returns the classes of the given names.
     *
     * @throws NotFoundException if one of them is not found.
     */
    public CtClass[] get(String[] classnames) throws NotFoundException {
        // A null list gives an empty array; getExceptionTypes relies on this when no exceptions
        // attribute exists.
        if (classnames == null)
            return new CtClass[0];

        int num = classnames.length;
        CtClass[] result = new CtClass[num];
        for (int i = 0; i < num; ++i)
            result[i] = get(classnames[i]);

        return result;
    }

    /**
     * Returns a method declared in the class of that name.
     */
    public CtMethod getMethod(String classname, String methodname) throws NotFoundException {
        CtClass c = get(classname);
        return c.getDeclaredMethod(methodname);
    }

    /**
     * Makes a new public class that extends <code>java.lang.Object</code>, replacing a class
     * of the same name.
     *
     * @throws RuntimeException if a class of that name is frozen.
     */
    public CtClass makeClass(String classname) throws RuntimeException {
        return makeClass(classname, null);
    }

    /**
     * Makes a new public class with the given superclass (<code>java.lang.Object</code> if
     * null), replacing a class of the same name.
     *
     * @throws RuntimeException if a class of that name is frozen.
     */
    public synchronized CtClass makeClass(String classname, CtClass superclass)
            throws RuntimeException {
        // The check comes first, so a frozen class is never replaced in the cache.
        checkNotFrozen(classname);
        CtClass clazz = new CtNewClass(classname, this, false, superclass);
        cacheCtClass(classname, clazz, true);
        return clazz;
    }

    /**
     * Throws a RuntimeException if this pool (or its parent) holds a frozen class of that
     * name.
     */
    void checkNotFrozen(String classname) throws RuntimeException {
        // A class held by the parent is refused even if it is not frozen, but only in parent-first
        // mode.
        CtClass clazz = getCached(classname);
        if (clazz == null) {
            if (!childFirstLookup && parent != null) {
                try {
                    // This may read the class from the parent's paths. NotFoundException only
                    // means the name is free.
                    clazz = parent.get0(classname, true);
                }
                catch (NotFoundException e) {}
                if (clazz != null)
                    throw new RuntimeException(classname
                            + " is held by the parent pool; change it there");
            }
        }
        else if (clazz.isFrozen())
            throw new RuntimeException(classname + " is frozen and can no longer be changed");
    }

    /**
     * Returns the URL of the class file of that class, or null.
     */
    public URL find(String classname) {
        return source.find(classname);
    }

    /**
     * Appends the system search path: the context class loader of the calling thread.
     */
    public ClassPath appendSystemPath() {
        return source.appendSystemPath();
    }

    /**
     * Appends a class path at the end of the search path.
     */
    public ClassPath appendClassPath(ClassPath cp) {
        return source.appendClassPath(cp);
    }

    /**
     * Inserts a directory, a jar or zip file, or a folder of jar files ("dir/*") at the head
     * of the search path.
     *
     * @throws NotFoundException if the jar file is not found.
     */
    public ClassPath insertClassPath(String pathname) throws NotFoundException {
        return source.insertClassPath(pathname);
    }

    /**
     * Appends a directory, a jar or zip file, or a folder of jar files ("dir/*") at the end
     * of the search path.
     *
     * @throws NotFoundException if the jar file is not found.
     */
    public ClassPath appendClassPath(String pathname) throws NotFoundException {
        return source.appendClassPath(pathname);
    }

    /**
     * Opens the class file of that class, or returns null.
     */
    InputStream openClassfile(String classname) throws NotFoundException {
        return source.openClassfile(classname);
    }

    /**
     * Copies the class file of that class to the stream.
     */
    void writeClassfile(String classname, OutputStream out)
            throws NotFoundException, IOException, CannotCompileException {
        source.writeClassfile(classname, out);
    }

    /**
     * Returns the class loader that {@link #toClass(CtClass)} uses: the context class loader.
     */
    public ClassLoader getClassLoader() {
        return getContextClassLoader();
    }

    static ClassLoader getContextClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The loader of ClassPool is used when the thread has no context loader.
        return cl != null ? cl : ClassPool.class.getClassLoader();
    }

    /**
     * Loads the class with the context class loader. See
     * {@link #toClass(CtClass, ClassLoader, ProtectionDomain)}.
     */
    public Class<?> toClass(CtClass ct) throws CannotCompileException {
        return toClass(ct, getClassLoader(), null);
    }

    /**
     * Loads the class into the loader and package of <code>neighbor</code> through
     * <code>MethodHandles.Lookup.defineClass</code>. The class is frozen.
     */
    public Class<?> toClass(CtClass ct, Class<?> neighbor) throws CannotCompileException {
        try {
            MethodHandles.Lookup lookup
                = MethodHandles.privateLookupIn(neighbor, MethodHandles.lookup());
            return lookup.defineClass(ct.toBytecode());
        }
        catch (IllegalAccessException | IOException | RuntimeException | LinkageError e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Loads the class. The class is defined, in this order of preference, next to a class of
     * the same package already loaded by <code>loader</code> (through
     * <code>MethodHandles.Lookup</code>), by <code>loader</code> itself when its
     * <code>defineClass</code> can be reached, or else by the class loader, made once for each
     * <code>loader</code> and kept by this pool, whose parent is <code>loader</code>. The class
     * is frozen.
     *
     * @param loader    the loader (the context class loader if null).
     * @param domain    the protection domain, or null.
     */
    public Class<?> toClass(CtClass ct, ClassLoader loader, ProtectionDomain domain)
            throws CannotCompileException {
        if (loader == null)
            loader = getClassLoader();

        Class<?> neighbor = findNeighbor(ct, loader);
        // A Lookup cannot take a protection domain, so a given domain forces one of the other
        // routes.
        if (neighbor != null && domain == null)
            return toClass(ct, neighbor);

        byte[] b;
        try {
            b = ct.toBytecode();
        }
        catch (IOException e) {
            throw new CannotCompileException(e);
        }

        Method define = null;
        try {
            // Reaching the protected defineClass can fail with a RuntimeException when java.base
            // is not open to this module; the pool loader is used then.
            define = ClassLoader.class.getDeclaredMethod("defineClass", String.class,
                    byte[].class, int.class, int.class, ProtectionDomain.class);
            define.setAccessible(true);
        }
        catch (NoSuchMethodException | RuntimeException e) {
            define = null;
        }

        try {
            if (define != null)
                return (Class<?>) define.invoke(loader, ct.getName(), b, 0, b.length, domain);
            else
                return definingLoaders.computeIfAbsent(loader, DefiningLoader::new)
                                      .define(ct.getName(), b, domain);
        }
        catch (java.lang.reflect.InvocationTargetException e) {
            // The exception thrown by defineClass itself is passed on, not the reflective wrapper.
            throw new CannotCompileException(e.getTargetException());
        }
        catch (IllegalAccessException | RuntimeException | LinkageError e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Returns a class of the same package as <code>ct</code> that <code>loader</code> has
     * (or can load), taken from the classes of this pool, or null.
     */
    private Class<?> findNeighbor(CtClass ct, ClassLoader loader) {
        String pkg = ct.getPackageName();
        String name = ct.getName();
        Enumeration<String> names = classes.keys();
        while (names.hasMoreElements()) {
            String n = names.nextElement();
            CtClass c = classes.get(n);
            // The class itself, primitives, arrays and classes modified but not frozen are never
            // used as neighbours.
            if (n.equals(name) || c == null || c.isPrimitive() || c.isArray()
                    || (c.isModified() && !c.isFrozen()))
                continue;

            String p = c.getPackageName();
            // Both names are null for the unnamed package.
            if (p == null ? pkg == null : p.equals(pkg)) {
                try {
                    // With false, no static initializer of the candidate runs.
                    Class<?> k = Class.forName(n, false, loader);
                    // The class must be defined by loader itself, since the Lookup route defines
                    // into the neighbour's own loader.
                    if (k.getClassLoader() == loader)
                        return k;
                }
                catch (ClassNotFoundException | LinkageError e) {}
            }
        }

        return null;
    }

    /**
     * The loader used when no other way of defining a class is open.
     */
    private static class DefiningLoader extends ClassLoader {
        DefiningLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] b, ProtectionDomain domain) {
            // Through the parent, classes defined here can see the classes of the given loader.
            return defineClass(name, b, 0, b.length, domain);
        }
    }
}
