/*
 * Represents a constant-pool method-reference entry whose storage, stream reading and copying
 * logic come from MemberrefInfo; this class supplies the tag number, the tag name and how a copy
 * is registered in a destination pool. getTagName obtains its string through linkedCall, which
 * links a MutableCallSite to decryptString once and caches it in the nested Linkage cells. The
 * static initializer must fill encryptedStrings before the first getTagName call.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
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

class MethodrefInfo extends MemberrefInfo {
    static final int tag = 10;

    /**
     * Per-index result cache; a null slot means decryptString has not yet produced that string.
     */
    private static String[] decryptedCache;

    /**
     * Base64 ciphertexts set by initStrings and read by decryptString.
     */
    private static String[] encryptedStrings;

    private static long encryptionKey;

    /**
     * The value getTag reports for this entry kind.
     */
    private static int classTag = 335544320 >>> 121 | 335544320 << -121;

    private static int zero = Integer.reverse(0);

    private static int allOnes = Integer.reverse(-1);

    private static long siteSeed = Long.reverse(7026207833895826936L);

    private static int decryptedCacheSize = 2 >>> 97 | 2 << ~97 + 1;

    private static int encryptedStringsSize = 4 >>> 130 | 4 << -130;

    static {
        // Runs after the field initializers, so the size fields already hold their values when the
        // arrays are created.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initStrings();
    }

    public MethodrefInfo(int cindex, int ntindex, int thisIndex) {
        // Index storage is handled by MemberrefInfo.
        super(cindex, ntindex, thisIndex);
    }

    public MethodrefInfo(DataInputStream in, int thisIndex) throws IOException {
        // Reads the entry from the stream via MemberrefInfo.
        super(in, thisIndex);
    }

    @Override
    public int getTag() {
        return classTag;
    }

    @Override
    public String getTagName() {
        // Only the first call links the call site and decrypts; later calls return the string
        // cached in decryptedCache.
        return linkedCall(zero & allOnes, siteSeed);
    }

    @Override
    protected int copy2(ConstPool dest, int cindex, int ntindex) {
        // Returns the index that addMethodrefInfo gives the entry in dest, built from the passed
        // class and name-and-type indices.
        return dest.addMethodrefInfo(cindex, ntindex);
    }

    // Bootstrap method, resolved by name in linkedHandle()
    private static Object _765577311(MethodHandles.Lookup caller, String method, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(MethodrefInfo.class, 
                        "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodrefInfo.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/MethodrefInfo" + ":" + method + ":" + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String decryptString(int index, long keyBytes) {
        try {
            SecretKeyFactory keyFactory;
            long key;
            keyBytes ^= (long)39 ^ 0x3123457f304ca94fL;
            if (decryptedCache[index] == null) {
                Cipher cipher = null;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/MethodrefInfo");
                }
                key = keyBytes;
                byte[] keyArr = new byte[8];
                keyArr[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++) {
                    // Left shift by i*8 discards the higher bytes and >>> 56 keeps byte i counted
                    // from the top.
                    keyArr[i] = (byte)(key << i * 8 >>> 56);
                }
                cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));
                decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedCache[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * limit is 1, so the loop body runs once with i = 0 and only case 0 assigns
     * encryptedStrings[0]; an exception here aborts class initialization.
     */
    private static void initStrings() {
        try {
            encryptionKey = 2282962817346191777L;
            long key = encryptionKey ^ 0x3123457f304ca94fL;
            Cipher cipher = null;
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int limit = 1;
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 1:
                        encryptedStrings[0] = "KI0dERf3vdQcxmZc7/wIeA==";
                        break;
                    case 4:
                        encryptedStrings[0] = "9x2r9cprp+uZ8Ty0rJYzCw==";
                        break;
                    case 0:
                        encryptedStrings[0] = "vjwATIdIC88=";
                        break;
                    case 2:
                        encryptedStrings[0] = "7fSmXnxvzAg=";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Erasure lets checked throwables escape without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the linked call site or the linking error, reused on every call; invokeExact
     * demands exactly (int, long) String.
     */
    private static String linkedCall(int op, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                linkage = Linkage.keep(0, Linkage.site(linkedHandle(), MethodHandles.lookup(), "2078015023", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(op, seed);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle linkedHandle() {
        // Cell 1 holds the bootstrap handle, or a LinkageError mapped by failure.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodrefInfo.class, "_765577311", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] slots = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, slots);
    }

    private static MethodType callSiteType() {
        Class<?>[] slots = { int.class, long.class };
        return MethodType.methodType(String.class, slots);
    }

    private static final class Linkage {
        /**
         * Two cells: 0 for the call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored in a cell survives; every caller returns that one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Verifies the bootstrap returned a CallSite whose target type equals the requested type,
         * else wraps the problem in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Keeps a LinkageError cause; otherwise maps access, method and field lookup failures to
         * matching errors, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError)error.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                mapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                mapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                mapped = new NoSuchFieldError(error.getMessage());
            mapped.initCause((error.getCause() == null) ? error : error.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
