/*
 * Models an array type in a class pool: the name's trailing "[]" yields the component type, and
 * methods, constructors and the superclass come from a class looked up by a name computed at
 * runtime. Subtype checks try the inherited test, then a name match, then the interfaces of
 * Object[], then a recursive component check. Both computed names come from decrypt, reached
 * through a MutableCallSite that is linked lazily by a bootstrap method. The static initializer
 * must fill the ciphertext table before any lookup, and Linkage keeps each linked handle or
 * linking failure in an atomic slot.
 */
package javassist;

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

final class CtArray extends CtClass {
    protected ClassPool pool;
    private CtClass[] interfaces = null;

    /**
     * Plaintext cache indexed like encryptedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings = new String[2];
    /**
     * Base64 ciphertexts filled by initStrings; decrypt reads them by index.
     */
    private static String[] encryptedStrings = new String[2];
    private static long keyMaterial;

    static {
        // Runs once at class initialization, so encryptedStrings is populated before any call can
        // reach decrypt.
        initStrings();
    }

    CtArray(String name, ClassPool cp) {
        super(name);
        this.pool = cp;
    }

    public ClassPool getClassPool() {
        return pool;
    }

    public boolean isArray() {
        return true;
    }

    public int getModifiers() {
        // Array types always carry FINAL, and only the access bits are copied from the component;
        // for a public component the result is FINAL|PUBLIC, and an unresolvable component leaves
        // just FINAL.
        int mod = Modifier.FINAL;
        try {
            mod |= getComponentType().getModifiers()
                    & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED);
        } catch (NotFoundException e) {
        }

        return mod;
    }

    public CtClass[] getInterfaces() throws NotFoundException {
        if (interfaces == null) {
            // The JVM reports Cloneable and Serializable for array classes; the CtClass copies are
            // resolved through the pool once and cached in the field.
            Class[] intfs = Object[].class.getInterfaces();
            interfaces = new CtClass[intfs.length];
            for (int i = 0; i < intfs.length; i++)
                interfaces[i] = pool.get(intfs[i].getName());
        }

        return interfaces;
    }

    public boolean subtypeOf(CtClass clazz) throws NotFoundException {
        if (super.subtypeOf(clazz))
            return true;
        else {
            final String cname = clazz.getName();
            // Any array is a subtype of the class whose name decrypt returns for index 0.
            if (cname.equals(objectClassName(0, Long.reverse(8574257953174057034L))))
                return true;
            else {
                CtClass[] intfs = getInterfaces();
                for (int i = 0; i < intfs.length; i++)
                    if (intfs[i].subtypeOf(clazz))
                        return true;

                // Arrays are covariant here: the check recurses on the component types, so for
                // two-dimensional arrays it descends one dimension at a time until a non-array
                // component decides.
                if (clazz.isArray())
                    if (getComponentType().subtypeOf(
                            clazz.getComponentType()))
                        return true;

                return false;
            }
        }
    }

    public CtClass getComponentType() throws NotFoundException {
        // For "int[][]" the substring drops two characters, giving "int[]", which the pool
        // resolves as another array type.
        String name = getName();
        // strip the trailing "[]"
        return pool.get(name.substring(0,
                name.length() - 2));
    }

    public CtClass getSuperclass() throws NotFoundException {
        // Resolves the pool entry named by the string decrypt returns for index 1; a missing entry
        // propagates NotFoundException.
        return pool.get(superclassName(1, Long.reverse(8574257953174057034L)));
    }

    public CtMethod[] getMethods() {
        try {
            // If the superclass cannot be resolved, the defaults inherited from CtClass are
            // returned instead of an error.
            return getSuperclass().getMethods();
        } catch (NotFoundException e) {
            return super.getMethods();
        }
    }

    public CtMethod getMethod(String name, String desc)
            throws NotFoundException {
        // Unlike getMethods, there is no fallback, so a missing superclass or method surfaces as
        // NotFoundException.
        return getSuperclass().getMethod(name, desc);
    }

    public CtConstructor[] getConstructors() {
        try {
            return getSuperclass().getConstructors();
        } catch (NotFoundException e) {
            return super.getConstructors();
        }
    }

    // Bootstrap that links a call site to the string decryption method.
    private static Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup0,
                                    final String callerName, final MethodType type0) {
                try {
                    // Binds decrypt's (int,long)String handle and adapts it to the call-site type;
                    // any lookup failure is rethrown with the caller name and type in the message.
                    return new MutableCallSite(lookup0.findStatic(CtArray.class, "decrypt",
                            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CtArray.class.getClassLoader()))
                            .asType(type0));
                } catch (Exception e) {
                    throw new RuntimeException("javassist/CtArray:" + callerName + ":" + type0.toString(), e);
                }
        }

        // Decrypts the string at idx on first use and caches it.
        private static String decrypt(int idx, long key) {
            try {
                // Folds the call argument with two fixed masks to form the 64-bit DES key
                // material.
                long longKey = key ^ 0x75L ^ 0xe785808de363d7e6L;

                // Only the first request for an index runs the cipher; later calls return the
                // cached plaintext.
                if (decryptedStrings[idx] == null) {
                    Cipher cipher;
                    SecretKeyFactory factory0;

                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        factory0= SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/CtArray");
                    }

                    byte[] key1 = new byte[8];
                    key1[0] = (byte)(longKey >>> 56);
                    for (int i = 1; i < 8; i++) {
                        // Splits the key big-endian: shifting left by 8*i drops the i higher bytes
                        // and >>>56 keeps the next one, so for i=1 the second most significant
                        // byte is taken.
                        key1[i] = (byte)(longKey << i * 8 >>> 56);
                    }

                    // CBC mode with an 8-byte zero-filled IV, matching the parameters used in
                    // initStrings.
                    cipher.init(Cipher.DECRYPT_MODE, factory0.generateSecret(new DESKeySpec(key1)), new IvParameterSpec(new byte[8]));

                    // Base64-decodes the stored ciphertext, decrypts it, and builds the String
                    // with the platform default charset.
                    decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])));
                }
                return decryptedStrings[idx];
            }catch(Throwable e){ throw(rethrow(e));
            }
        }

    private static void initStrings() {
        try {
            keyMaterial = 5913087671144005403L;

            long longKey = keyMaterial ^ 0xe785808de363d7e6L;
            Cipher cipher;
            SecretKeyFactory factory0;

            // These lookups are not wrapped, so a missing DES provider aborts class initialization
            // through rethrow.
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            factory0= SecretKeyFactory.getInstance("DES");

            byte[] key1 = new byte[8];
            key1[0] = (byte)(longKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key1[i] = (byte)(longKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory0.generateSecret(new DESKeySpec(key1)), new IvParameterSpec(new byte[8]));

            // With count at 1 only case 0 executes, so both slots receive the same ciphertext.
            int count = 1;
            for(int i = 0 ; i < count ; i++){

                switch(i){
                    case 0:
                        encryptedStrings[0] = ("ui+J9w6vPc5aQfbIkcJ46B5lKw8dED/K");
                        encryptedStrings[1] = ("ui+J9w6vPc5aQfbIkcJ46B5lKw8dED/K");
                        break;
                    case 1:
                        encryptedStrings[0] = ("ui+J9w6vPc5aQfbIkcJ46GL8WsJZRS46");
                        encryptedStrings[1] = ("ui+J9w6vPc5aQfbIkcJ46BwXqn2eCLm2");
                        break;
                    case 2:
                        encryptedStrings[0] = ("XdSV38n+v6JgEUbzHp/Hjw==");
                        break;
                    case 4:
                        encryptedStrings[0] = ("sqdvHXZlosU=");
                        break;
                    default:
                        break;
                    }
            }
        }catch(Throwable e){
            throw(rethrow(e));
        }
    }

    /**
     * Because of erasure the cast is not checked, so the original throwable, checked or not,
     * escapes undeclared; the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    // Links the call site once, then invokes it.
    private static String objectClassName(int i, long l) {
        // Slot 0 caches the call site; a concurrent first call may link twice, but keep returns
        // whichever result was stored first.
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // The string argument reaches bootstrap only as callerName, where it appears only
                // in the error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "455115029", linkType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which Linkage.site already
            // verified against linkType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch(Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                // A reflective failure is converted to a LinkageError and cached, so every later
                // call throws the same error from get.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CtArray.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];

        types[0] = MethodHandles.Lookup.class;

        types[1] = String.class;

        types[2] = MethodType.class;

        // Matches bootstrap's parameters: Lookup, String, MethodType, returning Object.
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType linkType() {
        Class<?>[] types = new Class<?>[2];

        types[0] = int.class;

        types[1] = long.class;

        // The call-site type (int,long)String, identical to decrypt's descriptor so asType needs
        // no conversion.
        return MethodType.methodType(String.class, types);
    }

     private static String superclassName(int i, long l) {
        // Same linking scheme as objectClassName, but using slot 2.
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1604291983", linkType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch(Throwable e) {
            throw Linkage.pass(e);
        }
    }


    /**
     * Holds either a linked value or the LinkageError raised while linking; exactly one of them is
     * meaningful.
     */
    private static final class Linkage {
        private final Object value;

        private final LinkageError error;

        /**
         * Slots: 0 is the call site used by objectClassName, 1 the bootstrap handle, 2 the call
         * site used by superclassName.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        private Linkage(final Object value0, final LinkageError error0) {
            this.value = value0;
            this.error = error0;
        }

        private static Linkage keep(int i, Object o, LinkageError e) {
            // compareAndSet keeps only the first stored Linkage, and reading the slot back makes
            // racing threads use that same one.
            cells.compareAndSet(i, null, new Linkage(o, e));
            return cells.get(i);
        }

        public Object get() {
            // A failed link is replayed on every access rather than retried.
            if(this.error != null)
                throw this.error;
            return this.value;
        }

        public static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // args are lookup, name and type; the result must be a CallSite whose target type
                // equals args[2], otherwise the check throws and the exception is wrapped.
                Object result = bootstrap.invokeWithArguments(args);
                if(!(result instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch(Error e) {
                throw e;
            } catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        public static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Rejects bootstrap handles whose first parameter is not a Lookup or that take
                // fewer than two parameters; args[2] is used as the expected result class.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        public static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the exception kind picks the
            // error, e.g. NoSuchMethodException becomes NoSuchMethodError and unlisted kinds
            // become IncompatibleClassChangeError.
            if(e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        public static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Same undeclared rethrow as rethrow, so the caller's throw statement never completes
            // normally.
            throw (T) e;
        }
    }

}
