/*
 * Models one package entry of a class file's constant pool as a pool index naming a UTF8 entry,
 * and reads, writes, copies, compares and prints it. The printed label is kept encrypted and is
 * resolved on first use: print calls __linkedString, which links a call site through
 * __bootstrapHandle and bootstrapSite to decodeString. decodeString decrypts the Base64 text that
 * initEncodedStrings stored in the static table and caches the plain text. The Linkage cells hold
 * each linked handle, or the error raised while linking it, so every later call reuses the same
 * outcome.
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class PackageInfo extends ConstInfo {
    /**
     * 20 is the class-file tag for a package entry, and it matches getTag and the first byte
     * written by write.
     */
    static final int tag = 20;
    /**
     * Constant-pool index of the UTF8 entry holding the package name, kept in the unsigned 16-bit
     * range that the stream read and write use.
     */
    int name;

    /**
     * One slot per encrypted string: each slot stays null until decodeString first decrypts it.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cipherKeyBits;
    /**
     * Passed as the signature argument to decodeString, which folds it into the DES key.
     */
    private static long callsiteIdentifier = Long.reverse(2275420511697405893L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so equals reads a set low bit for a match, while
     * mismatchBits reverses 0 to 0.
     */
    private static int matchBits = Integer.reverse(Integer.MIN_VALUE);
    private static int mismatchBits = Integer.reverse(0);

    static {
        // Both arrays must exist before initEncodedStrings fills slot 0.
        decodedStrings = new String[1];
        encodedStrings = new String[1];
        initEncodedStrings();
    }

    public PackageInfo(int moduleName, int index) {
        super(index);
        this.name = moduleName;
    }

    /**
     * Reads only the two-byte index, so the caller must already have consumed the tag byte that
     * write puts in front.
     */
    public PackageInfo(DataInputStream in, int index) throws IOException {
        super(index);
        this.name = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // The hash is the index alone, which agrees with equals comparing only the index.
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only when both are PackageInfo with the same index: the match
        // branch yields 1 & 1, which is true, and the other yields 0 & 1, which is false.
        return obj instanceof PackageInfo && ((PackageInfo) obj).name == this.name ? (matchBits & 1) != 0 : (mismatchBits & 1) != 0;
    }

    @Override
    public int getTag() {
        return 20;
    }

    /**
     * The index is meaningful only in the pool this entry came from.
     */
    public String getPackageName(ConstPool cp) {
        return cp.getUtf8Info(this.name);
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> map) {
        // Indices differ between pools, so the name is re-added to dest and the new package entry
        // points at dest's UTF8 index, which is the index returned.
        String modulename = src.getUtf8Info(this.name);
        int newutf = dest.addUtf8Info(modulename);
        return dest.addPackageInfo(newutf);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Three bytes in all: the tag, then the index as a big-endian short.
        out.writeByte(20);
        out.writeShort(this.name);
    }

    @Override
    public void print(PrintWriter out) {
        // Prints the decoded label followed by the raw index.
        out.print(__linkedString(0, callsiteIdentifier));
        out.println(this.name);
    }

    // Resolves an encrypted string through a lazily linked call site.
    private static String __linkedString(int seed, long signature) {
        // Cell 0 caches the linked call site, and a linking failure is cached too, so it is thrown
        // again on every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name string only appears in bootstrapSite's error message.
                linked = Linkage.keep(0, Linkage.site(__bootstrapHandle(), MethodHandles.lookup(), "41753869", __stringType()), null);
            } catch (LinkageError lx) {
                linked = Linkage.keep(0, null, lx);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which Linkage.site has already
            // checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, signature);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static Object bootstrapSite(java.lang.invoke.MethodHandles.Lookup lookup, String methodName, java.lang.invoke.MethodType type) {
        try {
            // Looks up decodeString and adapts it to the requested type, then wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(PackageInfo.class, "decodeString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", PackageInfo.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/PackageInfo:" + methodName + ":" + type.toString(), e);
        }
    }

    // Decrypts the string in the given slot once and caches the result.
    private static String decodeString(int seed, long signature) {
        try {
            // The DES key is the signature XORed with two fixed constants.
            long key = signature ^ 115 ^ 0xcafa83d4239dc810L;
            if (decodedStrings[seed] == null) {
                javax.crypto.Cipher cipher = null;
                javax.crypto.SecretKeyFactory secretKeyFactory = null;
                try {
                    cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/PackageInfo");
                }
                byte[] keyBytes = new byte[8];
                // Splits the key big-endian: for i = 1, shifting left 8 drops the top byte and >>>
                // 56 leaves the second-highest byte.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < keyBytes.length; i++) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
                java.security.Key secretKey = secretKeyFactory.generateSecret(keySpec);
                javax.crypto.spec.IvParameterSpec ivParamSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, secretKey, ivParamSpec);
                // The text is Base64-decoded, then decrypted, then turned into a String with the
                // platform default charset.
                decodedStrings[seed] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[seed])));
            }
            return decodedStrings[seed];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Fills the table of encrypted strings.
    private static void initEncodedStrings() {
        try {
            // The key here is derived from these stored bits only and does not use a caller's
            // signature.
            cipherKeyBits = -6637960284531603061L;
            long key = cipherKeyBits ^ 0xcafa83d4239dc810L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            java.security.Key secretKey = secretKeyFactory.generateSecret(keySpec);
            javax.crypto.spec.IvParameterSpec ivParamSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParamSpec);
            int count = 1;
            // count is 1, so only case 0 runs and slot 0 gets its text.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = "jkG2oqB1BPSqnGHZ185Geg==";
                        break;
                    case 1:
                        encodedStrings[0] = "jkG2oqB1BPRAb/doJfhyvA==";
                        break;
                    case 2:
                        encodedStrings[0] = "5zHNBEM8fcrGIw5F5FYnNxl5/6uCATCD";
                        break;
                    case 4:
                        encodedStrings[0] = "zhs09xtelSlcXtwsbgrOQw==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause, and
     * the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle __bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, and a reflective failure is converted to a
        // LinkageError and cached instead.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle target = lookup.findStatic(PackageInfo.class, "bootstrapSite", __bootstrapType());
                linked = Linkage.keep(1, target, null);
            } catch (ReflectiveOperationException rox) {
                linked = Linkage.keep(1, null, Linkage.failure(rox));
            } catch (LinkageError lx) {
                linked = Linkage.keep(1, null, lx);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType __bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class);
    }

    private static java.lang.invoke.MethodType __stringType() {
        return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
    }

    // Holds a linked value, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * Cell 0 holds the call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // The first writer wins: a racing thread's new Linkage is dropped and the stored one
            // is returned, so all callers share one result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on each get rather than linking again.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof java.lang.invoke.CallSite) {
                    // (1 << 1) % 11 is 2, so this compares against args[2], the requested
                    // MethodType.
                    if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[(1 << 0x1) % 0xB])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
                } else {
                    // A bootstrap result that is not a CallSite is rejected.
                    throw new ClassCastException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only bootstraps that take a Lookup first and at least two parameters,
                // and casts the result through an identity handle for the class in args[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[(1 << 0x1) % 0xB]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException rox) {
            // The checks run in order, so the last match wins: for example, NoSuchMethodException
            // becomes NoSuchMethodError, while an unlisted type stays
            // IncompatibleClassChangeError.
            if (rox.getCause() instanceof LinkageError) {
                return (LinkageError) rox.getCause();
            }
            LinkageError lx = new IncompatibleClassChangeError(rox.getMessage());
            if (rox instanceof IllegalAccessException) {
                lx = new IllegalAccessError(rox.getMessage());
            }
            if (rox instanceof NoSuchMethodException) {
                lx = new NoSuchMethodError(rox.getMessage());
            }
            if (rox instanceof NoSuchFieldException) {
                lx = new NoSuchFieldError(rox.getMessage());
            }
            // The root cause is kept: it is the wrapped cause if present, otherwise the reflective
            // exception itself.
            lx.initCause(rox.getCause() == null ? rox : rox.getCause());
            return lx;
        }

        /**
         * Uses the same unchecked-cast rethrow as rethrow, so __linkedString can throw whatever
         * invokeExact raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
