/*
 * Models a float constant-pool entry. It is built from a value or read with readFloat, written
 * back as a tag byte followed by the four big-endian bytes from writeFloat, and copied by adding
 * the same value to another pool. Both the tag it reports and the tag byte it writes come from bit
 * rotations in the static initializer. The text printed before the value comes from a
 * MutableCallSite that is linked on first use and decrypts and caches one stored string. Linkage
 * cells keep the resolved bootstrap handle and call site, or their error. The static initializer
 * must fill encoded before print can run.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class FloatInfo extends ConstInfo {

    /**
     * Class-file tag for floats; the static block computes tagValue and binaryTag to the same 4.
     */
    static final int tag = 4;

    private static int tagValue;

    private static int binaryTag;

    /**
     * Cached plain text, one slot, null until print first needs it.
     */
    private static String[] decoded;

    /**
     * Base64 ciphertext, set by initEncoded during class initialization.
     */
    private static String[] encoded;

    private static long keySeed;

    float value;

    public FloatInfo(float f, int index) {
        super(index);
        value = f;
    }

    public FloatInfo(DataInputStream in, int index) throws IOException {
        super(index);
        value = in.readFloat();
    }

    @Override
    public int hashCode() {
        // floatToIntBits maps every NaN to one bit pattern; for example 1.0f hashes to 0x3f800000.
        return Float.floatToIntBits(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Integer.reverse(MIN_VALUE) is 1 and Integer.reverse(0) is 0, so this yields true exactly
        // when obj is a FloatInfo whose value == this value; under float ==, NaN never matches.
        return obj instanceof FloatInfo && (((FloatInfo) obj).value) == value ? (Integer.reverse(Integer.MIN_VALUE) & 1) != 0
                : (Integer.reverse(0) & 1) != 0;
    }

    @Override
    public int getTag() {
        return tagValue;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> map) {
        // Only the float is needed, so src and map are not read.
        return dest.addFloatInfo(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the computed tag byte first, then the float, giving five bytes in all.
        out.writeByte(binaryTag);
        out.writeFloat(value);
    }

    @Override
    public void print(PrintWriter out) {
        // The decrypted prefix and the value share one line; println ends it after the value.
        out.print(lookupSite(0, Long.reverse(3338196582587943204L)));
        out.println(value);
    }

    // Bootstrap for the string call site; looked up by name.
    private static Object _612489533(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The decryptor handle is adapted to the requested type; Linkage.site rejects it
            // unless that type equals siteType.
            return new MutableCallSite(
                    lookup.findStatic(
                            FloatInfo.class,
                            "_509856397",
                            MethodType.fromMethodDescriptorString("(IJ)" + "Ljava/lang/String;",
                                    FloatInfo.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the class, site name and type.
            throw new RuntimeException("javassist/bytecode/FloatInfo:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _509856397(int index, long key) {
        try {
            // Undoes the masking XOR so the key bytes match those used to encrypt.
            key = key ^ 0x1fL ^ 0xe777cbace4051532L;
            // Decrypts only on the first call for this index; the check is not synchronized.
            if (decoded[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/FloatInfo");
                }
                byte[] keyBytes = new byte[8];
                // Big-endian key bytes: for i = 1, shifting left 8 then unsigned right 56 keeps
                // bits 55 to 48, and so on to the lowest byte at i = 7.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                // DES in CBC mode with an all-zero IV.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                // The plain text is built in the platform default charset and kept for later
                // calls.
                decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])));
            }
            return decoded[index];
        } catch (Throwable thrown) {
            // Re-raises the original throwable unchanged through the erased cast in rethrow.
            throw rethrow(thrown);
        }
    }

    private static void initEncoded() {
        try {
            keySeed = 2635672236754061931L;
            long key = keySeed ^ 0xe777cbace4051532L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With one slot in encoded, the loop runs once and case 0 supplies its text.
            for (int i = 0; i < encoded.length; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = "J6pWvkjMCdc=";
                        break;
                    case 1:
                        encoded[0] = "Gnc+AvuRVFkal2y7EIgx5g==";
                        break;
                    case 2:
                        encoded[0] = "wkKUf5+Tz3sphF2/0Pz70L+nIBSUbifP";
                        break;
                    case 4:
                        encoded[0] = "Zl26K8QsxPtKytF2mms2fZcsSORnMu1N";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so a checked exception leaves without being declared.
        throw (T) thrown;
    }

    private static String lookupSite(int index, long key) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        // Cell 0 caches the call site; the first caller links it via the bootstrap handle.
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            Object value = null;
            LinkageError error = null;
            try {
                value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1052997866", siteType());
            } catch (LinkageError e) {
                error = e;
            }
            // Storing the LinkageError makes every later call fail the same way without relinking.
            linkage = Linkage.keep(0, value, error);
        }
        try {
            // invokeExact demands the exact (int, long) to String type, which these arguments and
            // the cast match.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        // Cell 1 caches the bootstrap handle found by name.
        Linkage linkage = cells.get(1);
        if (linkage == null) {
            Object value = null;
            LinkageError error = null;
            try {
                value = MethodHandles.lookup().findStatic(FloatInfo.class, "_612489533", bootstrapType());
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures become the matching LinkageError before caching.
                error = Linkage.failure(e);
            } catch (LinkageError e) {
                error = e;
            }
            linkage = Linkage.keep(1, value, error);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    static {
        // Shift distances reduce mod 32: 197 to 5 and -165 to 27, so 128 >>> 5 is 4 and 128 << 27
        // overflows to 0, giving 4.
        tagValue = 128 >>> 197 | 128 << 32 - 197;
        // 268435456 is 2 to the 28th; 154 reduces to 26, giving 4, and -122 reduces to 6, where 2
        // to the 34th overflows to 0; the written byte is 4.
        binaryTag = 268435456 >>> 154 | 268435456 << 32 - 154;
        // 170 reduces to 10, so 1024 >>> 10 is 1, and -170 reduces to 22, so 1024 << 22 overflows
        // to 0; length 1.
        decoded = new String[1024 >>> 170 | 1024 << -170];
        // Integer.reverse moves MIN_VALUE's sign bit to bit 0, giving length 1.
        encoded = new String[Integer.reverse(Integer.MIN_VALUE)];
        // Runs after both arrays are allocated, since it writes into encoded.
        initEncoded();
    }

    private static final class Linkage {

        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first linkage stored per slot survives; racing threads all return that
            // winner.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... bootstrapArguments) {
            try {
                // The result must be a CallSite whose target type equals the third argument;
                // Errors pass through and other throwables become BootstrapMethodError.
                Object result = handle.invokeWithArguments(bootstrapArguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... bootstrapArguments) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArguments[2])
                        .invoke(handle.invokeWithArguments(bootstrapArguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is reused; otherwise the exception kind selects the error
            // subclass, defaulting to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The underlying cause is attached when present, else the reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
