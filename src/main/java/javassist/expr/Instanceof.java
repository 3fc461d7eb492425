/*
 * Models one instanceof expression inside a method body being edited, so that it can be inspected
 * or replaced by compiled source. getType reads the tested class from the instruction's
 * constant-pool operand. replace builds the substitute bytecode: it stores the operand into fresh
 * locals, sets $_ to false, compiles the statement, then loads $_ where the instanceof's result
 * stood. ProceedForInstanceof lets the statement call $proceed to emit the instanceof again. The
 * string arguments these steps need come from lookup helpers that lazily bind call sites through
 * bootstrap methods, caching each outcome in the shared Linkage cells, while the DES decryptors
 * cache text per index.
 */
package javassist.expr;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Base64;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;
import javassist.compiler.JvstCodeGen;
import javassist.compiler.JvstTypeChecker;
import javassist.compiler.ProceedHandler;
import javassist.compiler.ast.ASTList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * instanceof.
 */
public class Instanceof extends Expr {
    /**
     * Decrypted text per index, null until _2009829559 first fills that slot; it is read and
     * written without locking, so two first callers may both decrypt, and both store the same
     * text.
     */
    private static String[] decryptedCache;
    /**
     * Base64 cipher texts read by index in _2009829559; the static block at the end allocates this
     * array before initEncryptedData writes into it.
     */
    private static String[] encryptedStrings;
    /**
     * Masked key value; initEncryptedData XORs it with a constant, whereas _2009829559 derives its
     * key from its long argument instead.
     */
    private static long encryptedDesKey;

    /**
     * Passes the opcode position, iterator, declaring class and method through to Expr unchanged.
     */
    protected Instanceof(int pos, CodeIterator i, CtClass declaring, MethodInfo m) {
        super(pos, i, declaring, m);
    }

    @Override
    public CtBehavior where() {
        return super.where();
    }

    /**
     * Returns the line number of the source line containing the instanceof.
     */
    @Override
    public int getLineNumber() {
        return super.getLineNumber();
    }

    /**
     * Returns the source file containing the instanceof.
     */
    @Override
    public String getFileName() {
        return super.getFileName();
    }

    /**
     * Returns the class specified by the instanceof.
     *
     * @return the found type.
     * @throws NotFoundException when the type is not found.
     */
    public CtClass getType() throws NotFoundException {
        // The constant pool of the edited method's class, used to resolve the operand index.
        ConstPool cp = getConstPool();
        int pos = currentPos;
        // An instanceof opcode is followed by a two-byte unsigned constant-pool index, hence the
        // read at pos + 1.
        int index = iterator.u16bitAt(pos + 1);
        String name = cp.getClassInfo(index);
        // The class name is resolved through the declaring class's pool; an unknown name surfaces
        // as NotFoundException.
        return thisClass.getClassPool().getCtClass(name);
    }

    /**
     * Returns a list of exceptions that the expression may throw.
     *
     * @return the list of the exception types.
     */
    @Override
    public CtClass[] mayThrow() {
        return super.mayThrow();
    }

    /**
     * Replaces this instanceof expression with the bytecode derived from
     * the given source text.
     *
     * <p>$_ is available and it represents the resulting value of
     * the instanceof expression.
     *
     * @param statement a Java statement.
     */
    @Override
    public void replace(String statement) throws CannotCompileException {
        thisClass.getClassFile();
        getConstPool();
        int pos = currentPos;
        // Constant-pool index of the tested class, handed to ProceedForInstanceof so $proceed
        // re-emits a check against the same class.
        int index = iterator.u16bitAt(pos + 1);
        Javac jc = new Javac(thisClass);
        ClassPool cp = thisClass.getClassPool();
        CodeAttribute ca = iterator.get();

        try {
            // Types of the values the instanceof consumes from the operand stack; only slot 0 is
            // filled below.
            CtClass[] params = new CtClass[16384 >>> 206 | 16384 << -206];
            // The operand's type is looked up in the class pool by a name that linkSelector
            // returns; an unknown name becomes NotFoundException and then CannotCompileException.
            params[0 >>> 19 | 0 << -19] = cp.get(linkSelector(0, Long.reverse(8426838678359507684L)));
            CtClass retType = CtClass.booleanType;
            // max_locals is the first local slot no existing code uses, so the saved operand
            // cannot overwrite the method's own variables.
            int paramVar = ca.getMaxLocals();
            // Registers the operand as a parameter starting at paramVar, under a name prefix
            // returned by linkSiteA; withinStatic tells the compiler whether a receiver exists.
            jc.recordParams(linkSiteA(Integer.reverse(Integer.MIN_VALUE) & Integer.reverse(-1), Long.reverse(8426838678359507684L)), params, true, paramVar, withinStatic());

            // Allocates the local that holds $_ and returns its slot index for the store and load
            // below.
            int retVar = jc.recordReturnType(retType, (8388608 >>> 215 | 8388608 << ~215 + 1) != 0);
            jc.recordProceed(new ProceedForInstanceof(index));
            // Records the tested class so the compiled statement can refer to it.
            jc.recordType(getType());
            checkResultValue(retType, statement);

            Bytecode bytecode = jc.getBytecode();
            // Emits stores that move the operand, still on the stack where instanceof would have
            // popped it, into the locals from paramVar onward.
            storeStack(params, Integer.reverse(Integer.MIN_VALUE) != 0, paramVar, bytecode);
            // Makes the method's own local variables live at pos visible to the compiled
            // statement.
            jc.recordLocalVariables(ca, pos);

            // $_ starts as false so the local is definitely assigned before it is loaded, even if
            // the statement never writes it.
            bytecode.addConstZero(retType);
            bytecode.addStore(retVar, retType);

            jc.compileStmnt(statement);
            // Leaves $_ on the stack, matching the single int-sized result the replaced instanceof
            // pushed.
            bytecode.addLoad(retVar, retType);
            // Splices the built bytecode in place of the instruction at pos.
            replace0(pos, bytecode, 402653184 >>> 91 | 402653184 << -91);
        } catch (CompileError e) {
            throw new CannotCompileException(e);
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        } catch (BadBytecode bytecode) {
            throw new CannotCompileException(linkErrorMessage((32 >>> 228 | 32 << -228) & ~0, Long.reverse(5400419728766534372L) ^ Long.reverse(4467570830351532032L)));
        }
    }

    // Decrypts the string at index i once and caches it.
    private static String _2009829559(int i, long l) {
        try {
            // The key long is the argument XORed with two constants; callers must pass the
            // matching value or DES decoding fails.
            long l1 = l ^ 0x7cL ^ 0x925f0c8cf3ce784fL;
            // Decryption runs only on the first request for index i; later calls return the cached
            // String.
            if (decryptedCache[i] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // Missing DES support is reported as an unchecked exception carrying the class
                    // path.
                    throw new RuntimeException("javassist/expr/Instanceof");
                }

                byte[] k = new byte[8];
                // Splits the long big-endian into eight key bytes: for l1 = 0x0102030405060708, k
                // becomes {1,2,3,4,5,6,7,8}, since shifting left by 8*i then right by 56 isolates
                // byte i.
                k[0] = (byte) (l1 >>> 56);
                for (int i1 = 1; i1 < k.length; i1++) {
                    k[i1] = (byte) (l1 << i1 * 8 >>> 56);
                }

                // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes in CBC mode.
                cipher.init(2, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
                // Base64 text is decoded, decrypted and turned into a String with the platform
                // default charset.
                decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedCache[i];
        } catch (Throwable t) {
            // rethrow lets any failure, checked or not, leave without wrapping or a throws clause.
            throw rethrow(t);
        }
    }

    private static void initEncryptedData() {
        try {
            encryptedDesKey = 2828301035395895122L;
            long l = encryptedDesKey ^ 0x925f0c8cf3ce784fL;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            byte[] k = new byte[8];
            k[0] = (byte) (l >>> 56);
            for (int i = 1; i < k.length; i++) {
                k[i] = (byte) (l << i * 8 >>> 56);
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));

            // With the bound j < 1 the loop body runs once, with j equal to 0.
            for (int j = 0; j < 1; j++) {
                switch (j) {
                    case 0: {
                        // These Base64 texts are the inputs the decryptor reads by their array
                        // index.
                        encryptedStrings[0] = "dgZ3OXE4X3qiGEcFEbetPjV2EnB2QLOV";
                        encryptedStrings[1] = "dgZ3OXE4X3qiGEcFEbetPjV2EnB2QLOV";
                        encryptedStrings[2] = "0pjWqJiFPz3zpjEeFVN0fw==";
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = "dgZ3OXE4X3qiGEcFEbetPjViTAMxHPzm";
                        encryptedStrings[1] = "dgZ3OXE4X3qiGEcFEbetPoW/s9Y0x/Oi";
                        encryptedStrings[2] = "0pjWqJiFPz1x1fgiKrDGTYgRGTXdLaWY";
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = "4rkOr+hTOn0KANo6fMy9oQ==";
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = "IVNU+zo4fLgwkzeQnYCgqA==";
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * <code>$proceed</code> for instanceof.
     */
    static class ProceedForInstanceof implements ProceedHandler {
        /**
         * Constant-pool index of the tested class, written as the operand of the emitted
         * instruction.
         */
        int index;
        private static String[] decryptedCache;
        private static String[] encryptedStrings;
        private static long encryptedDesKey;

        static {
            // Arrays are allocated before initEncryptedData runs; the unqualified call resolves to
            // this nested class's own method, not the outer one.
            decryptedCache = new String[Integer.reverse(Integer.MIN_VALUE)];
            encryptedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
            initEncryptedData();
        }

        ProceedForInstanceof(int i) {
            index = i;
        }

        @Override
        public void doit(JvstCodeGen gen, Bytecode bytecode, ASTList args) throws CompileError {
            // $proceed must receive exactly the argument count given here; any other count fails
            // with a message from linkProceedMessage.
            if (gen.getMethodArgsLength(args) != (4096 >>> 44 | 4096 << ~44 + 1)) {
                throw new CompileError(linkProceedMessage((0 >>> 214 | 0 << -214) & ~0, Long.reverse(7706998714561156399L) ^ Long.reverse(432345564227567616L)));
            }

            // Compiles the argument expressions so their values are on the stack for the opcode
            // that follows.
            gen.atMethodArgs(args, new int[Integer.reverse(-2147483648)], new int[Integer.reverse(-2147483648)], new String[Integer.reverse(-2147483648)]);
            bytecode.addOpcode(1073741872 >>> 62 | 1073741872 << -62);
            // Writes the class constant-pool index as the two-byte operand of the opcode just
            // added.
            bytecode.addIndex(index);

            // Marks the $proceed expression's type as boolean for the surrounding code generator.
            gen.setType(CtClass.booleanType);
        }

        @Override
        public void setReturnType(JvstTypeChecker c, ASTList args) throws CompileError {
            // Type-checking counterpart of doit: visits the arguments and fixes the result type
            // without emitting bytecode.
            c.atMethodArgs(args, new int[(16 >>> 100 | 16 << -100) & ~0], new int[Integer.reverse(-2147483648)], new String[Integer.reverse(-2147483648)]);
            c.setType(CtClass.booleanType);
        }

        // Bootstrap that binds a call site to the string decryptor.
        private static Object _77921476(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
            try {
                // Binds to _123932150 with descriptor (IJ)String, adapted to the requested
                // call-site type and wrapped in a MutableCallSite.
                java.lang.invoke.MethodHandle delegate = lookup.findStatic(ProceedForInstanceof.class, "_123932150", java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ProceedForInstanceof.class.getClassLoader()));
                java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(delegate.asType(type));
                return callSite;
            } catch (Exception e) {
                // Lookup failures are reported with the class path, the requested name and the
                // type.
                throw new RuntimeException("javassist/expr/Instanceof$ProceedForInstanceof:" + name + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at index i once and caches it.
        private static String _123932150(int i, long l) {
            try {
                // Same scheme as the outer decryptor but with its own XOR constants and cache, so
                // keys from one class do not work in the other.
                long l1 = l ^ 0x60L ^ 0xae72c417546dc070L;
                if (decryptedCache[i] == null) {
                    Cipher cipher;
                    SecretKeyFactory skf;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        skf = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/expr/Instanceof$ProceedForInstanceof");
                    }

                    byte[] k = new byte[8];
                    k[0] = (byte) (l1 >>> 56);
                    for (int i1 = 1; i1 < k.length; i1++) {
                        k[i1] = (byte) (l1 << i1 * 8 >>> 56);
                    }

                    cipher.init(2, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
                    decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
                }
                return decryptedCache[i];
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        private static void initEncryptedData() {
            try {
                // Masked key for this nested class, unmasked by XOR with the same constant the
                // decryptor uses.
                encryptedDesKey = -816572535397994666L;
                long l = encryptedDesKey ^ 0xae72c417546dc070L;

                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

                byte[] k = new byte[8];
                k[0] = (byte) (l >>> 56);
                for (int i = 1; i < k.length; i++) {
                    k[i] = (byte) (l << i * 8 >>> 56);
                }

                cipher.init(2, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));

                for (int j = 0; j < 1; j++) {
                    switch (j) {
                        case 0: {
                            encryptedStrings[0] = "HKB4SEpNn8tW4Pzma/EvBThz0DtCgwX28Rw9u1i9kaCH3k988wkTBupRXI2uZe74Mf4+zVkGO4JbHxZ2XEAoJw==";
                            break;
                        }
                        case 1: {
                            encryptedStrings[0] = "HKB4SEpNn8tW4Pzma/EvBThz0DtCgwX28Rw9u1i9kaCH3k988wkTBupRXI2uZe74Mf4+zVkGO4K/i4jp5Rs26g==";
                            break;
                        }
                        case 2: {
                            encryptedStrings[0] = "dck6exnz0rI=";
                            break;
                        }
                        case 4: {
                            encryptedStrings[0] = "56NCvKNAwoIn0BaTaEfmfw==";
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        private static String linkProceedMessage(int x, long y) {
            // Cell 4 caches the bound call site; a first call builds it through Linkage.site and
            // stores either the site or the LinkageError it raised.
            Linkage q = Linkage.cells.get(4);
            if (q == null) {
                try {
                    q = Linkage.keep(4, Linkage.site(proceedBootstrapHandle(), MethodHandles.lookup(), "1537266453", proceedSiteType()), null);
                } catch (LinkageError e) {
                    q = Linkage.keep(4, null, e);
                }
            }
            try {
                // invokeExact requires the target to be exactly (int,long)String, which
                // Linkage.site checked when binding.
                return (String) ((CallSite) q.get()).getTarget().invokeExact(x, y);
            } catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }

        /**
         * Cell 5 caches the handle to this class's bootstrap; reflective failures are converted to
         * LinkageError and stored so later calls rethrow the same error.
         */
        private static MethodHandle proceedBootstrapHandle() {
            Linkage q = Linkage.cells.get(5);
            if (q == null) {
                try {
                    q = Linkage.keep(5, MethodHandles.lookup().findStatic(ProceedForInstanceof.class, "_77921476", proceedBootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    q = Linkage.keep(5, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    q = Linkage.keep(5, null, e);
                }
            }
            return (MethodHandle) q.get();
        }

        private static MethodType proceedBootstrapType() {
            return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        }

        private static MethodType proceedSiteType() {
            return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
        }
    }

    /**
     * Holds one lazily resolved linkage result per slot: slots 0 to 3 serve the outer class's
     * lookups, slots 4 and 5 the nested class's.
     */
    private static final class Linkage {
        /**
         * Six slots, indexed 0 selector site, 1 outer bootstrap, 2 linkSiteA site, 3 error-message
         * site, 4 proceed-message site, 5 proceed bootstrap.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first stored
            // result wins and every caller gets that same instance back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access rather than retrying the linkage.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, call-site name and expected type, passed to the bootstrap
                // in that order.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the expected type in args[2], so
                // the later invokeExact cannot fail on type.
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take at least two parameters and a Lookup first, otherwise it
                // is rejected up front.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // The bootstrap's result is passed through an identity handle of the class in
                // args[2], so an incompatible value fails there.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, e.g. a NoSuchMethodException without cause becomes a NoSuchMethodError whose
            // cause is that exception.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default for reflective failures not matched by
            // the tests that follow.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

    // Bootstrap that binds a call site to the string decryptor.
    private static Object _1516082190(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Binds to _2009829559 with descriptor (IJ)String, adapted to the requested type and
            // wrapped in a MutableCallSite.
            java.lang.invoke.MethodHandle delegate = lookup.findStatic(Instanceof.class, "_2009829559", java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Instanceof.class.getClassLoader()));
            java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(delegate.asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("javassist/expr/Instanceof:" + name + ":" + type.toString(), e);
        }
    }

    /**
     * Same unchecked-rethrow pattern as Linkage.pass, used by this class's decryptor and setup.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkSelector(int x, long y) {
        // Cell 0 caches the call site for the string that names the operand's type in replace.
        Linkage q = Linkage.cells.get(0);
        if (q == null) {
            try {
                q = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-783429604", siteType()), null);
            } catch (LinkageError e) {
                q = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) q.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to _1516082190, shared by the three outer call sites as their
        // bootstrap.
        Linkage q = Linkage.cells.get(1);
        if (q == null) {
            try {
                q = Linkage.keep(1, MethodHandles.lookup().findStatic(Instanceof.class, "_1516082190", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                q = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                q = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) q.get();
    }

    /**
     * Signature every bootstrap here must have: Lookup, name and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every call site here takes an int and a long and returns a String.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String linkSiteA(int x, long y) {
        // Cell 2 caches the call site for the parameter-name prefix passed to recordParams.
        Linkage q = Linkage.cells.get(2);
        if (q == null) {
            try {
                q = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1754257165", siteType()), null);
            } catch (LinkageError e) {
                q = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) q.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkErrorMessage(int x, long y) {
        // Cell 3 caches the call site for the message used when bytecode editing fails.
        Linkage q = Linkage.cells.get(3);
        if (q == null) {
            try {
                q = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "165498012", siteType()), null);
            } catch (LinkageError e) {
                q = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) q.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    static {
        // Both arrays must exist before initEncryptedData runs, because it stores into
        // encryptedStrings straight away.
        encryptedStrings = new String[(12288 >>> 44 | 12288 << -44) & ~0];
        decryptedCache = new String[Integer.reverse(-1073741824)];
        initEncryptedData();
    }
}
