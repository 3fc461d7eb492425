/*
 * Models a CONSTANT_String pool entry, which holds only the pool index of a UTF-8 entry with the
 * text. Entries are read from a stream or built from an index, hashed and compared by that index,
 * written as a tag byte plus a 16-bit index, and copied by resolving the text in the source pool
 * and adding it to the destination. print puts a label before the index. The label comes from
 * decryptViaCallSite, which links a call site to decryptString once and decrypts a table entry
 * filled by the static initializer, with linking results cached in Linkage.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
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

class StringInfo extends ConstInfo {
    /**
     * The pool tag of string entries; getTag returns tagValue, which evaluates to the same 8.
     */
    static final int tag = 8;

    /**
     * Pool index of the UTF-8 entry that holds the text.
     */
    int string;

    public StringInfo(int str, int index) {
        super(index);
        string = str;
    }

    public StringInfo(DataInputStream in, int index) throws IOException {
        super(index);
        // Reads the unsigned two-byte index that follows the tag byte in the class file.
        string = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // The index alone is the hash, which agrees with equals, since that compares only the
        // index.
        return string;
    }

    @Override
    public boolean equals(Object obj) {
        // Parsed as (instanceof && same index) ? trueFlag test : falseFlag test; trueFlag
        // evaluates to 1 and falseFlag to 0, so this is true exactly when obj is a StringInfo with
        // the same index.
        return obj instanceof StringInfo 
        && ((StringInfo)obj).string == string ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Override
    public int getTag() {
        // Integer.reverse moves bit 28 of 0x10000000 to bit 3, giving 8.
        return tagValue;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
        // Indexes differ between pools, so the text is looked up in src and added to dest, whose
        // returned index locates the copy there.
        return dest.addStringInfo(src.getUtf8Info(string));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // tagByte evaluates to 8, since 4096 >>> 9 is 8 and the left shift by 23 overflows to 0;
        // writeByte keeps the low byte and writeShort the low 16 bits of the index.
        out.writeByte(tagByte);
        out.writeShort(string);
    }

    @Override
    public void print(PrintWriter out) {
        // printMaskA is 0 and printMaskB all ones, so index 0 is requested, with printSeed as the
        // key seed.
        out.print(decryptViaCallSite(printMaskA & printMaskB, printSeed));
        out.println(string);
    }

    /**
     * Bootstrap for the call site: finds decryptString as (int, long) String, adapts it to t and
     * wraps it in a MutableCallSite; n only names the site in the failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup p, String n, MethodType t) {
        try {
            return new MutableCallSite(p.findStatic(StringInfo.class, "decryptString",
                MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", StringInfo.class.getClassLoader())).asType(t));
        } catch(Exception e) {
            throw new RuntimeException("javassist/bytecode/StringInfo:" + n + ":" + t.toString(), e);
        }
    }
    
    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int idx, long seed) {
        try {
            // The seed is XORed with two fixed constants to form the 64-bit value from which the
            // key bytes are cut.
            long kk = seed ^ 0x73L ^ 0x1a183a2c1f6e8c8L;
            // Decrypts only on the first request for an index; without locking, racing first calls
            // can each store an equal string.
            if (decryptedCache[idx] == null) {
                Cipher c;
                SecretKeyFactory kf;
                try {
                    c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    kf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/StringInfo");
                }
                byte[] kb = new byte[8];
                kb[0] = (byte) (kk >>> 56);
                // Byte j of kk counted from the most significant lands in kb[j], giving the eight
                // big-endian key bytes DESKeySpec reads.
                for (int j = 1; j < 8; j++) kb[j] = (byte) (kk << j * 8 >>> 56);
                c.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
                // The Base64 entry is decoded, decrypted with padding removed, and turned into a
                // String in the platform default charset.
                decryptedCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])));
            }
            return decryptedCache[idx];
        } catch (Throwable t) {
            // Failures of any kind are rethrown unchanged through rethrow.
            throw rethrow(t);
        }
    }
    
    /**
     * Runs from the static initializer, so the entry exists before print first needs it.
     */
    private static void initEncrypted() {
        try {
            keySeed = 5757678605863576831L;
            long kk = keySeed ^ 0x1a183a2c1f6e8c8L;
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] kb = new byte[8];
            kb[0] = (byte) (kk >>> 56);
            for (int j = 1; j < 8; j++) kb[j] = (byte) (kk << j * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // encryptedStrings has length 1, since Integer.reverse of the sign bit is 1, so the
            // loop runs once, with i = 0.
            for (int i = 0; i < encryptedStrings.length; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = "6sMiY6Y7PwaNCWwjoWYb8w==";
                    break;
                case 1:
                    encryptedStrings[0] = "6sMiY6Y7PwbtZsaPYfCyBQ==";
                    break;
                case 2:
                    encryptedStrings[0] = "t4qLqKczLCZQamYmSlIYcmwq0Jrn5HTy";
                    break;
                case 4:
                    encryptedStrings[0] = "m+529YWXUdaTAYgXJDjphQ==";
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets a checked exception escape without a throws clause; callers write
        // throw rethrow(t) so the compiler sees the method end.
        throw (T) thrown;
    }

    /**
     * 8192 >>> 173 is 8192 >>> 13 = 1 after count masking, and the left shift by 19 overflows to
     * 0, so trueFlag is 1.
     */
    private static int trueFlag = (int)8192 >>> 173 | (int)8192 << ~173 + 1;
    private static int falseFlag = Integer.reverse(0);
    private static int tagValue = Integer.reverse(0x10000000);
    private static int tagByte = 4096 >>> 137 | 4096 << -137;
    private static int printMaskA = Integer.reverse(0);
    private static int printMaskB = (0xffffffff >>> 230 | 0xffffffff << ~230 + 1) & ~0;
    private static long printSeed = Long.reverse(3541723232875243506L);
    /**
     * 262144 >>> 18 is 1 and the left shift by 14 overflows to 0, giving one cache slot for the
     * one table entry.
     */
    private static String[] decryptedCache = new String[262144 >>> 114 | 262144 << ~114 + 1];
    private static String[] encryptedStrings = new String[Integer.reverse(0x80000000)];
    private static long keySeed;
    static {
        // Runs after encryptedStrings is allocated, because static initializers execute in textual
        // order.
        initEncrypted();
    }

    
    /**
     * Links slot 0 on first use and caches a LinkageError too, so a failed link is rethrown on
     * every later print.
     */
    private static String decryptViaCallSite(int seedPrefix, long seedSuffix) {
        Linkage slot0 = Linkage.cells.get(0);
        if (slot0 == null) {
            try {
                slot0 = Linkage.keep(0,
                        Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "1524764406", decryptType()),
                        null);
            } catch (LinkageError err) {
                slot0 = Linkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact shape (int, long) String, which bootstrapSite has
            // checked against the target type.
            return (String) ((CallSite) slot0.get()).getTarget().invokeExact(
                    seedPrefix, seedSuffix);
        } catch (Throwable t) {
            throw Linkage.propagate(t);
        }
    }

    /**
     * Looks up the bootstrap handle once into slot 1; reflective failures become the matching
     * LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage slot1 = Linkage.cells.get(1);
        if (slot1 == null) {
            try {
                slot1 = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringInfo.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                slot1 = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (LinkageError err) {
                slot1 = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) slot1.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] bp = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, bp);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] dp = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, dp);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // The first stored Linkage wins, and all callers read it back, so they share one
            // result.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested type; a mismatched target would break the exact
                // invocation later, so it is rejected now.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                // Non-Error failures, including the two checks above, are reported as
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise picks the error class by exception
         * type, with the later checks overriding the default.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                err = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(roe.getMessage());
            }
            err.initCause(roe.getCause() == null ? roe : roe.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
            // Throws t unchanged without declaring it, as rethrow does.
            throw (T) t;
        }
    }
}
