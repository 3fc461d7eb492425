/*
 * Models a constant-pool field reference entry whose class and name-and-type indices, and whose
 * reading from a stream, are handled by MemberrefInfo. Copying into another pool goes through
 * ConstPool.addFieldrefInfo. The tag number comes from a bit rotation in the static initializer.
 * The tag name comes from a MutableCallSite that is linked on first use; its target Base64-decodes
 * and DES-decrypts one stored string and caches the plain text. Linkage cells keep the resolved
 * bootstrap handle and call site, or the error from resolving them, so later calls skip the
 * lookups. The static initializer must fill encoded before any name lookup can decrypt it.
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

class FieldrefInfo extends MemberrefInfo {

    /**
     * The class-file tag; getTag returns tagValue, which the static block computes to this same 9.
     */
    static final int tag = 9;

    private static int tagValue;

    /**
     * One slot per stored string, null until the first lookup of that index decrypts it.
     */
    private static String[] decoded;

    /**
     * Base64 ciphertext, filled by initEncoded during class initialization.
     */
    private static String[] encoded;

    private static long keySeed;

    public FieldrefInfo(int cindex, int ntindex, int thisIndex) {
        super(cindex, ntindex, thisIndex);
    }

    public FieldrefInfo(DataInputStream in, int thisIndex)
            throws IOException {
        super(in, thisIndex);
    }

    @Override
    public int getTag() {
        return tagValue;
    }

    @Override
    public String getTagName() {
        // Index 0 picks the only stored string; the reversed long is XORed again inside the
        // decryptor to form the DES key, so both constants must stay paired.
        return lookupSite(0, Long.reverse(-6709031506667647687L));
    }

    @Override
    protected int copy2(ConstPool dest, int cindex, int ntindex) {
        // Both indices must already refer to entries in dest, since only the new pool is written
        // to.
        return dest.addFieldrefInfo(cindex, ntindex);
    }

    // Bootstrap for the string call site; looked up by name.
    private static Object _1346486782(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the decryptor handle to the requested type; Linkage.site then requires
            // that type to equal siteType, or linking fails.
            return new MutableCallSite(lookup.findStatic(FieldrefInfo.class, "_1059896952",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", FieldrefInfo.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure with the class, site name and type so the cause can be
            // traced.
            throw new RuntimeException("javassist/bytecode/FieldrefInfo:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _1059896952(int index, long key) {
        try {
            // Undoes the XOR masking applied to the caller's key before the bytes are extracted.
            key = key ^ 0x5fL ^ 0xebea4ec86a7851a1L;
            // No lock guards this check, so concurrent first calls may each decrypt and store the
            // slot.
            if (decoded[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/FieldrefInfo");
                }
                byte[] keyBytes = new byte[8];
                // Key bytes are taken big-endian: byte 0 is the top 8 bits; for i = 1, shifting
                // left 8 then unsigned right 56 yields bits 55 to 48, down to i = 7 giving the
                // lowest byte.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                // CBC with an all-zero IV; PKCS5 padding is stripped by doFinal.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String in the platform default charset.
                decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])));
            }
            return decoded[index];
        } catch (Throwable thrown) {
            // rethrow re-raises the original throwable as is, checked or not, rather than wrapping
            // it.
            throw rethrow(thrown);
        }
    }

    private static void initEncoded() {
        try {
            keySeed = -7155142010966563046L;
            long key = keySeed ^ 0xebea4ec86a7851a1L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // encoded has one slot, so this loop runs once and case 0 supplies its text.
            for (int i = 0; i < encoded.length; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = "50ZH4tereUA=";
                        break;
                    case 1:
                        encoded[0] = "yrMOgpM09hu4O7BPbmhh3w==";
                        break;
                    case 2:
                        encoded[0] = "VHoh8hBZNuA=";
                        break;
                    case 4:
                        encoded[0] = "EHkQVlD3mPiSUJ7lxPe5Tw==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast is erased, so any Throwable passes through unchanged; the declared return type lets
     * callers write throw rethrow(...) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupSite(int index, long key) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        // Cell 0 caches the call site; the first caller links it through the bootstrap handle.
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            Object value = null;
            LinkageError error = null;
            try {
                value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1910749947", siteType());
            } catch (LinkageError e) {
                error = e;
            }
            // A LinkageError is stored rather than thrown, so every later call rethrows the same
            // error instead of retrying.
            linkage = Linkage.keep(0, value, error);
        }
        try {
            // invokeExact needs the exact (int, long) to String shape; the argument types and the
            // String cast here match siteType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        // Cell 1 caches the bootstrap method handle, resolved once by name.
        Linkage linkage = cells.get(1);
        if (linkage == null) {
            Object value = null;
            LinkageError error = null;
            try {
                value = MethodHandles.lookup().findStatic(FieldrefInfo.class, "_1346486782", bootstrapType());
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted into the matching LinkageError before being
                // cached.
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
        // As int shift distances, 36 and -36 reduce to 4 and 28, so this rotates 144 right by 4:
        // 144 >>> 4 is 9 and 144 << 28 overflows to 0, giving 9.
        tagValue = 144 >>> 36 | 144 << -36;
        // Integer.reverse moves the sign bit of MIN_VALUE to bit 0, so both arrays have length 1.
        decoded = new String[Integer.reverse(Integer.MIN_VALUE)];
        encoded = new String[Integer.reverse(Integer.MIN_VALUE)];
        // Must run after both arrays exist, since initEncoded writes into encoded.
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
            // compareAndSet keeps only the first stored linkage; a thread losing the race returns
            // the winner's, so all callers share one value or error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A failed linkage rethrows its stored error on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... bootstrapArguments) {
            try {
                // The bootstrap must return a CallSite whose target type equals the third
                // argument; Errors propagate as is, other throwables become BootstrapMethodError.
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
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A LinkageError cause is returned directly; otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
            // IncompatibleClassChangeError.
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
            // The cause is the underlying cause when present, else the reflective exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased cast as rethrow, letting any throwable from the call site escape
            // unchanged.
            throw (T) throwable;
        }
    }
}
