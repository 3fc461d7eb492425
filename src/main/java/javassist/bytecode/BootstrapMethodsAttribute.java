/*
 * BootstrapMethodsAttribute holds a class-file bootstrap method table: a 16-bit entry count, then
 * for each entry a 16-bit method reference index, a 16-bit argument count and that many 16-bit
 * argument indexes. The array constructor encodes BootstrapMethod objects into this layout,
 * getMethods decodes it back into fresh objects, and copy goes through both while remapping every
 * index into another constant pool. The attribute name passed to the superclass is a string
 * decrypted on first use through a lazily linked call site, using the same encoded-table and
 * decrypt-and-cache scheme as BadBytecode.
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

public class BootstrapMethodsAttribute extends AttributeInfo {
    public static final String tag = "BootstrapMethods";
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long desKey;
    private static int zeroInt = Integer.reverse(0);
    private static long keyPart = Long.reverse(-1764981151757739191L);
    /**
     * 1073741824 is 2^30; reversed it becomes 2, the byte size of the leading entry count.
     */
    private static int headerSize = Integer.reverse(1073741824);
    private static int startIndex = Integer.reverse(0);
    /**
     * 40 masked to five bits is 8, so 1024>>>8 is 4, and the left shift by 24 overflows to 0: each
     * entry has a 4-byte fixed part.
     */
    private static int entryHeaderSize = (1024 >>> 40 | 1024 << -40) & ~0;
    /**
     * Also 2: the bytes taken by each argument index.
     */
    private static int argSize = Integer.reverse(1073741824);
    private static int offsetZero = Integer.reverse(0);
    /**
     * 249 masks to 25, so 2^26>>>25 is 2, and the left shift by 7 overflows to 0: entries start
     * right after the count.
     */
    private static int bodyOffset = (67108864 >>> 249 | 67108864 << ~249 + 1) & ~0;
    private static int methodStart = Integer.reverse(0);
    /**
     * 225 masks to 1, so 4>>>1 is 2, and 4<<31 is 0: the argument count sits 2 bytes into an
     * entry.
     */
    private static int argCountOffset = 4 >>> 225 | 4 << -225;
    private static int argStart = Integer.reverse(0);
    private static int countOffset = 0 >>> 121 | 0 << -121;
    /**
     * 79 masks to 15, so 65536>>>15 is 2, and the left shift by 17 is 0: the offset where parsing
     * starts.
     */
    private static int firstEntryOffset = 65536 >>> 79 | 65536 << ~79 + 1;
    private static int readStart = Integer.reverse(0);
    private static int lenOffset = Integer.reverse(1073741824);
    private static int readArgStart = (0 >>> 168 | 0 << -168) & ~0;
    private static int copyStart = Integer.reverse(0);
    private static int copyArgStart = Integer.reverse(0);
    /**
     * 2>>>1 is 1, and 2<<31 is 0: a single decoded slot.
     */
    private static int decodedCount = (2 >>> 1 | 2 << ~1 + 1) & ~0;
    /**
     * MIN_VALUE>>>31 is 1, and MIN_VALUE<<1 is 0: a single encoded slot.
     */
    private static int encodedCount = Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << -31;

    BootstrapMethodsAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    public BootstrapMethodsAttribute(ConstPool cp, BootstrapMethod[] methods) {
        // The attribute name is the text decrypted from slot 0.
        super(cp, dispatchA(zeroInt, keyPart));
        int size = headerSize;
        for (int i = startIndex; i < methods.length; ++i) {
            // Total size is 2 plus, for each entry, 4 plus 2 per argument; with entries of 1 and 3
            // arguments this gives 2+6+10 = 18 bytes.
            size += entryHeaderSize + methods[i].arguments.length * argSize;
        }
        byte[] data = new byte[size];
        // The entry count goes at offset 0 and the first entry at offset 2.
        ByteArray.write16bit(methods.length, data, offsetZero);
        int pos = bodyOffset;
        for (int i = methodStart; i < methods.length; ++i) {
            ByteArray.write16bit(methods[i].methodRef, data, pos);
            ByteArray.write16bit(methods[i].arguments.length, data, pos + argCountOffset);
            int[] args = methods[i].arguments;
            // Moves past the method reference and the argument count; the argument indexes follow.
            pos += 4;
            for (int k = argStart; k < args.length; ++k) {
                ByteArray.write16bit(args[k], data, pos);
                pos += 2;
            }
        }
        // The attribute keeps this array as its contents, and getMethods reads it back.
        this.set(data);
    }

    public BootstrapMethod[] getMethods() {
        byte[] data = this.get();
        // The count is read as unsigned, so the table can hold 0 to 65535 entries; 0 yields an
        // empty array.
        int num = ByteArray.readU16bit(data, countOffset);
        BootstrapMethod[] methods = new BootstrapMethod[num];
        int pos = firstEntryOffset;
        for (int i = readStart; i < num; ++i) {
            int ref = ByteArray.readU16bit(data, pos);
            int len = ByteArray.readU16bit(data, pos + lenOffset);
            // An entry with a zero argument count gets an empty array, not null.
            int[] args = new int[len];
            pos += 4;
            for (int k = readArgStart; k < len; ++k) {
                args[k] = ByteArray.readU16bit(data, pos);
                pos += 2;
            }
            methods[i] = new BootstrapMethod(ref, args);
        }
        return methods;
    }

    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        // getMethods builds new objects and arrays, so rewriting them in place leaves this
        // attribute's bytes untouched.
        BootstrapMethod[] methods = this.getMethods();
        ConstPool thisCp = this.getConstPool();
        for (int i = copyStart; i < methods.length; ++i) {
            BootstrapMethod m = methods[i];
            // Each index is copied into newCp, and the index ConstPool.copy returns replaces the
            // old one.
            m.methodRef = thisCp.copy(m.methodRef, newCp, classnames);
            for (int k = copyArgStart; k < m.arguments.length; ++k) {
                m.arguments[k] = thisCp.copy(m.arguments[k], newCp, classnames);
            }
        }
        // Re-encodes with the remapped indexes and newCp as the owning pool.
        return new BootstrapMethodsAttribute(newCp, methods);
    }

    // Bootstrap for the string call sites; binds them to the string decoder.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Binds the call site to decryptString, adapted to the requested type; s appears only
            // in the error message.
            return new MutableCallSite(lookup.findStatic(BootstrapMethodsAttribute.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", BootstrapMethodsAttribute.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/BootstrapMethodsAttribute:" + s + ":" + type.toString(), e);
        }
    }

    private static String decryptString(int index, long key) {
        try {
            // The DES key is built from this mixed value, not from the raw key argument.
            long keyValue = key ^ 8L ^ 0xf189d9d548ecd25L;
            if (decodedStrings[index] == null) {
                Cipher instance;
                SecretKeyFactory instance1;
                try {
                    instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    instance1 = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/BootstrapMethodsAttribute");
                }
                byte[] bs = new byte[8];
                bs[0] = (byte) (keyValue >>> 56);
                for (int i = 1; i < 8; ++i) {
                    // Big-endian byte packing of keyValue into the 8-byte DES key.
                    bs[i] = (byte) (keyValue << i * 8 >>> 56);
                }
                // Decrypt mode with a zero IV, the same as in initStrings.
                instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                // Cached after the first decryption, so the cipher is set up once per slot.
                decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
            }
            return decodedStrings[index];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void initStrings() {
        try {
            desKey = -7864942572699811345L;
            long l = desKey ^ 0xf189d9d548ecd25L;
            Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance("DES");
            byte[] bs = new byte[8];
            bs[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                bs[i] = (byte) (l << i * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so only the first branch is taken and slot 0 is filled.
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = "PqT/muxbY3c/9Ywia7XOA5WGlD4XKplw";
                        break;
                    case 1:
                        encodedStrings[0] = "PqT/muxbY3c/9Ywia7XOA3fUpXPAKjjE";
                        break;
                    case 2:
                        encodedStrings[0] = "/F23+XQCzklqonJ9AryLPYm0LavTFWib";
                        break;
                    case 4:
                        encodedStrings[0] = "cJQ046x214Z2AeLoBiIsstVvCyOeR7bc";
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // The tables must be allocated before initStrings fills encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static String dispatchA(int index, long key) {
        // Cell 0 caches the linked site, or its failure, for the attribute name.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-147097172", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle used by dispatchA.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapMethodsAttribute.class, "bootstrapCallSite", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches a linked value or the linkage error per call-site cell.
    private static final class Linkage {
        /**
         * Only two cells here: the name call site and the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored Linkage wins, and callers get back whichever is stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must exactly match the requested MethodType in arguments[2].
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Maps reflective lookup failures to the corresponding LinkageError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * One table entry: a constant-pool index of the bootstrap method handle plus its static
     * argument indexes, both public and mutable.
     */
    public static class BootstrapMethod {
        public int methodRef;
        public int[] arguments;

        public BootstrapMethod(int method, int[] args) {
            this.methodRef = method;
            // The array reference is stored without copying, so the caller and this object share
            // it.
            this.arguments = args;
        }
    }
}
