/*
 * Implements ClassPath by asking a given Class for resources, so class files are found wherever
 * that class can see them. openClassfile and find turn a class name into a resource name: they add
 * a leading character, replace one character throughout the name and append a suffix. toString
 * appends a suffix to the class's name. Each suffix comes from an encrypted table through a lazily
 * linked call site. The static initializer sizes the tables and stores Base64 ciphertexts,
 * stringSite0 to stringSite2 link through bootstrapHandle and the Linkage cache, and the target
 * decrypts with DES on first use and caches the result.
 */
package javassist;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *
 * A <code>ClassPath</code> implementation represented by a
 * <code>java.lang.Class</code> object.
 */
public class ClassClassPath implements ClassPath {
    /**
     * Resources are resolved relative to this class; the field is set once by the constructor.
     */
    private Class<?> thisClass;

    /**
     * Constructs a <code>ClassPath</code> object corresponding to
     * a class object.  The class file is loaded by
     * <code>getResourceAsStream()</code>.
     *
     * @param c     a java.lang.Class object.
     */
    public ClassClassPath(Class<?> c) {
        // There is no null check, so a null class makes openClassfile, find and toString throw
        // NullPointerException.
        this.thisClass = c;
    }

    /**
     * Package-private default that resolves resources through Object.class.
     */
    ClassClassPath() { this(Object.class); }

    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
        // The prefix and the replacement character are computed by the same expression, so they
        // are the same character. The suffix is decrypted through slot 0.
        String cname = (char) openPrefixChar
                     + classname.replace((char) openFromChar, (char) openToChar)
                     + stringSite0(openSuffixIndex, openSuffixKey);
        // Returns null when no resource of that name exists, as Class.getResourceAsStream does.
        return thisClass.getResourceAsStream(cname);
    }

    /* Searches for the given class using this ClassPath.
     *
     * @return      a URL for the found class.
     *              If the class is not found, this returns null.
     */
    @Override
    public URL find(String classname) {
        // Same shape as openClassfile, but with its own constants and its own call site in slot 2.
        String cname = (char) findPrefixChar
                     + classname.replace((char) findFromChar, (char) findToChar)
                     + stringSite1(findSuffixIndex, findSuffixKey);
        // Class.getResource returns null for a missing resource, which gives the null result
        // promised above.
        return thisClass.getResource(cname);
    }

    /**
     * Returns the name of this class followed by a suffix.
     */
    @Override
    public String toString() {
        // The suffix is the entry at toStringIndex, decrypted through slot 3.
        return thisClass.getName()
                    + stringSite2(toStringIndex, toStringKey);
    }

    /**
     * Plain-text cache indexed like encryptedStrings; a null slot means the entry is not decrypted
     * yet.
     */
    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    /**
     * Written by initStrings and used only there.
     */
    private static long cipherKey;

    private static int decryptedLength;
    static {
        // Must cover every index passed by the three stringSite methods.
        decryptedLength = Integer.reverse(-1073741824);
    }

    private static int encryptedLength;
    static {
        // Must cover slots 0 to 2, which initStrings writes.
        encryptedLength = (805306368 >>> 92 | 805306368 << -92) & ~0;
    }

    static {
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        // Must follow the two length blocks, since static blocks run in text order and initStrings
        // fills encryptedStrings.
        initStrings();
    } // end static

    // Bootstrap that binds a call site to the string decryption method.
    private static Object _1705658333(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Binds the decryptor, found by its descriptor, to a MutableCallSite of the requested
            // type; the name is used only in the failure message.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(ClassClassPath.class, "_1908751772", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ClassClassPath.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/ClassClassPath" + ":" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _1908751772(int index, long key) {
        try {
            // Only the key that yields the original DES key gives valid padding; any other key
            // makes doFinal throw.
            long k1 = key ^ 0x3eL ^ 0x6e93986a1f501d22L;
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory secFac;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secFac = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/ClassClassPath");
                }
                byte[] finalKey = new byte[8];
                // Big-endian unpacking: for byte i, the left shift drops the higher bytes and >>>
                // 56 isolates byte i.
                finalKey[0] = (byte)(k1 >>> (7 * 8));
                for (int i=1; i<8; i++) {
                    finalKey[i] = (byte)(k1 << (i * 8) >>> (7 * 8));
                }
                // The settings must match encryption: DES in CBC mode with PKCS5 padding and an IV
                // of eight zero bytes.
                cipher.init(Cipher.DECRYPT_MODE,
                            secFac.generateSecret(new DESKeySpec(finalKey)),
                            new IvParameterSpec(new byte[8]));
                // Decoded bytes become a String in the platform default charset and are cached in
                // the slot.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            cipherKey = -414255841118497793L;
            long k1 = cipherKey ^ 0x6e93986a1f501d22L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secFac = SecretKeyFactory.getInstance("DES");
            byte[] finalKey = new byte[8];
            finalKey[0] = (byte)(k1 >>> (7 * 8));
            for (int i=1; i<8; i++) {
                finalKey[i] = (byte)(k1 << (i * 8) >>> (7 * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                        secFac.generateSecret(new DESKeySpec(finalKey)),
                        new IvParameterSpec(new byte[8]));
            // With n equal to 1 only i equal to 0 runs, so case 0 fills the table.
            for (int i=0, n=1; i<n; i ++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "5sTDQTCchio=";
                        encryptedStrings[1] = "5sTDQTCchio=";
                        encryptedStrings[2] = "5sTDQTCchio=";
                        break;
                    case 1:
                        encryptedStrings[0] = "NxQbPBSEnKmwWEwLXT9FGQ==";
                        encryptedStrings[1] = "/tCc8DMPN9sq+VpHssy8rw==";
                        encryptedStrings[2] = "SXsS81pm2Q9AzfxtHKrXKQ==";
                        break;
                    case 2:
                        encryptedStrings[0] = "u3Or10eko4nbxDo7ahp0vuUOddN7Tquc";
                        break;
                    case 4:
                        encryptedStrings[0] = "WchTmwKEQr9oatJt3W87eQ==";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static<T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Lets checked throwables escape undeclared; callers write throw rethrow(t).
        throw (T)t;
    }

    private static int openPrefixChar;
    static {
        // Stored as an int and cast to char where it is used. The same expression gives openToChar
        // and findPrefixChar.
        openPrefixChar = Integer.reverse(-201326592);
    }

    private static int openFromChar;
    static {
        // The character replaced throughout the name in openClassfile.
        openFromChar = (24117248 >>> 179 | 24117248 << -179) & ~0;
    }

    private static int openToChar;
    static {
        openToChar = Integer.reverse(-201326592);
    }

    private static int openSuffixIndex;
    static {
        openSuffixIndex = Integer.reverse(0);
    }

    private static long openSuffixKey;
    static {
        // openSuffixKey, findSuffixKey and toStringKey use the same expression, so every entry is
        // decrypted with one DES key.
        openSuffixKey = Long.reverse(-8950341277214178721L);
    }

    private static int findPrefixChar;
    static {
        findPrefixChar = Integer.reverse(-201326592);
    }

    private static int findFromChar;
    static {
        // The find path computes its from and to characters by its own expressions, separate from
        // the open path.
        findFromChar = (92 >>> 225 | 92 << -225) & ~0;
    }

    private static int findToChar;
    static {
        findToChar = (385024 >>> 205 | 385024 << -205) & ~0;
    }

    private static int findSuffixIndex;
    static {
        findSuffixIndex = 268435456 >>> 220 | 268435456 << -220;
    }

    private static long findSuffixKey;
    static {
        findSuffixKey = Long.reverse(-8950341277214178721L);
    }

    private static int toStringIndex;
    static {
        toStringIndex = Integer.reverse(1073741824);
    }

    private static long toStringKey;
    static {
        toStringKey = Long.reverse(-8950341277214178721L);
    }

    private static String stringSite0(int site, long key) {
        Linkage linkage;
        // Slot 0 caches this call site, or its linking error, after the first call.
        linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1913708671", stringIntLongType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        // Slot 1 caches the shared bootstrap handle; a reflective failure becomes a LinkageError
        // through failure.
        linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(ClassClassPath.class, "_1705658333", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] parameterTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final class Linkage {
        /**
         * Slot 0 is for stringSite0, slot 1 for the bootstrap handle, slot 2 for stringSite1 and
         * slot 3 for stringSite2.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int site, Object value, LinkageError error) {
            // The first stored result wins a race, and every caller gets the stored one.
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        Object get() {
            // A cached linking error is rethrown on each use instead of retrying.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the target must match it exactly
                // for the later invokeExact to work.
                if (!((java.lang.invoke.CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a Lookup-first bootstrap with at least two parameters, then casts its
                // result to the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // Reuses a LinkageError cause; otherwise it maps the reflective exception kind to the
            // matching error, defaulting to IncompatibleClassChangeError.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) out = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) out = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) out = new NoSuchFieldError(failure.getMessage());
            out.initCause(failure.getCause() == null ? failure : failure.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String stringSite1(int site, long key) {
        Linkage linkage;
        // Slot 2 caches the call site used by find.
        linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1072321035", stringIntLongType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String stringSite2(int site, long key) {
        Linkage linkage;
        // Slot 3 caches the call site used by toString.
        linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-449747250", stringIntLongType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
