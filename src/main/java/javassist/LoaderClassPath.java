/*
 * Serves class-file streams and URLs for a class name from a class loader that is held only
 * weakly, so this search path never keeps the loader alive. openClassfile and find build a
 * resource path by swapping one character for another and appending a suffix, then ask the loader;
 * both return null once the loader has been collected. The suffix and the toString fallback text
 * come from three Base64 DES strings. Each is decrypted on first use through a MutableCallSite
 * bound to decrypt and then kept in decryptedCache. Linkage cells keep each call site and the
 * bootstrap handle after the first lookup, or the LinkageError that lookup raised.
 */
package javassist;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A search path representing the {@link ClassLoader#getResourceAsStream(String)} and
 * {@link ClassLoader#getResource(String)} methods of a class loader.
 */
public class LoaderClassPath implements ClassPath {

    /**
     * Weak, so a get() that returns null means the loader has been collected, and every caller
     * must handle that.
     */
    private Reference<ClassLoader> classLoaderRef;

    /**
     * Plaintext for each index, filled lazily by decrypt; a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long cipherKey;

    static {
        // Evaluates to 3: 6>>>1 is 3, ~1+1 is -1 so 6<<-1 shifts by 31 and drops every set bit,
        // and &~0 leaves the value unchanged.
        decryptedCache = new String[(6 >>> 1 | 6 << ~1 + 1) & ~0];
        // Also 3: shift distances are taken mod 32, so >>>95 shifts 0x80000001 by 31 giving 1,
        // <<-95 shifts it by 1 giving 2, and the OR gives 3.
        encryptedStrings = new String[-2147483647 >>> 95 | -2147483647 << ~95 + 1];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Index 0, used by toString together with the key toStringKeyA ^ toStringKeyB.
     */
    private static int toStringIndex = (0 >>> 114 | 0 << -114) & ~0;
    private static long toStringKeyA = Long.reverse(-1840092531233201185L);
    private static long toStringKeyB = Long.reverse(-3458764513820540928L);
    private static int openDotChar = Integer.reverse(1946157056);
    private static int openSlashChar = Integer.reverse(-201326592);
    /**
     * Index 1, used by openClassfile: 2097152 is 1<<21, >>>149 shifts by 21 giving 1, and <<-149
     * shifts by 11, pushing the bit past bit 31 to leave 0.
     */
    private static int openSuffixIndex = (2097152 >>> 149 | 2097152 << -149) & ~0;
    private static long openSuffixKey = Long.reverse(3924514991801033695L);
    private static int findDotChar = Integer.reverse(1946157056);
    /**
     * Shift distances 32 and -32 both reduce to 0 mod 32, so the expression equals its operand 47.
     */
    private static int findSlashChar = 47 >>> 32 | 47 << ~32 + 1;
    /**
     * Index 2, used by find: 1>>>95 shifts by 31 to give 0, and 1<<-95 shifts by 1 to give 2.
     */
    private static int findSuffixIndex = 1 >>> 95 | 1 << -95;
    private static long findSuffixKeyA = Long.reverse(-1840092531233201185L);
    private static long findSuffixKeyB = Long.reverse(-3458764513820540928L);

    /**
     * Creates a search path representing the given class loader.
     * 
     * @param cl
     *            the class loader.
     */
    public LoaderClassPath(ClassLoader cl) {
        classLoaderRef = new WeakReference<ClassLoader>(cl);
    }

    /**
     * Shows the live loader's own text, or the string at index 0 once the loader has been
     * collected.
     */
    @Override
    public String toString() {
        return classLoaderRef.get() == null ? decryptSite0(toStringIndex, toStringKeyA ^ toStringKeyB) : classLoaderRef.get().toString();
    }

    /**
     * Opens the class file using {@link ClassLoader#getResourceAsStream(String)}.
     */
    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
        // openDotChar and openSlashChar are cast to char, so only their low 16 bits count; the
        // path is built before the loader check, so decryption runs even when the loader is gone.
        String cname = classname.replace((char) openDotChar, (char) openSlashChar) + decryptSite1(openSuffixIndex, openSuffixKey);
        // Read once into a local, so the null test and the lookup see the same loader.
        ClassLoader cl = classLoaderRef.get();
        if (cl == null) {
            // A collected loader is reported as a null stream, not as a NotFoundException.
            return null;
        } else {
            InputStream is = cl.getResourceAsStream(cname);
            return is;
        }
    }

    /** Obtains a URL by calling {@link ClassLoader#getResource(String)}. */
    @Override
    public URL find(String classname) {
        // Builds the path the same way as openClassfile, but with its own char fields and the
        // string at index 2.
        String cname = classname.replace((char) findDotChar, (char) findSlashChar) + decryptSite2(findSuffixIndex, findSuffixKeyA ^ findSuffixKeyB);
        ClassLoader cl = classLoaderRef.get();
        if (cl == null) {
            return null;
        } else {
            URL url = cl.getResource(cname);
            return url;
        }
    }

    // Bootstrap method for the string call sites; looked up by name in bootstrapHandle().
    private static Object _992830588(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The name argument only labels the error message; every site is bound to decrypt, adapted
        // by asType to the requested type, which is (int,long)String for all three sites.
        try {
            return new MutableCallSite(lookup.findStatic(LoaderClassPath.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", LoaderClassPath.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/LoaderClassPath:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long keyBits) {
        try {
            // The cache is keyed by index alone, so a later call with different keyBits still
            // returns the first plaintext stored for that index.
            long key = keyBits ^ 0xbL ^ 0x4b229a83feb66a8bL;
            // Unsynchronized check: two threads may both decrypt the same index, and each stores
            // its own result into the slot.
            if (decryptedCache[index] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/LoaderClassPath");
                }
                // Packs the 64-bit key big-endian: byte 0 is the top eight bits, and shifting left
                // by i*8 then right by 56 isolates byte i.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                // The IV is eight zero bytes, and DESKeySpec reads the first eight key bytes.
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // The stored text is Base64-decoded before decryption, and the plaintext bytes
                // become a String in the platform default charset.
                decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedCache[index];
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked ones included, instead of
            // wrapping it.
            throw sneakyThrow(t);
        }
    }

    private static void initEncryptedStrings() {
        try {
            // Sets the static key field; the cipher built below is initialized, but no string here
            // is decrypted with it.
            cipherKey = -304134219515990425L;
            long key = cipherKey ^ 0x4b229a83feb66a8bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            // With total fixed at 1, the body runs only for i equal to 0, which fills all three
            // slots; the other cases are not reached.
            for (int total = 1; i < total; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "KqemOi6IVNA=";
                        encryptedStrings[1] = "OeMRCDH4aiM=";
                        encryptedStrings[2] = "OeMRCDH4aiM=";
                        break;
                    case 1:
                        encryptedStrings[0] = "XV+LWAkmOFHZefKBQPTRvQ==";
                        encryptedStrings[1] = "oaOvQ5bvEftDfa7vKhVM3w==";
                        encryptedStrings[2] = "Fy9VV7F4o5rdkyXzBU+oXQ==";
                        break;
                    case 2:
                        encryptedStrings[0] = "JanK0iy8xHaL7qCSS1R/sFTbOh+ggpuu";
                        break;
                    case 4:
                        encryptedStrings[0] = "n2cyL4+Hf6xBtEVLhkmm1g==";
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // Erasure turns the cast into a no-op, so any throwable escapes without a throws clause;
        // the RuntimeException return type lets callers write throw.
        throw (T) e;
    }

    private static String decryptSite0(int index, long keyBits) {
        Object result = null;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, a label and (int,long)String to the bootstrap; Linkage.site
                // checks that the result is a CallSite of exactly that type.
                result = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-413467940", decryptType());
                linked = Linkage.keep(0, result, null);
            } catch (LinkageError e) {
                // The failure is stored as well, so later calls rethrow the same error without
                // retrying.
                linked = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String shape, which the cast and the argument
            // types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object result = null;
        // Cell 1 is shared by all three sites, so the bootstrap method is looked up once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                result = MethodHandles.lookup().findStatic(LoaderClassPath.class, "_992830588", bootstrapType());
                linked = Linkage.keep(1, result, null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError subclass before
                // they are stored.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] p = { int.class, long.class };
        return MethodType.methodType(String.class, p);
    }

    private static String decryptSite1(int index, long keyBits) {
        Object result = null;
        // Same steps as decryptSite0, linked in cell 2 under its own label.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                result = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1114808371", decryptType());
                linked = Linkage.keep(2, result, null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptSite2(int index, long keyBits) {
        Object result = null;
        // Same steps as decryptSite0, linked in cell 3 under its own label.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                result = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-21358545", decryptType());
                linked = Linkage.keep(3, result, null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked values (call sites, handles) or the linkage error, cached per cell.
    private static final class Linkage {

        /**
         * Cells 0, 2 and 3 hold the call sites for decryptSite0, decryptSite1 and decryptSite2;
         * cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object obj, LinkageError error) {
            // The first writer wins; a thread that loses the race returns the stored entry, so
            // every caller of an index sees the same value or error.
            cells.compareAndSet(index, null, new Linkage(obj, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // Rethrown on every get, so a failed link stays failed.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and MethodType in that order, so index 2 is the
                // expected target type.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] is called through invoke,
                // which casts the bootstrap result to that class or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            // A LinkageError already present as the cause is used as it is.
            if (e.getCause() instanceof LinkageError) {
                error = (LinkageError) e.getCause();
            } else {
                // Default for other reflective failures; the more specific checks below replace
                // it.
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // Keeps the underlying cause, or the reflective exception itself when there is
                // none.
                error.initCause(e.getCause() == null ? e : e.getCause());
            }
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, applied to whatever invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            @SuppressWarnings("unchecked")
            T t = (T) e;
            throw t;
        }
    }
}
