/*
 * Models one checkcast instruction found while editing a method body, and lets callers read its
 * target type or replace it with compiled source. replace sets up a Javac with the operand as
 * parameter, the cast type as the type of $_, and a ProceedForCast handler so $proceed re-emits a
 * checkcast against the same constant-pool entry. It then splices the compiled statement over the
 * instruction. Class names and error messages come from resolve methods that link a
 * MutableCallSite to decrypt on first use. decrypt turns Base64 DES text from encryptedStrings
 * into cached plain strings. Linkage keeps each linked site or its error in one shared six-slot
 * array.
 */
package javassist.expr;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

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
 * Type cast.
 */
public class Cast extends Expr {
    /**
     * Plain-text cache indexed like encryptedStrings; an entry stays null until decrypt first
     * fills it.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext filled by initStrings and read by decrypt with the same index.
     */
    private static String[] encryptedStrings;
    private static long stringKey;
    /**
     * Added to currentPos in getType to reach the 16-bit constant-pool index of the cast target.
     */
    private static int typeIndexOffset = (8388608 >>> 183 | 8388608 << -183) & ~0;
    /**
     * Same kind of operand offset, used by replace to read the index handed to ProceedForCast.
     */
    private static int indexOffset = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Length of the parameter array built in replace, and the slot that receives the resolved
     * class.
     */
    private static int paramArrayLength = 32768 >>> 239 | 32768 << ~239 + 1;
    private static int paramArrayIndex = Integer.reverse(0);
    /**
     * Index and key pairs passed through resolveClassName and resolveParamsClass to decrypt.
     */
    private static int classKeyIndex = Integer.reverse(0);
    private static long classKeyValue = Long.reverse(1959647915766322670L);
    private static int thisKeyIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long thisKeyValue = Long.reverse(1959647915766322670L);
    /**
     * These three ints are read as booleans in replace by testing for nonzero.
     */
    private static int recordParamsFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int recordReturnFlag = (4194304 >>> 150 | 4194304 << -150) & ~0;
    private static int storeStackFlag = 4096 >>> 204 | 4096 << -204;
    /**
     * Length argument given to replace0 for the span overwritten at the cast.
     */
    private static int replaceLength = Integer.reverse(-1073741824);
    /**
     * ANDed together to form the index passed to resolveBytecodeMessage, paired with
     * badBytecodeKey.
     */
    private static int badBytecodeBase = 8388608 >>> 118 | 8388608 << ~118 + 1;
    private static int badBytecodeMask = Integer.reverse(-1);
    private static long badBytecodeKey = Long.reverse(1959647915766322670L);
    /**
     * Array sizes used by the static block below.
     */
    private static int decryptedCount = 12 >>> 34 | 12 << -34;
    private static int encryptedCount = Integer.reverse(-1073741824);

    /**
     * Must follow the field initializers, which run in textual order: placed above them, the
     * counts would still be zero, the arrays would be empty, and initStrings would fail when
     * writing index 0.
     */
    static
    {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * State is kept by Expr; getType and replace read it through currentPos, iterator and
     * thisClass.
     */
    protected Cast(int pos, CodeIterator i, CtClass declaring,
                   MethodInfo m)
    {
        super(pos, i, declaring, m);
    }

    /**
     * These four overrides only delegate to Expr and add no behavior of their own.
     */
    public CtBehavior where() { return super.where(); }

    public int getLineNumber() { return super.getLineNumber(); }

    public String getFileName() { return super.getFileName(); }

    public CtClass[] mayThrow() { return super.mayThrow(); }

    /**
     * Returns the type to which the result is casted.
     */
    public CtClass getType()throws NotFoundException {
        ConstPool cp = getConstPool();
        int pos = currentPos;
        // Reads the operand at currentPos plus typeIndexOffset, resolves it to a class name
        // through the constant pool, and looks that name up in the declaring class's pool, which
        // throws NotFoundException if the class is absent.
        int index = iterator.u16bitAt(pos + typeIndexOffset);
        String name = cp.getClassInfo(index);
        return thisClass.getClassPool().getCtClass(name);
    }

    /**
     * Replaces the type cast with the result of the expression given as
     * the argument.  It returns the result of the expression:
     * <pre>
     * $_ = (<em>expression</em>).proceed($$);
     * </pre>
     *
     * <ul>
     * <li>To obtain the enclosing class: <code>$class</code>.
     *
     * <li>To obtain the cast result: <code>$_</code>
     *
     * <li>To directly return from the method: <code>return</code><code>e</code>;
     * If e is an expression, then it is evaluated and the return value
     * is converted to the return type of the enclosing method.
     * </ul>
     *
     * @param statement         a single statement or block.
     */
    public void replace(String statement) throws CannotCompileException {
        thisClass.getClassFile();   // called for its side effect
        getConstPool();
        int pos = currentPos;
        // Constant-pool index of the cast target, kept so $proceed can emit a checkcast against
        // the same entry.
        int index = iterator.u16bitAt(pos + indexOffset);
        Javac jc = new Javac(thisClass);
        ClassPool cp = thisClass.getClassPool();
        CodeAttribute ca = iterator.get();
        try {
            CtClass[] ccs = new CtClass[paramArrayLength];
            // The single recorded parameter type comes from a name resolved at run time; cp.get
            // throws NotFoundException, which is rethrown below as CannotCompileException.
            ccs[paramArrayIndex] = cp.get(resolveClassName(classKeyIndex, classKeyValue));
            CtClass[] params = ccs;
            CtClass retType = getType();
            // New locals start past the method's current maximum so the operand and $_ never
            // overwrite the original method's variables.
            int paramVar = ca.getMaxLocals();
            jc.recordParams(resolveParamsClass(thisKeyIndex, thisKeyValue), params,
                            recordParamsFlag != 0, paramVar,
                            withinStatic());
            // retVar is the local slot that backs $_, typed as the cast's target type.
            int retVar = jc.recordReturnType(retType, recordReturnFlag != 0);
            jc.recordProceed(new ProceedForCast(index, retType));
            /* Is $_ included in the source code?
             */
            checkResultValue(retType, statement);

            Bytecode bytecode = jc.getBytecode();
            // Pops the operand values off the stack into locals starting at paramVar, so the
            // statement can read them as parameters.
            storeStack(params, storeStackFlag != 0, paramVar, bytecode);
            jc.recordLocalVariables(ca, pos);
            // Gives $_ a zero or null value of retType before the statement runs, so the load
            // after it reads an initialized local even if the statement leaves $_ unassigned on
            // some path.
            bytecode.addConstZero(retType);
            bytecode.addStore(retVar, retType);

            jc.compileStmnt(statement);
            // Pushes $_ back so the stack after the spliced code holds one value of the cast type,
            // just as the checkcast did.
            bytecode.addLoad(retVar, retType);
            // Overwrites the original instruction at pos with the generated bytecode.
            replace0(pos, bytecode, replaceLength);
        }
        catch (CompileError e) { throw new CannotCompileException(e); }
        catch (NotFoundException e) { throw new CannotCompileException(e); }
        catch (BadBytecode bytecode)  {
            // The message text comes from resolveBytecodeMessage rather than from the caught
            // exception.
            throw new CannotCompileException(resolveBytecodeMessage(badBytecodeBase & badBytecodeMask, badBytecodeKey));
        }
    }

    /**
     * Compiles $proceed inside a replaced cast by evaluating its argument and re-applying
     * checkcast with the stored constant-pool index.
     */
    static class ProceedForCast implements ProceedHandler {
        int index;
        CtClass retType;
        /**
         * Per-class string cache, separate from Cast's and filled by this class's own initStrings.
         */
        private static String[] decryptedStrings;
        private static String[] encryptedStrings;
        private static long stringKey;
        /**
         * Required argument count for $proceed; doit rejects any other count with a CompileError.
         */
        private static int argsLength = Integer.reverse(Integer.MIN_VALUE);
        private static int argsLengthErrorIndex = (0 >>> 21 | 0 << ~21 + 1) & ~0;
        private static long argsLengthErrorKey = Long.reverse(-6007281850279207693L);
        /**
         * Sizes of the scratch arrays that atMethodArgs fills with each argument's type, array
         * dimension and class name; they must hold one entry per accepted argument.
         */
        private static int argTypesLength = Integer.reverse(Integer.MIN_VALUE);
        private static int argDimsLength = Integer.reverse(Integer.MIN_VALUE);
        private static int argClassesLength = Integer.reverse(Integer.MIN_VALUE);
        /**
         * Opcode written before the two-byte constant-pool index in doit.
         */
        private static int checkcastOpcode = Integer.reverse(50331648);
        private static int setReturnArgsLength = (32 >>> 197 | 32 << -197) & ~0;
        private static int setReturnDimsLength = Integer.reverse(Integer.MIN_VALUE);
        private static int setReturnClassesLength = Integer.reverse(Integer.MIN_VALUE);
        private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        private static int encryptedCount = (16777216 >>> 184 | 16777216 << -184) & ~0;

        /**
         * Runs after the field initializers above, so the counts are set before the arrays are
         * allocated.
         */
        static
        {
            decryptedStrings = new String[decryptedCount];
            encryptedStrings = new String[encryptedCount];
            initStrings();
        }

        ProceedForCast(int i, CtClass t) {
            index = i;
            retType = t;
        }

        public void doit(JvstCodeGen gen, Bytecode bytecode, ASTList args)
            throws CompileError
        {
            // The count is checked before any code is generated, so a wrong call emits nothing.
            if (gen.getMethodArgsLength(args) != argsLength)
                throw new CompileError(resolveArgsMessage(argsLengthErrorIndex, argsLengthErrorKey));

            // Compiling the arguments leaves their values on the operand stack for the checkcast
            // that follows.
            gen.atMethodArgs(args, new int[argTypesLength],
                                new int[argDimsLength],
                                new String[argClassesLength]);
            bytecode.addOpcode(checkcastOpcode);
            bytecode.addIndex(index);
            // Reports retType as the expression's type so the surrounding code type-checks against
            // the cast target.
            gen.setType(retType);
        }

        public void setReturnType(JvstTypeChecker c, ASTList args)
            throws CompileError
        {
            // Type-check counterpart of doit: it visits the same arguments and reports the same
            // result type, but emits no bytecode.
            c.atMethodArgs(args, new int[setReturnArgsLength],
                                new int[setReturnDimsLength],
                                new String[setReturnClassesLength]);
            c.setType(retType);
        }

        // Bootstrap method for the string call site; looked up by name.
        private static Object _563436148(MethodHandles.Lookup lookup, String name, MethodType type) {
            // Builds a call site whose target is decrypt, adapted by asType to the type the caller
            // requested; any lookup failure is wrapped with this class, the site name and the
            // type.
            try {
                return new MutableCallSite(
                        lookup.findStatic(
                                ProceedForCast.class,
                                "decrypt",
                                MethodType.fromMethodDescriptorString(
                                        "(IJ)Ljava/lang/String;",
                                        ProceedForCast.class.getClassLoader()
                                )
                        ).asType(type)
                );
            } catch (Exception e) {
                throw new RuntimeException("javassist/expr/Cast$ProceedForCast:" + name + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at index i on first use and caches it.
        private static String decrypt(int i, long r) {
            try {
                long k;
                // k is derived from the caller's key on every call, but it is only used when the
                // entry is not cached yet.
                k = r ^ 0x2fL ^ 0xbb750260a62aa394L;
                if (decryptedStrings[i] == null) {
                    Cipher cipher;
                    SecretKeyFactory factory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        factory = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/expr/Cast$ProceedForCast");
                    }
                    byte[] bytes = new byte[8];
                    // Splits k into eight key bytes, most significant first. For k =
                    // 0x0102030405060708, j = 1 gives k << 8 >>> 56 = 0x02, so bytes become 01
                    // through 08.
                    bytes[0] = (byte) (k >>> 56);
                    for (int j = 1; j < 8; j++) {
                        bytes[j] = (byte) (k << (j * 8) >>> 56);
                    }
                    cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                            new IvParameterSpec(new byte[8]));
                    // The result is cached, so later calls with the same index return it without
                    // touching the cipher.
                    decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
                }
                return decryptedStrings[i];
            } catch (Throwable t) {
                // Checked exceptions leave through rethrow unchanged, without being wrapped.
                throw rethrow(t);
            }
        }

        /**
         * Fills encryptedStrings with the Base64 text that decrypt later reads by index; any
         * failure propagates out of the static initializer.
         */
        private static void initStrings() {
            try {
                stringKey = -3514164454099286758L;
                long k;
                k = stringKey ^ 0xbb750260a62aa394L;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
                byte[] bytes = new byte[8];
                bytes[0] = (byte) (k >>> 56);
                for (int j = 1; j < 8; j++) {
                    bytes[j] = (byte) (k << (j * 8) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                        new IvParameterSpec(new byte[8]));
                for (int i = 0; i < 1; i++) {
                    switch (i) {
                        case 0:
                            encryptedStrings[0] = "hlHT1A1JNW4CjK6uxt329q1CenntslsJoUth9juReUtXZ+hB25ZNGuOfgD/MY4NbL8q4Q1KSaaU=";
                            break;
                        case 1:
                            encryptedStrings[0] = "hlHT1A1JNW4CjK6uxt329q1CenntslsJoUth9juReUtXZ+hB25ZNGuOfgD/MY4NbMei5zLqN4d+daGM50a11Fw==";
                            break;
                        case 2:
                            encryptedStrings[0] = "Uf2VkLPkhLUzv9iDBzUgve1R2B28KIp4";
                            break;
                        case 4:
                            encryptedStrings[0] = "yq4mcVVL8YlMwuLCNIm5mPjZvHiTvb3z";
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as is.
         * The RuntimeException return type only lets callers write throw rethrow(t) so the
         * compiler sees that branch end; the method never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static String resolveArgsMessage(int idx, long key) {
            // Slot 4 belongs to this site alone. A link failure is stored as well, so every later
            // call throws the same error instead of retrying.
            Linkage cell = Linkage.cells.get(4);
            if (cell == null) {
                try {
                    cell = Linkage.keep(4, Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "-29070054",
                            siteType()
                    ), null);
                } catch (LinkageError error) { cell = Linkage.keep(4, null, error); }
            }
            try {
                // invokeExact needs the exact (int, long)String shape, which siteType supplies
                // when linking.
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
            } catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Slot 5 caches the handle for _563436148; reflective failures are converted by
            // Linkage.failure into LinkageErrors so they can be stored.
            Linkage cell = Linkage.cells.get(5);
            if (cell == null) {
                try {
                    cell = Linkage.keep(5, MethodHandles.lookup().findStatic(ProceedForCast.class, "_563436148", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    cell = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    cell = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodType siteType() {
            Class<?>[] parameters = { int.class, long.class };
            return MethodType.methodType(String.class, parameters);
        }
    } // ProceedForCast

    // Bootstrap method for the string call sites; looked up by name.
    private static Object _450454519(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Cast's own bootstrap, identical in shape to the nested one but bound to Cast.decrypt.
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            Cast.class,
                            "decrypt",
                            MethodType.fromMethodDescriptorString(
                                    "(IJ)Ljava/lang/String;",
                                    Cast.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException("javassist/expr/Cast:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at index i on first use and caches it.
    private static String decrypt(int i, long r) {
        try {
            long k;
            // Key derivation differs from ProceedForCast's only in its constants; byte extraction
            // and caching follow the same steps.
            k = r ^ 0x69L ^ 0x9fe4b7fbf255a7a8L;
            if (decryptedStrings[i] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/expr/Cast");
                }
                byte[] bytes = new byte[8];
                bytes[0] = (byte) (k >>> 56);
                for (int j = 1; j < 8; j++) {
                    bytes[j] = (byte) (k << (j * 8) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                        new IvParameterSpec(new byte[8]));
                decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes the ciphertext table read by decrypt; it runs once, from the static block, after the
     * arrays exist.
     */
    private static void initStrings() {
        try {
            stringKey = 8622255877258759345L;
            long k;
            k = stringKey ^ 0x9fe4b7fbf255a7a8L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (k >>> 56);
            for (int j = 1; j < 8; j++) {
                bytes[j] = (byte) (k << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "upDoG+6kUxedszIDnpcxUl/1m0s63JLX";
                        encryptedStrings[1] = "upDoG+6kUxedszIDnpcxUl/1m0s63JLX";
                        encryptedStrings[2] = "ckFqBIUp+Q/1MqGwSTJqOA==";
                        break;
                    case 1:
                        encryptedStrings[0] = "upDoG+6kUxedszIDnpcxUvWhJWzZrB85";
                        encryptedStrings[1] = "upDoG+6kUxedszIDnpcxUp44ldadvIN6";
                        encryptedStrings[2] = "ckFqBIUp+Q8z2E6m5GQ8/IednFiTQhOU";
                        break;
                    case 2:
                        encryptedStrings[0] = "xPpXCTWufywKmKNjU+Qokw==";
                        break;
                    case 4:
                        encryptedStrings[0] = "u9QgkfmVIr0r2th/pPgFQA==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String resolveClassName(int idx, long key) {
        // Slots 0 through 3 belong to Cast's four sites and handles, and 4 and 5 to
        // ProceedForCast. Giving two sites the same slot would make one return the other's cached
        // call site.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "-591142663",
                        siteType()
                ), null);
            } catch (LinkageError error) { cell = Linkage.keep(0, null, error); }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by resolveClassName, resolveParamsClass and resolveBytecodeMessage; each links its
     * own call site with this one bootstrap handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Cast.class, "_450454519", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveParamsClass(int idx, long key) {
        // Same pattern as resolveClassName, but cached in slot 2 under its own site name.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "612718167",
                        siteType()
                ), null);
            } catch (LinkageError error) { cell = Linkage.keep(2, null, error); }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String resolveBytecodeMessage(int idx, long key) {
        // Slot 3; it is used only when building the BadBytecode error message in replace.
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "-1177187758",
                        siteType()
                ), null);
            } catch (LinkageError error) { cell = Linkage.keep(3, null, error); }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * Holds one Linkage per slot; a null entry means the slot has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored cell win under races, and the slot's
            // current content is returned, which may be another thread's result.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on each access rather than retried.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments is (lookup, name, type); the result must be a CallSite whose target
                // type equals the requested type at arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // A cause that is already a LinkageError is returned unchanged; otherwise the
            // exception kind picks the error. For example, a NoSuchMethodException with a null
            // cause becomes a NoSuchMethodError whose cause is that exception.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
