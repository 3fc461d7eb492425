/*
 * Reports a failed creation. The Exception constructor builds its message from a fixed prefix
 * followed by the wrapped exception's toString. The prefix is a Base64 DES ciphertext written into
 * a table at class load and decrypted on first use, through a call site that the nested Linkage
 * cells link lazily and whose target is a handle to decrypt. The static initializer allocates and
 * fills the tables before any constructor can run.
 */
package javassist.tools.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * An exception thrown when creation fails.
 */
public class CannotCreateException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Holds plain strings by index, filled lazily by decrypt; a null entry has not been decrypted
     * yet.
     */
    private static String[] cache;
    private static String[] encoded;
    private static long keyBits;
    private static int prefixIndex = Integer.reverse(0);
    private static long prefixKey = Long.reverse(6407669953184317648L);
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int encodedSize = 33554432 >>> 217 | 33554432 << -217;

    static {
        // Static fields are initialized in textual order first, so cacheSize and encodedSize are
        // already set here; moving this block above them would leave both arrays empty.
        cache = new String[cacheSize];
        encoded = new String[encodedSize];
        initialize();
    }

    /**
     * Constructs a CannotCreateException.
     *
     * @param s the detail message.
     */
    public CannotCreateException(String s) {
        super(s);
    }

    /**
     * Constructs a CannotCreateException.
     *
     * @param e the exception whose description is appended to the message.
     */
    public CannotCreateException(Exception e) {
        // A null e throws NullPointerException from toString. Only e's text goes into the message,
        // because super(String) records no cause.
        super(prefix(prefixIndex, prefixKey) + e.toString());
    }

    /**
     * Looks up the static decrypt method with type (int, long) String, adapts it to the requested
     * type and wraps it in a MutableCallSite. name appears only in the failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CannotCreateException.class, "decrypt", MethodType
                    .fromMethodDescriptorString("(IJ)Ljava/lang/String;", CannotCreateException.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    "javassist/tools/reflect/CannotCreateException" + ":" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String decrypt(int id, long key) {
        try {
            // The key bytes are taken from k big-endian, so k = 0x0102030405060708 gives bs = {1,
            // 2, 3, 4, 5, 6, 7, 8}; DESKeySpec uses those eight bytes as the key.
            long k = key ^ 0x12L ^ 0xf1b121712e9e6526L;
            // Only the first call for an index builds the cipher; later calls return the cached
            // string whatever key they pass.
            if (cache[id] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/tools/reflect/CannotCreateException");
                }

                byte[] bs = new byte[8];
                bs[0] = (byte) (k >>> 56);

                for (int i = 1; i < 8; i++) {
                    bs[i] = (byte) (k << i * 8 >>> 56);
                }

                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)),
                        new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String in the platform default charset. Base64, key
                // or padding failures throw, and rethrow passes them on unchanged.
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
            keyBits = 793617193525393160L;
            long key = keyBits ^ 0xf1b121712e9e6526L;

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
                        encoded[0] = "z0GUYQHg0Ds=";
                        break;
                    case 1:
                        encoded[0] = "fbqE/Ba4puM=";
                        break;
                    case 2:
                        encoded[0] = "4NXbkJEEIIjUn+8YKuCfDKDGpgvEkrvE";
                        break;
                    case 4:
                        encoded[0] = "VSoO7xYDWGWr5j1iyJvlBA==";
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
     * The unchecked cast to the erased type T lets checked throwables escape undeclared; the
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds this call site. It is linked and stored on the first call, and a LinkageError
     * is stored instead when linking fails, so later calls rethrow it from get.
     */
    private static String prefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1172629913", callSiteType()),
                        null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the exact type (int, long) String, or it throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. Reflective lookup failures become matching LinkageErrors
     * so they can be stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CannotCreateException.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };

        return MethodType.methodType(Object.class, params);
    }

    private static MethodType callSiteType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };

        return MethodType.methodType(String.class, params);
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * The cells are used as 0 for the prefix call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored entry wins, and racing threads all continue with it.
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
         * Accepts only a CallSite whose target type equals the requested type, arguments[2].
         * Errors other than those pass through unchanged, while other throwables are wrapped in
         * BootstrapMethodError.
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
         * Converts a reflective failure to the LinkageError of the same kind, or returns a cause
         * that already is one. The new error's cause is the original cause, or the exception
         * itself when it has none.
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
