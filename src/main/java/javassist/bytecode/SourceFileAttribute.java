/*
 * Models the class-file attribute whose body is a two-byte constant pool index of the UTF-8 entry
 * that names the source file. An attribute is either read from a stream or built from a filename,
 * which is added to the pool and stored big-endian; getFileName reads the index back, and copy
 * rebuilds the attribute in another pool. The attribute name handed to the superclass is produced
 * at run time. decryptViaCallSite links a MutableCallSite once through bootstrap, keeps it in
 * Linkage slot 0, and invokes decryptString, which DES-decrypts a Base64 entry that the static
 * initializer placed in encryptedStrings.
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>SourceFile_attribute</code>.
 * It represents the name of the source file from which
 * the class file is derived.
 */
public class SourceFileAttribute extends AttributeInfo {
    /**
     * The name of the <code>SourceFile</code> attribute.
     */
    public static final String tag = "SourceFile";


    /**
     * Reads an attribute already present in a class file; n is the name index, and AttributeInfo
     * reads the body from in.
     */
    SourceFileAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        super(cp, n, in);
    }


    /**
     * Constructs a <code>SourceFile</code> attribute.
     *
     * @param cp        constant pool table
     * @param filename  the name of the source file
     */
    public SourceFileAttribute(ConstPool cp, String filename) {
        // maskA evaluates to 0 and maskB to all ones, so index 0 is requested, the only table and
        // cache slot; the decrypted string becomes the attribute name.
        super(cp, decryptViaCallSite(maskA & maskB, seedConst));
        // addUtf8Info returns the pool index of the filename entry, and that index is the whole
        // attribute body.
        int index = cp.addUtf8Info(filename);
        // Java masks int shift counts to five bits, so 4096 >>> 171 is 4096 >>> 11 = 2, while 4096
        // << 21 overflows to 0, giving a two-byte body.
        byte[] bvalue = new byte[INDEX_BYTES];
        // The high byte goes first: shiftHigh evaluates to 8, zeroIndex to 0 and one to 1, so
        // index 300 (0x012C) stores 0x01 then 0x2C, the order readU16bit expects.
        bvalue[zeroIndex] = (byte)(index >>> shiftHigh);
        bvalue[one] = (byte)index;
        set(bvalue);
    }

    /**
     * Returns the file name representing the value of this
     * <code>SourceFile_attribute</code>.
     */
    public String getFileName() {
        // offset evaluates to 0, so the unsigned 16-bit index is read from the first two body
        // bytes and resolved in this attribute's own pool.
        return getConstPool().getUtf8Info(ByteArray.readU16bit(get(), offset));
    }

    /**
     * Makes a copy.  The given <code>Map</code> object is not used.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param classnames        not used.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        // Resolving the name through the old pool and adding it again lets newCp assign its own
        // index; classnames is ignored because a file name holds no class names.
        return new SourceFileAttribute(newCp, getFileName());
    }

    /**
     * Bootstrap for the call site: finds decryptString with descriptor (int, long) String, adapts
     * it to t with asType and wraps it in a MutableCallSite; n only appears in the failure
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup p, String n, MethodType t) {
        try {
            return new MutableCallSite(p.findStatic(SourceFileAttribute.class, "decryptString", 
                MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", SourceFileAttribute.class.getClassLoader())).asType(t));
        } catch(Exception e) {
            throw new RuntimeException("javassist/bytecode/SourceFileAttribute:" + n + ":" + t.toString(), e);
        }
    }
    
    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int idx, long seed) {
        try {
            // The seed is XORed with two fixed constants to form the 64-bit value from which the
            // DES key bytes are cut.
            long kk = seed ^ 0x21L ^ 0xffdd6b320068727L;
            // Only the first request for an index decrypts; later calls return the cached string.
            // There is no locking, so threads racing on a first call can each decrypt and store an
            // equal string.
            if (decryptedCache[idx] == null) {
                Cipher c;
                SecretKeyFactory kf;
                try {
                    c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    kf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/SourceFileAttribute");
                }
                byte[] kb = new byte[8];
                kb[0] = (byte) (kk >>> 56);
                // Shifting left by 8*j and then right by 56 isolates byte j counted from the most
                // significant, so kb holds kk in big-endian order, eight bytes as DESKeySpec
                // needs.
                for (int j = 1; j < 8; j++) kb[j] = (byte) (kk << j * 8 >>> 56);
                c.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
                // The table entry is Base64-decoded, decrypted with PKCS5 padding removed, and
                // turned into a String using the platform default charset.
                decryptedCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])));
            }
            return decryptedCache[idx];
        } catch (Throwable t) {
            // Any failure, checked or not, leaves unchanged through rethrow rather than wrapped.
            throw rethrow(t);
        }
    }
    
    /**
     * Called from the static initializer, so the table entry is in place before any constructor
     * asks for index 0.
     */
    private static void initEncrypted() {
        try {
            keySeed = 2095885640047382595L;
            long kk = keySeed ^ 0xffdd6b320068727L;
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] kb = new byte[8];
            kb[0] = (byte) (kk >>> 56);
            for (int j = 1; j < 8; j++) kb[j] = (byte) (kk << j * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // encryptedStrings has length 1, so this loop runs once, with i = 0.
            for (int i = 0; i < encryptedStrings.length; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = "fBQtTuHp2YR9bKgyA+R+EA==";
                    break;
                case 1:
                    encryptedStrings[0] = "fBQtTuHp2YS54+ZnEcJIOA==";
                    break;
                case 2:
                    encryptedStrings[0] = "h2OgAzWinun/3giX31esrA==";
                    break;
                case 4:
                    encryptedStrings[0] = "TKCvnKi3WK0=";
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so checked exceptions can be thrown without a
        // throws clause; the return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * The field values follow from shift-count masking: rotations of 0 stay 0 and rotations of all
     * ones stay -1.
     */
    private static int maskA = 0x00000000 >>> 224 | 0x00000000 << ~224 + 1;
    private static int maskB = 0xffffffff >>> 68 | 0xffffffff << -68;
    private static long seedConst = Long.reverse(5047333524641179832L);
    private static int INDEX_BYTES = (int)4096 >>> 171 | (int)4096 << ~171 + 1;
    private static int zeroIndex = Integer.reverse(0);
    private static int shiftHigh = (1073741824 >>> 251 | 1073741824 << -251) & ~0;
    private static int one = (int)134217728 >>> 123 | (int)134217728 << -123;
    private static int offset = 0x00000000 >>> 108 | 0x00000000 << ~108 + 1;
    /**
     * Integer.reverse of the sign bit is 1, giving one cache slot; 8192 rotated by 13 bits below
     * also gives 1.
     */
    private static String[] decryptedCache = new String[Integer.reverse(0x80000000)];
    private static String[] encryptedStrings = new String[(int)8192 >>> 141 | (int)8192 << -141];
    private static long keySeed;
    static {
        // Static initializers run in textual order, so encryptedStrings is already allocated when
        // initEncrypted writes into it; placed above that field, this call would hit a null array.
        initEncrypted();
    }

    
    /**
     * Links the call site into slot 0 on first use; a LinkageError from bootstrapping is stored as
     * well, so every later call rethrows that same error instead of retrying.
     */
    private static String decryptViaCallSite(int seedPrefix, long seedSuffix) {
        Linkage slot0 = Linkage.cells.get(0);
        if (slot0 == null) {
            try {
                slot0 = Linkage.keep(0,
                        Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "1199211817", decryptType()),
                        null);
            } catch (LinkageError err) {
                slot0 = Linkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact shape (int, long) String, which the String cast and the
            // parameter types supply and which bootstrapSite has already checked against the
            // target.
            return (String) ((CallSite) slot0.get()).getTarget().invokeExact(
                    seedPrefix, seedSuffix);
        } catch (Throwable t) {
            throw Linkage.propagate(t);
        }
    }

    /**
     * Resolves the handle of bootstrap once into slot 1; reflective lookup failures are turned by
     * failure into the matching LinkageError and cached like a success.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage slot1 = Linkage.cells.get(1);
        if (slot1 == null) {
            try {
                slot1 = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SourceFileAttribute.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                slot1 = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (LinkageError err) {
                slot1 = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) slot1.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] bp = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, bp);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] dp = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, dp);
    }

    /**
     * Holds either a value or an error per slot; cells belongs to this class, with slot 0 for the
     * call site and slot 1 for the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win; a thread that loses the race reads
            // the winner's Linkage back, so all callers share one call site or one error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and a mismatched target would make the
                // later invokeExact fail, so it is rejected here.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                // Errors pass through; anything else, including the two exceptions thrown above,
                // is wrapped in BootstrapMethodError.
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first, then passes the
         * bootstrap result through an identity handle for the class in args[2], which casts or
         * unboxes it to that type.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned as is; otherwise the error class follows the
            // exception type, IncompatibleClassChangeError by default, and its cause is the
            // original cause or the exception itself.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                err = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(roe.getMessage());
            }
            err.initCause(roe.getCause() == null ? roe : roe.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
            // Same unchecked-throw idiom as rethrow, used to pass on failures from the call-site
            // invocation.
            throw (T) t;
        }
    }
}
