/*
 * Builds an attribute with no data bytes that marks a class, method or field, and copies it by
 * building a fresh one against the new pool. The public constructor obtains its string argument
 * through invokeSite. invokeSite links a MutableCallSite from createCallSite onto decryptString
 * once per class and keeps either the link or the link error in Linkage.cells. decryptString
 * derives a DES key from the combined seed and decrypts the Base64 text that initStrings stored in
 * encryptedStrings during class initialization. It keeps the plain text in decryptedStrings for
 * later calls.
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
 * Deprecated attribute.
 * 
 * A class, method, or field can be marked "deprecated" by this attribute.
 * The attribute name is {@code DeprecatedAttribute.tag}.
 *
 * @see AttributeInfo
 * @see FieldInfo#getAttribute(String)
 * @see MethodInfo#getAttribute(String)
 * @see ClassFile#getAttribute(String)
 */
public class DeprecatedAttribute extends AttributeInfo {

    /**
     * The attribute name "Deprecated".
     */
    public static final String tag = "Deprecated";

    /**
     * Stream-reading path; it goes straight to the superclass and skips the string lookup.
     */
    DeprecatedAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        super(cp, n, in);
    }

    /**
     * Constructs a Deprecated attribute. This attribute has no attribute data.
     *
     * @param cp    a constant pool table.
     */
    public DeprecatedAttribute(ConstPool cp) {
        // The seed is siteSeedA XOR siteSeedB, and Integer.reverse(0) is 0, so the body is an
        // empty array.
        super(cp, invokeSite(siteId, siteSeedA ^ siteSeedB), new byte[(Integer.reverse(0))]);
    }

    /**
     * Makes a copy.
     *
     * @param newCp     the constant pool table used by the new copy.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> map) {
        // The attribute carries no data, so the map is ignored and only newCp matters.
        return new DeprecatedAttribute(newCp);
    }

/**
 * Folds to 0 because every shift of 0 is 0; it selects slot 0 of both string arrays.
 */
private static int siteId = (0 >>> 109 | 0 << -109) & ~0;

/**
 * Combined with siteSeedB by XOR at the call; neither is used alone.
 */
private static long siteSeedA = Long.reverse(-8433918583531843408L);

private static long siteSeedB = Long.reverse(-432345564227567616L);


// Bootstrap method binding the call site to decryptString.
private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
          try {
            // The descriptor names the decryptString signature; asType adapts it to the requested
            // type, which invokeSite fixes as (int, long) to String.
            return new MutableCallSite(lookup.findStatic(DeprecatedAttribute.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", DeprecatedAttribute.class.getClassLoader())).asType(type)); } catch (Exception e) {
        throw new RuntimeException("javassist/bytecode/DeprecatedAttribute:" + name + ":" + type.toString(), e);
      }
        }

    /**
     * One slot per stored string, null until first decrypted.
     */
    private static String[] decryptedStrings = new String[1];

    /**
     * Filled only by initStrings.
     */
    private static String[] encryptedStrings = new String[1];
    private static long keySeed;

    private static String decryptString(int stringId, long hashedSeed) {
        try {
            // Strips both XOR masks from the combined seed before the key bytes are taken.
            long actualSeed = hashedSeed ^ 0x5fL ^ 0x63f0d386c0756ecbL;
            // Later calls for the same slot return the cached text without touching the cipher.
            if (decryptedStrings[stringId] == null) {
                Cipher cipher;
                SecretKeyFactory factory;

                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/DeprecatedAttribute");
                }

                // DES key: the eight bytes of the seed, most significant first
                byte[] key = new byte[8];
                key[0] = (byte) (actualSeed >>> 56);

                for (int count = 1; count < 8; count++) {
                    // For count 3, the left shift by 24 discards the three top bytes and >>> 56
                    // leaves the fourth.
                    key[count] = (byte)(actualSeed << (int) (count * 8) >>> 56);
                }

                // Mode 2 selects decryption.
                cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

                // Decode, decrypt, then build the String with the default charset.
                decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encryptedStrings[stringId])));
            }

            return decryptedStrings[stringId];
        } catch (Throwable thrown) {
            // Whatever failed is rethrown as it was thrown, checked or not.
            throw rethrow(thrown);
        }
    }
    private static void initStrings() {
        try {
            keySeed = 939880362963447633L;
            long actualSeed = keySeed ^ 0x63f0d386c0756ecbL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] key = new byte[8];
            key[0] = (byte) (actualSeed >>> 56);

            for (int count = 1; count < 8; count++) {
                key[count] = (byte)(actualSeed << (int) (count * 8) >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // The loop body runs once, with count 0, storing the case-0 text in slot 0.
            for (int count = 0,
                limit = 1; count < limit; count++) {

                switch (count) {
                    case 0:
                        encryptedStrings[0] = "5NDoUTnjZc8pmSKTJb5asA==";
                        break;
                    case 1:
                        encryptedStrings[0] = "5NDoUTnjZc9s8ZvLAhTTlQ==";
                        break;
                    case 2:
                        encryptedStrings[0] = "84dQxAPGqPQeBizeJ0TGZA==";
                        break;
                    case 4:
                        encryptedStrings[0] = "9vlKKoBN7ZYzLqH0sbG+jQ==";
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {

        // Runs as part of class initialization, so encryptedStrings is filled before a constructor
        // runs.
        initStrings();
    }

/**
 * The generic cast lets checked exceptions leave undeclared.
 */
private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
}


// Caches a linked value, or the error raised while linking it, per cell.
private static final class Linkage {
        /**
         * Index 0 caches the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet from null keeps the first stored Linkage, and the get returns
            // whichever one won.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // Failed links stay failed: the cached error is rethrown each time.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
          try {
            Object result = bootstrap.invokeWithArguments(args);
            // A non-CallSite result or a target type other than args[2] is rejected.
            if (!(result instanceof CallSite)) {
              throw new ClassCastException();
            }
            if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
              throw new WrongMethodTypeException();
            }
            return result;
          } catch (Error error) {
            // Errors propagate as they are; other throwables become BootstrapMethodError.
            throw error;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
          try {
            // The bootstrap must take a Lookup first and at least two parameters.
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
          // Reuses a LinkageError cause directly; otherwise picks the error class matching the
          // reflective exception.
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
            // The call site, or any LinkageError raised while linking it, is cached in slot 0.
            linked = Linkage.keep(0, Linkage.site(
                bootstrapHandle(), new Object[] {MethodHandles.lookup(), "575905886", callSiteType(),}), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        // The cast and the arguments must match (int, long) returning String exactly, or
        // invokeExact throws WrongMethodTypeException.
        return (String) (((CallSite) linked.get()).getTarget()).invokeExact(id, seed);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}
private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            // The lookup made in this class can see the private createCallSite.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                DeprecatedAttribute.class, "createCallSite", bootstrapType()), null);
        } catch (ReflectiveOperationException roe) {
            linked = Linkage.keep(1, null, Linkage.failure(roe));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}
private static MethodType bootstrapType() {
        // Lookup, String, MethodType returning Object, the signature of createCallSite.
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,java.lang.invoke.MethodType.class,};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
}
private static MethodType callSiteType() {
    // Same shape as decryptString: (int, long) returning String.
    Class<?>[] types = {int.class,long.class,};
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, types);
}
}
