/*
 * Models one double constant of a class file's constant pool. An entry is built from a value or
 * read from a stream, written back as the tag byte 6 plus the 8-byte double, hashed and compared
 * by that value, and copied into another ConstPool through addDoubleInfo. print writes a label
 * before the value; printSite gets that label through a call site that bootstrap binds to
 * decryptString. The call site, or the LinkageError from linking it, is cached in Linkage.cells.
 * decryptString decodes the entry the static initializer stored and caches the text.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class DoubleInfo extends ConstInfo {
    /**
     * Returned by getTag and written first by write; 6 is the class-file format's tag for a double
     * constant.
     */
    static final int tag = 6;

    double value;

    public DoubleInfo(double v, int i) {
        super(i);
        value = v;
    }

    /**
     * Consumes exactly 8 bytes as a big-endian double; the tag byte that write emits first is not
     * read here.
     */
    public DoubleInfo(DataInputStream in, int i) throws IOException {
        super(i);
        value = in.readDouble();
    }

    public int hashCode() {
        long v = Double.doubleToLongBits(value);
        // Folds the 64-bit pattern into 32 bits by XORing the high half onto the low half.
        // Integer.reverse(67108864) moves bit 26 to bit 5, giving the shift of 32. For 1.0 the
        // bits 0x3FF0000000000000 give 0x3FF00000.
        return (int)(v ^ (v >>> /*32*/ Integer.reverse(67108864)));
    }

    public boolean equals(Object obj) {
        // && binds tighter than ?:, so the test picks one of two constants. Shift counts are
        // masked to 5 bits: 1 >>> 129 is 1 >>> 1 = 0 and 1 << -129 is 1 << 31, nonzero, giving
        // true; the zero branch gives false. Comparison is by ==, so a NaN entry never equals
        // another.
        return obj instanceof DoubleInfo
                && ((DoubleInfo)obj).value == value ? ((1 >>> 129 | 1 << -129) & ~0) != 0 : ((0 >>> 67 | 0 << ~67 + 1) & ~0) != 0;
    }

    public int getTag() {
        return tag;
    }

    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnames) {
        // A double refers to no other entries, so src and classnames are not consulted; the result
        // is the index dest returns for the value.
        return dest.addDoubleInfo(value);
    }

    public void write(DataOutputStream out) throws IOException {
        // Emits 9 bytes in total: the one-byte tag, then the value as 8 big-endian bytes.
        out.writeByte(tag);
        out.writeDouble(value);
    }

    public void print(PrintWriter out) {
        // The label comes from printSite and is printed without a newline, so the value follows on
        // the same line.
        out.print(printSite(0, Long.reverse(-5519470892344314015L) ^ Long.reverse(Long.MIN_VALUE)));
        out.println(value);
    }

    // Bootstrap that links a call site to decryptString.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,
            String name, java.lang.invoke.MethodType type) {
        // The decryptString handle has type (int, long) String; asType adapts it to the requested
        // type, and any lookup failure is wrapped with the class, name and type in its message.
        try {
            return new java.lang.invoke.MutableCallSite(
                    lookup.findStatic(
                            DoubleInfo.class, "decryptString",
                            java.lang.invoke.MethodType
                                    .fromMethodDescriptorString(
                                            "(IJ)Ljava/lang/String;",
                                            DoubleInfo.class
                                                    .getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    "javassist/bytecode/DoubleInfo" + ":" + name + ":"
                            + type.toString(),
                    e);
        }
    }

    /**
     * Indexed by the stringID passed to decryptString; a slot stays null until its first
     * decryption and then caches the text.
     */
    private static String[] decryptedStrings = new String[1];
    private static String[] encryptedStrings = new String[1];

    // Decrypts the string with the given index once and caches it.
    private static String decryptString(int stringID, long key) {
        // The key from the call site is combined with fixed constants before use, and only this
        // combined value forms the DES key.
        key = key ^ 1L ^ 0x21500E117A8CA7BBL;
        if (decryptedStrings[stringID] == null) {
            Cipher decryptionCipher = null;
            SecretKeyFactory decryptionKeyFactory = null;
            try {
                decryptionCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                decryptionKeyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                throw new RuntimeException("javassist/bytecode/DoubleInfo");
            }
            // Splits the key into 8 bytes, most significant first: shifting left by 8i and then
            // right by 56 isolates byte i, so 0x0102030405060708 yields 01 02 ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)((key << i * 8) >>> 56);
            }
            try {
                // The IV is a zeroed array as long as the cipher's block size, and doFinal strips
                // the PKCS5 padding.
                decryptionCipher.init(Cipher.DECRYPT_MODE,
                        decryptionKeyFactory
                                .generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[decryptionCipher
                                .getBlockSize()]));
                decryptedStrings[stringID] = new String(
                        decryptionCipher.doFinal(Base64.getDecoder().decode(
                                encryptedStrings[stringID])));
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }
        return decryptedStrings[stringID]; 
    }
    
    static {
        try {
            long keyInt, key;
            keyInt = -8723844654607931699L;
            key = keyInt ^ 0x21500E117A8CA7BBL;
            Cipher decryptionCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory decryptionKeyFactory = SecretKeyFactory
                    .getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int h = 1; h < keyBytes.length; h++) {
                keyBytes[h] = (byte)((key << (h * 8)) >>> 56);
            }
            decryptionCipher.init(Cipher.DECRYPT_MODE,
                    decryptionKeyFactory
                            .generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(
                            new byte[decryptionCipher.getBlockSize()]));
            // With stringLimit 1 the loop body runs once, for i = 0, which stores the entry
            // decryptString reads at index 0.
            int stringLimit = 1;
            for (int i = 0; i < stringLimit; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = "lvLvf3pml9k=";                        
                    break;
                case 1:
                    encryptedStrings[0] = "RO3D+N7GOatj3SbBcy8KMQ==";                        
                    break;
                case 2:
                    encryptedStrings[0] = "n/K/D01z45SDq2mHphTQ5Gd1KNn3sfJo";                        
                    break;
                case 4:
                    encryptedStrings[0] = "J3/8hLBDGkvFLHJickhTFQ==";                        
                    break;
               }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Throws the given Throwable unchecked through an erased cast; the RuntimeException return
     * type only lets callers write throw rethrow(t).
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }

    private static String printSite(int siteID, long key) {
        // Slot 0 caches the linked call site. The first call links it, and a LinkageError from
        // linking is stored as well, so later calls rethrow it instead of relinking.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-541658375", siteType()), null); }
            catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        // invokeExact needs the exact (int, long) String type, which the String cast and argument
        // types supply; pass rethrows any failure unchanged.
        try { return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(siteID, key); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            // Slot 1 caches the handle to bootstrap; failure maps a reflective exception to the
            // matching LinkageError before it is stored.
            try { linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(DoubleInfo.class, "bootstrap", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { linkage = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class }); }
    private static java.lang.invoke.MethodType siteType() { return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }

    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot is kept; a thread that loses the race gets
            // the winner's Linkage back.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every get rather than retrying the link.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // arguments[2] is the expected MethodType, so the site's target must match it
                // exactly. Errors pass through, and other Throwables are wrapped in
                // BootstrapMethodError.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        static Object constant(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
            // IncompatibleClassChangeError, with the original cause attached.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
