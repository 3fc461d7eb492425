/*
 * Represents an annotation member whose value is a class. The value is kept as a type descriptor
 * in a UTF-8 constant pool entry, addressed by an index. getValue turns that descriptor back into
 * a Java name, and the package-private getValue resolves it to a primitive or loaded Class.
 * Literal strings the class needs are stored as Base64 DES ciphertext and decrypted on demand by
 * decryptString. Each use reaches decryptString through a call site that is linked once and cached
 * in a shared 13-slot table. The static initializer must fill the ciphertext table before any
 * decryption runs.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.SignatureAttribute;

/**
 * The <code>class</code> member value.
 * 
 * @see Annotation
 * @see MemberValueVisitor#visitClassMemberValue(ClassMemberValue)
 */
public class ClassMemberValue extends MemberValue {
    /**
     * Constant pool index of the UTF-8 entry holding the descriptor; setValue replaces it, while
     * getValue and write read through it.
     */
    int valueIndex;

    /**
     * Holds a lazily linked call site or method handle, or the error raised while linking it.
     */
    private static final class Linkage {
        /**
         * Slot 0 and slots 2 to 12 hold the call sites of Site0 to Site11, and slot 1 holds the
         * bootstrap handle; a slot stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(13);
        /**
         * Callers of keep pass exactly one of value and error as non-null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet stores only the first Linkage for a slot; a thread that loses the race
         * reads back the winner, so every caller sees one outcome for that slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every later use, so linking is never retried for that
         * slot.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * The arguments are lookup, name and type, so index 2 is the expected MethodType. A result
         * that is not a CallSite, or whose target type differs from that MethodType, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error) { throw error; }
            catch (Throwable thrown) {
                // Errors pass through unchanged; any other throwable is wrapped as
                // BootstrapMethodError, which is a LinkageError the Site callers can cache.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) { throw error; }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as it is. Otherwise the error
         * type is chosen by exception type and defaults to IncompatibleClassChangeError. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) failure = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) failure = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) failure = new NoSuchFieldError(thrown.getMessage());
            failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return failure;
        }

        /**
         * The unchecked cast, with T inferred as RuntimeException, lets checked throwables leave
         * without being declared. The method never returns; the return type only lets callers
         * write "throw pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

    /**
     * The three tags use the same expression, so every constructor passes the superclass the same
     * tag, narrowed to char.
     */
    private static int indexTag = Integer.reverse(-973078528);

    private static int nameTag = Integer.reverse(-973078528);

    private static int defaultTag = Integer.reverse(-973078528);

    /**
     * Each Site call receives an index into the string tables and a key, either a single long or
     * the XOR of a pair of longs.
     */
    private static int siteIndex0 = Integer.reverse(0);

    private static long siteKey0a = Long.reverse(8667091806496540619L);

    private static long siteKey0b = Long.reverse(-8070450532247928832L);

    private static int siteIndex1 = Integer.reverse(Integer.MIN_VALUE);

    private static long siteKey1 = Long.reverse(-1709201734965082165L);

    /**
     * The shift pair forms a rotation; Java uses only the low five bits of an int shift distance,
     * and "& ~0" leaves the value unchanged.
     */
    private static int siteIndex2 = (2097152 >>> 212 | 2097152 << -212) & ~0;

    private static long siteKey2a = Long.reverse(8667091806496540619L);

    private static long siteKey2b = Long.reverse(-8070450532247928832L);

    private static int siteIndex3 = (12288 >>> 236 | 12288 << ~236 + 1) & ~0;

    private static long siteKey3 = Long.reverse(-1709201734965082165L);

    private static int siteIndex4 = (536870912 >>> 59 | 536870912 << ~59 + 1) & ~0;

    private static long siteKey4a = Long.reverse(8667091806496540619L);

    private static long siteKey4b = Long.reverse(-8070450532247928832L);

    /**
     * Site5 receives the AND of this field and the next one as its index.
     */
    private static int siteIndex5a = 1073741825 >>> 94 | 1073741825 << -94;

    private static int siteIndex5b = (-1 >>> 156 | -1 << -156) & ~0;

    private static long siteKey5 = Long.reverse(-1709201734965082165L);

    private static int siteIndex6 = 805306368 >>> 91 | 805306368 << ~91 + 1;

    private static long siteKey6a = Long.reverse(8667091806496540619L);

    private static long siteKey6b = Long.reverse(-8070450532247928832L);

    private static int siteIndex7 = Integer.reverse(-536870912);

    private static long siteKey7a = Long.reverse(8667091806496540619L);

    private static long siteKey7b = Long.reverse(-8070450532247928832L);

    /**
     * Site8 likewise receives the AND of this pair as its index.
     */
    private static int siteIndex8a = 2048 >>> 200 | 2048 << ~200 + 1;

    private static int siteIndex8b = -1 >>> 110 | -1 << -110;

    private static long siteKey8 = Long.reverse(-1709201734965082165L);

    private static int siteIndex9 = Integer.reverse(-1879048192);

    private static long siteKey9a = Long.reverse(8667091806496540619L);

    private static long siteKey9b = Long.reverse(-8070450532247928832L);

    private static int siteIndex10 = 320 >>> 5 | 320 << ~5 + 1;

    private static long siteKey10a = Long.reverse(8667091806496540619L);

    private static long siteKey10b = Long.reverse(-8070450532247928832L);

    /**
     * toString replaces every occurrence of this character with replacementChar.
     */
    private static int replacedChar = Integer.reverse(603979776);

    private static int replacementChar = (3014656 >>> 176 | 3014656 << -176) & ~0;

    private static int siteIndex11 = Integer.reverse(-805306368);

    private static long siteKey11 = Long.reverse(-1709201734965082165L);

    /**
     * Size of the decrypted cache, which is indexed by the same values as encrypted.
     */
    private static int decryptedCount = (48 >>> 194 | 48 << ~194 + 1) & ~0;

    private static int encryptedCount = 12582912 >>> 148 | 12582912 << ~148 + 1;

    /**
     * Plaintext cache, filled one index at a time by decryptString.
     */
    private static String[] decrypted = new String[decryptedCount];

    private static long keySeed;

    /**
     * Ciphertext table filled by loadEncryptedStrings; decryptString reads it by index.
     */
    private static String[] encrypted = new String[encryptedCount];

    /**
     * Decrypts the string at the given index with a key derived from the given value and caches it.
     */
    private static String decryptString(int index, long key) {
        try {
            // The caller's key is XORed with fixed constants before it becomes the DES key, so the
            // same index can decrypt differently under different keys.
            key ^= 9L ^ 0x6125bfa392addd15L;
            // A cached entry is returned without decrypting again.
            if (decrypted[index] == null) {
                javax.crypto.Cipher cipher;
                javax.crypto.SecretKeyFactory keyFactory;
                try {
                    cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A missing cipher or key factory is reported as an unchecked exception
                    // carrying the class name.
                    throw new RuntimeException("javassist/bytecode/annotation/ClassMemberValue");
                }
                // The key is split into bytes with the high byte first. For example, key
                // 0x0102030405060708 gives bytes 01, 02, …, 08, because byte i is shifted to the
                // top and then down by 56.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                // The IV is eight zero bytes, matching the setup in loadEncryptedStrings.
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                        new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // Base64 is decoded first, then decrypted; the plaintext bytes are turned into a
                // String with the platform default charset.
                decrypted[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted[index])));
            }
            return decrypted[index];
        } catch (Throwable thrown) {
            // Any failure propagates as it is, without wrapping, through the generic rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Fills the table of encrypted strings.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -3178635786953301474L;
            long seed = keySeed ^ 0x6125bfa392addd15L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The index starts at 0 and counts down, so the body runs once with index 0.
            for (int index = 1 - 1; index >= 0; index--) {
                switch (index) {
                    case 0:
                        // These entries are the ones the Site methods reach through their index
                        // fields.
                        encrypted[0] = "5s3TRRsHiHUIYSqkXplgmg==";
                        encrypted[1] = "H++y98pimWQ=";
                        encrypted[2] = "V74V1s9BzjE=";
                        encrypted[3] = "EUS0kUze+aY=";
                        encrypted[4] = "5rRThWzSHTU=";
                        encrypted[5] = "XnzJCjKovMU=";
                        encrypted[6] = "B7ghb/uYWnA=";
                        encrypted[7] = "we4R4jjJ6a0=";
                        encrypted[8] = "WHp3rwp3XQY=";
                        encrypted[9] = "DNb3ZrSmKF4=";
                        encrypted[10] = "5s3TRRsHiHUIYSqkXplgmg==";
                        encrypted[11] = "XFUV2wSWxUs=";
                        break;
                    case 1:
                        encrypted[0] = "5s3TRRsHiHVV7Mzn6Hi1n8ZeybCPvPlK";
                        encrypted[1] = "wVrqcRuycF8=";
                        encrypted[2] = "HszBIbOkOS0=";
                        encrypted[3] = "lCuzUiQpnps=";
                        encrypted[4] = "3bUB/gpN+egS0Kjgi5BFHg==";
                        encrypted[5] = "wkNWLyoM0jO4RlxjtNXKtA==";
                        encrypted[6] = "8b8LOguwLOm3db+Yhi5RTg==";
                        encrypted[7] = "+ROhVf53yQ4=";
                        encrypted[8] = "sM6hZ2Y12CE=";
                        encrypted[9] = "b9Npr/0yifiwa9CWlqSOjQ==";
                        encrypted[10] = "5s3TRRsHiHXjvUG2ZusNk5maS31zDzI6";
                        encrypted[11] = "mjlkOO/Tvis6PlrfKlZDmA==";
                        break;
                    case 2:
                        encrypted[0] = "cJ/Bk22RSlUt5i9Md70kVw==";
                        break;
                    case 4:
                        encrypted[0] = "m4LSYDQe96d+m7N+9hvNxg==";
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument unchecked, so a checked exception passes through a method that does not
     * declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Adopts an existing constant pool entry as the value; nothing is added to the pool.
     */
    public ClassMemberValue(int index, ConstPool cp) {
        super((char) indexTag, cp);
        valueIndex = index;
    }

    /**
     * Constructs a <code>class</code> member.
     * 
     * @param className
     *            the qualified class name, such as <code>"java.lang.Object"</code>.
     */
    public ClassMemberValue(String className, ConstPool cp) {
        super((char) nameTag, cp);
        // setValue converts the name to a descriptor and adds it to the pool.
        setValue(className);
    }

    /**
     * Constructs a <code>class</code> member with a default value.
     */
    public ClassMemberValue(ConstPool cp) {
        super((char) defaultTag, cp);
        // The default class name is a decrypted string, which setValue stores like any other name.
        setValue(Site0(siteIndex0, siteKey0a ^ siteKey0b));
    }

    Object getValue(ClassLoader cl, ClassPool cp, Method m) throws ClassNotFoundException {
        // Each comparison string comes from decryptString through its own call site. The first
        // match returns the corresponding primitive class, and any other name is loaded through
        // loadClass.
        String v = getValue();
        if (v.equals(Site1(siteIndex1, siteKey1)))
            return void.class;
        else if (v.equals(Site2(siteIndex2, siteKey2a ^ siteKey2b)))
            return int.class;
        else if (v.equals(Site3(siteIndex3, siteKey3)))
            return byte.class;
        else if (v.equals(Site4(siteIndex4, siteKey4a ^ siteKey4b)))
            return long.class;
        else if (v.equals(Site5(siteIndex5a & siteIndex5b, siteKey5)))
            return double.class;
        else if (v.equals(Site6(siteIndex6, siteKey6a ^ siteKey6b)))
            return float.class;
        else if (v.equals(Site7(siteIndex7, siteKey7a ^ siteKey7b)))
            return char.class;
        else if (v.equals(Site8(siteIndex8a & siteIndex8b, siteKey8)))
            return short.class;
        else if (v.equals(Site9(siteIndex9, siteKey9a ^ siteKey9b)))
            return boolean.class;
        else
            return loadClass(cl, v);
    }

    Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
        // Loads the class named by the string that Site10 decrypts; the stored value itself is not
        // used.
        return loadClass(cl, Site10(siteIndex10, siteKey10a ^ siteKey10b));
    }

    /**
     * Obtains the name of the class.
     * 
     * @return the class name.
     */
    public String getValue() {
        String v = cp.getUtf8Info(valueIndex);
        try {
            // The stored descriptor is converted back to a JVM type name; a malformed descriptor
            // surfaces as an unchecked RuntimeException.
            return SignatureAttribute.toTypeSignature(v).jvmTypeName();
        } catch (BadBytecode e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the value of this member.
     * 
     * @param newClassName
     *            a qualified class name, such as <code>"java.lang.Object"</code>.
     */
    public void setValue(String newClassName) {
        // Descriptor.of turns the Java name into a descriptor; the earlier entry is left in the
        // pool and only the index moves.
        String setTo = Descriptor.of(newClassName);
        valueIndex = cp.addUtf8Info(setTo);
    }

    public String toString() {
        // Applies the character replacement to the class name and appends a decrypted suffix.
        return getValue().replace((char) replacedChar, (char) replacementChar)
                + Site11(siteIndex11, siteKey11);
    }

    public void write(AnnotationsWriter writer) throws IOException {
        // Writes the raw descriptor from the pool, not the converted name that getValue returns.
        String classInfo = cp.getUtf8Info(valueIndex);
        writer.classInfoIndex(classInfo);
    }

    public void accept(MemberValueVisitor visitor) {
        // Double dispatch: the visitor receives this member through its class-value callback.
        visitor.visitClassMemberValue(this);
    }

    /**
     * Bootstrap method that links a call site to the static string decryptor.
     */
    private static Object _2096376628(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // Finds decryptString, whose descriptor takes an int and a long and returns a String,
            // and adapts it with asType to the requested type. Because the returned call site's
            // target type equals invokedType, the check in Linkage.site passes.
            return new MutableCallSite(caller.findStatic(ClassMemberValue.class,
                    "decryptString",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                            ClassMemberValue.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // invokedName appears only in this message; the linked target does not depend on it.
            throw new RuntimeException(
                    "javassist/bytecode/annotation/ClassMemberValue:" + invokedName + ":" + invokedType.toString(), e);
        }
    }

    static {
        // Must run before any Site call, since decryptString reads the encrypted table by index.
        loadEncryptedStrings();
    }

    /**
     * Calls the string decryptor through a call site that is linked on first use.
     */
    private static String Site0(int sp, long sp0) {
        // Links on first use through the shared bootstrap handle and caches either the call site
        // or the LinkageError in slot 0.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-260598447", siteType()),
                        null);
            } catch (LinkageError failure) {
                // A failure is cached so that later calls rethrow it rather than link again.
                cell = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact type, int and long returning String; the String cast
            // makes the call match siteType exactly.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and cached in slot 1, shared by every Site
        // method.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(ClassMemberValue.class, "_2096376628", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are converted to LinkageError subclasses so that they
                // can be cached like other link failures.
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cell = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's parameters, Lookup, String and MethodType, with an Object
        // result.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches decryptString: an int index and a long key, returning String.
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String Site1(int sp, long sp0) {
        // Same linking scheme as Site0, using slot 2.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-174875480", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site2(int sp, long sp0) {
        // Same scheme, using slot 3.
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1161611580", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site3(int sp, long sp0) {
        // Same scheme, using slot 4.
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-103954463", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site4(int sp, long sp0) {
        // Same scheme, using slot 5.
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2015625488", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site5(int sp, long sp0) {
        // Same scheme, using slot 6.
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1243910709", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site6(int sp, long sp0) {
        // Same scheme, using slot 7.
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2125431581", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site7(int sp, long sp0) {
        // Same scheme, using slot 8.
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1051279845", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site8(int sp, long sp0) {
        // Same scheme, using slot 9.
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-209945747", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site9(int sp, long sp0) {
        // Same scheme, using slot 10.
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1802068870", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site10(int sp, long sp0) {
        // Same scheme, using slot 11; used only by getType.
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "223306739", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String Site11(int sp, long sp0) {
        // Same scheme, using slot 12, the last slot in the table; used only by toString.
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1869818626", siteType()),
                        null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(sp, sp0);
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }
}
