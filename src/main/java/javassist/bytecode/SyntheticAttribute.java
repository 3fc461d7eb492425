/*
 * Represents a Synthetic_attribute, whose body the public constructor leaves empty, so a fresh
 * instance or a copy into another constant pool needs only its name. The public constructor gets
 * that name through a lazily linked call site whose target decrypts an entry from a static table
 * and caches the result. Static initialization sizes the encrypted and decrypted tables and fills
 * the encrypted one before any constructor can run. The nested Linkage class caches the bootstrap
 * handle and the linked call site, and it also keeps a link failure so that later calls fail the
 * same way.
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
 * A <code>Synthetic_attribute</code>. 
 */
public class SyntheticAttribute extends AttributeInfo {
    /**
     * The name of this type of attributes.
     */
    public static final String tag = "Synthetic";
    
    /**
     * Constructs a <code>Synthetic_attribute</code>
     * @param n			<code>attribute_name_index</code>
     */
    SyntheticAttribute(ConstPool cp, int n, DataInputStream in)
        throws IOException
    {
        // Reading is left entirely to AttributeInfo; this class adds no parsing of its own.
        super(cp, n, in);
    }

    /**
     * Constructs a <code>Synthetic_attribute</code>
     */
    public SyntheticAttribute(ConstPool cp) {
        // The name comes from linkStringSite(nameIndex, nameKey), which decrypts encrypted slot 0,
        // and the body is new byte[infoSize], where infoSize evaluates to 0, so the attribute has
        // no info bytes.
        super(cp, linkStringSite(nameIndex, nameKey), new byte[infoSize]);
    }

    /**
     * Makes a copy.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param map       not used.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> map) {
        // Builds a fresh instance in newCp rather than copying bytes, so any body read from a
        // stream is not carried over; map is ignored.
        return new SyntheticAttribute(newCp);
    }

    /**
     * Evaluates to 0 because every shift of 0 is 0, leaving 0 ^ 0; it indexes both string tables.
     */
    private static int nameIndex = (0 >>> 61) + (0 << 61) ^ (0 >>> 61) + (0 << 61);
    private static long nameKey = Long.reverse(8495067120988405923L);
    private static long key;

    private static int infoSize = (0 >>> 215) + (0 << 215) ^ (0 >>> 215) + (0 << 215);
    /**
     * Integer.reverse of the lone sign bit gives 1, so each string table has a single slot.
     */
    private static int decryptedSize = Integer.reverse(Integer.MIN_VALUE);
    private static int encryptedSize = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Bootstrap that links a call site to {@link #decryptString(int, long)}.
     */
    private static Object _1342208048(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves decryptString by its descriptor, adapts it to the type the call site
            // requests and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(SyntheticAttribute.class, "decryptString",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                    SyntheticAttribute.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the class, name and type for
            // diagnosis.
            throw new RuntimeException("javassist/bytecode/SyntheticAttribute:" + name + ":" + type.toString(), e);
        }
    }

    /**
     * Decrypts the string at the given index and caches the result.
     */
    private static String decryptString(int index, long version) {
        try {
            // The key mixes the caller's version argument with fixed constants, so the plaintext
            // depends on that argument.
            long secret = version ^ (long)21 ^ 0xB0E13138D3C75CF9L;
            // Results are cached per index, so a second call returns the stored string without
            // decrypting again, whatever version it passes.
            if (decryptedStrings[index] == null) {
                Cipher cipher = null;
                SecretKeyFactory factory = null;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/SyntheticAttribute");
                }
                // Splits the 64-bit secret into eight key bytes, most significant first: byte i is
                // (secret << 8i) >>> 56, so i = 1 keeps bits 55..48.
                byte[] array = new byte[8];
                array[0] = (byte)(secret >>> 56);
                for (int i2 = 1; i2 < 8; ++i2)
                    array[i2] = (byte)(secret << i2 * 8 >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, 
                        factory.generateSecret(new DESKeySpec(array)), 
                        new IvParameterSpec(new byte[8]));
                // The Base64 text is decoded, decrypted with DES in CBC mode with PKCS5 padding,
                // and turned into a String with the platform default charset.
                decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        }
        catch (Throwable t) {
            // Rethrows any failure unchanged, checked exceptions included, instead of wrapping it.
            throw rethrow(t);
        }
    }

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    static {
        // Runs after the size fields above are set, since static initializers execute in textual
        // order; placed above them, it would create zero-length arrays.
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        initEncryptedStrings();
    }
    private static void initEncryptedStrings() {
        try {
            int loopLimit = 0;
            int loopIndex = 0;

            key = (long)-4250631046245046341L;
            long secret = key ^ 0xB0E13138D3C75CF9L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] array = new byte[8];
            array[0] = (byte)(secret >>> 56);        
            for (int i1 = 1; i1 < 8; ++i1)
                array[i1] = (byte)(secret << i1 * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, 
                        factory.generateSecret(new DESKeySpec(array)), 
                        new IvParameterSpec(new byte[8]));

            loopLimit = 1;

            // loopLimit is 1, so only case 0 runs and encryptedStrings[0] receives its value.
            for (loopIndex = 0; loopIndex < loopLimit; ++loopIndex) {
                switch (loopIndex) {
                    case 0x0:
                        encryptedStrings[(int)  0] = "lrQYdFEsmmxKrjBrcAfAjg==";
                        break;
                    case 0x1:
                        encryptedStrings[(int)  0] = "lrQYdFEsmmxb8XT7ZDqUhA==";
                        break;
                    case 0x2:
                        encryptedStrings[(int)  0] = "DFGsdGYlO9ZkhWJ5LUrxgA==";
                        break;
                    case 0x4:
                        encryptedStrings[(int)  0] = "Wwb/mbDjaCN26ycNZrCH+g==";
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(t) and satisfy flow
     * analysis; it never returns normally.
     */
    private static RuntimeException rethrow(Throwable t) {
        return rethrowSneaky(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowSneaky(Throwable t) throws T {
        // The cast is erased at run time, so checked exceptions escape without being declared.
        throw (T)t;
    }

    private static String linkStringSite(int index, long version) {
        // Cell 0 caches the linked call site, so only the first call bootstraps it.
        Linkage entry = (Linkage)Linkage.cells.get(0);
        if (entry == null) {
            Object site0;
            try {
                // Calls the bootstrap with a lookup, a name and the (int,long)String type, and
                // Linkage.site then checks the result.
                site0 = Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "-1556795127", stringSiteType());
                entry = Linkage.keep(0, site0, null);
            }
            catch (LinkageError linkage) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // from entry.get().
                entry = Linkage.keep(0, null, linkage);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the argument types and the
            // cast supply and which Linkage.site already checked against the target.
            return (String)(((CallSite)entry.get()).getTarget().invokeExact(index, version));
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle linkBootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method, found by name with the signature from
        // bootstrapType.
        Linkage entry = (Linkage)Linkage.cells.get(1);
        if (entry == null) {
            Object bootstrap;
            try {
                bootstrap = MethodHandles.lookup().findStatic(SyntheticAttribute.class, "_1342208048", bootstrapType());
                entry = Linkage.keep(1, bootstrap, null);
            }
            catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // caching.
                entry = Linkage.keep(1, null, Linkage.failure(failure));
            }
            catch (LinkageError linkage) {
                entry = Linkage.keep(1, null, linkage);
            }
        }
        return (MethodHandle)entry.get();
    }

    private static MethodType bootstrapType() {
        Class[] args = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType() {
        Class[] args = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    @SuppressWarnings("unchecked")
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        static {
            cells = new AtomicReferenceArray<>(2);
        }

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer fills a cell, and a losing thread reads back the winner's
            // entry, so all callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown on each access rather than retrying the link.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle factory, Object ... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and a target of any other type is refused.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                // Errors pass through unchanged, while other throwables become a
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle factory, Object ... args) {
            try {
                // Requires a factory that takes at least two parameters, the first a Lookup; its
                // result is passed through identity of the class in args[2], which checks it
                // against that type.
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(factory.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError already carried as the cause is returned as is.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            // IncompatibleClassChangeError is the default, and the checks below pick a narrower
            // error for access, missing-method and missing-field failures.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original's cause when there is one, otherwise the exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Uses the same unchecked throw as rethrowSneaky, here for call-site failures.
            throw (T)throwable;
        }
    }

}
