/*
 * BadBytecode is the exception raised for bytecode that cannot be handled, and parts of its
 * message text are stored encrypted inside the class. The static initializer sizes the two string
 * tables and fills the encoded one. Each dispatch method lazily links a call site whose target is
 * decryptString, caches that site in a Linkage cell, and invokes it with an index and a key.
 * decryptString Base64-decodes and DES-decrypts an entry on first use and caches the plain text,
 * so later calls with the same index return the stored string.
 */
package javassist.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BadBytecode extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Cache of decrypted texts, index-aligned with encodedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long desKey;
    private static int zeroInt = Integer.reverse(0);
    private static long keyPartA = Long.reverse(-4510094502383399017L);
    private static long keyPartB = Long.reverse(6485183463413514240L);
    private static int oneInt = Integer.reverse(Integer.MIN_VALUE);
    private static long keyPartC = Long.reverse(-4510094502383399017L);
    private static long keyPartD = Long.reverse(6485183463413514240L);
    private static int flagBit = Integer.reverse(1073741824);
    /**
     * Java masks int shift counts to five bits, so 144 acts as 16: -1>>>16 is 0x0000FFFF and
     * -1<<16 is 0xFFFF0000, and their OR is -1, which leaves flagBit unchanged when the two are
     * ANDed.
     */
    private static int fullMask = -1 >>> 144 | -1 << ~144 + 1;
    private static long keyPartE = Long.reverse(-7248283075824660585L);
    /**
     * 82 masked to five bits is 18, so 786432>>>18 is 3, while the left shift by 14 pushes every
     * set bit out and gives 0: the cache has 3 slots.
     */
    private static int decodedCount = 786432 >>> 82 | 786432 << -82;
    /**
     * 12288>>>12 is 3 and the left shift by 20 overflows to 0, so the encoded table also has 3
     * slots, matching indexes 0 to 2 written in initStrings.
     */
    private static int encodedCount = (12288 >>> 12 | 12288 << ~12 + 1) & ~0;

    public BadBytecode(int opcode) {
        // zeroInt reverses to 0, so the message is the text from slot 0 followed by the opcode in
        // decimal.
        super(dispatchA(zeroInt, keyPartA ^ keyPartB) + opcode);
    }

    public BadBytecode(String msg) {
        super(msg);
    }

    public BadBytecode(String msg, Throwable cause) {
        super(msg, cause);
    }

    public BadBytecode(MethodInfo minfo, Throwable cause) {
        // cause must be non-null because getMessage is called on it. oneInt reverses to 1, and
        // flagBit reverses to 2, so the two inserted texts come from slots 1 and 2.
        super(minfo.toString() + dispatchB(oneInt, keyPartC ^ keyPartD) + minfo.getConstPool().getClassName()
                + dispatchC(flagBit & fullMask, keyPartE) + cause.getMessage(), cause);
    }

    // Bootstrap for the string call sites; binds them to the string decoder.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // The handle to decryptString is adapted with asType to the type the call site asks
            // for; the name s is used only in the error text.
            return new MutableCallSite(lookup.findStatic(BadBytecode.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", BadBytecode.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/BadBytecode:" + s + ":" + type.toString(), e);
        }
    }

    private static String decryptString(int index, long key) {
        try {
            // The DES key is derived from this mixed value, not from the raw argument.
            long keyValue = key ^ 0x5aL ^ 0x57165e77ba74df4aL;
            // Decrypts only on the first request for an index; later calls skip the cipher setup
            // entirely.
            if (decodedStrings[index] == null) {
                Cipher instance;
                SecretKeyFactory instance1;
                try {
                    instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    instance1 = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/BadBytecode");
                }
                byte[] bs = new byte[8];
                // Packs keyValue into eight big-endian bytes: the left shift by 8*i drops the
                // higher bytes, and >>>56 keeps the byte that is now on top.
                bs[0] = (byte) (keyValue >>> 56);
                for (int i = 1; i < 8; ++i) {
                    bs[i] = (byte) (keyValue << i * 8 >>> 56);
                }
                // Mode 2 is Cipher.DECRYPT_MODE; CBC runs with an IV of eight zero bytes.
                instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String in the platform default charset.
                decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
            }
            return decodedStrings[index];
        }
        catch (Throwable t) {
            // Checked exceptions such as padding errors leave unwrapped, without being declared.
            throw rethrow(t);
        }
    }

    private static void initStrings() {
        try {
            desKey = -1588786020110363005L;
            // The same byte packing as decryptString, applied to desKey.
            long l = desKey ^ 0x57165e77ba74df4aL;
            Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance("DES");
            byte[] bs = new byte[8];
            bs[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                bs[i] = (byte) (l << i * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop runs once with i equal to 0.
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = "tujC9d/zXpsvWvc4aHsrkQ==";
                        encodedStrings[1] = "dwBYeMKCzCY=";
                        encodedStrings[2] = "6mc+OS6NQ2g=";
                        break;
                    case 1:
                        encodedStrings[0] = "tujC9d/zXptjHJ/FGxiW+g==";
                        encodedStrings[1] = "xLtZfdjpRbs=";
                        encodedStrings[2] = "GyO5SoL3Mcc=";
                        break;
                    case 2:
                        encodedStrings[0] = "RYdIBZ7ZmQMwglDImMocvg==";
                        break;
                    case 4:
                        encodedStrings[0] = "YE/xHpoE5Kg=";
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable is thrown as it is. The return type
        // lets callers write "throw rethrow(t)" to satisfy flow analysis.
        throw (T) thrown;
    }

    static {
        // Both tables must exist before initStrings writes into encodedStrings and before any
        // dispatch call reads them.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static String dispatchA(int index, long key) {
        // Cell 0 holds the call site for this method. A null means it is not yet linked.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The numeric name string only reaches the bootstrap error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "256680860", stringSiteType()), null);
            }
            catch (LinkageError error) {
                // A linkage failure is cached too, so later calls rethrow the same error instead
                // of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static signature (int,long)String to match the site type
            // exactly; the String cast and the argument types supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by all three dispatch methods.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BadBytecode.class, "bootstrapCallSite", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError before caching.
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

    private static String dispatchB(int index, long key) {
        // Same scheme as dispatchA, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "462429810", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String dispatchC(int index, long key) {
        // Same scheme as dispatchA, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-112174342", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches a linked value or the linkage error per call-site cell.
    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 for the dispatch call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, and get returns that winner, so
            // threads racing to link all end up using the same result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on every access.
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
                // arguments[2] is the requested MethodType, and the site's target must have
                // exactly that type.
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
                // The bootstrap must take at least two parameters, the first being a Lookup. The
                // identity handle for the type in arguments[2] then casts the produced value to
                // that class.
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
            // A LinkageError cause is returned as is. Otherwise the error subclass is chosen by
            // exception kind, defaulting to IncompatibleClassChangeError.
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
