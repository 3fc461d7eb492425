/*
 * Serves class files out of one jar: the constructor reads the jar once, records the names of
 * entries ending in a decrypted suffix along with the jar's canonical URL, and closes it. find
 * maps a class name to an entry name and, if that name was recorded, formats a URL for the entry;
 * openClassfile opens that URL and uses ClassPool.cacheOpenedJarFile to choose connection caching.
 * Every string constant (the entry filter, the entry suffix, the URL format, the error message
 * prefix and the text toString uses without a URL) is decrypted on first use through call sites
 * linked lazily via makeCallSite and cached in Linkage cells. The static initializers must run
 * first, since they fill the encoded table, the indices and the keys.
 */
package javassist;

import java.io.File;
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
import java.net.URLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class path pointing to a jar file.
 */
final class JarClassPath implements ClassPath {
    /**
     * Names of entries that passed the suffix filter, fixed after construction; find tests
     * membership here instead of reopening the jar.
     */
    Set<String> jarfileEntries;
    /**
     * Canonical file URL of the jar as a string, set just before the constructor returns.
     */
    String jarfileURL;

    JarClassPath(String pathname) throws NotFoundException {
        JarFile jarfile = null;
        try {
            // An IOException from opening, listing or resolving the path skips to finally, which
            // closes the jar if it was opened, and then ends in a NotFoundException naming the
            // path.
            jarfile = new JarFile(pathname);
            jarfileEntries = new HashSet<>();

            for (JarEntry je : Collections.list(jarfile.entries())) {
                // Only names ending with the slot-0 string are kept; every other entry is
                // invisible to find.
                if (je.getName().endsWith(entryFilterSite(
                        suffixIndex,
                        suffixKey))) {
                    jarfileEntries.add(je.getName());
                }
            }
            jarfileURL = new File(pathname).getCanonicalFile()
                                           .toURI()
                                           .toURL()
                                           .toString();
            // The finally block still runs on this return, so the jar is closed on success too,
            // while the names and URL stay in memory.
            return;
        } catch (IOException e) {
        } finally {
            if (null != jarfile) {
                try {
                    jarfile.close();
                } catch (IOException e) {
                }
            }
        }

        throw new NotFoundException(pathname);
    }

    public InputStream openClassfile(String classname) throws NotFoundException {
        // find decides whether the class is here; when it gives null, null is returned without
        // throwing.
        URL jarURL = find(classname);
        if (null != jarURL) {
            try {
                // When ClassPool.cacheOpenedJarFile is set, the connection keeps its default
                // caching; otherwise caching is switched off for this connection.
                if (ClassPool.cacheOpenedJarFile) {
                    return jarURL.openConnection().getInputStream();
                } else {
                    URLConnection con = jarURL.openConnection();
                    // 8 >>> 4 is 0, so this passes false.
                    con.setUseCaches(8 >>> 4 != 0);
                    return con.getInputStream();
                }
            } catch (IOException e) {
                // An I/O failure after find succeeded becomes a NotFoundException whose message is
                // the decrypted slot-1 text followed by the class name.
                throw new NotFoundException(messageSite(
                        messageIndex,
                        messageKey) + classname);
            }
        } else {
            return null;
        }
    }

    public URL find(String classname) {
        // Each dotChar character becomes slashChar and the slot-2 suffix is appended, and the
        // result is matched against the recorded names.
        String jarname = classname.replace(
                (char) dotChar,
                (char) slashChar)
                + entrySuffixSite(
                        entrySuffixIndex,
                        entrySuffixKey);
        if (jarfileEntries.contains(jarname)) {
            try {
                // The slot-3 format string gets the jar URL at jarURLIndex (0) and the entry name
                // at jarnameIndex (1, Integer.reverse of the sign bit), in an array of
                // formatArgCount (Integer.reverse(1 << 30), which is 2) elements.
                String format = urlFormatSite(
                        urlFormatIndex,
                        urlFormatKey);
                Object[] formatArgs = new Object[formatArgCount];
                formatArgs[jarURLIndex] = jarfileURL;
                formatArgs[jarnameIndex] = jarname;
                // A malformed result yields null, the same as an unknown entry.
                return new URL(String.format(format, formatArgs));
            } catch (MalformedURLException e) {
            }
        }
        return null;
    }

    public String toString() {
        // Uses the slot-4 decrypted text when no URL is set.
        return null == jarfileURL
                ? nullUrlSite(
                        nullUrlIndex,
                        nullUrlKey)
                : jarfileURL.toString();
    }

    // begin: obfuscation runtime support
    private static int formatArgCount;
    /**
     * Indices, keys and characters used by the lookups, all assigned in the two static blocks;
     * each index selects a slot in encodedStrings, and each key is passed to decodeString.
     */
    private static int jarnameIndex;
    private static int jarURLIndex;
    private static int dotChar;
    private static int suffixIndex;
    private static long suffixKey;
    private static int slashChar;
    private static int nullUrlIndex;
    private static long nullUrlKey;
    private static int entrySuffixIndex;
    private static long entrySuffixKey;
    private static int urlFormatIndex;
    private static long urlFormatKey;
    private static int messageIndex;
    private static long messageKey;

    // Bootstrap that binds a call site to decodeString.
    private static Object makeCallSite(MethodHandles.Lookup lookup,
            String name, MethodType type) {
        // Resolves decodeString by its (int, long) to String descriptor and adapts it to the
        // requested type; any failure becomes a RuntimeException naming the class, name and type,
        // and the name is used only in that message.
        try {
            MethodHandle mh = lookup.findStatic(JarClassPath.class,
                    "decodeString",
                    MethodType.fromMethodDescriptorString(
                            "(IJ)Ljava/lang/String;",
                            JarClassPath.class.getClassLoader()));
            // Linkage.site rejects this site if the adapted target type differs from
            // stringCallType.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/JarClassPath:"
                    + name + ":" + type.toString(), e);
        }
    }

    /**
     * Five slots: the right shift by 20 leaves 5 and the left-shift half overflows to zero.
     */
    private static String[] decodedStrings = new String[(int) (5242880
            >>> 180 | 5242880
            << -180) & ~0];
    /**
     * Integer.reverse of 0xA0000000 sets bits 0 and 2, giving 5, one slot for each index 0 to 4.
     */
    private static String[] encodedStrings = new String[Integer.reverse(-1610612736)];

    // Decrypts the constant string at the given index once and caches it.
    private static String decodeString(int index, long key) {
        try {
            // The caller's key is XORed with fixed constants before use; it matters only on the
            // first successful call for a slot, since the cached text is returned afterwards
            // whatever key is passed.
            key ^= 0x28L ^ 0x64ecc5e40716dfedL;
            // Unsynchronized check: racing threads may each decrypt the slot and store equal
            // strings.
            if (decodedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory secretKeyFactory;

                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/JarClassPath");
                }

                byte[] keyBytes = new byte[8];
                // Big-endian split: byte i is bits 63-8i down to 56-8i, so 0x0102030405060708
                // gives bytes 01 through 08.
                keyBytes[0] = ((byte) (key >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = ((byte) ((key << (i * 8)) >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                // DES in CBC mode with a zero-filled 8-byte IV; a failed padding check throws from
                // doFinal and reaches the caller through rethrow.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // The decrypted bytes become text in the platform default charset.
                decodedStrings[index] = new String(cipher
                        .doFinal(Base64.getDecoder().decode(encodedStrings[index])));
            }

            return decodedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {
        // suffixIndex is 0 and nullUrlIndex is 4 (the right shift by 28 leaves 4 while the left
        // shift overflows); messageIndex is 1 in the same way, and every key in both blocks is
        // Long.reverse of one literal, so all slots share one key.
        suffixKey = Long.reverse(4555273442436948164L);
        suffixIndex = Integer.reverse(0);
        messageIndex = (int) (512 >>> 137 | 512 << -137) & ~0;
        dotChar = Integer.reverse(1946157056);
        slashChar = 192512 >>> 12 | 192512
                << -12;
        formatArgCount = Integer.reverse(1073741824);
        jarURLIndex = 0 >>> 203 | 0
                << -203;
        jarnameIndex = Integer.reverse(-2147483648);
        nullUrlIndex = 1073741824 >>> 252 | 1073741824 << ~252 + 1;
        nullUrlKey = Long.reverse(4555273442436948164L);
    }

    static {
        // Runs after both arrays exist; entrySuffixIndex is 2 and urlFormatIndex is 3, because &
        // and + bind tighter than | and <<, which leaves only the right-shift half nonzero.
        initEncodedStrings();
        messageKey = Long.reverse(4555273442436948164L);
        entrySuffixKey = Long.reverse(4555273442436948164L);
        entrySuffixIndex = (int) 524288 >>> 114 | 524288 << ~114
                + 1 & ~0;
        urlFormatKey = Long.reverse(4555273442436948164L);
        urlFormatIndex = (int) 96 >>> 69 | 96
                << -69 & ~0;
    }

    private static void initEncodedStrings() {
        try {
            long keyMaterial = 2523595763509488852L;
            long key = (keyMaterial ^ 0x64ecc5e40716dfedL);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte) ((key << (i * 8)) >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory
                    .generateSecret(desKeySpec);

            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam);

            // The loop body runs once with i equal to 0, so the first case fills all five slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0:
                    encodedStrings[0] = "Pz/F88Ie9IE=";
                    encodedStrings[1] = "nupnFkMvZoZ0VhBaydsvU1Pt8lHFpnX2";
                    encodedStrings[2] = "Pz/F88Ie9IE=";
                    encodedStrings[3] = "axShKaDDvsb7ju0+vrkd7A==";
                    encodedStrings[4] = "3h8mA2bL3Jg=";
                    break;
                case 1:
                    encodedStrings[0] = "teqETtSDRBp0DkuBQ+Pt9Q==";
                    encodedStrings[1] = "nupnFkMvZoZ0VhBaydsvU9VMiNskPCsv";
                    encodedStrings[2] = "ZW9CdGbZ60YlhLzFYXdPBw==";
                    encodedStrings[3] = "axShKaDDvsZtNurU8XaFBA==";
                    encodedStrings[4] = "Kark7rLSKVIesfZLwRhohQ==";
                    break;
                case 2:
                    encodedStrings[0] = "zdYGTioPBmKxfuYs1eNa0w==";
                    break;
                case 4:
                    encodedStrings[0] = "yoPnCbqJSjc=";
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
        // The erased cast lets any Throwable, checked or not, escape unchanged; the return type
        // only allows callers to write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Cells: 0 is the entry filter site, 1 the bootstrap handle, 2 the message site, 3 the entry
     * suffix site, 4 the URL format site and 5 the site for the text toString uses without a URL.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(6);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int cell, Object value,
                                    LinkageError error) {
            // Only the first stored outcome is kept, and losers read back the winner, so every
            // caller sees the same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A cached error is thrown again on each call, so a failed link is not retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle bootstrap,
                                   Object... arguments) {
            try {
                // Invokes the bootstrap with lookup, name and type, and requires a CallSite whose
                // target type equals arguments[2]; Errors pass through, while other throwables
                // become BootstrapMethodError.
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
                // Requires a bootstrap with a Lookup first and at least two parameters, then casts
                // its result through an identity handle of the class in arguments[2].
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
            // Returns a LinkageError cause directly; otherwise the exception type selects the
            // error class, IncompatibleClassChangeError being the default, with the cause or the
            // exception attached.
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
            // Same unchecked rethrow, used for throwables from invokeExact.
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Finds makeCallSite once and caches the handle or the converted failure in cell 1, shared
        // by all five sites.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle target = MethodHandles.lookup()
                        .findStatic(
                                JarClassPath.class, "makeCallSite",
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
        // Must match makeCallSite's (Lookup, String, MethodType) to Object signature, or
        // findStatic fails.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
                MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        // (int, long) to String, the exact type each invokeExact call uses.
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String entryFilterSite(int suffixIndex, long suffixKey) {
        // Called from the constructor for every jar entry; only the first call links cell 0, and
        // later calls go straight to the cached site.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "169284965",
                        stringCallType());
                cached = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(suffixIndex, suffixKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String messageSite(int messageIndex, long messageKey) {
        // Links cell 2 the first time openClassfile fails to read an entry.
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "1278570089",
                        stringCallType());
                cached = Linkage.keep(2, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(messageIndex, messageKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entrySuffixSite(int entrySuffixIndex,
            long entrySuffixKey) {
        // Cell 3, linked on the first find; every later find reuses it.
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "-1709254585",
                        stringCallType());
                cached = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(entrySuffixIndex, entrySuffixKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlFormatSite(int urlFormatIndex, long urlFormatKey) {
        // Cell 4, linked the first time find sees a recorded entry name.
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "318905377",
                        stringCallType());
                cached = Linkage.keep(4, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(urlFormatIndex, urlFormatKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullUrlSite(int nullUrlIndex, long nullUrlKey) {
        // Cell 5, reached only through toString when jarfileURL is null.
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = Linkage.site(bootstrap, MethodHandles.lookup(),
                        "166333875",
                        stringCallType());
                cached = Linkage.keep(5, site, null);
            } catch (LinkageError error) {
                cached = Linkage.keep(5, null, error);
            }
        }
        try {
            // The String cast and the int and long arguments make the call type exactly (int,
            // long) to String, as invokeExact requires.
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(nullUrlIndex, nullUrlKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    // end: obfuscation runtime support
}
