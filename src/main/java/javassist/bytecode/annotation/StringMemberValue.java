/*
 * Wraps an annotation member whose value is a string, keeping only a constant-pool index and
 * reading or adding the UTF-8 text there on demand. The default constructor and toString get extra
 * text through a decoding path. The static initializer sizes two three-slot arrays and fills the
 * Base64 ciphertext slots. Each decode helper then links a MutableCallSite once, through a
 * bootstrap method found by reflection, and the target of that call site is decryptString. The
 * call sites and the bootstrap handle are shared through Linkage's four atomic cells.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringMemberValue extends MemberValue {
    /**
     * Constant-pool index of the UTF-8 entry holding the text; the index constructor stores it
     * unchecked and setValue replaces it.
     */
    int valueIndex;
    
    /**
     * Integer.reverse of 0xCE000000 gives 0x73, that is 115; the next two tag constants also
     * evaluate to 115, and each is cast to char for the MemberValue constructor.
     */
    private static int indexTag = Integer.reverse(-838860800);
    /**
     * 1929379840 is 0x73000000: shifting it right by 24 gives 115, and ~24 + 1 is -24, which acts
     * as a left shift by 8 that pushes every set bit out.
     */
    private static int stringTag = 1929379840 >>> 24 | 1929379840 << ~24 + 1;
    /**
     * Shift counts are taken mod 32, so this rotates 920 right by 3: 920 >>> 3 is 115, and 920 <<
     * 29 is 0 because the low three bits of 920 are zero.
     */
    private static int defaultTag = (920 >>> 67 | 920 << -67) & ~0;
    /**
     * Integer.reverse(MIN_VALUE) is 1 and Integer.reverse(0x40000000) is 2, so toString reads
     * slots 1 and 2, while defaultIndex, the reverse of 0, selects slot 0.
     */
    private static int toStringPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The prefix and suffix key pairs use identical literals, so after the XOR in toString both
     * slots are decrypted with the same key.
     */
    private static long toStringPrefixKeyA = Long.reverse(2897686223329627199L);
    private static long toStringPrefixKeyB = Long.reverse(7205759403792793600L);
    private static int toStringSuffixIndex = Integer.reverse(1073741824);
    private static long toStringSuffixKeyA = Long.reverse(2897686223329627199L);
    private static long toStringSuffixKeyB = Long.reverse(7205759403792793600L);
    private static long defaultKey = Long.reverse(5491759608695032895L);
    private static int defaultIndex = Integer.reverse(0);

    private static String[] decryptedCache;
    /**
     * 0xC0000000 reversed is 3, so both arrays have three slots; a decode index above 2 fails with
     * ArrayIndexOutOfBoundsException.
     */
    private static int decryptedCacheSize = Integer.reverse(-1073741824);
    private static String[] encryptedStrings;
    private static int encryptedStringsSize = Integer.reverse(-1073741824);
    private static long encodedKey;

    static {
        // The arrays must exist before initEncryptedStrings writes into encryptedStrings; a
        // throwable escaping from here makes class initialization fail.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initEncryptedStrings();
    }

    public StringMemberValue(int index, ConstPool cp) {
        // The index is not checked here, so a bad index shows up only when getValue reads the
        // pool.
        super((char) indexTag, cp);
        this.valueIndex = index;
    }    

    public StringMemberValue(String str, ConstPool cp) {
        super((char) stringTag, cp);
        setValue(str);
    }

    public StringMemberValue(ConstPool cp) {
        super((char) defaultTag, cp);
        // Slot 0's decoded text becomes this member's initial pool entry through setValue.
        setValue(decodeDefault(defaultIndex, defaultKey));
    }

    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        return getValue();
    }

    Class<?> getType(ClassLoader cl) {
        return String.class;
    }

    public String getValue() {
        // Reads the pool on every call, so the result always follows the current valueIndex.
        return this.cp.getUtf8Info(this.valueIndex);
    }

    public void setValue(String newValue) {
        this.valueIndex = this.cp.addUtf8Info(newValue);
    }

    public String toString() {
        // Decoded slot 1, then the value, then decoded slot 2; each key is the XOR of its A and B
        // fields.
        return decodePrefix(toStringPrefixIndex, toStringPrefixKeyA ^ toStringPrefixKeyB) + getValue() + decodeSuffix(toStringSuffixIndex, toStringSuffixKeyA ^ toStringSuffixKeyB);
    }

    public void write(AnnotationsWriter writer) throws IOException {
        // Passes the text itself to the writer rather than valueIndex.
        writer.constValueIndex(getValue());
    }

    public void accept(MemberValueVisitor visitor) {
        visitor.visitStringMemberValue(this);
    }

    // Bootstrap for the string-decoding call sites; looked up reflectively by this name.
    private static Object _2137176505(MethodHandles.Lookup lookup, String invokeType, MethodType methodType) {
        // Binds decryptString, typed (int, long) to String, and adapts it with asType to the
        // requested type. invokeType reaches only the error message. A failed lookup becomes a
        // RuntimeException, which Linkage.site wraps in BootstrapMethodError.
        try {
            MethodHandle mh = lookup.findStatic(StringMemberValue.class ,"decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", StringMemberValue.class.getClassLoader()));
            return (Object) new MutableCallSite(mh.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/annotation/StringMemberValue" + ":" + invokeType + ":" + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int i, long j) {
        try {
            // The caller's key is XORed with two class constants to form the DES key. Because the
            // result for a slot is stored after the first call, a slot must always be asked for
            // with the same key, and later keys are ignored.
            long key = j ^ 0x26L ^ 0x747ecfd1447d3cf4L;
            if (decryptedCache[i] == null) {
                Cipher decryptor;
                SecretKeyFactory keyFactory;
                try {
                    decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // Missing DES support becomes a RuntimeException that carries only the class
                    // path.
                    throw new RuntimeException("javassist/bytecode/annotation/StringMemberValue");
                }
                byte[] keyArr = new byte[8];
                // Packs the key big-endian: for 0x0102030405060708 the bytes are 01, 02, ..., 08,
                // each made by shifting byte k to the top and then down by 56.
                keyArr[0] = (byte) (key >>> 56);
                for (int i2 = 1; i2 < 8; i2++) {
                    keyArr[i2] = (byte) (key << i2 * 8 >>> 56);
                }
                decryptor.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));
                // CBC decryption of the Base64-decoded slot with PKCS5 padding removed; the bytes
                // become a String in the platform default charset.
                decryptedCache[i] = new String(decryptor.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedCache[i];
        } catch (Throwable t) {
            // Any cipher or decoding failure, checked or not, leaves unchanged through rethrow.
            throw rethrow(t);
        }
    }

    private static void initEncryptedStrings() {
        try {
            encodedKey = -274481815892956140L;
            long decodedKey = encodedKey ^ 0x747ecfd1447d3cf4L;
            Cipher decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] decodedKeyArr = new byte[8];
            decodedKeyArr[0] = (byte) (decodedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decodedKeyArr[i] = (byte) (decodedKey << i * 8 >>> 56);
            }
            decryptor.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decodedKeyArr)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Slot 0 feeds the default constructor and slots 1 and 2 feed the toString
                        // prefix and suffix; slots 1 and 2 hold the same ciphertext and are read
                        // with the same key.
                        encryptedStrings[0] = "qM8i71bFzLE=";
                        encryptedStrings[1] = "/tZtFgpVzCY=";
                        encryptedStrings[2] = "/tZtFgpVzCY=";
                        break;
                    case 1:
                        encryptedStrings[0] = "1bkl+9X0pkE=";
                        encryptedStrings[1] = "B4LqTFqsvdg=";
                        encryptedStrings[2] = "wjnDl7qtX0c=";
                        break;
                    case 2:
                        encryptedStrings[0] = "6Fy+Q202CfUV6QwAX/+YUg==";
                        break;
                    case 4:
                        encryptedStrings[0] = "gOmonN0kRX6vEyvh22maeiKDKZn5mLr+";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked throwables escape without
        // wrapping; the return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    private static String decodeDefault(int index, long key) {
        // Cell 0 holds the linked call site; the first caller links it, and if two callers race,
        // keep lets only the first stored result stay.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site((MethodHandle)bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "-316108387", (MethodType) decoderType()), null);
            } catch (java.lang.LinkageError e) {
                // A linking failure is stored as well, so later calls rethrow the same error
                // instead of relinking.
                linkage = Linkage.keep(0, null,e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that decoderType declared,
            // and the cast and primitive arguments supply it; errors from decryptString pass
            // through unwrapped.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all three decode helpers.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(StringMemberValue.class, "_2137176505", (MethodType) bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError before being
                // stored.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }

    private static MethodType decoderType() {
        Class<?>[] ptypes = { int.class, long.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, ptypes);
    }

    private static String decodePrefix(int index, long key) {
        // Same steps with cell 2; the name argument differs but only reaches the bootstrap's error
        // message.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site((MethodHandle) bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "1503721647", (MethodType) decoderType()), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(2, null,e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeSuffix(int index, long key) {
        // Same steps as decodePrefix, using cell 3.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site((MethodHandle) bootstrapHandle(),(MethodHandles.Lookup) MethodHandles.lookup(), "587566324", (MethodType) decoderType()), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    // Lazily linked call sites and bootstrap handle, one cell each; a link failure is kept and rethrown.
    private static final class Linkage {
        /**
         * A Linkage holds either the linked object or the error from linking, and get rethrows the
         * error when one is present.
         */
        final Object Linkage_value;
        final LinkageError Linkage_error;

        /**
         * Cells: 0 default site, 1 bootstrap handle, 2 prefix site, 3 suffix site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        Linkage(Object value, LinkageError error) {
            this.Linkage_value = value;
            this.Linkage_error = error;
        }

        static Linkage keep(int x, Object v, LinkageError e) {
            // compareAndSet fills only an empty cell, so the returned Linkage is whichever was
            // stored first, possibly by another thread.
            cells.compareAndSet(x, null, new Linkage(v, e));
            return cells.get(x);
        }

        Object get() {
            if (Linkage_error != null)
                throw Linkage_error;
            return Linkage_value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // Calls the bootstrap with lookup, name and type, then requires a CallSite whose
                // target type equals args[2], the requested type.
                Object ret = mh.invokeWithArguments((Object[]) args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments((Object[]) args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError result;
            // A LinkageError cause is reused directly; otherwise the exception type picks the
            // error, so NoSuchMethodException becomes NoSuchMethodError, and unlisted types stay
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
               result = (LinkageError) e.getCause();
            } else {
                result = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException)
                    result = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(e.getMessage());
                }
                result.initCause((e.getCause() == null) ? e : e.getCause());
            }
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
