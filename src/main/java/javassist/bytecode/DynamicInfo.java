/*
 * Models one dynamically computed constant of a class file's constant pool, tag 17: a bootstrap
 * index and a NameAndType index, each an unsigned 16-bit value. Entries are read from or written
 * to a stream as the tag byte plus two shorts and are hashed and compared on both indexes. copy
 * first copies the referenced NameAndType entry into the other pool. print interleaves the indexes
 * with two labels fetched through separately linked call sites, each bound by bootstrap to
 * decryptString.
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

class DynamicInfo extends ConstInfo {
    static final int tag = 17;

    /**
     * Index of the bootstrap method; copy carries it to the destination pool unchanged.
     */
    int bootstrap;
    /**
     * Constant-pool index of a NameAndType entry; copy remaps it into the destination pool.
     */
    int nameAndType;

    public DynamicInfo(int bootstrap, int nameAndType, int index) {
        super(index);
        this.bootstrap = bootstrap;
        this.nameAndType = nameAndType;
    }

    /**
     * Reads two unsigned shorts, so each index is in 0..65535; the tag byte is not read here.
     */
    public DynamicInfo(DataInputStream in, int index) throws IOException {
        super(index);
        bootstrap = in.readUnsignedShort();
        nameAndType = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // Shift binds tighter than XOR, and Integer.reverse(134217728) moves bit 27 to bit 4,
        // giving (bootstrap << 16) ^ nameAndType. Bootstrap 1 with nameAndType 5 hashes to 65541.
        return bootstrap << Integer.reverse(134217728) ^ nameAndType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DynamicInfo) {
            DynamicInfo di = (DynamicInfo)obj;
            // Both branches are constants. 71 masks to a shift of 7 and -71 to a shift of 25, so 1
            // >>> 7 | 1 << 25 is nonzero and gives true, and the zero branch gives false. The
            // result is true only when both indexes match.
            return (di.bootstrap == bootstrap && di.nameAndType == nameAndType ? ((1 >>> 71 | 1 << ~71 + 1) & ~0) != 0 : ((0 >>> 154 | 0 << -154) & ~0) != 0);
        }
        else
            return ((1 >>> 216 | 1 << ~216 + 1) & 0) != 0;
    }

    @Override
    public int getTag() {
        // Evaluates to 17. 24 >>> 27 is 0 and 24 << -59 shifts by 5 to give 768. 17 << 768 then
        // shifts by 768 & 31 = 0, and & ~0 keeps every bit.
        return 17 << (24 >>> 27 | 24 << ~59 + 1) & ~0;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnames) {
        // The NameAndType entry is copied into dest first, and the new entry uses the index
        // returned there, while bootstrap is kept as is.
        return dest.addDynamicInfo(bootstrap, src.getItem(nameAndType)
                .copy(src, dest, classnames));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        // writeShort keeps the low 16 bits of each index, matching the unsigned shorts the stream
        // constructor reads; 5 bytes in all.
        out.writeShort(bootstrap);
        out.writeShort(nameAndType);
    }

    @Override
    public void print(PrintWriter out) {
        // Prints the label from the first call site, then the bootstrap index, then a second label
        // and nameAndType with a newline.
        out.print(printSite0(0, Long.reverse(6826671443747337793L)));
        out.print(bootstrap);
        out.print(printSite1(1, Long.reverse(-3837852473865996735L) ^ Long.reverse(-7782220156096217088L)));
        out.println(nameAndType);
    }

    // Bootstrap that links a call site to decryptString.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,
            String name, java.lang.invoke.MethodType type) {
        // Looks up decryptString as (int, long) String and adapts it with asType to the requested
        // type, here siteType. A failed lookup becomes a RuntimeException naming the class, name
        // and type.
        try {
            return new java.lang.invoke.MutableCallSite(lookup
                    .findStatic(
                            DynamicInfo.class, "decryptString",
                            java.lang.invoke.MethodType
                                    .fromMethodDescriptorString(
                                            "(IJ)Ljava/lang/String;",
                                            DynamicInfo.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    "javassist/bytecode/DynamicInfo" + ":" + name + ":"
                            + type.toString(),
                    e);
        }
    }

    private static String[] decryptedStrings = new String[2];
    private static String[] encryptedStrings = new String[2];

    // Decrypts the string with the given index once and caches it.
    private static String decryptString(int stringID, long key) {
        // The call-site key is combined with fixed constants first, and the result supplies all 8
        // DES key bytes.
        key = key ^ 0x29L ^ 0x5FC3B06EC0A8F0DL;
        if (decryptedStrings[stringID] == null) {
            Cipher decryptionCipher = null;
            SecretKeyFactory decryptionKeyFactory = null;
            try {
                decryptionCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                decryptionKeyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                throw new RuntimeException("javassist/bytecode/DynamicInfo");
            }
            // Byte i of the key is taken by shifting left 8i bits and then right 56, most
            // significant byte first, so 0x1122334455667788 gives 11 22 ... 88.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)((key << i * 8) >>> 56);
            }
            try {
                // CBC mode with a zeroed IV of block size. doFinal removes the PKCS5 padding, and
                // the bytes become a String in the platform default charset.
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
            keyInt = -9047947970608317101L;
            key = keyInt ^ 0x5FC3B06EC0A8F0DL;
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
            // stringLimit 1 runs the switch once, for i = 0, which fills both slots that
            // decryptString reads.
            int stringLimit = 1;
            for (int i = 0; i < stringLimit; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = "B266ixUUYDBgvPj2UxjZRw==";
                    encryptedStrings[1] = "lV2aZg6pwNKgAASILdeQZA==";
                    break;
                case 1:
                    encryptedStrings[0] = "B266ixUUYDCuJb6JPA9Tug==";
                    encryptedStrings[1] = "lV2aZg6pwNKY+aAE39QaC8ELScncIR9V";
                    break;
                case 2:
                    encryptedStrings[0] = "m08pUtOyHAU=";
                    break;
                case 4:
                    encryptedStrings[0] = "5jQ4032z2wPR18lvzv8cnA==";
                    break;
               }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    static private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }

    private static String printSite0(int siteID, long key) {
        // Slot 0 caches the site for the first label. Linking happens on the first call, and a
        // LinkageError is stored so later calls rethrow it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "1566796399", siteType()), null); }
            catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(siteID, key); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            // Slot 1 is shared by both print sites, so the bootstrap method is looked up once;
            // failure turns reflective exceptions into LinkageErrors.
            try { linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(DynamicInfo.class, "bootstrap", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { linkage = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class }); }
    private static java.lang.invoke.MethodType siteType() { return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }
    private static String printSite1(int siteID, long key) {
        // Slot 2 caches the site for the second label, linked separately from slot 0 with its own
        // name string.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try { linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-1693394439", siteType()), null); }
            catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(siteID, key); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static final class Linkage {
        /**
         * Three slots: 0 and 2 hold the two label sites, and 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first Linkage stored, and threads that race all get that
            // winner back.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // arguments are the lookup, the name and the expected type. The result must be a
                // CallSite whose target type equals arguments[2], and failures that are not Errors
                // become BootstrapMethodError.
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
            // A LinkageError cause is returned directly. Otherwise the exception kind selects the
            // matching Error, defaulting to IncompatibleClassChangeError, with the cause attached.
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
