/*
 * Loads a program through a class loader whose translator is a Reflection instance, so classes
 * passed to makeReflective are rewritten as they load. The constructor obtains one string through
 * a lazily linked call site and hands it to delegateLoadingOf before registering the translator.
 * That string is DES-decrypted from a Base64 table with a key built from a long seed. The static
 * initializer must fill the table before any decrypt call, and Linkage keeps the bootstrap handle
 * and the call site in two atomic cells so each is stored at most once.
 */
package javassist.tools.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.NotFoundException;

/**
 * Class loader with a hook for changing the method invocation.
 * To use this class for load-time reflection, run
 * this class as the main class for reading the entire program.  For example,
 *
 * <ul><pre>% java javassist.tools.reflect.Loader Main arg1...</pre></ul>
 */
public class Loader extends javassist.Loader {
    protected Reflection reflection;

    /**
     * Evaluates to 0, because both operands are 0 whatever the shift distances.
     */
    private static int zeroIndex = 0 >>> 93 | 0 << -93;

    private static long seedKey = Long.reverse(2331977926583144291L);

    /**
     * Evaluates to 1: int shifts use only the low five bits of the distance, so 2^28 >>> 60 shifts
     * by 28 and gives 1, while ~60 + 1 is -60, whose low bits give a shift of 4, so 2^28 << 4
     * overflows to 0.
     */
    private static int cacheSize = 268435456 >>> 60 | 268435456 << ~60 + 1;

    /**
     * Reversing the lone sign bit moves it to bit 0, giving 1, so both string tables have a single
     * slot.
     */
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] encryptedStrings = new String[encryptedCount];
    private static long cipherKey;

    static {
        // Runs before any constructor, so encryptedStrings is filled before decrypt reads it.
        initStrings();
    }

    public static void main(String[] args) throws Throwable {
        // run, inherited from javassist.Loader, takes the first argument as the class to start and
        // passes the rest as its arguments.
        Loader cl = new Loader();
        cl.run(args);
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String indyName, MethodType indyType) {
        try {
            // Builds a call site whose target is decrypt, adapted to the requested type; site
            // checks that this type matches (int, long) String.
            return new MutableCallSite(caller.findStatic(Loader.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Loader.class.getClassLoader()))
                    .asType(indyType));
        } catch (Exception e) {
            // Any lookup failure is rethrown unchecked, with the call-site name and type in the
            // message.
            throw new RuntimeException("javassist/tools/reflect/Loader:" + indyName + ":" + indyType.toString(), e);
        }
    }

    /**
     * Decrypts the string at the given index once and caches the result.
     */
    private static String decrypt(int i, long seed) {
        try {
            // The two XORs turn the caller's seed into the working seed before its eight bytes
            // become the DES key.
            seed ^= 61;
            seed ^= 0xec748cad48a28785L;
            if (decryptedStrings[i] == null) {
                javax.crypto.Cipher cipher;
                javax.crypto.SecretKeyFactory keyFactory;
                try {
                    cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/tools/reflect/Loader");
                }
                byte[] bytes = new byte[8];
                // The key bytes are taken most significant first, so byte k is bits 63-8k down to
                // 56-8k of the seed.
                bytes[0] = (byte) (seed >>> 56);
                for (int offset = 1; offset < 8; offset++) {
                    bytes[offset] = (byte) (seed << (offset * 8) >>> 56);
                }
                // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
                cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(bytes)),
                        new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // The plaintext is cached per index, so only the first call for an index runs the
                // cipher.
                decryptedStrings[i] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, checked or not.
            throw rethrow(e);
        }
    }

    private static void initStrings() {
        try {
			int run = 0;
            cipherKey =  -4111135250244224455L;
			run++;
			// The seed is derived from cipherKey with the same XOR constant that decrypt applies.
			long seed = cipherKey ^ 0xec748cad48a28785L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);
            for (int offset = 1; offset < 8; offset++) {
                bytes[offset] = (byte) (seed << (offset * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(bytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // run ends at 1, so the loop body executes for i = 0 only and fills slot 0.
            for (int i = 0; i < run; i++) {
                switch (i) {
                    case 0: encryptedStrings[0] = "ZkSmVMPT88gUOqvQc7CRW/9UzVC310rMgLOxnElahqo="; break;
                    case 1: encryptedStrings[0] = "ZkSmVMPT88gUOqvQc7CRW/9UzVC310rMOp3ghCu/4SEXucx5t/lajA=="; break;
                    case 2: encryptedStrings[0] = "9cyAFnp64WQOdq9TjNYDHw=="; break;
                    case 4: encryptedStrings[0] = "8j66WPwIKfOQPmbSuuGP6Q=="; break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    /**
     * The unchecked cast to T lets any throwable escape without a throws clause, and the return
     * type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links the call site once and returns the decrypted string for the given index.
     */
    private static String site(int index, long seed) {
        // Cell 0 holds the linked call site, or the LinkageError from a failed link, which is then
        // rethrown on every call.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments follow the bootstrap order: lookup, call-site name, then the type
                // that Linkage.site compares against the target.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-520309442", decryptType()), null);
            } catch (LinkageError recorded) {
                linkage = Linkage.keep(0, null, recorded);
            }
        }
		
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which
            // Linkage.site has already checked.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap; reflective failures are stored as matching
        // LinkageErrors.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Loader.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException recorded) {
                linkage = Linkage.keep(1, null, Linkage.failure(recorded));
            } catch (LinkageError recorded) {
                linkage = Linkage.keep(1, null, recorded);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Records either a linked result or the error from linking, so a failure is remembered instead
     * of being retried.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(2);
        final Object result;
        final LinkageError failure;
        Linkage(Object result, LinkageError failure) {
            this.result = result;
            this.failure = failure;
        }
        static Linkage keep(int cell, Object result, LinkageError failure) {
            // compareAndSet keeps the first stored value when threads race, and keep returns that
            // winner rather than its own argument.
            cells.compareAndSet(cell, null, new Linkage(result, failure));
            return cells.get(cell);
        }
        Object get() {
            if (failure != null) {
                // A recorded failure is thrown again on every get.
                throw failure;
            }
            return result;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object candidate = bootstrap.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller asked for, so a target of any other
                // type is rejected.
                if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                // Checked throwables from the bootstrap are wrapped in BootstrapMethodError, while
                // Errors pass through unchanged.
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first; the
                // result is then passed through an identity handle of the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field failures.
            LinkageError recorded = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                recorded = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                recorded = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                recorded = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself.
            recorded.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return recorded;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    public Loader() throws CannotCompileException, NotFoundException {
        // The decrypted string is registered with delegateLoadingOf, which must happen before any
        // class is loaded through this loader.
        delegateLoadingOf(site(zeroIndex, seedKey));
        reflection = new Reflection();
        ClassPool pool = ClassPool.getDefault();
        // reflection must exist before addTranslator, which ties it to the default class pool.
        addTranslator(pool, reflection);
    }

    /**
     * Makes the given class reflective with the given metaobject and
     * metaclass.
     */
    public boolean makeReflective(String clazz, String metaobject, String metaclass)
            throws CannotCompileException, NotFoundException {
        // Delegates to the translator registered in the constructor, so the named class must not
        // yet be loaded for the change to apply.
        return reflection.makeReflective(clazz, metaobject, metaclass);
    }
}
