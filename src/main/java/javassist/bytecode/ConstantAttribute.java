/*
 * Builds and reads a field's constant-value attribute, whose two-byte body holds a constant pool
 * index, and copies it into another constant pool. The public constructor gets the string it hands
 * to the superclass from invokeSite. On first use, invokeSite links a MutableCallSite to
 * decryptString through createCallSite and caches the link in Linkage.cells. decryptString turns
 * its seed into a DES key, decrypts the Base64 text that the static initializer placed in
 * encryptedStrings, and caches the result in decryptedStrings. A failed link is cached too, so
 * each later call throws the same error again.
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
 * <i>ConstantValue attribute</i> is an optional attribute.
 * 
 * <p>This attribute is a Java byte code attribute for fields.
 */
public class ConstantAttribute extends AttributeInfo {
    /**
     * The name of this attribute ("ConstantValue").
     */
    public static final String tag = "ConstantValue";

    /**
     * Used when the attribute is read from a stream; the superclass builds it from cp, n and in,
     * and this path never calls invokeSite.
     */
    ConstantAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        super(cp, n, in);
    }

    /**
     * Constructs an attribute that refers to a constant pool entry.
     *
     * @param cp    a constant pool table.
     * @param index the index into the constant pool.
     */
    public ConstantAttribute(ConstPool cp, int index) {
        // The string comes from invokeSite with siteId 0 and the reversed seed; the first call
        // links the call site, and later calls reuse the cached link and the cached decrypted
        // text.
        super(cp, invokeSite(siteId, siteSeed));
        // The length folds to 2: shifts use only the low five bits of the distance, so 108 becomes
        // 12 and 8192 >>> 12 is 2, while -108 becomes 20 and 8192 << 20 overflows to 0.
        byte[] bvalue = new byte[(8192 >>> 108 | 8192 << -108) & ~0];
        // Stores the high byte first: the shift folds to 8, since 2097152 >>> 18 is 8 and 2097152
        // << 14 overflows to 0, so index 0x0123 puts 0x01 in byte 0.
        bvalue[(0 >>> 207 | 0 << -207) & ~0] = (byte) (index >>> (2097152 >>> 146 | 2097152 << ~146 + 1) & ~0);
        // The slot expression folds to 1 and the cast keeps the low eight bits, so index 0x0123
        // puts 0x23 here; bits above the sixteenth are dropped.
        bvalue[(2048 >>> 11 | 2048 << ~11 + 1) & ~0] = (byte) index;
        set(bvalue);
    }

    /**
     * Returns the index into the constant pool table. The constant pool
     * table entry at that index is the value of this constant value
     * attribute.
     *
     * @return constant_value_index
     */
    public int getConstantValue() {
        // Integer.reverse(0) is 0, so the two big-endian bytes written by the constructor are read
        // back from offset 0 as an unsigned value from 0 to 65535.
        return ByteArray.readU16bit(get(), (Integer.reverse(0)));
    }

    /**
     * Makes a copy.  Class names are replaced according to the
     * given Map object.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param classnames pairs of replaced and substituted class names.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        // The index returned by this copy refers to newCp, so the new attribute is built from it
        // rather than from getConstantValue().
        int index = getConstPool().copy(getConstantValue(), newCp, classnames);
        return new ConstantAttribute(newCp, index);
    }

/**
 * Folds to 0, the slot used in both encryptedStrings and decryptedStrings.
 */
private static int siteId = (0 >>> 188 | 0 << ~188+1) & ~0;

/**
 * Passed to decryptString as the seed, which mixes it with two more constants before taking key
 * bytes.
 */
private static long siteSeed = Long.reverse(7039614886320579792L);


// Bootstrap method binding the call site to decryptString.
private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
          try {
            // Looks up decryptString by its (int, long) to String descriptor and adapts it to the
            // requested type; any lookup failure becomes a RuntimeException naming the class, the
            // call name and the type.
            return new MutableCallSite(lookup.findStatic(ConstantAttribute.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ConstantAttribute.class.getClassLoader())).asType(type)); } catch (Exception e) {
        throw new RuntimeException("javassist/bytecode/ConstantAttribute:" + name + ":" + type.toString(), e);
      }
        }

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, giving one cache slot; a null entry means that slot
     * has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[(Integer.reverse(Integer.MIN_VALUE))];

    /**
     * The shift distances mask to 31 and 1, so the length is 1 | 0, which is 1.
     */
    private static String[] encryptedStrings = new String[Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63];
    private static long keySeed;

    private static String decryptString(int stringId, long hashedSeed) {
        try {
            // Undoes both XOR masks to get the seed whose bytes become the key.
            long actualSeed = hashedSeed ^ 0x1aL ^ 0x5d19d325c12225a6L;
            // Decrypts only on the first request for a slot; two threads arriving together may
            // both decrypt, and each stores the same text.
            if (decryptedStrings[stringId] == null) {
                Cipher cipher;
                SecretKeyFactory factory;

                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // Missing DES support is reported with only the class name as message.
                    throw new RuntimeException("javassist/bytecode/ConstantAttribute");
                }

                // DES key: the eight bytes of the seed, most significant first
                byte[] key = new byte[8];
                key[0] = (byte) (actualSeed >>> 56);

                // Fills key byte count: shifting left by count*8 drops the higher bytes and >>> 56
                // keeps the next one, so count 1 takes bits 55 to 48.
                for (int count = 1; count < 8; count++) {
                    key[count] = (byte)(actualSeed << (int) (count * 8) >>> 56);
                }

                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

                // The Base64 text is decoded first, then decrypted, then turned into a String with
                // the platform default charset.
                decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encryptedStrings[stringId])));
            }

            return decryptedStrings[stringId];
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged through rethrow.
            throw rethrow(thrown);
        }
    }
    /**
     * Runs once from the static initializer and fills encryptedStrings before any decryptString
     * call.
     */
    private static void initStrings() {
        try {
            keySeed = 803062885629398428L;
            long actualSeed = keySeed ^ 0x5d19d325c12225a6L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] key = new byte[8];
            key[0] = (byte) (actualSeed >>> 56);

            for (int count = 1; count < 8; count++) {
                key[count] = (byte)(actualSeed << (int) (count * 8) >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // With limit 1 only count 0 runs, so slot 0 receives the case-0 text.
            for (int count = 0,
                limit = 1; count < limit; count++) {

                switch (count) {
                    case 0:
                        encryptedStrings[0] = "4ipVe0Jc639eB3zYd0qfbw==";
                        break;
                    case 1:
                        encryptedStrings[0] = "4ipVe0Jc63+VMgxJLhXphg==";
                        break;
                    case 2:
                        encryptedStrings[0] = "8wYp/S5VWpL04r6MmFgPJA==";
                        break;
                    case 4:
                        encryptedStrings[0] = "iwpyoVKqfFEwi7+eH3xnnA==";
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {

        // Runs during class initialization, so the encrypted text is in place before a constructor
        // runs.
        initStrings();
    }

/**
 * Casting to the inferred type parameter lets a checked exception pass without a throws clause;
 * the RuntimeException return type lets callers write throw rethrow(t).
 */
private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
}


// Caches a linked value, or the error raised while linking it, per cell.
private static final class Linkage {
        /**
         * Slot 0 holds the linked call site and slot 1 the bootstrap method handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives a race; the losers get the winner
            // back, so all threads share one call site.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // A cached link error is thrown again on every call instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
          try {
            Object result = bootstrap.invokeWithArguments(args);
            // Rejects a bootstrap result that is not a CallSite or whose target type differs from
            // the requested type in args[2].
            if (!(result instanceof CallSite)) {
              throw new ClassCastException();
            }
            if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
              throw new WrongMethodTypeException();
            }
            return result;
          } catch (Error error) {
            throw error;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
          try {
            // Requires at least two parameters with a Lookup first; identity on the class in
            // args[2] casts the bootstrap result to that class.
            if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
            if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
          } catch (Error error) {
            throw error;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
          // A cause that is already a LinkageError is returned as is; otherwise each reflective
          // exception maps to the matching error, with IncompatibleClassChangeError as the
          // fallback.
          if (roe.getCause() instanceof LinkageError) {
            return (LinkageError) roe.getCause();
          }
          LinkageError result = new IncompatibleClassChangeError(roe.getMessage());
          if (roe instanceof IllegalAccessException) {
            result = new IllegalAccessError(roe.getMessage());
          }
          if (roe instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(roe.getMessage());
          }
          if (roe instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(roe.getMessage());
          }
          // Chains the underlying cause, or the exception itself when it has none.
          result.initCause(roe.getCause() == null ? roe : roe.getCause());
          return result;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
}

// Resolves a string through a lazily linked call site.
private static String invokeSite(int id, long seed) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // createCallSite uses the name only in its error message; any LinkageError raised
            // while linking is cached in slot 0 below.
            linked = Linkage.keep(0, Linkage.site(
                bootstrapHandle(), new Object[] {MethodHandles.lookup(), "812545841", callSiteType(),}), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        // invokeExact needs exactly the (int, long) to String type, which callSiteType supplies
        // and site checks.
        return (String) (((CallSite) linked.get()).getTarget()).invokeExact(id, seed);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}
private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            // findStatic can reach the private createCallSite because the lookup is created inside
            // this class.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                ConstantAttribute.class, "createCallSite", bootstrapType()), null);
        } catch (ReflectiveOperationException roe) {
            // Reflective failures are turned into LinkageErrors and cached like any other link
            // error.
            linked = Linkage.keep(1, null, Linkage.failure(roe));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}
private static MethodType bootstrapType() {
        // Matches createCallSite: Lookup, String and MethodType, returning Object.
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,java.lang.invoke.MethodType.class,};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
}
private static MethodType callSiteType() {
    // The shape of decryptString: (int, long) returning String.
    Class<?>[] types = {int.class,long.class,};
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, types);
}
}
