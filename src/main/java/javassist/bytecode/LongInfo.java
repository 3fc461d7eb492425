/*
 * Represents a CONSTANT_Long entry of the constant pool. It holds a 64-bit value that is read from
 * or written to a class file as a tag byte followed by eight bytes, and it is compared and hashed
 * by that value alone. Several int fields are computed from shifts and bit reversals, and getTag,
 * write, hashCode and equals read those fields instead of literals. The label printed by print is
 * decrypted at runtime through a lazily linked MutableCallSite that DES-decrypts a stored Base64
 * ciphertext and caches the result. Linkage keeps the call site and the bootstrap handle, or the
 * error raised while linking them, in atomic cells.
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

class LongInfo extends ConstInfo {
    /**
     * Has a single slot, so only index 0 is valid; null means not yet decrypted.
     */
    private static final java.lang.String[] decryptedCache;
    private static final java.lang.String[] encryptedStrings;
    private static long keySeed;
    static {
        decryptedCache = new java.lang.String[1];
        encryptedStrings = new java.lang.String[1];
        initStrings();
    }

    static final int tag = 5;
    /**
     * Integer.reverse of 0xA0000000 (bits 31 and 29 set) moves those bits to positions 0 and 2,
     * giving 5, the same value as tag.
     */
    private static int writeTag = Integer.reverse(-1610612736);
    /**
     * The 64-bit constant this entry stands for.
     */
    long value;
    /**
     * Int shift distances are taken mod 32, so this is 2^19 >>> 14 | 2^19 << 18. The left shift
     * overflows to 0, and the result is 32.
     */
    private static int hashShift = ((524288 >>> 46 | 524288 << -46) & -1);
    /**
     * Reversing MIN_VALUE moves its single set bit from position 31 to position 0, giving 1.
     */
    private static int trueFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int falseFlag = 0;
    /**
     * 138 mod 32 is 10 and -138 mod 32 is 22, so 5120 >>> 10 gives 5 and 5120 << 22 overflows to
     * 0; tagValue is 5.
     */
    private static int tagValue = ((5120 >>> 138 | 5120 << -138) & -1);
    /**
     * Any rotation of 0 is 0, so print asks for index 0.
     */
    private static int printIndex = ((0 >>> 55 | 0 << -55) & -1);
    /**
     * print passes only the XOR of printKeyLeft and printKeyRight as the decryption key.
     */
    private static long printKeyLeft = Long.reverse(-7008473564755241182L);
    private static long printKeyRight = Long.reverse(432345564227567616L);

    public LongInfo(long l, int index) {
        super(index);
        value = l;
    }

    /**
     * Reads exactly eight bytes as a big-endian long; the stream must already be positioned at the
     * value.
     */
    public LongInfo(DataInputStream in, int index) throws IOException {
        super(index);
        value = in.readLong();
    }

    @Override
    public int hashCode() {
        // With hashShift equal to 32, this folds the high word onto the low word. For example,
        // 0x100000001 gives 0x100000000 after the XOR, which truncates to 0.
        return (int)(value ^ (value >>> hashShift));
    }

    @Override
    public boolean equals(Object obj) {
        // Because && binds tighter than ?:, this yields (trueFlag & 1) != 0, which is true, for a
        // LongInfo with the same value, and (falseFlag & 1) != 0, which is false, otherwise. The
        // pool index plays no part.
        return (obj instanceof LongInfo)
               && ((LongInfo)obj).value == value ? (trueFlag & 1) != 0 : (falseFlag
                                                                           & 1) != 0;
    }

    @Override
    public int getTag() {
        // Returns 5, as traced at tagValue.
        return tagValue;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnames) {
        // Adds the value to the destination pool and returns its index there; classnames does not
        // affect numeric constants.
        return dest.addLongInfo(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // writeByte emits the low eight bits of writeTag, here 5; writeLong then writes the value
        // big-endian.
        out.writeByte(writeTag);
        out.writeLong(value);
    }

    @Override
    public void print(PrintWriter out) {
        // Prints the decrypted label at printIndex, followed by the value on the same line.
        out.print(lookupSite(printIndex, printKeyLeft ^ printKeyRight));
        out.println(value);
    }

    // Bootstrap method that binds a call site to the string decryption method.
    private static Object createCallSite(MethodHandles.Lookup lookup,
                                         java.lang.String name,
                                         MethodType type) {
        try {
            // Finds the decrypt method by its (int, long) -> String descriptor and adapts it to
            // the requested type. Any lookup failure becomes a RuntimeException carrying the
            // class, site name and type.
            return new MutableCallSite(
                lookup
                    .findStatic(LongInfo.class,
                                "_412589436",
                                MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                                                                      LongInfo.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                "javassist/bytecode/LongInfo:" + name + ":" + type.toString(),
                e);
        }
    }

    // Decrypts the string at the given index with a DES key derived from the given value, caching the result.
    private static java.lang.String _412589436(int index, long key) {
        try {
            // Removes two fixed XOR masks; the remaining 64 bits, most significant byte first,
            // form the DES key.
            key ^= 0x60L;
            key ^= 0x45579da0cc21e73L;
            // Decrypts only on the first request for an index; afterwards the cached plaintext is
            // returned.
            if (decryptedCache[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/LongInfo");
                }

                byte[] keyBytes = new byte[8];
                // Byte i is found by shifting left 8*i bits and then right 56; for example, i=2
                // yields bits 47..40.
                keyBytes[0] = (byte) (key >>> 56);

                for (int i = 1; i < 8; i += 1) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }

                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                          new IvParameterSpec(new byte[8]));
                // Base64-decodes the ciphertext, decrypts it in CBC mode with a fixed 8-byte IV,
                // and builds the String with the platform default charset.
                decryptedCache[index] = new java.lang.String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }

            return decryptedCache[index];
        } catch (java.lang.Throwable thrown) {
            // Crypto exceptions such as invalid padding propagate unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs once from the static initializer and stores the ciphertext for slot 0 before print can
     * request it.
     */
    private static void initStrings() {
        try {
            keySeed = 4965835171298753913L;
            long key = keySeed;
            key ^= 0x45579da0cc21e73L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                      new IvParameterSpec(new byte[8]));

            // The loop bound is 1, so only step 0 runs.
            for (int step = 0; step < 1; step += 1) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = "aU3KSyEWy48=";
                        break;
                    case 1:
                        encryptedStrings[0]
                            = "ODoT0u5OE7X65NPJa+NdBg==";
                        break;
                    case 2:
                        encryptedStrings[0] = "hYA3pgVszIVeY1LNz+KBow==";
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = "+ktak+FJ2aJN+JNAZBhhlA==";
                }
            }
        } catch (java.lang.Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uses an erased generic cast so that checked throwables escape without being declared or
     * wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site in cell 0 on first use and invokes it.
    private static java.lang.String lookupSite(int index, long key) {
        // Cell 0 caches the linked call site; null means it has not been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the cached bootstrap handle, and Linkage.site checks the result
                // against (int, long) -> String. If linking races, keep stores only the first
                // result.
                linked = Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "96388995", stringIntLongType()),
                    null);
            } catch (LinkageError error) {
                // Caches the failure, so later calls rethrow the same error instead of linking
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact succeeds because the target type was checked when the site was linked;
            // any throwable it raises is passed on unchanged.
            return (java.lang.String) ((CallSite)linked.get())
                .getTarget()
                .invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to createCallSite. A reflective failure is converted through
     * Linkage.failure, so the cell holds either a usable handle or a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(LongInfo.class, "createCallSite", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Builds (Lookup, String, MethodType) -> Object, the exact signature of createCallSite.
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        // Builds (int, long) -> String, the type the call site's target must have.
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Immutable result of one linking step. The class has two cells: 0 for the call site and 1 for
     * the bootstrap handle.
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
            // The first Linkage stored in a cell wins; reading the cell again returns the winner
            // to every racing caller.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error if linking failed; otherwise it returns the linked object.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * arguments[2]. Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, defaulting
         * to IncompatibleClassChangeError. The original cause, or the exception itself, is
         * attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(
                    thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((Error) error).initCause(
                    thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Rethrows any Throwable unchanged through an erased generic cast, letting lookupSite
         * propagate invokeExact's throwables without wrapping.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(
            java.lang.Throwable thrown
        ) throws T {
            throw (T) thrown;
        }
    }
}
