/*
 * Represents an annotation member whose value is an enum constant, stored as two constant-pool
 * UTF8 indices: one for the enum type's descriptor and one for the constant's name. Accessors go
 * through the pool. getType converts the stored descriptor to a class name, setType and setValue
 * add new UTF8 entries and keep their indices, and write emits both strings to an
 * AnnotationsWriter. The reflective getValue loads the enum class through MemberValue.loadClass
 * and reads the named static field. Separator text for error messages and toString comes from
 * decryptName, reached through call sites that the nested Linkage class links once and caches per
 * slot.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

public class EnumMemberValue extends MemberValue {
    /**
     * Both indices point into cp. The one-argument constructor leaves both at 0, and setType and
     * setValue replace them with indices of newly added UTF8 entries.
     */
    int typeIndex, valueIndex;
    
    // Decrypts and caches the string at index, using a DES key derived from seed.
    private static String decryptName(int index, long seed) {
        // Reached through the call site built by _650455546, so index and seed arrive from the
        // separator methods' invokeExact calls. Any failure, including a checked crypto exception,
        // leaves through rethrow unchanged.
        try {
            // The incoming seed is XORed with two fixed constants before it becomes key material,
            // so callers pass a value that yields the key only after this step.
            seed = seed ^ 0x54L ^ 0x72f218278487eeb0L;
            // On success a slot is decrypted once, and later calls for the same index return the
            // cached String without building a cipher.
            if (decryptedNames[index] == null) {
                String raw = "javassist/bytecode/annotation/EnumMemberValue";
                javax.crypto.Cipher cipher = null;
                javax.crypto.SecretKeyFactory factory = null;
                 try {
                    // If the provider lacks DES in CBC mode with PKCS5 padding, the
                    // RuntimeException carries only the class path and drops the underlying
                    // exception.
                    cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException(raw);
                }
                
                // Convert long to 8 bytes (big-endian)
                byte[] keyBytes = new byte[8];
                // Splits the 64-bit seed into key bytes, most significant first. For i = 0 the
                // shift is 56, giving the top byte, and for i = 7 it is 0, giving the lowest. The
                // byte cast keeps only the low eight bits of each shift.
                for (int i = 0; i < 8; i++) {
                    keyBytes[i] = (byte) (seed >>> (56 - 8 * i));
                }
                
                // The IV is a fresh eight-byte array for every call, so each slot is decrypted
                // with the same IV and only the key and ciphertext vary.
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // The text is Base64-decoded before decryption, and the plaintext bytes become a
                // String using the platform default charset.
                decryptedNames[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedNames[index])));
            }
            return decryptedNames[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * These are the sizes of the two caches. decryptName indexes both arrays with the same index,
     * so an index past either length throws ArrayIndexOutOfBoundsException out through rethrow.
     */
    private static int decryptedCount = (49152 >>> 142 | 49152 << -142) & ~0;
    private static int encryptedCount = (12 >>> 98 | 12 << -98) & ~0;
    private static String[] decryptedNames = new String[decryptedCount];
    private static String[] encryptedNames = new String[encryptedCount];
    /**
     * Assigned in initEncryptedNames, where it is XORed with the same constant that decryptName
     * mixes into its seed.
     */
    private static long desKeyBase;
    
    static {
        // Static initializers run in textual order, so this runs after the arrays above exist;
        // initEncryptedNames writes into encryptedNames and needs them.
        initEncryptedNames();
    }
    
    private static void initEncryptedNames() {
        try {
            desKeyBase = 8759658121663079145L;
            long seed = desKeyBase ^ 0x72f218278487eeb0L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("DES");
            
            // Convert long to 8 bytes (big-endian)
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (seed >>> (56 - 8 * i));
            }
            
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            
            // The loop runs once with i equal to 0, so only the first case stores ciphertexts,
            // filling slots 0 to 2.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedNames[0] = "HvtkuCF6ok4=";
                        encryptedNames[1] = "HvtkuCF6ok4=";
                        encryptedNames[2] = "HvtkuCF6ok4=";
                        break;
                    case 1:
                        encryptedNames[0] = "4gkceg5GAiw=";
                        encryptedNames[1] = "V35DqQgkpoo=";
                        encryptedNames[2] = "Ozj2b6YGHfg=";
                        break;
                    case 2:
                        encryptedNames[0] = "XtquToTBuTc=";
                        break;
                    case 4:
                        encryptedNames[0] = "HBEDW9yBG++WyTklFjKSVA==";
                        break;
                }
            }
        } catch (Throwable t) {
            // A failure here, such as a missing DES provider, propagates out of the static
            // initializer and aborts class initialization.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the original throwable, checked or not, is
        // thrown unchanged. The RuntimeException return type only lets callers write throw
        // rethrow(t) so the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Constructs an enum-type value.
     *
     * @param type  constant pool index of the type of the value.
     * @param value constant pool index of the value.
     * @param cp    constant pool table.
     */
    public EnumMemberValue(int type, int value, ConstPool cp) {
        // Tag 'e' marks an enum constant member_value. Both indices are stored as given, without
        // checking what the pool holds there.
        super('e', cp);
        typeIndex = type;
        valueIndex = value;
    }

    /**
     * Constructs an enum-type value.
     *
     * @param cp constant pool table.
     */
    public EnumMemberValue(ConstPool cp) {
        super('e', cp);
        typeIndex = valueIndex = 0;
    }

    /**
     * Obtains the enum constant this member refers to.
     *
     * @param cl     ClassLoader for loading the enum type.
     * @param cp     ClassPool for obtaining referenced classes
     * @param m      the method declaring the annotation.
     * @return the value
     * @exception ClassNotFoundException
     */
    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m)
            throws ClassNotFoundException {
        try {
            Class c = getType(cl);
            // getField finds only public fields, and get(null) reads a static one, so the result
            // is the enum constant object itself.
            return c.getField(getValue()).get(null);
        }
        catch (NoSuchFieldException e) {
            // Both reflective failures are reported as ClassNotFoundException. The message is the
            // type name, a separator string fetched through a call site, then the constant name.
            throw new ClassNotFoundException(getType() + notFoundSeparator(zeroArg, keyPartA ^ keyPartB) + getValue());
        }
        catch (IllegalAccessException e) {
            // This separator comes from call-site slot 2 with its own index and key, independent
            // of the not-found case.
            throw new ClassNotFoundException(getType() + illegalAccessSeparator(errorMaskA & errorMaskB, errorKey) + getValue());
        }
    }

    /**
     * Obtains the <code>Class</code> object representing
     * <code>getType()</code>.
     */
    @Override
    Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
        // Delegates to MemberValue.loadClass, which also rewrites array type names and turns
        // LinkageError into NoSuchClassError.
        return loadClass(cl, getType());
    }

    /**
     * Obtains the enum type name.
     */
    public String getType() {
        // The pool holds a type descriptor, so toClassName turns it into a dotted class name
        // before returning.
        return Descriptor.toClassName(cp.getUtf8Info(typeIndex));
    }

    /**
     * Changes the enum type name.
     */
    public void setType(String typename) {
        // The descriptor form is stored, so getType and write read back the same kind of string
        // that the pool holds for parsed values.
        typeIndex = cp.addUtf8Info(Descriptor.of(typename));
    }

    /**
     * Obtains the member name (enum value).
     */
    public String getValue() {
        return cp.getUtf8Info(valueIndex);
    }

    /**
     * Changes the member name (enum value).
     */
    public void setValue(String name) {
        valueIndex = cp.addUtf8Info(name);
    }

    @Override
    public String toString() {
        return getType() + toStringSeparator(toStringIndex, toStringKeyA ^ toStringKeyB) + getValue();
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passes the raw descriptor from the pool, not the dotted name that getType returns.
        writer.enumConstValue(cp.getUtf8Info(typeIndex), getValue());
    }

    /**
     * Accepts the visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitEnumMemberValue(this);
    }
    /**
     * Bootstrap method for the string call sites. The requested name is used only in its error
     * message. It looks up decryptName as (int, long) String, adapts it to the requested type, and
     * wraps it in a MutableCallSite; lookup failures become a RuntimeException naming class, name
     * and type.
     */
    private static Object _650455546(java.lang.invoke.MethodHandles.Lookup lookup, String name,
            java.lang.invoke.MethodType type) {
        try {
            java.lang.invoke.MethodType realType = java.lang.invoke.MethodType.fromMethodDescriptorString(
                    "(IJ)Ljava/lang/String;",
                    EnumMemberValue.class.getClassLoader());
            java.lang.invoke.MethodHandle handle = lookup.findStatic(EnumMemberValue.class, "decryptName", realType);
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/annotation/EnumMemberValue" + ":" + name + ":" + type.toString(), e);
        }
    }

    // Resolves an encrypted string through a lazily linked call site.
    private static String notFoundSeparator(int index, long key) {
        // Slot 0 holds this call site. The first caller links it, and later calls reuse the stored
        // Linkage. That includes a stored LinkageError, which get rethrows without another linking
        // attempt.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1854851851", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the symbolic type (int, long) String to match the target
            // exactly. The String cast and the int and long arguments give that type, and site has
            // already checked the target against stringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to _650455546 shared by all three string call sites. A reflective
     * lookup failure is mapped to a matching LinkageError by Linkage.failure and cached like a
     * success.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EnumMemberValue.class, "_650455546", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) Object signature of _650455546, which findStatic
     * needs for an exact lookup.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every string call site must have this type; site compares each linked target against it.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows the same linking pattern as notFoundSeparator, but through slot 2 and its own
     * call-site name.
     */
    private static String illegalAccessSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1777880028", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 3. toString calls it on every invocation, but after the first call only the cached
     * call site is read.
     */
    private static String toStringSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "106526962", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    

/**
 * Holds either a linked value or the LinkageError from linking it. cells has four slots: 0, 2 and
 * 3 for the string call sites and 1 for the bootstrap handle.
 */
private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    static Linkage keep(int site, Object value, LinkageError error) {
        // compareAndSet stores only into an empty slot. When threads race, the first stored result
        // wins, and every caller gets that one back from cells.get.
        cells.compareAndSet(site, null, new Linkage(value, error));
        return cells.get(site);
    }
    Object get() {
        // A cached failure is thrown again on every get, so a slot that failed to link never
        // retries.
        if (error != null) {
            throw error;
        }
        return value;
    }
    /**
     * args are the lookup, the name and the requested type in that order, so args[2] is the
     * MethodType that the target must match.
     */
    static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
        try {
            Object site = bsm.invokeWithArguments(args);
            if (!(site instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return site;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }
    /**
     * Requires a bootstrap handle with at least two parameters and Lookup first. It invokes the
     * handle, then passes the result through an identity handle for the class in args[2], which
     * converts it to that type.
     */
    static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
        java.lang.invoke.MethodHandle target;
        try {
            if (bsm.type().parameterCount() < 2) {
                throw new java.lang.BootstrapMethodError();
            }
            if (bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new java.lang.BootstrapMethodError();
            }
            target = java.lang.invoke.MethodHandles.identity((Class) args[2]);
            return target.invoke(bsm.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }
    /**
     * Maps a reflective failure to the LinkageError a linker would raise. An existing LinkageError
     * cause is returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
     * NoSuchFieldException get matching errors, and anything else becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError result;
        result = new java.lang.IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            result = new java.lang.IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(e.getMessage());
        }
        // The new error's cause is the original cause when there is one, else the exception
        // itself.
        result.initCause(e.getCause() == null ? e : e.getCause());
        return result;
    }
    /**
     * Works as the outer rethrow does, so exceptions from the invoked target reach the caller
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
    }
}
    
    /**
     * These are the index and key arguments for the three separator calls. getValue and toString
     * combine them with XOR or AND at the call before passing them on.
     */
    private static int zeroArg = Integer.reverse(0);
    private static long keyPartA = Long.reverse(-7545805479177287266L);
    private static long keyPartB = Long.reverse(3026418949592973312L);
    private static int errorMaskA = Integer.reverse(Integer.MIN_VALUE);
    private static int errorMaskB = Integer.reverse(-1);
    private static long errorKey = Long.reverse(-4807616905736025698L);
    private static int toStringIndex = (Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << ~254 + 1) & ~0;
    private static long toStringKeyA = Long.reverse(-7545805479177287266L);
    private static long toStringKeyB = Long.reverse(3026418949592973312L);
}
