/*
 * Represents one array-creation instruction (newarray, anewarray or multianewarray) at a fixed
 * position in a method's bytecode. The getters read the instruction's operand bytes through the
 * shared code iterator to report the component type and the dimensions. replace compiles a source
 * statement into bytecode that pops the dimension counts into new locals, sets a result local to
 * null, runs the statement and pushes that local where the array used to be. ProceedForArray
 * re-emits the original instruction for the statement. Exception messages and some descriptor
 * pieces are DES-decrypted on demand through call sites cached in Linkage cells.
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
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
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
 * Array creation.
 */
public class NewArray extends Expr {
    /**
     * Opcode of the wrapped instruction. Every getter and replace2 branch on it, and any value
     * other than the three array opcodes below makes them throw.
     */
    int opcode;

    /**
     * JVM aconst_null, which pushes a null reference.
     */
    private static final int ACONST_NULL_OPCODE = 1;

    /**
     * JVM newarray: a one-byte primitive type code follows the opcode.
     */
    private static final int NEWARRAY_OPCODE = 188;

    /**
     * JVM anewarray: a two-byte constant-pool class index follows the opcode.
     */
    private static final int ANEWARRAY_OPCODE = 189;

    /**
     * JVM multianewarray: a two-byte class index follows, then one byte giving how many dimensions
     * to allocate.
     */
    private static final int MULTIANEWARRAY_OPCODE = 197;

    /**
     * Key argument passed to most linkedString helpers; decrypt mixes it with the slot index and a
     * fixed constant before deriving the DES key.
     */
    private static final long STRING_KEY = Long.reverse(1705915100015683355L);

    /**
     * Second key value, derived by XORing two reversed longs; the other helpers use it the same
     * way as STRING_KEY.
     */
    private static final long STRING_KEY_ALT = Long.reverse(841223971560548123L) ^ Long.reverse(2017612633061982208L);

    /**
     * Undocumented constructor.  Do not use; internal-use only.
     */
    protected NewArray(int pos, CodeIterator i, CtClass declaring, MethodInfo m, int op) {
        // Expr keeps the position, iterator, declaring class and method that the getters below
        // read as currentPos, iterator and thisClass.
        super(pos, i, declaring, m);
        opcode = op;
    }

    /**
     * Returns the method or constructor containing the array creation expression represented by this object.
     */
    @Override
    public CtBehavior where() {
        return super.where();
    }

    /**
     * Returns the line number of the source line containing the array creation.
     */
    @Override
    public int getLineNumber() {
        return super.getLineNumber();
    }

    /**
     * Returns the source file containing the array creation.
     */
    @Override
    public String getFileName() {
        return super.getFileName();
    }

    /**
     * Returns the list of exceptions that the expression may throw.
     */
    @Override
    public CtClass[] mayThrow() {
        return super.mayThrow();
    }

    /**
     * Returns the type of array components.  If the created array is
     * a multi-dimensional array, the innermost component type is returned.
     */
    public CtClass getComponentType() throws NotFoundException {
        // For newarray, the byte after the opcode is the primitive type code, which
        // getPrimitiveType maps to a CtClass.
        if (opcode == NEWARRAY_OPCODE) {
            int atype = iterator.byteAt(currentPos + 1);
            return getPrimitiveType(atype);
        } else if (opcode == ANEWARRAY_OPCODE || opcode == MULTIANEWARRAY_OPCODE) {
            // For both reference-array opcodes, the two bytes after the opcode index a class entry
            // in the constant pool.
            int index = iterator.u16bitAt(currentPos + 1);
            String desc = getConstPool().getClassInfo(index);
            // All array dimensions are stripped from the class entry, so the innermost type is
            // returned: for a multianewarray entry "[[I", dim is 2 and the component is "I", which
            // resolves to int.
            int dim = Descriptor.arrayDimension(desc);
            desc = Descriptor.toArrayComponent(desc, dim);
            return Descriptor.toCtClass(desc, thisClass.getClassPool());
        } else throw new RuntimeException(linkedString0(0, STRING_KEY) + opcode);
    }

    /**
     * Returns the ctprimitive type.
     */
    CtClass getPrimitiveType(int atype) {
        // These are the JVM newarray type codes, from 4 (boolean) to 11 (long). Any other code
        // throws with the code appended to a decrypted message.
        switch(atype) {
            case 4: return CtClass.booleanType;
            case 5: return CtClass.charType;
            case 6: return CtClass.floatType;
            case 7: return CtClass.doubleType;
            case 8: return CtClass.byteType;
            case 9: return CtClass.shortType;
            case 10: return CtClass.intType;
            case 11: return CtClass.longType;
            default: throw new RuntimeException(linkedString1(1, STRING_KEY) + atype);
        }
    }

    /**
     * Returns the dimension of the array to be created.
     */
    public int getDimension() {
        // newarray always creates a one-dimensional array.
        if (opcode == NEWARRAY_OPCODE) return 1; else if (opcode == ANEWARRAY_OPCODE || opcode == MULTIANEWARRAY_OPCODE) {
            int index = iterator.u16bitAt(currentPos + 1);
            String desc = getConstPool().getClassInfo(index);
            // The anewarray operand names the element type, so the result has one more dimension
            // than that entry. The multianewarray operand names the full array type. Examples:
            // anewarray of "[I" gives 1 + 1 = 2, and multianewarray of "[[[I" gives 3 + 0 = 3.
            return Descriptor.arrayDimension(desc) + (opcode == ANEWARRAY_OPCODE ? 1 : 0);
        } else throw new RuntimeException(linkedString2(2, STRING_KEY) + opcode);
    }

    /**
     * Returns the number of the dimensions of arrays that multinewarray creates. If the opcode is not multinewarray, then
     * this method returns 1.
     */
    public int getCreatedDimensions() {
        // The fourth byte of multianewarray is the count of dimensions actually allocated. It can
        // be lower than getDimension: new int[2][3][] has type "[[[I" but allocates only 2.
        if (opcode == MULTIANEWARRAY_OPCODE) return iterator.byteAt(currentPos + 3); else return 1;
    }

    /**
     * Replaces the array creation with the bytecode derived from
     * the given source text.
     *
     * @param statement a Java statement except try-catch.
     * @throws CannotCompileException if the statement cannot be compiled.
     */
    @Override
    public void replace(String statement) throws CannotCompileException {
        // Compiler, lookup and bytecode failures from replace2 are all rethrown as
        // CannotCompileException, so callers handle one checked type.
        try {
            replace2(statement);
        } catch (CompileError e) {
            throw new CannotCompileException(e);
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        } catch (BadBytecode e) {
            // A BadBytecode is reported with a fixed decrypted message instead of being wrapped
            // like the other two errors.
            throw new CannotCompileException(linkedString3(3, STRING_KEY));
        }
    }

    private void replace2(String statement) throws CompileError, NotFoundException, BadBytecode, CannotCompileException {
        thisClass.getClassFile();
        ConstPool constPool = getConstPool();
        // The position is captured once because replace0 later overwrites the instruction that
        // starts there.
        int pos = currentPos;
        int index = 0;
        // dim counts the int operands the instruction pops. It stays 1 except for multianewarray.
        int dim = 1;
        String desc;
        int codeLength;
        if (opcode == NEWARRAY_OPCODE) {
            // For newarray, index holds the primitive type code, not a constant-pool index, and
            // ProceedForArray writes it back as a single byte.
            index = iterator.byteAt(currentPos + 1);
            CtPrimitiveType cpt = (CtPrimitiveType) getPrimitiveType(index);
            // The result type descriptor is built from a decrypted prefix and the primitive's
            // descriptor. Replacing the two-byte instruction consumes opcode plus type code.
            desc = linkedString4(4, STRING_KEY) + cpt.getDescriptor();
            codeLength = 2;
        } else if (opcode == ANEWARRAY_OPCODE) {
            // For anewarray, the class entry names the element type. The decrypted prefix test
            // picks which pair of decrypted pieces wraps it into the array descriptor. The
            // instruction is three bytes.
            index = iterator.u16bitAt(pos + 1);
            desc = constPool.getClassInfo(index);
            if (desc.startsWith(linkedString5(5, STRING_KEY_ALT)))
                desc = linkedString6(6, STRING_KEY) + desc; else desc = linkedString7(7, STRING_KEY) + desc
                    + linkedString8(8, STRING_KEY_ALT);
            codeLength = 3;
        } else if (opcode == MULTIANEWARRAY_OPCODE) {
            // For multianewarray, the class entry already names the whole array type, and the
            // fourth byte sets how many int counts are popped. Replacement covers four bytes.
            index = iterator.u16bitAt(currentPos + 1);
            desc = constPool.getClassInfo(index);
            dim = iterator.byteAt(currentPos + 3);
            codeLength = 4;
        } else throw new RuntimeException(linkedString9(9, STRING_KEY_ALT) + opcode);
        // Resolves the descriptor built above to the CtClass used as the statement's result type.
        CtClass retType = Descriptor.toCtClass(desc, thisClass.getClassPool());
        Javac jc = new Javac(thisClass);
        CodeAttribute ca = iterator.get();
        // One int parameter per popped dimension count. For example, a multianewarray with dim 2
        // gives {int, int}.
        CtClass[] params = new CtClass[dim];
        for (int i = 0; i < dim; i++) params[i] = CtClass.intType;
        // The parameters go into fresh local slots starting at the current max locals, so the
        // method's existing locals are not overwritten.
        int paramVar = ca.getMaxLocals();
        jc.recordParams(linkedString10(10, STRING_KEY_ALT), params, true, paramVar, withinStatic());
        checkResultValue(retType, statement);
        // recordReturnType returns the local slot that holds the statement's result.
        int retVar = jc.recordReturnType(retType, true);
        // The handler receives everything needed to rebuild the original instruction: opcode,
        // operand (type code or class index) and dimension count.
        jc.recordProceed(new ProceedForArray(retType, opcode, index, dim));
        Bytecode bytecode = jc.getBytecode();
        // Emits stores that move the dimension counts from the operand stack into the parameter
        // locals, so the stack is empty before the statement runs.
        storeStack(params, true, paramVar, bytecode);
        // Lets the statement refer to the method's local variables that are visible at this
        // position.
        jc.recordLocalVariables(ca, pos);
        // The result local is first set to null, so it is definitely assigned when loaded at the
        // end even if the statement never writes it.
        bytecode.addOpcode(ACONST_NULL_OPCODE);
        bytecode.addAstore(retVar);
        jc.compileStmnt(statement);
        // Pushing the result leaves exactly one array reference on the stack, as the original
        // instruction did.
        bytecode.addAload(retVar);
        // Replaces the codeLength bytes at pos with the generated bytecode.
        replace0(pos, bytecode, codeLength);
    }

    /**
     * Proceed handler that checks the argument count against the dimension count, compiles the
     * arguments onto the stack and re-emits the original array-creation instruction, typing the
     * result as the array type.
     */
    static class ProceedForArray implements ProceedHandler {
        /**
         * Result type reported to both the code generator and the type checker.
         */
        CtClass arrayType;

        int opcode;

        /**
         * Constant-pool class index for the two reference-array opcodes; for newarray, the
         * primitive type code.
         */
        int index;

        /**
         * Number of int arguments the instruction consumes, which is also the number the proceed
         * call must supply.
         */
        int dimension;

        /**
         * Key argument that linkedString11 passes to this class's decrypt.
         */
        private static final long STRING_KEY = Long.reverse(-8023168839197065080L) ^ Long.reverse(-3746994889972252672L);

        /**
         * Cache of decrypted strings, filled per slot on first use.
         */
        private static String[] strings;

        /**
         * Base64 ciphertexts that decrypt reads by slot index.
         */
        private static String[] encrypted;

        private static long seed;

        static {
            // Both arrays must exist before init runs, because init writes into encrypted.
            strings = new String[1];
            encrypted = new String[1];
            init();
        }

        ProceedForArray(CtClass type, int op, int i, int dim) {
            arrayType = type;
            opcode = op;
            index = i;
            dimension = dim;
        }

        @Override
        public void doit(JvstCodeGen gen, Bytecode bytecode, ASTList args) throws CompileError {
            // A mismatched argument count is rejected at compile time with a decrypted message, so
            // the emitted instruction never pops the wrong number of values.
            int num = gen.getMethodArgsLength(args);
            if (num != dimension) throw new CompileError(linkedString11(0, STRING_KEY));
            // Compiles each argument onto the operand stack in order; these become the dimension
            // counts.
            gen.atMethodArgs(args, new int[num], new int[num], new String[num]);
            bytecode.addOpcode(opcode);
            // anewarray takes a two-byte index and newarray a one-byte type code. Both pop one int
            // and push one reference, so the stack depth does not change.
            if (opcode == ANEWARRAY_OPCODE) bytecode.addIndex(index); else
            if (opcode == NEWARRAY_OPCODE) bytecode.add(index); else {
                // multianewarray
                bytecode.addIndex(index);
                bytecode.add(dimension);
                // multianewarray pops dimension ints and pushes one reference, so the net change
                // is 1 - dimension. With 3 dimensions the stack shrinks by 2.
                bytecode.growStack(1 - dimension);
            }
            // Gives the proceed expression the array type so the surrounding code can use its
            // value.
            gen.setType(arrayType);
        }

        /**
         * Type-checking counterpart of doit; it reports the same array type without emitting code.
         */
        @Override
        public void setReturnType(JvstTypeChecker c, ASTList args) throws CompileError {
            c.setType(arrayType);
        }

        /**
         * Bootstrap for the string call site. It returns a MutableCallSite whose target is this
         * class's decrypt, adapted to the requested type t; s appears only in the error message.
         */
        private static Object _729306342(MethodHandles.Lookup l, String s, MethodType t) {
            try {
                return new MutableCallSite(l.findStatic(ProceedForArray.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ProceedForArray.class.getClassLoader()))
                                              .asType(t));
            } catch (Exception e) {
                throw new RuntimeException("javassist/expr/NewArray$ProceedForArray" + ":" + s + ":" + t.toString(), e);
            }
        }

        // Decrypts the message string at the given index on first use.
        private static String decrypt(int i, long sk) {
            try {
                // The effective key is sk XORed with two fixed constants. The per-call part is
                // always the STRING_KEY value its caller passes.
                long key = sk ^ 0x33L ^ 0x122fa51f329eb2c3L;
                // Decryption runs once per slot; later calls return the cached string.
                if (strings[i] == null) {
                    Cipher cp = null;
                    SecretKeyFactory kf = null;
                    try {
                        cp = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        kf = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/expr/NewArray$ProceedForArray");
                    }
                    byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte) (key >>> 56);
                    // Splits the 64-bit key into big-endian bytes. For 0x0102030405060708 the
                    // bytes are 01, 02, and so on up to 08; slot ki takes the byte moved to the
                    // top by a shift of ki * 8 bits.
                    for (int ki = 1; ki < 8; ki++) keyBytes[ki] = (byte) (key << ki * 8 >>> 56);
                    // DES in CBC mode with an all-zero IV and PKCS5 padding; the ciphertext is
                    // Base64-decoded before decryption.
                    cp.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    strings[i] = new String(cp.doFinal(Base64.getDecoder().decode(encrypted[i])));
                }
                return strings[i];
            } catch (Throwable t) {
                // Any failure, checked or not, propagates unchanged without being wrapped.
                throw rethrow(t);
            }
        }

        private static void init() {
            try {
                // seed is XORed with the same constant decrypt uses to build a DES key. The cipher
                // configured here does not take part in filling encrypted.
                seed = 1225178526028653833L;
                long key = seed ^ 0x122fa51f329eb2c3L;
                Cipher cp = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int ki = 1; ki < 8; ki++) keyBytes[ki] = (byte) (key << ki * 8 >>> 56);
                cp.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                int count = 1;
                // count is 1, so only the case 0 branch runs; it stores the single ciphertext this
                // class uses.
                for (int i = 0; i < count; i++) switch(i) {
                    case 0:
                        encrypted[0] = "S3Fy9/2FrLY53U8WTtWFVUrn3sgHxW++fkVUxyiSkrNMZ4U8uJwcj2FMOy0xkDBi";
                        break;
                    case 1:
                        encrypted[0] = "S3Fy9/2FrLY53U8WTtWFVUrn3sgHxW++fkVUxyiSkrNMZ4U8uJwcjxTrKAQJFmcz+K2BidjpoKM=";
                        break;
                    case 2:
                        encrypted[0] = "/ZOQ4DjAaq+loOdBhaSPbA==";
                        break;
                    case 4:
                        encrypted[0] = "j41DNiw2KpJdMo5slXPtLWRYqBKaLt60";
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
         * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
         * the path end.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Cell 12 holds this helper's call site, built on first use from bootstrapHandle. If
         * linking fails, the LinkageError is stored instead and rethrown on every later call.
         */
        private static String linkedString11(int index, long key) {
            Linkage linked = Linkage.cells.get(12);
            if (linked == null) {
                try {
                    linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-219534551", decryptMethodType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(12, null, error);
                }
            }
            try {
                // invokeExact needs the exact (int, long)String signature, which is why both
                // arguments and the cast keep these precise types.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Cell 13 caches the handle to this class's bootstrap method. Reflective lookup failures
         * are converted to the matching LinkageError and cached in the same way.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(13);
            if (linked == null) {
                try {
                    linked = Linkage.keep(13, MethodHandles.lookup().findStatic(ProceedForArray.class, "_729306342", lookupMethodType()), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(13, null, Linkage.failure(e));
                } catch (LinkageError error) {
                    linked = Linkage.keep(13, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Signature of the bootstrap: lookup, name and requested type, returning the call site as
         * Object.
         */
        private static MethodType lookupMethodType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Signature of decrypt; Linkage.site also requires the call site's target to have exactly
         * this type.
         */
        private static MethodType decryptMethodType() {
            Class<?>[] parameters = {int.class, long.class};
            return MethodType.methodType(String.class, parameters);
        }
    }

    /**
     * Decrypted-string cache for the outer class, one slot per linkedString0 through
     * linkedString10 index.
     */
    private static String[] strings;

    private static String[] encrypted;

    private static long seed;

    static {
        // Eleven slots, matching the index arguments 0 through 10 used by the outer helpers.
        strings = new String[11];
        encrypted = new String[11];
        init();
    }

    /**
     * Outer-class bootstrap; it works like the nested one but targets NewArray.decrypt.
     */
    private static Object _1028626153(MethodHandles.Lookup l, String s, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(NewArray.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NewArray.class.getClassLoader()))
                                          .asType(t));
        } catch (Exception e) {
            throw new RuntimeException("javassist/expr/NewArray" + ":" + s + ":" + t.toString(), e);
        }
    }

    // Decrypts the message string at the given index on first use.
    private static String decrypt(int i, long sk) {
        try {
            // The effective key is sk XORed with two fixed constants, so the same ciphertext slot
            // decrypts correctly only with the key value its caller passes.
            long key = sk ^ 0x38L ^ 0xd7c847eb1f63d3b3L;
            // Each slot is decrypted at most once per successful call, then served from the cache.
            if (strings[i] == null) {
                Cipher cp = null;
                SecretKeyFactory kf = null;
                try {
                    cp = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    kf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/expr/NewArray");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                // Same big-endian split as in the nested class: the most significant key byte goes
                // into keyBytes[0].
                for (int ki = 1; ki < 8; ki++) keyBytes[ki] = (byte) (key << ki * 8 >>> 56);
                cp.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                strings[i] = new String(cp.doFinal(Base64.getDecoder().decode(encrypted[i])));
            }
            return strings[i];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void init() {
        try {
            // Fixes the seed and builds a cipher, then fills the ciphertext table. Because count
            // is 1, the case 0 branch supplies all eleven slots.
            seed = -2817258287902935600L;
            long key = seed ^ 0xd7c847eb1f63d3b3L;
            Cipher cp = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int ki = 1; ki < 8; ki++) keyBytes[ki] = (byte) (key << ki * 8 >>> 56);
            cp.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) switch(i) {
                case 0:
                    encrypted[0] = "gYQ0bKAzL/sCpVa2t3gRag==";
                    encrypted[1] = "XjbkSMyZhsLLc0CrN/Tt+g==";
                    encrypted[2] = "gYQ0bKAzL/sCpVa2t3gRag==";
                    encrypted[3] = "WCcURvO/cz2B1j8fn0S7LA==";
                    encrypted[4] = "cYF6BkJ+B2Q=";
                    encrypted[5] = "cYF6BkJ+B2Q=";
                    encrypted[6] = "cYF6BkJ+B2Q=";
                    encrypted[7] = "87NNW9Z6n0o=";
                    encrypted[8] = "C6Rwbv/xLGE=";
                    encrypted[9] = "gYQ0bKAzL/sCpVa2t3gRag==";
                    encrypted[10] = "9lIJYp+Jc+7EVcd4/VnZ5dhEoktKYNgB";
                    break;
                case 1:
                    encrypted[0] = "gYQ0bKAzL/t/J2iYTHu39urMi75070iQ";
                    encrypted[1] = "XjbkSMyZhsLzYtF027bkQQ==";
                    encrypted[2] = "gYQ0bKAzL/uvwbfbFRV2hg==";
                    encrypted[3] = "WCcURvO/cz2ixFSZbW3fXpCG8tfPm185";
                    encrypted[4] = "mTa6O/M4qD0=";
                    encrypted[5] = "JGvGYjzixpQ=";
                    encrypted[6] = "atjc0BNTv70=";
                    encrypted[7] = "BtSHaqBtFag=";
                    encrypted[8] = "MyDACPncrsM=";
                    encrypted[9] = "gYQ0bKAzL/uFaS4qt5kHHQ==";
                    encrypted[10] = "9lIJYp+Jc+7EVcd4/VnZ5aIamHinKV7O";
                    break;
                case 2:
                    encrypted[0] = "rzFoOdt6j6g=";
                    break;
                case 4:
                    encrypted[0] = "Dm7MW3W4bXU8TM+EvvxXcA==";
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Sneaky rethrow: the throwable leaves unchanged while callers need no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the call site for this helper. Each linkedString helper owns one cell, so each
     * use site links independently.
     */
    private static String linkedString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "483184754", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all eleven outer helpers, so it is looked up
     * once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NewArray.class, "_1028626153", lookupMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType lookupMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptMethodType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0, using cell 2. Helpers 1 through 10 use cell N + 1.
     */
    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2091082729", decryptMethodType()), null);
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
     * Cell 3; supplies the message for an unexpected opcode in getDimension.
     */
    private static String linkedString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1295837667", decryptMethodType()), null);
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
     * Cell 4; supplies the fixed message used when a BadBytecode is caught in replace.
     */
    private static String linkedString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1278516737", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the prefix for the newarray result descriptor.
     */
    private static String linkedString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1704018281", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the prefix that replace2 tests the anewarray class entry against.
     */
    private static String linkedString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1365917840", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the piece placed before the class entry when that prefix test succeeds.
     */
    private static String linkedString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1980719325", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the leading piece used when the prefix test fails.
     */
    private static String linkedString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1301266589", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the trailing piece used when the prefix test fails.
     */
    private static String linkedString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1640648845", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the message for an unexpected opcode in replace2.
     */
    private static String linkedString9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "243175348", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the name passed to recordParams for the dimension parameters.
     */
    private static String linkedString10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-239933170", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell per use site.
    private static final class Linkage {
        /**
         * Fourteen cells: 0 and 2 through 11 hold the outer call sites, 1 the outer bootstrap
         * handle, and 12 and 13 the nested class's call site and bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);

        /**
         * Linked object, either a CallSite or a MethodHandle depending on the cell; it is null
         * when linking failed.
         */
        final Object value;

        /**
         * Failure recorded when linking failed; get rethrows it.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first value stored in a cell. If two threads race, both get
         * the winner's Linkage, which may not be the one this call built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Either returns the linked value or rethrows the stored linkage failure, so one failure
         * keeps the cell failing on every call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type, arguments[2]. Errors pass through unchanged; any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = (Object) bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. It converts the bootstrap's result through an identity handle for the class
         * in arguments[2], with the same error wrapping as site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. A cause
         * that is already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) return (LinkageError) t.getCause();
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());
            e.initCause((Throwable) (t.getCause() == null ? t : t.getCause()));
            return e;
        }

        /**
         * Rethrows whatever the call site's target threw, checked or not, without wrapping it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
