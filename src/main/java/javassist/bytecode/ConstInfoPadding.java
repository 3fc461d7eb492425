/*
 * A placeholder constant pool entry with tag 0 that carries no data. write emits nothing, and copy
 * just adds a fresh placeholder to the target pool. print shows a label obtained at run time:
 * decryptSite links a MutableCallSite once, through its bootstrap method, to a routine that
 * derives a DES key from a long argument, decrypts the Base64 entry placed by initTables, and
 * caches the text. Its Linkage cells and string tables are static members of this class, so they
 * are kept apart from ClassInfo's.
 */
package javassist.bytecode;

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

class ConstInfoPadding extends ConstInfo {
    private static String[] DECODED_STRINGS;
    private static String[] ENCODED_STRINGS;
    private static long KEY_SEED;
    /**
     * Returned by getTag.
     */
    private static int PADDING_TAG = 0;
    private static int PRINT_OFFSET = 0;
    /**
     * At print time the two keys are XORed to form the single key argument.
     */
    private static long PRINT_KEY_A = Long.reverse(-2964867592214926455L);
    private static long PRINT_KEY_B = Long.reverse(5908722711110090752L);
    private static int DECODED_STRINGS_SIZE = 1;
    private static int ENCODED_STRINGS_SIZE = 1;

    static {
        // The arrays are allocated before initTables stores ENCODED_STRINGS[0].
        DECODED_STRINGS = new String[DECODED_STRINGS_SIZE];
        ENCODED_STRINGS = new String[ENCODED_STRINGS_SIZE];
        initTables();
    }

    public ConstInfoPadding(int index) {
        super(index);
    }

    public int getTag() {
        return PADDING_TAG;
    }

    public int copy(ConstPool cp, ConstPool newCp, Map<String,String> classnames) {
        // Ignores the source pool and the class map, and returns the index of the new placeholder
        // in newCp.
        return newCp.addConstInfoPadding();
    }

    /**
     * Writes nothing, so the entry adds zero bytes to the output.
     */
    public void write(DataOutputStream out) throws IOException {}

    public void print(PrintWriter out) {
        // Index 0 is the only table entry, and the key is PRINT_KEY_A ^ PRINT_KEY_B.
        out.println(decryptSite(PRINT_OFFSET, PRINT_KEY_A ^ PRINT_KEY_B));
    }

    // bootstrap method linking the string call site to the decryption method
    private static Object _1542896001(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        // Builds a MutableCallSite on the (int,long)String decrypt routine, adapted to the
        // requested type. Failures carry the class, the site name and the type.
        try { return new MutableCallSite(lookup.findStatic(ConstInfoPadding.class, "_517244571",
            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ConstInfoPadding.class.getClassLoader()))
            .asType(type)); }
        catch(Exception ex) { throw new RuntimeException("javassist/bytecode/ConstInfoPadding:"+name+":"+type.toString(),ex); }
    }

    // decrypts and caches the encoded string at the given index
    private static String _517244571(int index, long key)
    {
        try {
            // The key argument is mixed with two fixed values to form the 64-bit seed.
            long seed = key ^ 0x4aL ^ 0x184b1290ea879ca2L;
            // Each index is decrypted only once, on first use, with no locking.
            if (DECODED_STRINGS[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/ConstInfoPadding");
                }

                // The bytes are taken big-endian from the seed, most significant first.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i)
                    keyBytes[i] = (byte)(seed << (i * 8) >>> 56);

                // Decrypts in CBC mode with an all-zero 8-byte IV and PKCS5 padding.
                cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
                // The bytes decode in the platform default charset.
                DECODED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[index])));
            }
            return DECODED_STRINGS[index];
        }
        catch (Throwable thrown) {
            // Lets the original Throwable through unwrapped.
            throw rethrow(thrown);
        }
    }

    private static void initTables() {
        try {
            KEY_SEED = -7938597216942990485L;
            long seed = KEY_SEED ^ 0x184b1290ea879ca2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte)(seed << (i * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

            // Only n = 0 runs, so slot 0 receives its single encoded entry.
            int num_of_strings = 1;
            for (int n = 0; n < num_of_strings; ++n) {
                switch (n) {
                    case 0:
                        ENCODED_STRINGS[0] = "J4lp7NHiF9g=";
                        break;
                    case 1:
                        ENCODED_STRINGS[0] = "fUUtC2eNgxFpvbnbqmIH5g==";
                        break;
                    case 2:
                        ENCODED_STRINGS[0] = "06bP5zLbEmKQ9HgMwA76Aw==";
                        break;
                    case 4:
                        ENCODED_STRINGS[0] = "df1SqaIeJ5kstpmIohOV2A==";
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets a checked Throwable escape undeclared.
        throw (T)thrown;
    }

    // resolves the string call site once, then invokes its target
    private static String decryptSite(int index, long key)
    {
        // Links on the first call only. Later calls reuse the site, or rethrow the stored linking
        // error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1347741347", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The argument and result types match siteType exactly, as invokeExact requires.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // The bootstrap handle is resolved once and cached in cell 1.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstInfoPadding.class, "_1542896001", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError so they can be cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType()
    {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // holds a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Slot 0 is the call site and slot 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored value wins, and every caller gets it back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null)
                throw error;

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();

                // The target type must equal arguments[2]. Any non-Error failure becomes a
                // BootstrapMethodError.
                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                // Requires a Lookup as the first of at least two parameters, and passes the result
                // through identity on the class in arguments[2].
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Maps each reflective exception to its matching LinkageError, keeping the original
            // cause.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());

            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
