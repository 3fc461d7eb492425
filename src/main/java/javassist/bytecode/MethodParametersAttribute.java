/*
 * Holds a method-parameters attribute as a raw byte array: a count byte followed by one entry per
 * parameter, each entry pairing a 16-bit constant-pool index of the name with 16-bit access flags.
 * The public constructor packs names and flags into that layout, the readers unpack it at offsets
 * built from the static step and base fields, and copy rebuilds the entries in another pool. The
 * attribute name given to the superclass comes from linkedCall, which lazily links a
 * MutableCallSite to decryptString through the nested Linkage cache and needs the static
 * initializer to have filled encryptedStrings first.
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

public class MethodParametersAttribute extends AttributeInfo {
    public static final String tag = "MethodParameters";

    /**
     * A null slot means the string at that index has not yet been produced; decryptString fills it
     * once and then returns the cached value on every later call.
     */
    private static String[] decryptedCache;

    /**
     * Base64 ciphertexts indexed like decryptedCache; filled by initStrings and read only by
     * decryptString.
     */
    private static String[] encryptedStrings;

    private static long encryptionKey;

    private static int zero = Integer.reverse(0);

    private static int allOnes = Integer.reverse(-1);

    private static long siteSeed = Long.reverse(-7016381077159200528L);

    /**
     * The stride and base fields below must agree: the constructor writes with nameStep/nameBase
     * and flagStep/flagBase while the readers use nameEntryStep/nameEntryBase and
     * flagEntryStep/flagEntryBase, so any change to one pair must match the other or data reads
     * back from the wrong offsets.
     */
    private static int entryBytes = 8 >>> 129 | 8 << ~129 + 1;

    private static int headerBytes = Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << ~255 + 1;

    private static int countOffset = Integer.reverse(0);

    private static int startIndex = Integer.reverse(0);

    private static int nameStep = 1073741824 >>> 220 | 1073741824 << -220;

    private static int nameBase = (512 >>> 233 | 512 << ~233 + 1) & 0xFFFFFFFF;

    private static int flagStep = (512 >>> 199 | 512 << -199) & 0xFFFFFFFF;

    private static int flagBase = Integer.reverse(-1073741824);

    private static int countSlot = 0 >>> 171 | 0 << ~171 + 1;

    private static int countMask = Integer.reverse(-16777216);

    private static int nameEntryStep = Integer.MIN_VALUE >>> 189 | Integer.MIN_VALUE << ~189 + 1;

    private static int nameEntryBase = Integer.reverse(Integer.MIN_VALUE);

    private static int flagEntryStep = (16777216 >>> 246 | 16777216 << -246) & 0xFFFFFFFF;

    private static int flagEntryBase = 768 >>> 200 | 768 << -200;

    private static int copyStart = Integer.reverse(0);

    private static int decryptedCacheSize = 1048576 >>> 84 | 1048576 << -84;

    private static int encryptedStringsSize = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Static field initializers above run first in textual order, so both size fields are set
        // before these arrays are created; initStrings must run after them.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initStrings();
    }

    MethodParametersAttribute(ConstPool cp, int length, DataInputStream in) throws IOException {
        // Parsing of the stream is left entirely to AttributeInfo.
        super(cp, length, in);
    }

    /**
     * Requires flags to be at least as long as names; each flag is written as 16 bits.
     */
    public MethodParametersAttribute(ConstPool cp, String[] names, int[] flags) {
        // The first call through linkedCall links the call site and produces the attribute name;
        // later constructions reuse the cached call site and string.
        super(cp, linkedCall(zero & allOnes, siteSeed));
        byte[] data = new byte[names.length * entryBytes + headerBytes];
        // The cast keeps only the low 8 bits of the count, so 256 names would be recorded as 0.
        data[countOffset] = (byte) names.length;
        for (int i = startIndex; i < names.length; i++) {
            // The index returned by addUtf8Info is stored, not the string, so the entry is tied to
            // cp.
            ByteArray.write16bit(cp.addUtf8Info(names[i]), data, i * nameStep + nameBase);
            ByteArray.write16bit(flags[i], data, i * flagStep + flagBase);
        }
        set(data);
    }

    public int size() {
        // Masks the signed byte with countMask to turn it into an int count.
        return info[countSlot] & countMask;
    }

    public int name(int i) {
        // i is not checked against size(); the offset is i * nameEntryStep + nameEntryBase.
        return ByteArray.readU16bit(info, i * nameEntryStep + nameEntryBase);
    }

    public String parameterName(int i) {
        // Resolves the stored index through this attribute's own pool, not any other.
        return getConstPool().getUtf8Info(name(i));
    }

    public int accessFlags(int i) {
        return ByteArray.readU16bit(info, i * flagEntryStep + flagEntryBase);
    }

    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> map) {
        // Names are turned back into strings through the old pool so the constructor can re-add
        // them to newCp, giving indices valid in the new pool.
        int count = size();
        ConstPool cp = getConstPool();
        String[] names = new String[count];
        int[] flags = new int[count];
        for (int i = copyStart; i < count; i++) {
            names[i] = cp.getUtf8Info(name(i));
            flags[i] = accessFlags(i);
        }
        return new MethodParametersAttribute(newCp, names, flags);
    }

    // Bootstrap method, resolved by name in linkedHandle()
    private static Object _1689388784(MethodHandles.Lookup caller, String method, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(MethodParametersAttribute.class, 
                        "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodParametersAttribute.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/MethodParametersAttribute" + ":" + method + ":" + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String decryptString(int index, long keyBytes) {
        try {
            SecretKeyFactory keyFactory;
            long key;
            keyBytes ^= (long)116 ^ 0x956e99728e9408feL;
            if (decryptedCache[index] == null) {
                Cipher cipher = null;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/MethodParametersAttribute");
                }
                key = keyBytes;
                byte[] keyArr = new byte[8];
                keyArr[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++) {
                    // Shifting left by i*8 drops the higher bytes and >>> 56 keeps the next one;
                    // for i = 1 this yields bits 48 to 55.
                    keyArr[i] = (byte)(key << i * 8 >>> 56);
                }
                cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));
                decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedCache[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * With limit 1 the loop runs only for i = 0, so only the case 0 value reaches
     * encryptedStrings[0]; a thrown exception here fails class initialization.
     */
    private static void initStrings() {
        try {
            encryptionKey = 1088996953677825293L;
            long key = encryptionKey ^ 0x956e99728e9408feL;
            Cipher cipher = null;
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int limit = 1;
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 1:
                        encryptedStrings[0] = "Ehrj1/wPvcPuMhPnqEfEKo7osiyis/D0";
                        break;
                    case 4:
                        encryptedStrings[0] = "IbUZpRBjdYp5OavUI8dAVw==";
                        break;
                    case 0:
                        encryptedStrings[0] = "Ehrj1/wPvcPuMhPnqEfEKtUHuqcVQXz+";
                        break;
                    case 2:
                        encryptedStrings[0] = "fYA4quDdxhKHFOQ+OhqmUg==";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Generic erasure lets any Throwable, checked ones included, propagate unchanged; the return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches either the linked call site or the LinkageError from linking, so a failed link
     * fails every later call the same way; invokeExact needs the exact (int, long) String type
     * that site verifies.
     */
    private static String linkedCall(int op, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                linkage = Linkage.keep(0, Linkage.site(linkedHandle(), MethodHandles.lookup(), "-1790279937", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(op, seed);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle linkedHandle() {
        // Cell 1 caches the bootstrap handle found by name, or the LinkageError mapped from a
        // reflective failure.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodParametersAttribute.class, "_1689388784", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Must match the parameter and return types of the bootstrap method or findStatic fails.
        Class<?>[] slots = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, slots);
    }

    private static MethodType callSiteType() {
        // Must match the type used by invokeExact in linkedCall.
        Class<?>[] slots = { int.class, long.class };
        return MethodType.methodType(String.class, slots);
    }

    /**
     * An immutable cache entry holding either a value or the error to rethrow in its place.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, then the cell is reread, so racing
            // threads all end up with the first entry stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * args are lookup, name and type; the result must be a CallSite whose target type equals
         * args[2]; Errors pass through, other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap whose first of at least two parameters is a Lookup, and
                // casts its result through an identity handle of the class given in args[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the reflective exception type
            // selects the error, IncompatibleClassChangeError by default, and the cause is
            // chained.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError)error.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                mapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                mapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                mapped = new NoSuchFieldError(error.getMessage());
            mapped.initCause((error.getCause() == null) ? error : error.getCause());
            return mapped;
        }

        /**
         * Same erasure trick as rethrow, used for call-site failures.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
