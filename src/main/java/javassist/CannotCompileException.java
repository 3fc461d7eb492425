/*
 * Defines the checked exception raised when a method body cannot be compiled; it keeps its own
 * cause field and an optional message that getReason reports. Several constructors start the
 * detail text with a prefix read from an encrypted string table. The static initializer sizes the
 * tables and stores the Base64 ciphertexts. Each stringSiteN method lazily links a call site
 * through bootstrapHandle and the nested Linkage cache. The target of that call site decrypts the
 * requested entry with DES on first use and caches the plain text. Class initialization finishes
 * before any constructor runs, so the tables exist before a prefix is needed.
 */
package javassist;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Thrown when a method body cannot be compiled.
 */
public class CannotCompileException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * Returns the cause of this throwable or null if the cause is nonexistent
     * or unknown.  (The cause is the throwable that caused this throwable to
     * be thrown.)
     */
    @Override
    public synchronized Throwable getCause() {
        // Returns null instead of the exception itself when it was recorded as its own cause, so
        // code walking the cause chain does not loop on a self-reference.
        return (myCause == this ? null : myCause);
    }

    /**
     * Initializes the <i>cause</i> of this throwable to the specified value.
     * (The cause is the throwable that caused this throwable to be thrown.)
     */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // This is a plain assignment with no set-once check, so constructors may call it several
        // times and the last value wins.
        myCause = cause;
        return this;
    }
    
    /**
     * Replaces the cause slot that Throwable keeps; it starts null and every constructor writes it
     * through initCause.
     */
    private Throwable myCause;

    /**
     * Gets the reason why compilation is failed.  The reason could be another exception.
     */
    public String getReason() { return message != null ? message : toString(); }

    /**
     * Set only by the String constructor and the constructors that delegate to it. It stays null
     * for the Throwable constructor, which makes getReason fall back to toString().
     */
    private String message;

    /**
     * Constructs a <code>CannotCompileException</code> with the specified
     * detail message.
     *
     * @param s     the detail message.
     */
    public CannotCompileException(String s) {
        super(s);
        this.message = s;
        // Records an explicit null cause. A delegating constructor may then overwrite it with the
        // real cause.
        initCause(null);
    }

    /**
     * Constructs a <code>CannotCompileException</code> from an exception.
     *
     * @param e     reason
     */
    public CannotCompileException(Throwable e) {
        // The detail text is a decrypted prefix followed by e.toString(). The two key halves are
        // XORed into the single long key that the decryptor takes.
        super(CannotCompileException.stringSite0(site0Index, site0KeyA ^ site0KeyB) + e.toString());
        // Because message is null here, getReason returns toString(), which already contains the
        // prefixed text.
        this.message = null;
        initCause(e);
    }

    /**
     * Constructs a <code>CannotCompileException</code> with the specified
     * detail message and exception.
     *
     * @param s     the detail message.
     * @param e     reason
     */
    public CannotCompileException(String s, Throwable e) {
        // Delegating stores s as the message, then the null cause set there is replaced by e.
        this(s);
        initCause(e);
    }

    /**
     * Constructs a <code>CannotCompileException</code> from <code>NotFoundException</code>.
     *
     * @param e         reason.
     */
    public CannotCompileException(NotFoundException e) {
        // The message is the table entry at site1Index followed by e.getMessage(); e becomes the
        // cause.
        this(CannotCompileException.stringSite1(site1Index, site1Key) + e.getMessage(), e);
    }

    /**
     * Constructs a <code>CannotCompileException</code> from <code>CompileError</code>.
     *
     * @param e         reason.
     */
    public CannotCompileException(CompileError e) {
        // site2IndexB is -1 rotated, which stays all ones, so the AND leaves site2IndexA unchanged
        // and that value alone selects the entry.
        this(CannotCompileException.stringSite2(site2IndexA & site2IndexB, site2Key) + e.getMessage(),
             e);
    }

    /**
     * Constructs a <code>CannotCompileException</code> from <code>ClassNotFoundException</code>.
     *
     * @param e         reason.
     */
    public CannotCompileException(ClassNotFoundException e, String name) {
        // The text is built from the name argument, not from e's message; e is kept only as the
        // cause.
        this(CannotCompileException.stringSite3(site3Index, site3Key) + name, e);
    }

    /**
     * Constructs a <code>CannotCompileException</code> from <code>ClassFormatError</code>.
     *
     * @param e         reason.
     */
    public CannotCompileException(ClassFormatError e, String name) {
        // Uses the same XORed pair of key fields as the Throwable constructor.
        this(CannotCompileException.stringSite4(site4Index, site4KeyA ^ site4KeyB) + name, e);
    }

    /**
     * Cache of plain texts, indexed like encryptedStrings; a null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;

    /**
     * Base64 ciphertexts written by initStrings and read by the decryptor.
     */
    private static String[] encryptedStrings;

    /**
     * Written by initStrings and used only there to derive its DES key.
     */
    private static long cipherKey;

    private static int decryptedLength;
    static {
        // Must be large enough for every index the stringSite methods pass, or the decryptor fails
        // with ArrayIndexOutOfBoundsException.
        decryptedLength = 335544320 >>> 122 | 335544320 << -122;
    }

    private static int encryptedLength;
    static {
        // Must cover slots 0 to 4, which initStrings writes.
        encryptedLength = Integer.reverse(-1610612736);
    }

    static {
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        // Static initializers run in text order, so this block must stay after the two length
        // blocks; initStrings writes into encryptedStrings and needs the array to exist.
        initStrings();
    } // end static

    // Bootstrap that binds a call site to the string decryption method.
    private static Object _161026350(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Finds the decryptor by its descriptor (int and long in, String out) and adapts it
            // with asType to the requested type. The name argument is used only in the failure
            // message.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(CannotCompileException.class, "_1193488227", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CannotCompileException.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/CannotCompileException" + ":" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _1193488227(int index, long key) {
        try {
            // The caller's key is XORed with two constants. Only the key that yields the DES key
            // used for encryption produces valid padding; any other key makes doFinal throw.
            long k1 = key ^ 3L ^ 0x1e660ffed62899ceL;
            // Decrypts at most once per index in the normal case; later calls return the cached
            // string.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory secFac;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secFac = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/CannotCompileException");
                }
                byte[] finalKey = new byte[8];
                // Unpacks k1 big-endian into the eight key bytes. For byte i, shifting left by 8*i
                // drops the higher bytes and >>> 56 brings byte i down; for example, k1 =
                // 0x0102030405060708 gives bytes 01 through 08.
                finalKey[0] = (byte)(k1 >>> (7 * 8));
                for (int i=1; i<8; i++) {
                    finalKey[i] = (byte)(k1 << (i * 8) >>> (7 * 8));
                }
                // Decryption uses DES in CBC mode with PKCS5 padding and an IV of eight zero
                // bytes, so encryption must have used the same settings.
                cipher.init(Cipher.DECRYPT_MODE,
                            secFac.generateSecret(new DESKeySpec(finalKey)),
                            new IvParameterSpec(new byte[8]));
                // Base64-decodes, then decrypts; new String(byte[]) decodes the bytes with the
                // platform default charset.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // Any failure, checked or not, leaves unchanged through rethrow.
            throw rethrow(t);
        }
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            cipherKey = 4215644017152067014L;
            long k1 = cipherKey ^ 0x1e660ffed62899ceL;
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
            // n is 1, so the loop body runs once with i equal to 0, and the case 0 assignments are
            // what the decryptor reads.
            for (int i=0, n=1; i<n; i ++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "OhgeU98bv8g=";
                        encryptedStrings[1] = "tlF1Ahx+JkmBlN4ClTpxbA==";
                        encryptedStrings[2] = "gkOy8Sl6tAuGO5NADu2cQA==";
                        encryptedStrings[3] = "tlF1Ahx+JkmBlN4ClTpxbA==";
                        encryptedStrings[4] = "JWk42QQ4C0JdG/KCH1rcod2J39sdcVIc";
                        break;
                    case 1:
                        encryptedStrings[0] = "7tKAG6ujZGI=";
                        encryptedStrings[1] = "tlF1Ahx+Jkm87rC27wDejA==";
                        encryptedStrings[2] = "gkOy8Sl6tAs6TRCoDCxvlzMvVJf1oL3Z";
                        encryptedStrings[3] = "tlF1Ahx+JknfQIXO5BMTdw==";
                        encryptedStrings[4] = "JWk42QQ4C0JdG/KCH1rcoVddwuyGgZF9Id0yqyBPByo=";
                        break;
                    case 2:
                        encryptedStrings[0] = "5rKx90TJFQftaPgVc6P6Lg==";
                        break;
                    case 4:
                        encryptedStrings[0] = "827U/EC5o79/nunhexTH3VC28WkOr9eX";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static<T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast to an inferred type lets a checked Throwable escape without a throws
        // clause. The RuntimeException return type lets callers write throw rethrow(t) so the
        // compiler sees that the branch ends.
        throw (T)t;
    }

    /**
     * Table index for the prefix used by the Throwable constructor.
     */
    private static int site0Index;
    static {
        site0Index = Integer.reverse(0);
    }

    private static long site0KeyA;
    private static long site0KeyB;
    static {
        // The XOR of these two reversed values is the key passed by the Throwable and
        // ClassFormatError constructors.
        site0KeyA = Long.reverse(7179190494098817372L);
        site0KeyB = Long.reverse(-4611686018427387904L);
    }

    private static String stringSite0(int site, long key) {
        Linkage linkage;
        // Slot 0 of Linkage.cells holds this site's call site, or the error from linking it, so
        // later calls reuse the result instead of linking again.
        linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1355105871", stringIntLongType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) returning String. Linkage.site has
            // already checked that the target type matches stringIntLongType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (Throwable t) {
            // Rethrows the target's failure unchanged.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        // Slot 1 caches the bootstrap handle that all five sites share. A reflective lookup
        // failure is turned into a LinkageError by failure and cached in the same way.
        linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(CannotCompileException.class, "_161026350", bootstrapType()),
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
         * Slot 0 is for stringSite0, slot 1 for the bootstrap handle, and slots 2 to 5 for
         * stringSite1 to stringSite4.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        /**
         * Holds the linked object when error is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int site, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race. Returning what is in
            // the slot makes every caller share that winner.
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        Object get() {
            // A cached failure is thrown again on every call; linking is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] must be the MethodType
                // the call site should have.
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one, so the
                // later invokeExact cannot fail on a type mismatch.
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
                // Requires a bootstrap method with at least two parameters and a Lookup first. Its
                // result is passed through the identity handle of the class in arguments[2], which
                // casts it to that type.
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
            // Reuses a LinkageError cause directly. Otherwise it picks the matching error subtype,
            // defaulting to IncompatibleClassChangeError.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) out = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) out = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) out = new NoSuchFieldError(failure.getMessage());
            // The new error's cause is the original's cause if there is one, else the original
            // exception.
            out.initCause(failure.getCause() == null ? failure : failure.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Table index for the NotFoundException constructor's prefix.
     */
    private static int site1Index;
    static {
        site1Index = Integer.reverse(Integer.MIN_VALUE);
    }

    private static long site1Key;
    static {
        site1Key = Long.reverse(-6655867561183346340L);
    }

    private static String stringSite1(int site, long key) {
        Linkage linkage;
        // Slot 2 caches the call site for this method.
        linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-328385174", stringIntLongType()),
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

    private static int site2IndexA;
    static {
        // Selects the table entry for the CompileError constructor once it is ANDed with
        // site2IndexB.
        site2IndexA = (8388608 >>> 214 | 8388608 << ~214 + 1) & ~0;
    }

    private static int site2IndexB;
    static {
        // Rotating -1 by any distance gives -1, so this value is all ones.
        site2IndexB = (-1 >>> 208 | -1 << ~208 + 1) & ~0;
    }

    private static long site2Key;
    static {
        site2Key = Long.reverse(-6655867561183346340L);
    }

    private static String stringSite2(int site, long key) {
        Linkage linkage;
        // Slot 3 caches the call site for this method.
        linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1847748168", stringIntLongType()),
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

    private static int site3Index;
    static {
        // Table index for the ClassNotFoundException constructor's prefix.
        site3Index = Integer.reverse(-1073741824);
    }

    private static long site3Key;
    static {
        site3Key = Long.reverse(-6655867561183346340L);
    }

    private static String stringSite3(int site, long key) {
        Linkage linkage;
        // Slot 4 caches the call site for this method.
        linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-7971393", stringIntLongType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static int site4Index;
    static {
        site4Index = Integer.reverse(536870912);
    }

    private static long site4KeyA;
    private static long site4KeyB;
    static {
        // Same expressions as site0KeyA and site0KeyB, so both sites pass the same key.
        site4KeyA = Long.reverse(7179190494098817372L);
        site4KeyB = Long.reverse(-4611686018427387904L);
    }

    private static String stringSite4(int site, long key) {
        Linkage linkage;
        // Slot 5 caches the call site for this method.
        linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "504527751", stringIntLongType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
