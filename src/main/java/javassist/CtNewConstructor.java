/*
 * Builds CtConstructor objects for a class being edited: from source text, from a parameter list
 * plus a body, by copying another constructor, as a hand-assembled no-argument constructor, or by
 * delegating to CtNewWrappedConstructor.wrapped. Several strings it needs (an error message, and
 * the name and descriptor passed to invokespecial) are not written as literals. They are fetched
 * through lazily linked call sites whose target is decrypt, which Base64-decodes and DES-decrypts
 * entries of encryptedStrings and caches the results. The static initializer must fill
 * encryptedStrings before any of these lookups run. Each link result is stored once per slot in
 * Linkage.cells and then reused.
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

import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CtNewConstructor {
    /**
     * Public howto codes; the six-argument make forwards whatever int it gets, unchanged, to
     * CtNewWrappedConstructor.wrapped.
     */
    public static final int PASS_NONE = 0;

    public static final int PASS_ARRAY = 1;

    public static final int PASS_PARAMS = 2;
    /**
     * Cache of plaintexts indexed like encryptedStrings; a null entry means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long decryptKey;
    /**
     * These values are computed at class initialization with Integer.reverse, Long.reverse or
     * shift pairs. They are passed on as indices, keys, bytecode sizes, an opcode and howto codes.
     */
    private static int errorIndex = Integer.reverse(0);
    private static long errorKey = Long.reverse(-6257798404534533905L);
    private static int stackSize = Integer.reverse(-2147483648);
    /**
     * Java keeps only the low five bits of an int shift distance, so x >>> n | x << -n is a
     * rotation of x by n mod 32 bits.
     */
    private static int localsSize = 131072 >>> 241 | 131072 << -241;
    private static int thisIndex = Integer.reverse(0);
    private static int initNameIndex = Integer.reverse(-2147483648);
    private static long initNameKeyA = Long.reverse(6856683710368350447L);
    private static long initNameKeyB = Long.reverse(-720575940379279360L);
    private static int descriptorIndexA = (1024 >>> 41 | 1024 << -41) & ~0;
    private static int descriptorIndexB = Integer.reverse(-1);
    private static long descriptorKey = Long.reverse(-6257798404534533905L);
    private static int returnOpcode = 1644167169 >>> 121 | 1644167169 << -121;
    private static int skeletonHowto = 0 >>> 188 | 0 << ~188 + 1;
    private static int paramsHowto = 8388608 >>> 182 | 8388608 << -182;
    private static int decryptedCount = 50331648 >>> 184 | 50331648 << ~184 + 1;
    private static int encryptedCount = (3145728 >>> 84 | 3145728 << ~84 + 1) & ~0;

    static {
        // Both arrays are sized before initEncryptedStrings writes into them, and encryptedStrings
        // needs at least three slots for the entries it stores.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    public static CtConstructor make(String src, CtClass declaring) throws CannotCompileException {
        Javac compiler = new Javac(declaring);
        try {
            CtMember obj = compiler.compile(src);
            // Source that compiles to anything other than a constructor falls through to the
            // exception after the try block.
            if (obj instanceof CtConstructor) return (CtConstructor) obj;
        } catch (CompileError e) {
            // Compiler errors are wrapped so that callers only see CannotCompileException.
            throw new CannotCompileException(e);
        }
        throw new CannotCompileException(errorMessage(errorIndex, errorKey));
    }

    public static CtConstructor make(CtClass[] parameters, CtClass[] exceptions, String body, CtClass declaring)
            throws CannotCompileException {
        try {
            // The exception types are set before the body, and any NotFoundException raised by
            // these steps is rethrown as CannotCompileException.
            CtConstructor cc = new CtConstructor(parameters, declaring);
            cc.setExceptionTypes(exceptions);
            cc.setBody(body);
            return cc;
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    public static CtConstructor copy(CtConstructor c, CtClass declaring, ClassMap map) throws CannotCompileException {
        return new CtConstructor(c, declaring, map);
    }

    public static CtConstructor defaultConstructor(CtClass declaring) throws CannotCompileException {
        // A null parameter array gives a constructor that takes no arguments.
        CtConstructor cons = new CtConstructor((CtClass[]) null, declaring);
        ConstPool cp = declaring.getClassFile2().getConstPool();
        // The max stack and max locals figures passed here become part of the code attribute built
        // below.
        Bytecode code = new Bytecode(cp, stackSize, localsSize);
        code.addAload(thisIndex);
        try {
            // The superclass lookup can throw NotFoundException. The invoked member's name and
            // descriptor both come from the decrypted string table, not from literals.
            code.addInvokespecial(declaring.getSuperclass(), initName(initNameIndex, initNameKeyA ^ initNameKeyB),
                    initDescriptor(descriptorIndexA & descriptorIndexB, descriptorKey));

        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
        // Adds the single opcode held in returnOpcode to end the method body.
        code.add(returnOpcode);
        // Replaces the constructor's code attribute with the bytecode assembled above.
        cons.getMethodInfo2().setCodeAttribute(code.toCodeAttribute());
        return cons;
    }

    public static CtConstructor skeleton(CtClass[] parameters, CtClass[] exceptions, CtClass declaring)
            throws CannotCompileException {
        // Both this overload and the three-argument make pass null for the body and the constant
        // parameter, and differ only in the howto code.
        return make(parameters, exceptions, skeletonHowto, null, null, declaring);
    }

    public static CtConstructor make(CtClass[] parameters, CtClass[] exceptions, CtClass declaring)
            throws CannotCompileException {
        return make(parameters, exceptions, paramsHowto, null, null, declaring);
    }

    public static CtConstructor make(CtClass[] parameters, CtClass[] exceptions, int howto, CtMethod body,
                                     CtMethod.ConstParameter cparam, CtClass declaring) throws CannotCompileException {
        return CtNewWrappedConstructor.wrapped(parameters, exceptions, howto, body, cparam, declaring);
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle().
    private static Object _1960850740(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Looks up decrypt and adapts it with asType to the requested type. The result goes
            // into a MutableCallSite, so the call site's target is decrypt itself.
            return new MutableCallSite(lookup.findStatic(CtNewConstructor.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CtNewConstructor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The call-site name and type are added to the message to show which link failed.
            throw new RuntimeException("javassist/CtNewConstructor:" + s + ":" + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index.
    private static String decrypt(int i, long l) {
        try {
            // Folds two constants into the caller's long to give the 64-bit DES key material.
            long key = l ^ 0x6fL ^ 0xe30fc0b5140f29c7L;
            if (decryptedStrings[i] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/CtNewConstructor");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int j = 1; j < 8; j++) {
                    // (key << 8j) >>> 56 takes byte j counting from the most significant byte. For
                    // j = 1, bits 55..48 move to the bottom, so keyBytes holds the key in
                    // big-endian order.
                    keyBytes[j] = (byte) (key << j * 8 >>> 56);
                }
                // CBC mode with an all-zero eight-byte IV and PKCS5 padding.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // The ciphertext is stored as Base64, so it is decoded first. The plaintext goes
                // through the platform default charset and is kept for later calls.
                decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable thrown) {
            // Checked exceptions from the cipher leave unchanged, without a wrapper.
            throw rethrow(thrown);
        }
    }

    private static void initEncryptedStrings() {
        try {
            decryptKey = -648116227852737286L;
            long key = decryptKey ^ 0xe30fc0b5140f29c7L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at one, the loop runs the case 0 branch, which fills slots 0 to 2.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = "xrkHE+2eKuZpZcfWzXKv9oadHtQ3NST4";
                        encryptedStrings[1] = "Ycvap7UZ2pE=";
                        encryptedStrings[2] = "aMNcHiFud9c=";
                        break;
                    case 1:
                        encryptedStrings[0] = "xrkHE+2eKuZpZcfWzXKv9pK+cPRfXf9z";
                        encryptedStrings[1] = "+2abNKwIinbf2X/D+thUcw==";
                        encryptedStrings[2] = "juE4oTHAjb0=";
                        break;
                    case 2:
                        encryptedStrings[0] = "uWNc5VhS3wroTfwaC5F6Yw==";
                        break;
                    case 4:
                        encryptedStrings[0] = "PhmrsQI4v3A=";
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Throwable can be thrown
     * without being declared. The return type lets callers write throw rethrow(x) to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String errorMessage(int p0, long p1) {
        // Cell 0 holds the link for this lookup. On first use the call site is built and stored,
        // and a LinkageError is stored instead if linking fails, so the failure is thrown again on
        // every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The string argument only reaches the bootstrap method's error message, and the
                // requested type must be exactly (int, long) to String.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1336665240", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type, so the (String) cast and the int and long
            // arguments must match decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle that the three string lookups share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CtNewConstructor.class, "_1960850740", CtNewConstructor.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into a matching LinkageError so they can
                // be cached and rethrown like other link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String initName(int p0, long p1) {
        // Same lazy link-and-invoke pattern as errorMessage, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1472206807", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String initDescriptor(int p0, long p1) {
        // Same pattern again, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1744738020", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Four slots: 0, 2 and 3 hold call sites for the string lookups, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot. Threads that lose the
            // race read back the winner, so every caller shares one call site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each access instead of linking again.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type (arguments[2]), or linking fails.
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup as the first of at least two parameters. Its
                // result is converted to the type in arguments[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the checks below pick the error
            // type, with later matches replacing earlier ones, and IncompatibleClassChangeError as
            // the default.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as the outer rethrow, used after invokeExact, which is
            // declared to throw Throwable.
            throw (T) thrown;
        }
    }
}
