/*
 * Attaches through JDI to another JVM and redefines classes in it from caller-supplied class file
 * bytes. The constructor attaches with a connector and fills its connection arguments, then
 * creates a method-entry request filtered to the Trigger class. Each reload maps class names to
 * loaded reference types, then runs reload2. reload2 starts a daemon thread, enables the request
 * and calls into Trigger, so that the daemon receives the entry event, redefines the classes and
 * resumes the caller. Connector names, argument keys and error texts come from lookupString
 * methods, which link a call site to a method that decrypts a stored string once and caches it.
 */
package javassist.util;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** A class for replacing a class definition with a new one.
 *
 * <p>This class utilizes the HotSwap function of JPDA
 * (Java Platform Debugger Architecture), which enables
 * another JVM to modify a class definition at runtime.
 * The new one is specified by a class file.
 * It must have the same name as the replacing one.
 */
public class HotSwapper {
    /**
     * Connection to the attached JVM, set once by the constructor and used by every reload, lookup
     * and event wait.
     */
    private VirtualMachine jvm = null;
    /**
     * Method-entry request on Trigger; it stays disabled except while reload2 is running a swap.
     */
    private MethodEntryRequest request = null;
    /**
     * Shared between the reloading thread and the daemon: reload2 sets it, and hotswap clears it
     * only after redefineClasses returns. A non-null value after the swap therefore means the
     * classes were not installed.
     */
    private Map<ReferenceType, byte[]> newClassFiles = null;
    /**
     * Its call into doSwap fires the method-entry event, and it is the lock that allows only one
     * swap at a time.
     */
    private Trigger trigger = new Trigger();

    /**
     * Creates a <code>HotSwapper</code> for connecting to the JVM with the
     * specified port.
     *
     * @param port  The port number.
     */
    public HotSwapper(int port) throws IOException, IllegalConnectorArgumentsException {
        // The port is passed on as its decimal text, so 8000 becomes "8000".
        this(Integer.toString(port));
    }

    /**
     * Creates a <code>HotSwapper</code> for connecting to the JVM with the
     * specified port.
     *
     * @param port  The port number.
     */
    public HotSwapper(String port) throws IOException, IllegalConnectorArgumentsException {
        AttachingConnector connector;
        // The connector is chosen by a name held in string slot 0; site0Int evaluates to 0.
        connector = (AttachingConnector) findConnector(lookupString0(site0Int, site0Long));
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        // Fills two entries of the connector's default arguments: the key from slot 2 gets the
        // string in slot 1, and the key from slot 3 gets the caller's port text.
        arguments.get(lookupString2(site2Int, site2Long))
            .setValue(lookupString1(site1Int, site1LongA ^ site1LongB));
        arguments.get(lookupString3(site3IntA & site3IntB, site3Long))
            .setValue(port);

        // Attaching happens inside the constructor, so a connection failure surfaces here as an
        // IOException or an IllegalConnectorArgumentsException.
        jvm = connector.attach(arguments);
        EventRequestManager manager = jvm.eventRequestManager();
        // A newly created JDI request starts out disabled, so no event arrives until reload2
        // enables it.
        request = methodEntryRequests(manager, TRIGGER_NAME);
    }

    private static final String HOST_NAME = "localhost";
    private static final String TRIGGER_NAME;
    static {
        // Stored as the fully qualified class name because addClassFilter matches requests by
        // class-name pattern.
        TRIGGER_NAME = Trigger.class.getName();
    }

    /**
     * Scans every connector known to the bootstrap virtual machine manager and returns the first
     * one whose name matches exactly. If none matches, it throws an IOException whose message ends
     * with the requested name.
     */
    private Connector findConnector(String connector) throws IOException {
        List<Connector> connectors = Bootstrap.virtualMachineManager().allConnectors();
        for (Connector con: connectors) {
            if (con.name().equals(connector)) {
                return con;
            }
        }

        throw new IOException(lookupString4(site4Int, site4LongA ^ site4LongB) + connector);
    }

    private static MethodEntryRequest methodEntryRequests(EventRequestManager manager,
        String classpattern) {

        MethodEntryRequest mereq = manager.createMethodEntryRequest();
        mereq.addClassFilter(classpattern);
        // The suspend policy decides which threads stop when the event fires, and the daemon
        // resumes them through the event set.
        mereq.setSuspendPolicy(suspendPolicy);
        return mereq;
    }

    private void deleteEventRequest(EventRequestManager manager,
        MethodEntryRequest request) {
      manager.deleteEventRequest(request);
    }

    /**
     * Reloads a class.
     *
     * <p>If the parameter <code>className</code> is "Foo" and
     * the parameter <code>classFile</code> represents the array of bytes:
     *
     * <pre>
     *     public class Foo { // version 2
     *         public int k() { return 5; }
     *     }
     * </pre>
     *
     * <p>where an original Foo class is:
     *
     * <pre>
     *     public class Foo { // version 1
     *         public int k() { return 3; }
     *     }
     * </pre>
     *
     * <p>then the definition of the Foo class held by
     * the JVM is modified to the version 2.
     * The <code>k()</code> method in the <code>Foo</code> class
     * returns 5 from now on.
     *
     * @param className     the fully-qualified name of the class.
     * @param classFile     a class file image.
     */
    public void reload(String className, byte[] classFile) {
        // Throws a RuntimeException before anything is swapped if the target JVM has not loaded
        // the class.
        ReferenceType classtype = toRefType(className);
        Map<ReferenceType, byte[]> map = new HashMap<>();
        map.put(classtype, classFile);
        // The class name becomes the suffix of the failure message if the swap does not take
        // effect.
        reload2(map, className);
    }

    /**
     * Reloads a class.
     *
     * @param classFiles    pairs of a class name and a class image.
     */
    public void reload(Map<String, byte[]> classFiles) {
        Map<ReferenceType, byte[]> map = new HashMap<>();
        // Ends up holding the last key iterated and is used only in the failure message. An empty
        // map leaves it null, so the method then returns without swapping or throwing.
        String className = null;
        for (Map.Entry<String, byte[]> e : classFiles.entrySet()) {
            className = e.getKey();
            map.put(toRefType(className), e.getValue());
        }

        if (className != null)
            reload2(map, className + lookupString5(site5Int, site5LongA ^ site5LongB));
    }

    /**
     * If several loaders have loaded classes with this name, the first element of the returned
     * list is used, since firstIndex is 0.
     */
    private ReferenceType toRefType(String className) {
        List<ReferenceType> list = jvm.classesByName(className);
        if (list == null || list.isEmpty())
            throw new RuntimeException(lookupString6(site6Int, site6LongA ^ site6LongB) + className);

        return list.get(firstIndex);
    }

    /**
     * Holding the trigger lock keeps concurrent reloads from overwriting newClassFiles. The daemon
     * starts before the request is enabled so that it is already waiting when the event fires. The
     * request is disabled afterwards so that later calls into Trigger do not stop the thread.
     */
    private void reload2(Map<ReferenceType, byte[]> map, String msg) {
        synchronized (trigger) {
            startDaemon();

            newClassFiles = map;
            request.enable();
            trigger.doSwap();
            request.disable();
            // Any failure inside the daemon is swallowed there, so this null check is the only way
            // the caller learns that redefinition did not happen.
            Map<ReferenceType, byte[]> ncf = newClassFiles;
            if (ncf != null) {
                newClassFiles = null;

                /* The new class files have not been installed.
                 */
                throw new RuntimeException(lookupString7(site7Int, site7Long) + msg);
            }
        }
    }

    private void startDaemon() {
        // A new thread is created for each swap and handles exactly one event set before it ends.
        new Thread() {
            public void run() {
                try {
                    // the event stopped the thread in doSwap: resume it after the swap.
                    EventSet events = waitEvent();
                    try {
                        hotswap();
                    }
                    finally {
                        // The resume sits in finally so that the thread stopped in doSwap is
                        // released even when redefineClasses throws. Without it that thread would
                        // stay suspended.
                        events.resume();
                    }
                }
                catch (Exception e) {}
            }
        }.start();
    }

    /**
     * Blocks until the target JVM queues an event set.
     */
    EventSet waitEvent() throws InterruptedException {
        EventQueue queue = jvm.eventQueue();
        return queue.remove();
    }

    void hotswap() {
        Map<ReferenceType, byte[]> map = newClassFiles;
        // newClassFiles is cleared only after redefineClasses returns normally. If redefinition
        // throws, the map stays set and reload2 reports the failure.
        jvm.redefineClasses(map);
        newClassFiles = null;
    }

    /**
     * Bootstrap for the string call sites. Whatever name it is given, it binds the static
     * _437485905 with type (int, long) String, adapts it to the requested type and wraps it in a
     * MutableCallSite. The name appears only in the error message.
     */
    private static Object _796703983(MethodHandles.Lookup jls, String name, MethodType ty) {
        try {
            MutableCallSite mcs = new MutableCallSite(jls.findStatic(HotSwapper.class, "_437485905", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", HotSwapper.class.getClassLoader())).asType(ty));
            return mcs;
        } catch (Exception ex) {
            throw new RuntimeException("javassist/util/HotSwapper" + ":" + name + ":" + ty.toString(), ex);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _437485905(int index, long key) {
        try {
            Cipher cipher;
            SecretKeyFactory sf;
            // The caller's long is combined by XOR with fixed constants before it is used as key
            // material.
            key ^= 0x7bL ^ 0xa384a3fdf21ea941L;

            // Each slot is decrypted only on its first request; later calls return the cached
            // String.
            if (decryptedStrings[index] == null) {
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    sf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/util/HotSwapper");
                }
                byte[] keyAsBytes = new byte[8];
                // Splits the long into eight bytes, most significant first: byte i is bits 63-8i
                // down to 56-8i, which is the 8-byte key length that DESKeySpec requires.
                keyAsBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyAsBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyAsBytes);
                SecretKey key2 = sf.generateSecret(keySpec);

                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                // Mode 2 is Cipher.DECRYPT_MODE, and the slot's Base64 text is decoded before the
                // final decryption step.
                cipher.init(2, key2, iv);
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // Passes on any failure, checked or not, without wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * Runs from the class's static initializer to fill encryptedStrings with the Base64 text for
     * slots 0 to 7.
     */
    private static void initEncryptedStrings() {
        try {
            Cipher cipher;
            SecretKeyFactory sf;

            long keyAsLong = desKeyBits;
            long key = keyAsLong ^ 0xa384a3fdf21ea941L;

            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            sf = SecretKeyFactory.getInstance("DES");
            byte[] keyAsBytes = new byte[8];
            keyAsBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyAsBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyAsBytes);
            SecretKey key2 = sf.generateSecret(keySpec);

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, key2, iv);
            // With the bound i2 < 1, the loop body runs once, with i2 = 0.
            for (int i2 = 0; i2 < 1; i2++) {
                switch (i2) {
                    case 0:
                        encryptedStrings[0] = "9szDhUDcim+ndKv+FK8kFCfe9keEeNimpkrmrrmeqzQ=";
                        encryptedStrings[1] = "wDtuALKzq6GPTibBDw84pQ==";
                        encryptedStrings[2] = "OhtI27zt5qt9m5BgHi/7BA==";
                        encryptedStrings[3] = "kHfkbC7m6BQ=";
                        encryptedStrings[4] = "kKzNAM3RAltM+1cc6lzwtw==";
                        encryptedStrings[5] = "hV28+Vbd+2I=";
                        encryptedStrings[6] = "L86RWiXcZKXAv1iWEgg7Rw==";
                        encryptedStrings[7] = "S6WkwQM2vfL/6Ntl8lspbLe9UHSyerrE";
                        break;
                    case 1:
                        encryptedStrings[0] = "9szDhUDcim+ndKv+FK8kFCfe9keEeNim3Gds5PWsiTg=";
                        encryptedStrings[1] = "wDtuALKzq6F8e3v/wenp6g==";
                        encryptedStrings[2] = "OhtI27zt5qsA4wtNcmLUOg==";
                        encryptedStrings[3] = "s5pL7lIUYWLYZuUCEQ1row==";
                        encryptedStrings[4] = "kKzNAM3RAltQVBT4fbv8pA==";
                        encryptedStrings[5] = "6kVH897TgucMgcFyAKEdNA==";
                        encryptedStrings[6] = "L86RWiXcZKUn23DgjTMT9tWLYHlufgG5";
                        encryptedStrings[7] = "S6WkwQM2vfL/6Ntl8lspbAeEjcmw6MKp";
                        break;
                    case 2:
                        encryptedStrings[0] = "L2eWlYXZGtnQWUryF4ZOuevwYYd8vd+a";
                        break;
                    case 4:
                        encryptedStrings[0] = "+D3V/rDSRWWKxyjy9K+XOA==";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links a call site once through bootstrapHandle and stores it in cell 0 (a linkage failure is
     * stored instead), then invokes its target with (index, key). lookupString1 to lookupString7
     * follow the same pattern with cells 2 to 8.
     */
    private static String lookupString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1086841466", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type; Linkage.site has already
            // checked that the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to _796703983, or the LinkageError from finding it, so a failed
     * lookup is not retried and its error is rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HotSwapper.class, "_796703983", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into the matching LinkageError so that it can be
                // stored in a cell.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType lookupType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String lookupString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1819856107", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String lookupString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1044037039", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String lookupString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1645999842", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String lookupString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "361489932", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String lookupString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-655072985", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String lookupString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1733576427", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String lookupString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1407943461", lookupType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites, holding either the linked value or the linkage failure.
    private static final class Linkage {
        /**
         * Nine cells: index 1 holds the bootstrap handle, and indices 0 and 2 to 8 hold the call
         * sites for lookupString0 to lookupString7.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            // compareAndSet keeps the first stored result. A thread that loses a race gets the
            // winner's value back from cells.get instead of its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every use rather than linking again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, because callers pass the lookup, the
                // name and the type in that order. The check rejects a call site whose target type
                // differs.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable a) {
                throw new BootstrapMethodError(a);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable a) {
                throw new BootstrapMethodError(a);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // If the reflective exception wraps a LinkageError, that error is returned as is.
            // Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
            // to the matching Error subclass, and any other cause becomes
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError out = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                out = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                out = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                out = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            // The cause is the wrapped cause if there is one, and otherwise the reflective
            // exception itself.
            out.initCause(cause.getCause() == null ? cause : cause.getCause());
            return out;
        }

        // Throws any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Each siteNInt works out to N: for example site3IntA rotates 805306368 right by 28 places,
     * giving 3, and ANDing with -1 keeps it 3. So lookupStringN always reads slot N.
     */
    private static int site0Int = Integer.reverse(0);
    private static long site0Long = Long.reverse(-1149998838938241980L);
    private static int site2Int = Integer.reverse(Integer.MIN_VALUE);
    private static long site2Long = Long.reverse(-1149998838938241980L);
    private static int site1Int = Integer.reverse(1073741824);
    private static long site1LongA = Long.reverse(3317571991413290052L);
    private static long site1LongB = Long.reverse(-2449958197289549824L);
    private static int site3IntA = 805306368 >>> 156 | 805306368 << -156;
    private static int site3IntB = Integer.reverse(-1);
    private static long site3Long = Long.reverse(-1149998838938241980L);
    private static int site4Int = (67108864 >>> 152 | 67108864 << -152) & ~0;
    private static long site4LongA = Long.reverse(3317571991413290052L);
    private static long site4LongB = Long.reverse(-2449958197289549824L);
    /**
     * Integer.reverse moves the sign bit to bit 0, so this value is 1.
     */
    private static int suspendPolicy = Integer.reverse(Integer.MIN_VALUE);
    private static int site5Int = 1310720 >>> 50 | 1310720 << ~50 + 1;
    private static long site5LongA = Long.reverse(3317571991413290052L);
    private static long site5LongB = Long.reverse(-2449958197289549824L);
    private static int site6Int = Integer.reverse(1610612736);
    private static long site6LongA = Long.reverse(3317571991413290052L);
    private static long site6LongB = Long.reverse(-2449958197289549824L);
    /**
     * Integer.reverse(0) is 0, so toRefType takes the first class in the list.
     */
    private static int firstIndex = Integer.reverse(0);
    private static int site7Int = (7168 >>> 202 | 7168 << ~202 + 1) & ~0;
    private static long site7Long = Long.reverse(-1149998838938241980L);
    /**
     * 268435456 is bit 28, and reversing it gives 8, one cell per string slot.
     */
    private static int decryptedCount = Integer.reverse(268435456);
    /**
     * Rotating 256 right by 37, which is 5 places, gives 8; this matches the slots 0 to 7 filled
     * by initEncryptedStrings.
     */
    private static int encryptedCount = (256 >>> 37 | 256 << -37) & ~0;
    private static long desKeyBits = 2463080887429255284L;
    /**
     * Both arrays are declared above the static block below, so they exist before
     * initEncryptedStrings writes to encryptedStrings. Moving that block higher would cause a
     * NullPointerException during class initialization.
     */
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    static {
        initEncryptedStrings();
    }

}
