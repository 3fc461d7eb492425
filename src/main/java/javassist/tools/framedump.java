/*
 * Prints the stack-map frames of one class named on the command line. main checks the argument
 * count, resolves the class through the default javassist ClassPool, prints a heading around the
 * class name and passes the class to FramePrinter. Each message text is stored as a Base64 DES
 * ciphertext, written into a table at class load and decrypted on first use. usage, prefix and
 * suffix each link a call site on their first call through the nested Linkage cells, and the
 * site's target is a handle to decrypt.
 */
package javassist.tools;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.analysis.FramePrinter;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class framedump {
    /**
     * Holds plain strings by table index, filled lazily by decrypt; a null entry means that index
     * has not been decrypted yet.
     */
    private static String[] cache;
    /**
     * Holds Base64 ciphertexts by table index, written by initialize and read by decrypt.
     */
    private static String[] encoded;
    private static long keyBits;
    /**
     * Static field initializers run in textual order before the static block below, so every
     * index, key and size is set before initialize or main reads it.
     */
    private static int expectedArgs = (512 >>> 201 | 512 << ~201 + 1) & ~0;
    private static int usageIndex = Integer.reverse(0);
    private static long usageKey = Long.reverse(-2319690194840335571L);
    private static int argIndex = 0 >>> 107 | 0 << -107;
    private static int prefixIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long prefixKeyA = Long.reverse(2003765447435340589L);
    private static long prefixKeyB = Long.reverse(-4323455642275676160L);
    private static int suffixIndex = (1024 >>> 201 | 1024 << ~201 + 1) & ~0;
    private static long suffixKey = Long.reverse(-2319690194840335571L);
    private static int cacheSize = 196608 >>> 112 | 196608 << ~112 + 1;
    private static int encodedSize = (6144 >>> 171 | 6144 << ~171 + 1) & ~0;

    static {
        // This block must stay after the size fields. If it were placed above them, cacheSize and
        // encodedSize would still be zero, both arrays would be empty, and initialize would fail
        // when writing encoded[0].
        cache = new String[cacheSize];
        encoded = new String[encodedSize];
        initialize();
    }

    private framedump() {
    }

    /**
     * Any argument count other than expectedArgs prints the usage text to standard error and
     * returns normally, without printing frames.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != expectedArgs) {
            System.err.println(usage(usageIndex, usageKey));
            return;
        }

        ClassPool pool = ClassPool.getDefault();
        // ClassPool.get throws NotFoundException when the pool cannot find the named class, and
        // main lets it propagate.
        CtClass clazz = pool.get(args[argIndex]);
        System.out.println(prefix(prefixIndex, prefixKeyA ^ prefixKeyB)
                +
                clazz.getName()
                + suffix(suffixIndex, suffixKey));
        FramePrinter.print(clazz, System.out);
    }

    /**
     * Finds the static decrypt method with type (int, long) String, adapts it to the requested
     * type and wraps it in a MutableCallSite. The name argument appears only in the failure
     * message; any lookup or adaptation exception becomes a RuntimeException naming the class,
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(framedump.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", framedump.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/tools/framedump:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String decrypt(int id, long key) {
        try {
            // The key bytes are taken from k big-endian: bs[0] is the top byte, and each loop pass
            // shifts byte i to the top before taking it. For example, k = 0x0102030405060708 gives
            // bs = {1, 2, 3, 4, 5, 6, 7, 8}.
            long k = key ^ 0x23L ^ 0x9c64a606e1cbac4fL;
            // Only the first call for an index sets up the cipher; later calls return the cached
            // string whatever key they pass.
            if (cache[id] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/tools/framedump");
                }

                byte[] bs = new byte[8];
                bs[0] = (byte) (k >>> 56);

                for (int i = 1; i < 8; i++) {
                    bs[i] = (byte) (k << i * 8 >>> 56);
                }

                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)),
                        new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String in the platform default charset. A bad
                // Base64 entry, a wrong key or a padding error throws, and rethrow passes that
                // throwable on unchanged.
                cache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[id])));
            }

            return cache[id];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Fills the table of encrypted strings.
    private static void initialize() {
        try {
            keyBits = -5416799166847028264L;
            long key = keyBits ^ 0x9c64a606e1cbac4fL;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                bs[i] = (byte) (key << i * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)),
                    new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int l = 0; l < count; l++) {
                switch (l) {
                    case 0:
                        encoded[0] = "u14jCkO/qlUjI3WqcoBOqN7UmmZ1xQzeKxIPiR5GB9DFBF95tGaWbHA+pdt6iY8sPSgXY9/clyWUjaDZOC7XoSookedKFQ+f";
                        encoded[1] = "UaoMGNXPc/B/GVFz2LG95Q==";
                        encoded[2] = "8ysAqfQMJ/Q=";
                        break;
                    case 1:
                        encoded[0] = "u14jCkO/qlUjI3WqcoBOqN7UmmZ1xQzeKxIPiR5GB9DFBF95tGaWbHA+pdt6iY8sPSgXY9/clyWUjaDZOC7XoTOuGHlroLng";
                        encoded[1] = "UaoMGNXPc/Ae1n7V6r74mVgqH5V8ve7m";
                        encoded[2] = "OtqDyDTWfsY=";
                        break;
                    case 2:
                        encoded[0] = "zFho/HWNSRHs6jczbpEZ+g==";
                        break;
                    case 4:
                        encoded[0] = "lA2mPUQYc5AttVpqcV4I9A==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to the erased type T lets a checked throwable escape without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(t), so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds this method's call site. The first call links it through bootstrapHandle and
     * stores it; a LinkageError is stored instead of a site, so every later call rethrows that
     * same error from get without retrying.
     */
    private static String usage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1987666673", callSiteType()),
                        null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the exact type (int, long) String, which the parameters and the
            // String cast supply; any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 1 caches one bootstrap handle, shared by all three call sites. A reflective lookup
     * failure is turned into the matching LinkageError, so it is stored and rethrown like other
     * link failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(framedump.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's parameters and Object return exactly, or findStatic fails and the
     * failure becomes NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };

        return MethodType.methodType(Object.class, params);
    }

    private static MethodType callSiteType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };

        return MethodType.methodType(String.class, params);
    }

    private static String prefix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-900496239", callSiteType()),
                        null);
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static String suffix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "860482975", callSiteType()),
                        null);
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * The cells are used as 0 for usage, 1 for the bootstrap handle, 2 for prefix and 3 for
         * suffix; the array length must cover the highest index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever entry is stored first, so threads that race to link the
         * same cell all continue with the winner's result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2], the requested type. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError, which callers can store as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps each reflective failure to the LinkageError of the same kind, with
         * IncompatibleClassChangeError for any other kind. A cause that is already a LinkageError
         * is returned as it is; otherwise the new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                out = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                out = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                out = new NoSuchFieldError(error.getMessage());
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
