/*
 * Locates class files under one directory by turning a dotted class name into a path below that
 * directory and appending a suffix string that is decrypted on first use. openClassfile opens that
 * path as a stream and find returns its canonical URL, and each gives null when the file cannot be
 * reached. The suffix comes from a lazily linked call site: suffixSite gets makeCallSite through
 * bootstrapHandle, makeCallSite binds a MutableCallSite to decodeString, and the Linkage cells
 * keep the linked site or the linkage error for reuse. The static initializers must fill the
 * encoded table and the index and key fields before either lookup runs.
 */
package javassist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class path consisting of a single directory.
 */
final class DirClassPath implements ClassPath {
    /**
     * Prefix for every lookup, joined to the class path with File.separatorChar and returned
     * unchanged by toString.
     */
    String directory;

    DirClassPath(String dirName) {
        this.directory = dirName;
    }

    public InputStream openClassfile(String classname) {
        try {
            char sep = File.separatorChar;
            // Each dot in the class name becomes a separator, so a.b.C maps to directory/a/b/C
            // plus the decrypted suffix; indexMask is Integer.reverse(-1), which is -1, so the
            // mask leaves suffixIndex (0) as it is and slot 0 is read.
            String filename = this.directory + sep
                    + classname.replace('.', sep)
                    + suffixSite(suffixIndex & indexMask, suffixKey);
            // A missing file and a denied read both give null rather than an exception.
            return new FileInputStream(filename.toString());
        } catch (FileNotFoundException fe) {
            return null;
        } catch (SecurityException se) {
            return null;
        }
    }

    public URL find(String classname) {
        char sep = File.separatorChar;
        // Same path rule as openClassfile, but the suffix is slot 1 (findSuffixIndex is
        // Integer.reverse of the sign bit) and is decrypted with findKeyA XOR findKeyB.
        String filename = this.directory + sep
                + classname.replace('.', sep)
                + findSuffixSite(findSuffixIndex, findKeyA ^ findKeyB);
        File f = new File(filename);

        // Only an existing file yields a URL; getCanonicalFile resolves relative segments, and a
        // URL or I/O failure falls through to null.
        if (f.exists()) {
            try {
                return f.getCanonicalFile().toURI().toURL();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
        }

        return null;
    }

    public String toString() {
        return this.directory;
    }

    // begin: obfuscation runtime support
    private static int suffixIndex;
    private static long suffixKey;
    private static int indexMask;
    private static int findSuffixIndex;
    private static long findKeyA;
    private static long findKeyB;

    // Bootstrap that binds a call site to decodeString.
    private static Object makeCallSite(MethodHandles.Lookup lookup,
            String name, MethodType type) {
        // Resolves decodeString by its (int, long) to String descriptor through the given lookup
        // and adapts it to the requested type; any failure becomes a RuntimeException naming the
        // class, the requested name and the type, and the name argument is used only in that
        // message.
        try {
            MethodHandle mh = lookup.findStatic(DirClassPath.class,
                    "decodeString",
                    MethodType.fromMethodDescriptorString(
                        "(IJ)Ljava/lang/String;", DirClassPath.class.getClassLoader()));
            // Linkage.site later rejects this site if the adapted target type differs from
            // stringCallType.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/DirClassPath:"
                    + name + ":" + type.toString(), e);
        }
    }

    /**
     * Cache of decrypted strings, one per encoded slot; the expression evaluates to 2 because the
     * right shift leaves 2 and the left-shift half overflows to zero.
     */
    private static String[] decodedStrings = new String[(int)(1048576
           >>> 211 | 1048576
           << ~211
           + 1) & ~0];
    /**
     * Base64 ciphertexts set by initEncodedStrings; also 2 slots, so an index outside 0 to 1
     * throws ArrayIndexOutOfBoundsException inside decodeString.
     */
    private static String[] encodedStrings = new String[8192
           >>> 12 | 8192
           << -12];

    // Decrypts the constant string at the given index once and caches it.
    private static String decodeString(int index, long key) {
        // The caller's key is XORed with fixed constants and split into an 8-byte DES key; the key
        // matters only on the first successful call for a slot, since afterwards the cached text
        // is returned whatever key is passed.
        try {
            key ^= 0x70L ^ 0xb30967a39f81a249L;
            // Unsynchronized check: two threads may both decrypt the same slot, and each stores an
            // equal string.
            if (decodedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory secretKeyFactory;

                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/DirClassPath");
                }

                byte[] keyBytes = new byte[8];
                // Byte 0 takes the top 8 bits, and byte i shifts the key left by 8*i and keeps the
                // new top 8 bits, so key 0x0102030405060708 gives bytes 01, 02 and so on up to 08.
                keyBytes[0] = ((byte)(key >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = ((byte)((key << (i * 8)) >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

                // CBC with a fresh zero-filled 8-byte IV and PKCS5 padding; doFinal throws if the
                // padding check fails, and rethrow passes that up.
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // new String decodes the decrypted bytes with the platform default charset.
                decodedStrings[index] = new String(cipher
                        .doFinal(Base64.getDecoder().decode(encodedStrings[index])));
            }

            return decodedStrings[index];
        } catch (Throwable thrown) {
            // Checked crypto exceptions leave unwrapped through rethrow, so callers see the
            // original type.
            throw rethrow(thrown);
        }
    }

    static {
        // Static initializers run in textual order, so both arrays above are already allocated
        // when this runs.
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            long keyMaterial = -7434780365925939811L;
            long key = (keyMaterial ^ 0xb30967a39f81a249L);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte)((key << (i * 8)) >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory
                    .generateSecret(desKeySpec);

            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam);

            // The loop body runs once with i equal to 0, so the first case fills both slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0:
                    encodedStrings[0] = "lbAgKDAtB+g=";
                    encodedStrings[1] = "lbAgKDAtB+g=";
                    break;
                case 1:
                    encodedStrings[0] = "HNHdaJ7G3a0MWirrvVZAgA==";
                    encodedStrings[1] = "nCEp9yemihqkfX8qy2iZ5w==";
                    break;
                case 2:
                    encodedStrings[0] = "8xHoEW/d1fEe2A/2tRXRVG+p/ympNUDY";
                    break;
                case 4:
                    encodedStrings[0] = "+pTI2l4y3X2SYEi/UYkNjQ==";
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    static {
        // The lookup indices and keys are assigned here, after the encoded table is filled, and
        // are zero until this block runs; Integer.reverse(0) is 0 and Integer.reverse(-1) is -1.
        suffixKey = Long.reverse(-5214614628472304871L);
        suffixIndex = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        findKeyB = Long.reverse(1008806316530991104L);
        findKeyA = Long.reverse(-5070499440396448999L);
        findSuffixIndex = Integer.reverse(-2147483648);
    }

    /**
     * One cached outcome per lazily linked slot: cell 0 holds the openClassfile site, cell 1 the
     * bootstrap handle and cell 2 the find site, with either value or error set.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(3);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int cell, Object value,
                                    LinkageError error) {
            // compareAndSet keeps only the first stored outcome, and a thread that loses the race
            // reads back the winner, so every caller sees the same site or the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A cached error is rethrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle bootstrap,
                                   Object... arguments) {
            // Invokes the bootstrap with lookup, name and type, then requires a CallSite whose
            // target type equals arguments[2]; Errors pass through and any other throwable becomes
            // BootstrapMethodError.
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget()
                        .type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap,
                                       Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first, then
                // passes its result through an identity handle of the class in arguments[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type()
                                .parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(
                ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default, and the cause or the exception itself
            // is attached.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception
                    : exception.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            // Same unchecked rethrow as rethrow, used for throwables from invokeExact.
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up makeCallSite once and caches the handle in cell 1; a lookup failure is
        // converted by failure and cached, so both suffix sites then fail with the same error.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle target = MethodHandles.lookup()
                        .findStatic(
                                DirClassPath.class, "makeCallSite",
                                bootstrapType());
                cached = Linkage.keep(1, target, null);
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) to Object, matching makeCallSite exactly, otherwise
        // findStatic fails with NoSuchMethodException.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
                MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        // (int, long) to String, the exact type invokeExact needs at both call sites.
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String suffixSite(int suffixIndex, long suffixKey) {
        // Links cell 0 on first use; the name string only ends up in makeCallSite's error message.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "-1478950473",
                        stringCallType());
                cached = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long) to String, which is
            // why the result is cast to String.
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(suffixIndex, suffixKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String findSuffixSite(int findSuffixIndex, long findKey) {
        // Same as suffixSite, but cached in cell 2 for find.
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "607543396",
                        stringCallType());
                cached = Linkage.keep(2, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(findSuffixIndex, findKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    // end: obfuscation runtime support
}
