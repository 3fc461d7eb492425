/*
 * Tests ClassPool by reading the compiled sample.pool classes through each kind of class path,
 * including a jar folder and a local HTTP server, then by building, writing and loading new
 * classes and checking serialVersionUID against the JDK. The helpers copy class bytes from the
 * test's own classpath into folders and jars under a TemporaryFolder. checkAccount holds the
 * assertions that each class-path kind must pass. The tests share no state: each one makes its own
 * pools and files.
 */
package javassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import sample.pool.Account;
import sample.pool.Base;
import sample.pool.Tagged;

/**
 * Reading classes through a pool and its class paths, making and writing classes, and
 * serialVersionUID.
 */
public class ClassPoolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The resource is looked up by simple name relative to c's package, so Account resolves to
     * Account.class beside it in sample/pool.
     */
    private static byte[] classBytes(Class<?> c) throws java.io.IOException {
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * Turns a class name into its path inside a jar or class directory, e.g. sample.pool.Account
     * becomes sample/pool/Account.class.
     */
    private static String entry(Class<?> c) {
        return c.getName().replace('.', '/') + ".class";
    }

    /**
     * Closing the JarOutputStream through try-with-resources finishes the archive before any pool
     * reads it.
     */
    private static void writeJar(File jar, Class<?> c) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry(c)));
            out.write(classBytes(c));
            out.closeEntry();
        }
    }

    /** A pool that looks in its own class path first and finds the JDK through its parent. */
    private static ClassPool childPool() {
        ClassPool pool = new ClassPool(ClassPool.getDefault());
        // Searching its own paths before the parent makes Account come from the path under test,
        // while JDK classes such as Object still resolve through the default pool.
        pool.childFirstLookup = true;
        return pool;
    }

    /** Reads Account through the pool's own path and checks its members. */
    private static void checkAccount(ClassPool pool) throws Exception {
        CtClass cc = pool.get("sample.pool.Account");
        // Passes only if this pool, not its parent, found Account on the path just added.
        assertSame(pool, cc.getClassPool());
        assertEquals("sample.pool.Account", cc.getName());
        assertEquals("java.lang.Object", cc.getSuperclass().getName());
        assertEquals("java.io.Serializable", cc.getInterfaces()[0].getName());
        assertEquals(Modifier.PUBLIC, cc.getModifiers());
        // These counts come from Account's source: five fields with a transient lock, three
        // constructors and a static initializer.
        assertEquals(5, cc.getDeclaredFields().length);
        assertTrue(Modifier.isTransient(cc.getDeclaredField("lock").getModifiers()));
        assertEquals(3, cc.getDeclaredConstructors().length);
        assertNotNull(cc.getClassInitializer());
        assertEquals(CtClass.longType, cc.getMethod("balance", "()J").getReturnType());
        assertEquals("hashCode", cc.getMethod("hashCode", "()I").getName());
        assertNotNull(pool.find("sample.pool.Account"));
    }

    @Test
    public void readsFromEveryKindOfClassPath() throws Exception {
        File dir = tmp.newFolder("classes");
        File file = new File(dir, entry(Account.class));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), classBytes(Account.class));
        File jar = new File(tmp.getRoot(), "app.jar");
        writeJar(jar, Account.class);
        // Base sits in a.jar and Account in b.jar, so the wildcard path has to search past the
        // first jar to find Account.
        File jars = tmp.newFolder("lib");
        writeJar(new File(jars, "a.jar"), Base.class);
        writeJar(new File(jars, "b.jar"), Account.class);

        ClassPool pool = childPool();
        pool.appendClassPath(dir.getPath());
        checkAccount(pool);
        pool = childPool();
        pool.insertClassPath(jar.getPath());
        checkAccount(pool);
        pool = childPool();
        pool.appendClassPath(jars.getPath() + "/*");
        checkAccount(pool);
        pool = childPool();
        pool.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
        checkAccount(pool);
        pool = childPool();
        pool.appendClassPath(new ClassClassPath(Account.class));
        checkAccount(pool);
        // The default pool has no path added here, yet it must still find Account through the
        // system class path.
        checkAccount(ClassPool.getDefault());

        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/classes/", ex -> {
            String path = ex.getRequestURI().getPath().substring("/classes/".length());
            // Only Account's class path returns bytes; any other request gets 404, where a length
            // of -1 means no body is sent.
            byte[] body = path.equals(entry(Account.class)) ? classBytes(Account.class) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            // Closing the exchange ends the response on the 404 path too, where no body stream is
            // opened.
            ex.close();
        });
        server.start();
        try {
            pool = childPool();
            // Passes the host and port of the server just started, the context directory and the
            // package to fetch.
            pool.appendClassPath(new URLClassPath("localhost", server.getAddress().getPort(),
                                                  "/classes/", "sample.pool"));
            checkAccount(pool);
        }
        finally {
            // Runs in finally, so the server stops at once even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void primitiveArrayAndMissingNames() throws Exception {
        ClassPool pool = ClassPool.getDefault();
        // Primitive names resolve to the shared CtClass constants, not to new objects.
        assertSame(CtClass.intType, pool.get("int"));
        CtClass array = pool.get("sample.pool.Account[][]");
        assertTrue(array.isArray());
        assertEquals("sample.pool.Account[]", array.getComponentType().getName());
        // Account[][] counts as a subtype of Object[] because its component Account[] is itself an
        // Object.
        assertTrue(array.subtypeOf(pool.get("java.lang.Object[]")));
        assertTrue(pool.get("sample.pool.Account").subtypeOf(pool.get("java.lang.Comparable")));
        // The pool caches each CtClass, so two lookups of one name return the same object.
        assertSame(pool.get("java.lang.String"), pool.get("java.lang.String"));
        // Both the plain name and its array form must fail, and each message must name the element
        // class.
        for (String name : new String[] {"sample.pool.Nothing", "sample.pool.Nothing[]"})
            try {
                pool.get(name);
                fail(name);
            }
            catch (NotFoundException e) {
                assertTrue(e.getMessage().contains("sample.pool.Nothing"));
            }

        try {
            // A pool built with the no-argument constructor has no class path, so even Account
            // cannot be found.
            new ClassPool().get("sample.pool.Account");     // no class path
            fail();
        }
        catch (NotFoundException e) {}
    }

    @Test
    public void madeClassWithFieldsIsWrittenAndLoaded() throws Exception {
        // A new pool with the system path keeps made.Holder apart from classes in the default
        // pool.
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("made.Holder");
        cc.setInterfaces(new CtClass[] {pool.get("java.io.Serializable")});
        CtField id = new CtField(CtClass.intType, "id", cc);
        cc.addField(id, CtField.Initializer.constant(7));
        CtField name = new CtField(pool.get("java.lang.String"), "name", cc);
        // The index counts from zero, so parameter 1 is the String argument of the (int, String)
        // constructor; new Holder(1, "x") sets name to "x".
        cc.addField(name, CtField.Initializer.byParameter(1));
        CtField total = new CtField(CtClass.longType, "total", cc);
        total.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
        cc.addField(total, CtField.Initializer.constant(40L));
        CtField limit = new CtField(CtClass.doubleType, "LIMIT", cc);
        limit.setModifiers(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
        // The initializer is the source expression 2.5; on a static final field it yields the
        // constant value checked below.
        cc.addField(limit, "2.5");
        // With no initializer, flag keeps the JVM default of false.
        cc.addField(new CtField(CtClass.booleanType, "flag", cc));
        // skeleton builds an (int, String) constructor that only calls the superclass constructor;
        // null means it declares no exceptions.
        cc.addConstructor(CtNewConstructor.skeleton(
                new CtClass[] {CtClass.intType, pool.get("java.lang.String")}, null, cc));
        cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
        assertEquals(2.5, cc.getField("LIMIT").getConstantValue());

        File dir = tmp.newFolder("out");
        // writeFile puts made/Holder.class under dir and freezes cc, so later edits throw.
        cc.writeFile(dir.getPath());
        assertTrue(cc.isFrozen());
        try {
            cc.addField(new CtField(CtClass.intType, "late", cc));
            fail();
        }
        catch (RuntimeException e) {}

        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()})) {
            Class<?> c = loader.loadClass("made.Holder");
            assertTrue(java.io.Serializable.class.isAssignableFrom(c));
            Object o = c.getConstructor(int.class, String.class).newInstance(1, "x");
            assertEquals(7, get(c, "id", o));
            assertEquals("x", get(c, "name", o));
            assertEquals(false, get(c, "flag", o));
            assertEquals(40L, get(c, "total", null));
            assertEquals(2.5, get(c, "LIMIT", null));
            // The no-argument constructor has no parameter 1, so name stays null there while id
            // still gets 7.
            assertEquals(null, get(c, "name", c.getConstructor().newInstance()));
        }
    }

    /** Defines a class of a name that the test class loader already has. */
    private static class Definer extends ClassLoader {
        /**
         * Delegating to the test's loader lets referenced classes resolve, while define still
         * makes a second class of an already-loaded name.
         */
        Definer() {
            super(ClassPoolTest.class.getClassLoader());
        }

        Class<?> define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    @Test
    public void toClassDefinesNextToANeighbourOrInANewLoader() throws Exception {
        ClassPool pool = new ClassPool(true);
        // Loading Base gives the pool a neighbour in package sample.pool, so Near is defined in
        // the loader that loaded Base.
        pool.get("sample.pool.Base");
        Class<?> near = pool.makeClass("sample.pool.Near").toClass();
        assertSame(Base.class.getClassLoader(), near.getClassLoader());
        // made.Far has no loaded neighbour, so toClass defines it in a new loader.
        Class<?> far = pool.makeClass("made.Far").toClass();
        assertNotNull(far.getConstructor().newInstance());
        assertNotSame(Base.class.getClassLoader(), far.getClassLoader());
        CtClass sub = pool.makeClass("made.FarSub", pool.get("made.Far"));
        // FarSub's superclass must resolve to the very Class object made.Far got, not to a second
        // copy.
        assertSame(far, sub.toClass().getSuperclass());     // in the same loader as made.Far

        ClassPool two = new ClassPool(true);                // two changed classes of one package
        CtClass account = two.get("sample.pool.Account"), base = two.get("sample.pool.Base");
        account.addField(new CtField(CtClass.intType, "added", account));
        base.addField(new CtField(CtClass.intType, "added", base));
        URL classes = Base.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader, so the changed Account and Base are
        // defined here before this loader could load the original files from the same location.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, null)) {
            two.toClass(account, fresh, null);
            // The second class of the same package in the same loader must also be defined, with
            // its new field present.
            assertNotNull(two.toClass(base, fresh, null).getDeclaredField("added"));
        }
    }

    /**
     * Reads a possibly private field; pass null as o for static fields.
     */
    private static Object get(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A protected nested class with a varargs constructor. */
    protected static class Nested implements java.io.Serializable {
        Nested(String... names) {}
    }

    /** An inner class, with its synthetic field for the outer object. */
    class Inner implements Cloneable, java.io.Serializable {
        /**
         * Referring to ClassPoolTest.this makes the compiler keep the synthetic outer field, which
         * is part of the serialVersionUID input.
         */
        Object outer() {
            return ClassPoolTest.this;
        }
    }

    @Test
    public void serialVersionUidMatchesTheJdk() throws Exception {
        for (Class<?> c : new Class<?>[] {Account.class, Tagged.class, Nested.class, Inner.class}) {
            ClassPool pool = new ClassPool(true);
            CtClass cc = pool.get(c.getName());
            long jdk = ObjectStreamClass.lookup(c).getSerialVersionUID();
            // calculateDefault must reproduce the default value that ObjectStreamClass computes
            // from the loaded class.
            assertEquals(c.getName(), jdk, SerialVersionUID.calculateDefault(cc));
            SerialVersionUID.setSerialVersionUID(cc);
            CtField f = cc.getDeclaredField("serialVersionUID");
            assertEquals(jdk, f.getConstantValue());
            for (int i = 0; i < c.getInterfaces().length; i++)     // in their declared order
                assertEquals(c.getInterfaces()[i].getName(), cc.getInterfaces()[i].getName());
            // Definer loads the rewritten bytes as a separate class of the same name; its
            // serialVersionUID now comes from the added field and must still match.
            Class<?> written = new Definer().define(c.getName(), cc.toBytecode());
            assertEquals(jdk, ObjectStreamClass.lookup(written).getSerialVersionUID());
        }

        ClassPool pool = new ClassPool(true);
        CtClass plain = pool.get("sample.pool.Base");
        SerialVersionUID.setSerialVersionUID(plain);     // not serializable: unchanged
        assertFalse(plain.isModified());
    }
}
