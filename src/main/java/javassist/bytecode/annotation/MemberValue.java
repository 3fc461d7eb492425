/*
 * Common base for annotation member values. Each one keeps the ConstPool it reads from and a
 * one-character tag, and subclasses supply reflective evaluation, type loading, writing and
 * visitor dispatch. The shared loadClass turns a type name into a Class through Class.forName,
 * first rewriting names that contain array markers with convertFromArray. The marker and prefix
 * strings convertFromArray needs come from decryptName, reached through call sites that the nested
 * Linkage class links once and caches per slot.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

/**
 * The <code>member_value</code> structure.
 */
public abstract class MemberValue {
    /**
     * Subclasses read and add pool entries through cp. The tag is set once by the subclass
     * constructor, for example 'e' for enum constants.
     */
    ConstPool cp;
    char tag;

    MemberValue(char t, ConstPool cp) {
        this.cp = cp;
        this.tag = t;
    }

    /**
     * Obtains the evaluated value of this member.
     * For example, if the member type is <code>short</code>,
     * the return type must be <code>java.lang.Short</code>.
     *
     * @param cl     ClassLoader for loading the annotation type.
     * @param cp     ClassPool for obtaining referenced classes
     * @param m      the method declaring the annotation.
     * @return the value
     * @exception ClassNotFoundException
     */
    abstract Object getValue(ClassLoader cl, ClassPool cp, Method m)
            throws ClassNotFoundException;

    /**
     * Obtains the <code>Class</code> object representing
     * <code>getType()</code>. For example, if the type is boolean,
     * then <code>boolean.class</code> is returned.
     */
    abstract Class<?> getType(ClassLoader cl) throws ClassNotFoundException;

    static Class<?> loadClass(ClassLoader cl, String classname)
        throws ClassNotFoundException, NoSuchClassError
    {
        try {
            // Whether Class.forName runs static initializers depends on initializeClass being
            // non-zero. If cl is null, forName uses the bootstrap class loader.
            return Class.forName(convertFromArray(classname),
                                 initializeClass != 0, cl);
        } catch (LinkageError e) {
            // Any LinkageError while loading is rethrown as NoSuchClassError carrying the original
            // name, not the converted one, plus the error.
            throw new NoSuchClassError(classname, e);
        }
    }

    // Turns an array type name into the form accepted by Class.forName.
    private static String convertFromArray(String classname) {
        // Looks up the first marker; names without one skip all rewriting and are returned
        // unchanged.
        int index = classname.indexOf(firstArrayMarker(markerIndex, markerKey));
        if (index != notFound) {
            // The text before the first marker is the element type, turned into a descriptor by
            // Descriptor.of.
            String baseName = classname.substring(baseNameStart, index);
            StringBuffer descriptor = new StringBuffer(Descriptor.of(baseName));
            // Each marker found adds one prefix at insertAt, so a name with three markers gets
            // three prefixes. The search resumes markerStep characters past the last hit and ends
            // when indexOf returns noMoreMarkers.
            while (index != noMoreMarkers) {
                descriptor.insert(insertAt, arrayPrefix(prefixIndex, prefixKeyA ^ prefixKeyB));
                index = classname.indexOf(nextArrayMarker(nextMarkerIndex, nextMarkerKey), index + markerStep);
            }

            // Every replaceFrom character in the finished descriptor becomes replaceTo, including
            // those inside the element type part.
            return descriptor.toString().replace((char) replaceFrom,
                    (char) replaceTo);
        } else
            return classname;
    }

    /**
     * Writes the value.
     */
    public abstract void write(AnnotationsWriter writer) throws IOException;

    /**
     * Accepts a visitor.
     */
    public abstract void accept(MemberValueVisitor visitor);
    /**
     * Bootstrap method for the string call sites. It looks up this class's decryptName as (int,
     * long) String, adapts it to the requested type and wraps it in a MutableCallSite. The name
     * appears only in the failure message.
     */
    private static Object _1297597602(java.lang.invoke.MethodHandles.Lookup lookup, String name,
            java.lang.invoke.MethodType type) {
        try {
            java.lang.invoke.MethodType realType = java.lang.invoke.MethodType.fromMethodDescriptorString(
                    "(IJ)Ljava/lang/String;",
                    MemberValue.class.getClassLoader());
            java.lang.invoke.MethodHandle handle = lookup.findStatic(MemberValue.class, "decryptName", realType);
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/annotation/MemberValue" + ":" + name + ":" + type.toString(), e);
        }
    }
    // Decrypts and caches the string at index, using a DES key derived from seed.
    private static String decryptName(int index, long seed) {
        // Any failure, including checked crypto exceptions, leaves through rethrow unchanged.
        try {
            // The seed is XORed with this class's own constants, which differ from the enum member
            // value class's, so keys are not interchangeable between them.
            seed = seed ^ 0x3eL ^ 0x5d428c43295f9840L;
            // Each slot is decrypted once on success and then served from decryptedNames.
            if (decryptedNames[index] == null) {
                String raw = "javassist/bytecode/annotation/MemberValue";
                javax.crypto.Cipher cipher = null;
                javax.crypto.SecretKeyFactory factory = null;
                 try {
                    cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException(raw);
                }
                
                // Convert long to 8 bytes (big-endian)
                byte[] keyBytes = new byte[8];
                // Key bytes are taken most significant first: i = 0 shifts by 56 and i = 7 by 0.
                for (int i = 0; i < 8; i++) {
                    keyBytes[i] = (byte) (seed >>> (56 - 8 * i));
                }
                
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // The text is Base64-decoded before decryption, and the plaintext uses the
                // platform default charset.
                decryptedNames[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedNames[index])));
            }
            return decryptedNames[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Both caches are indexed with the same index, so an index beyond either length fails inside
     * decryptName.
     */
    private static int decryptedCount = 768 >>> 104 | 768 << -104;
    private static int encryptedCount = (96 >>> 101 | 96 << ~101 + 1) & ~0;
    private static String[] decryptedNames = new String[decryptedCount];
    private static String[] encryptedNames = new String[encryptedCount];
    private static long desKeyBase;
    
    static {
        // Must follow the array fields, since static initializers run in textual order and
        // initEncryptedNames fills encryptedNames.
        initEncryptedNames();
    }
    
    private static void initEncryptedNames() {
        try {
            desKeyBase = -3886954135051775427L;
            long seed = desKeyBase ^ 0x5d428c43295f9840L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("DES");
            
            // Convert long to 8 bytes (big-endian)
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (seed >>> (56 - 8 * i));
            }
            
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            
            // The loop runs once with i equal to 0, so only the first case stores ciphertexts, in
            // slots 0 to 2.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedNames[0] = "S6L9ZPBOK4U=";
                        encryptedNames[1] = "UCDLtHPdIFE=";
                        encryptedNames[2] = "S6L9ZPBOK4U=";
                        break;
                    case 1:
                        encryptedNames[0] = "JvY/V5nRyEE=";
                        encryptedNames[1] = "aVrtBxfd7Ew=";
                        encryptedNames[2] = "RkpymLHoVd8=";
                        break;
                    case 2:
                        encryptedNames[0] = "CAra8rbPxeCXIRFKtGOiMZyCgbqznoD6";
                        break;
                    case 4:
                        encryptedNames[0] = "4LlKTLIBlb4=";
                        break;
                }
            }
        } catch (Throwable t) {
            // A failure here aborts class initialization.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast rethrows any throwable unchecked. The return type lets callers write
        // throw rethrow(t).
        throw (T) thrown;
    }

    // Resolves an encrypted string through a lazily linked call site.
    private static String firstArrayMarker(int index, long key) {
        // Slot 0 caches this call site or its linking error. Later calls reuse it without
        // relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1234508222", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast and the int and long arguments give invokeExact the exact (int,
            // long) String type that site verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle for all three string call sites. Reflective failures are
     * converted by Linkage.failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MemberValue.class, "_1297597602", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the signature of _1297597602, as findStatic requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each string call site's target must have exactly this type.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows the same linking pattern through slot 2, used once for each marker search after the
     * first.
     */
    private static String nextArrayMarker(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "488061687", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 3 and is called once per marker found, though only the first call links.
     */
    private static String arrayPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "767070722", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    

/**
 * Cached linking results with four slots: 0, 2 and 3 for string call sites and 1 for the bootstrap
 * handle.
 */
private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    static Linkage keep(int site, Object value, LinkageError error) {
        // Only an empty slot is written, so the first stored result wins a race and all callers
        // return it.
        cells.compareAndSet(site, null, new Linkage(value, error));
        return cells.get(site);
    }
    Object get() {
        // A stored failure is rethrown on each get, without retrying.
        if (error != null) {
            throw error;
        }
        return value;
    }
    /**
     * args[2] is the requested MethodType; the bootstrap result must be a CallSite whose target
     * has exactly that type.
     */
    static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
        try {
            Object site = bsm.invokeWithArguments(args);
            if (!(site instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return site;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }
    /**
     * Requires at least two parameters with Lookup first. The result is converted through an
     * identity handle for the class in args[2].
     */
    static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
        java.lang.invoke.MethodHandle target;
        try {
            if (bsm.type().parameterCount() < 2) {
                throw new java.lang.BootstrapMethodError();
            }
            if (bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new java.lang.BootstrapMethodError();
            }
            target = java.lang.invoke.MethodHandles.identity((Class) args[2]);
            return target.invoke(bsm.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }
    /**
     * An existing LinkageError cause is returned directly; otherwise the exception kind selects
     * the matching error, with IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError result;
        result = new java.lang.IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            result = new java.lang.IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(e.getMessage());
        }
        // The cause is the original cause if present, else the exception itself.
        result.initCause(e.getCause() == null ? e : e.getCause());
        return result;
    }
    /**
     * Rethrows unchecked so exceptions from the invoked target reach the caller unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
    }
}
    

    /**
     * loadClass compares this with zero to decide whether Class.forName initializes the class.
     */
    private static int initializeClass = (262144 >>> 50 | 262144 << -50) & ~0;

    /**
     * This index and markerKey are passed to firstArrayMarker.
     */
    private static int markerIndex = 0 >>> 0 | 0 << -0;

    private static long markerKey = Long.reverse(-4590575088289222573L);

    /**
     * convertFromArray compares this with the first indexOf result to decide whether any rewriting
     * happens.
     */
    private static int notFound = Integer.reverse(-1);

    private static int baseNameStart = Integer.reverse(0);

    /**
     * The marker loop stops when indexOf returns this value.
     */
    private static int noMoreMarkers = (-1 >>> 153 | -1 << ~153 + 1) & ~0;

    private static int insertAt = 0 >>> 137 | 0 << ~137 + 1;

    /**
     * This index, with prefixKeyA XOR prefixKeyB as key, selects the prefix string inserted for
     * each marker.
     */
    private static int prefixIndex = 536870912 >>> 189 | 536870912 << -189;

    private static long prefixKeyA = Long.reverse(-4878805464440934317L);

    private static long prefixKeyB = Long.reverse(8935141660703064064L);

    /**
     * This index and nextMarkerKey are passed to nextArrayMarker for each search after the first.
     */
    private static int nextMarkerIndex = 8192 >>> 204 | 8192 << -204;

    private static long nextMarkerKey = Long.reverse(-4590575088289222573L);

    /**
     * The offset added to the last match position before searching again.
     */
    private static int markerStep = (4194304 >>> 150 | 4194304 << ~150 + 1) & ~0;

    /**
     * The character codes swapped across the whole descriptor at the end of convertFromArray.
     */
    private static int replaceFrom = 1577058304 >>> 121 | 1577058304 << -121;

    private static int replaceTo = Integer.reverse(1946157056);
}
