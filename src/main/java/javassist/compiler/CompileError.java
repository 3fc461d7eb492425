/*
 * Reports a compile failure with its own reason text and, when one was given, the Lex it came
 * from; getMessage returns that reason rather than Throwable's message. The NotFoundException
 * constructor and toString prepend text that comes through a decoding path. The static initializer
 * fills two Base64 ciphertext slots. Each decode helper links a MutableCallSite once, through a
 * bootstrap found by reflection, and the target is decryptString. Linkage's three atomic cells
 * hold the two call sites and the bootstrap handle, and decrypted text is kept in decryptedCache.
 */
package javassist.compiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompileError extends Exception {
    private static final long serialVersionUID = 1;
    /**
     * Null when built without a Lex, so callers of getLex must handle null.
     */
    private Lex lex;
    private String reason;

    /**
     * Any shift of 0 is 0, so the message prefix uses slot 0; toStringPrefixIndex, the reverse of
     * MIN_VALUE, is 1.
     */
    private static int messagePrefixIndex = 0 >>> 76 | 0 << -76;
    /**
     * The message prefix key is the XOR of A and B at the call, while toStringPrefixKey is passed
     * on as it is.
     */
    private static long messagePrefixKeyA = Long.reverse(-4366695048386254089L);
    private static long messagePrefixKeyB = Long.reverse(432345564227567616L);
    private static int toStringPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long toStringPrefixKey = Long.reverse(-4222579860310398217L);

    private static String[] decryptedCache;
    /**
     * Shift counts are mod 32, so 16384 >>> 13 is 2 and 16384 << 19 overflows to 0, giving 2
     * slots, the same as encryptedStrings from the reverse of 0x40000000; only indices 0 and 1 are
     * valid.
     */
    private static int decryptedCacheSize = (16384 >>> 109 | 16384 << ~109 + 1) & ~0;
    private static String[] encryptedStrings;
    private static int encryptedStringsSize = Integer.reverse(1073741824);
    private static long encodedKey;

    static {
        // The arrays must exist before initEncryptedStrings writes into them; a throwable escaping
        // from here makes class initialization fail.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initEncryptedStrings();
    }

    public CompileError(String s, Lex l) {
        this.reason = s;
        this.lex = l;
    }

    public CompileError(String s) {
        this.reason = s;
        this.lex = null;
    }

    public CompileError(CannotCompileException e) {
        // Keeps only the reason text and records no Lex.
        this(e.getReason());
    }

    public CompileError(NotFoundException e) {
        // The slot 0 prefix is decoded before this(...) runs, and the NotFoundException message
        // follows it.
        this(decodeMessagePrefix(messagePrefixIndex, messagePrefixKeyA ^ messagePrefixKeyB) + e.getMessage());
    }

    public Lex getLex() {
        return this.lex;
    }

    public String getMessage() {
        // The reason is never passed to the superclass, so this override is the only source of the
        // message.
        return this.reason;
    }

    public String toString() {
        // Slot 1's decoded text followed by the reason.
        return decodeToStringPrefix(toStringPrefixIndex, toStringPrefixKey) + this.reason;
    }

    // Bootstrap for the string-decoding call sites; looked up reflectively by this name.
    private static Object _1899969429(MethodHandles.Lookup lookup, String invokeType, MethodType methodType) {
        try {
            // Binds decryptString and adapts it to the requested type; invokeType reaches only the
            // error message, and a failure becomes a RuntimeException that Linkage.site wraps in
            // BootstrapMethodError.
            MethodHandle mh = lookup.findStatic(CompileError.class ,"decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CompileError.class.getClassLoader()));
            return (Object) new MutableCallSite(mh.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException("javassist/compiler/CompileError" + ":" + invokeType + ":" + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int i, long j) {
        try {
            // The DES key is the caller's key XORed with two class constants; since the decrypted
            // text is stored per slot, later calls for a slot ignore their key.
            long key = j ^ 0x60L ^ 0x8101f73765f032dcL;
            if (decryptedCache[i] == null) {
                Cipher decryptor;
                SecretKeyFactory keyFactory;
                try {
                    decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/compiler/CompileError");
                }
                byte[] keyBytes = new byte[8];
                // Packs the key big-endian, one byte per shift, with byte k shifted to the top and
                // then down by 56.
                keyBytes[0] = (byte) (key >>> 56);
                for (int j2 = 1; j2 < 8; j2++) {
                    keyBytes[j2] = (byte) (key << j2 * 8 >>> 56);
                }
                decryptor.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // CBC decryption of the Base64-decoded slot with PKCS5 padding removed, turned
                // into a String in the platform default charset; any failure is rethrown
                // unchanged.
                decryptedCache[i] = new String(decryptor.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedCache[i];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void initEncryptedStrings() {
        try {
            encodedKey = -1200386885788735805L;
            long decodedKey = encodedKey ^ 0x8101f73765f032dcL;
            Cipher decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decodedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decodedKey << i * 8 >>> 56);
            }
            decryptor.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Slot 0 serves the NotFoundException prefix and slot 1 the toString
                        // prefix.
                        encryptedStrings[0] = "+EfK6MAhgr8f3iBQGNzQFw==";
                        encryptedStrings[1] = "yAuO5AADYExHM1MBxofMqw==";
                        break;
                    case 1:
                        encryptedStrings[0] = "+EfK6MAhgr+AJOmffyvseg==";
                        encryptedStrings[1] = "yAuO5AADYEw4WMlbcYMeqwDWagg7AqFO";
                        break;
                    case 2:
                        encryptedStrings[0] = "9JngEGbUqKM=";
                        break;
                    case 4:
                        encryptedStrings[0] = "CCpuL+Wf89elNaeWCK5Fkw==";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked throwables escape without
        // wrapping.
        throw (T) thrown;
    }

    private static String decodeMessagePrefix(int index, long key) {
        // Cell 0 holds the message prefix site; a link failure is stored so later calls rethrow it
        // instead of relinking.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site((MethodHandle)bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "-487124713", (MethodType) decoderType()), null);
            } catch (java.lang.LinkageError e) {
            linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type, which the cast and
            // primitive arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by both decode helpers; reflective failures are
        // stored as the matching LinkageError.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CompileError.class, "_1899969429", (MethodType) bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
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

    private static String decodeToStringPrefix(int index, long key) {
        // Same steps with cell 2; the name argument only reaches the bootstrap's error message.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site((MethodHandle) bootstrapHandle(),(MethodHandles.Lookup) MethodHandles.lookup(), "476879071", (MethodType) decoderType()), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    // Lazily linked call sites and bootstrap handle, one cell each; a link failure is kept and rethrown.
    private static final class Linkage {
        final Object Linkage_value;
        final LinkageError Linkage_error;
        /**
         * Cells: 0 message prefix site, 1 bootstrap handle, 2 toString prefix site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object obj, LinkageError err) {
            this.Linkage_value = obj;
            this.Linkage_error = err;
        }

        static Linkage keep(int i, Object v, LinkageError e) {
            // Only an empty cell is filled, so every caller gets whichever Linkage was stored
            // first.
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        Object get() {
            if (Linkage_error != null)
                throw Linkage_error;
            return Linkage_value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // Requires a CallSite whose target type equals args[2]; any non-Error throwable
                // becomes BootstrapMethodError.
                Object result = mh.invokeWithArguments((Object[]) args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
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

        static LinkageError failure(ReflectiveOperationException exception) {
           LinkageError result;
           // A LinkageError cause is reused; otherwise the exception type picks the error, with
           // IncompatibleClassChangeError for unlisted types.
           if (exception.getCause() instanceof LinkageError) {
               result = (LinkageError) exception.getCause();
           } else {
               result = new IncompatibleClassChangeError(exception.getMessage());
               if (exception instanceof IllegalAccessException) {
                   result = new IllegalAccessError(exception.getMessage());
               }
               if (exception instanceof NoSuchMethodException) {
                   result = new NoSuchMethodError(exception.getMessage());
               }
               if (exception instanceof NoSuchFieldException) {
                   result = new NoSuchFieldError(exception.getMessage());
               }
               result.initCause((exception.getCause() == null) ? exception : exception.getCause());
           }
           return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
