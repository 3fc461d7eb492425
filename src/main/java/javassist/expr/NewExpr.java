/*
 * Models one object-creation expression inside a method body: it stores the offset of the NEW
 * instruction and, through Expr, the offset of the constructor call that consumes it. replace()
 * fills the NEW and its following stack-shuffling bytes with NOPs, then compiles a source
 * statement in place of the constructor call. Before the statement runs, the constructor arguments
 * are stored into fresh locals, and a ProceedForNew handler is registered so that $proceed
 * re-emits the allocation. Some strings are kept Base64-encoded and DES-encrypted in static
 * tables. They are decrypted on first use through method handles whose call sites are cached once
 * in the shared Linkage cells.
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
import javassist.CtConstructor;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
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
 * Expression for operator <code>new</code>.
 *
 * <p>This expression does not represent array constructor (array
 * initializer).
 */
public class NewExpr extends Expr {
    /**
     * Class name of the instantiated type, resolved against the declaring class's pool by
     * getCtClass and by replace().
     */
    String newTypeName;
    /**
     * Offset of the NEW instruction; currentPos from Expr is the offset of the constructor call,
     * which comes later after the argument code.
     */
    int newPos;

    /**
     * pos goes to Expr as the constructor call offset, np is kept as the NEW offset.
     */
    protected NewExpr(int pos, CodeIterator i, CtClass declaring, MethodInfo m,
                      String type, int np)
    {
        super(pos, i, declaring, m);
        newTypeName = type;
        newPos = np;
    }

    @Override
    public CtBehavior where() { return super.where(); }

    @Override
    public int getLineNumber() { return super.getLineNumber(); }

    @Override
    public String getFileName() { return super.getFileName(); }

    /**
     * Throws NotFoundException when the pool cannot resolve newTypeName.
     */
    private CtClass getCtClass() throws NotFoundException {
        return thisClass.getClassPool().get(newTypeName);
    }

    public String getClassName() { return newTypeName; }

    /**
     * Reads the two-byte constant-pool index that follows the opcode at currentPos and returns
     * that methodref's descriptor, e.g. "(I)V" for a constructor taking one int.
     */
    public String getSignature() {
        ConstPool cp = getConstPool();
        int pos = currentPos;
        int index = iterator.u16bitAt(pos + 1);
        return cp.getMethodrefType(index);
    }

    /**
     * Uses the same descriptor lookup as getSignature, then selects the matching constructor of
     * the instantiated class.
     */
    public CtConstructor getConstructor() throws NotFoundException {
        ConstPool cp = getConstPool();
        int pos = currentPos;
        int index = iterator.u16bitAt(pos + 1); // constructor
        String desc = cp.getMethodrefType(index);
        return getCtClass().getConstructor(desc);
    }

    @Override
    public CtClass[] mayThrow() { return super.mayThrow(); }

    // Number of bytes taken by NEW and the stack shuffling that follows it.
    private int canReplace() throws CannotCompileException {
        // NEW takes three bytes (opcode plus a two-byte class index), so newPos + 3 is the first
        // instruction after it.
        int op = iterator.byteAt(newPos + 3);
        // DUP, DUP2_X2, POP2 gives 6 bytes, a lone DUP gives 4, DUP_X1 then SWAP gives 5, and
        // anything else leaves just the 3-byte NEW to erase.
        if (op == Opcode.DUP)
            if (iterator.byteAt(newPos + 4) == Opcode.DUP2_X2
                    && iterator.byteAt(newPos + 5) == Opcode.POP2)
                return 6;
            else
                return 4;
        else if (op == Opcode.DUP_X1 && iterator.byteAt(newPos + 4) == Opcode.SWAP)
            return 5;
        else
            return 3;
    }

    @Override
    public void replace(String statement) throws CannotCompileException {
        thisClass.getClassFile();   // called for its side effect on the class file

        // overwrite the NEW instruction and what follows it with NOPs
        int oldPos = newPos;
        // Kept before erasure so ProceedForNew can emit NEW with the same constant-pool class
        // entry.
        int newIndex = iterator.u16bitAt(oldPos + 1);
        int size = canReplace();
        int end = oldPos + size;
        // Overwriting with NOPs instead of removing bytes keeps currentPos and every later offset
        // valid.
        for (int i = oldPos; i < end; i++)
            iterator.writeByte(Opcode.NOP, i);

        ConstPool constPool = getConstPool();
        int pos = currentPos;
        // The constructor's methodref index, handed to ProceedForNew so $proceed invokes the same
        // constructor.
        int methodIndex = iterator.u16bitAt(pos + 1);
        String signature = constPool.getMethodrefType(methodIndex);
        Javac jc = new Javac(thisClass);
        ClassPool cp = thisClass.getClassPool();
        CodeAttribute ca = iterator.get();
        try {
            CtClass[] params = Descriptor.getParameterTypes(signature, cp);
            CtClass newType = cp.get(newTypeName);
            // Arguments go into locals starting at the current max_locals, so they cannot
            // overwrite the method's existing locals.
            int paramVar = ca.getMaxLocals();
            jc.recordParams(newTypeName, params, true, paramVar, withinStatic());
            // retVar is the local that holds the statement's result, $_.
            int retVar = jc.recordReturnType(newType, true);
            jc.recordProceed(new ProceedForNew(newType, newIndex, methodIndex));
            checkResultValue(newType, statement);
            Bytecode bytecode = jc.getBytecode();
            // The original code has already pushed the constructor arguments; this pops them off
            // the operand stack into the parameter locals.
            storeStack(params, true, paramVar, bytecode);
            jc.recordLocalVariables(ca, pos);
            // Storing a zero or null first makes the result local definitely assigned even if the
            // statement never writes $_.
            bytecode.addConstZero(newType);
            bytecode.addStore(retVar, newType);
            jc.compileStmnt(statement);
            // A size above 3 means the erased sequence duplicated the new reference for later
            // code, so the result is pushed back to keep the stack shape; a bare NEW left nothing
            // behind.
            if (size > 3)
                bytecode.addAload(retVar);

            // replace the constructor call with the compiled statement
            replace0(pos, bytecode, 3);
        }
        catch (CompileError e) { throw new CannotCompileException(e); }
        catch (NotFoundException e) {
            // A missing class or a compile error both surface as CannotCompileException.
            throw new CannotCompileException(e);
        }
        catch (BadBytecode e) {
            // The message text is fetched from the encrypted string table through
            // badBytecodeMessage.
            throw new CannotCompileException(badBytecodeMessage(ERROR_OFFSET, ERROR_SEED));
        }
    }

    /**
     * Compiles $proceed(args) into a fresh allocation of newType followed by the constructor call,
     * and tells the type checker that the expression has type newType.
     */
    static class ProceedForNew implements ProceedHandler {
        CtClass newType;
        int newIndex;
        int methodIndex;

        ProceedForNew(CtClass nt, int ni, int mi) {
            newType = nt;
            newIndex = ni;
            methodIndex = mi;
        }

        public void doit(JvstCodeGen gen, Bytecode bytecode, ASTList args)
            throws CompileError
        {
            // NEW then DUP: the constructor call consumes one reference and the other stays on the
            // stack as the value of $proceed.
            bytecode.addOpcode(Opcode.NEW);
            bytecode.addIndex(newIndex);
            bytecode.addOpcode(Opcode.DUP);
            // The method name passed here comes from this class's string table, looked up by
            // CALL_NAME_INDEX and CALL_NAME_SEED.
            gen.atMethodCallCore(newType, callName(CALL_NAME_INDEX, CALL_NAME_SEED), args, false, true, -1,
                                 null);
            gen.setType(newType);
        }

        /**
         * Type-checking counterpart of doit; it resolves the same call, with its name also read
         * from the string table, and fixes the result type.
         */
        public void setReturnType(JvstTypeChecker c, ASTList args)
            throws CompileError
        {
            c.atMethodCallCore(newType, returnCallName(RETURN_CALL_INDEX, RETURN_CALL_SEED_A ^ RETURN_CALL_SEED_B),
                               args);
            c.setType(newType);
        }

        /**
         * Casting to the type variable T is unchecked and erased, so any Throwable, checked ones
         * included, leaves a method that declares none.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable undeclared$) throws T {
            throw (T) undeclared$;
        }

        /**
         * The call site is built once and stored in cell 2. Later calls invoke its
         * (int,long)String target directly, and a link failure is cached so that every later call
         * throws it again.
         */
        private static String callName(int index, long key) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null)
                try {
                    linked = Linkage.keep(2, Linkage.site(handle1(), MethodHandles.lookup(), "717819896", type3()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Bootstrap method: builds a MutableCallSite bound to the decrypting method and adapted to
         * the requested type; s only appears in the failure message.
         */
        private static Object _344712797(MethodHandles.Lookup lookup, String s, MethodType type) {
            try {
                return new MutableCallSite(lookup.findStatic(ProceedForNew.class, "_1046126359",
                                                             MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                                                                                                   ProceedForNew.class.getClassLoader())).asType(type));
            } catch (Exception e) {
                throw new RuntimeException("javassist/expr/NewExpr$ProceedForNew" + ":" + s + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at the given index once and caches it.
        private static String _1046126359(int i, long l) {
            try {
                // The working key is the caller's long XORed with two fixed constants, so callers
                // must pass the matching seed.
                long l1 = l ^ 0x4aL ^ 0xc78dc18c9a12df91L;
                // Each slot is decrypted at most once per array entry and then served from
                // decryptedNames.
                if (decryptedNames[i] == null) {
                    Cipher instance;
                    SecretKeyFactory instance1;
                    try {
                        instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        instance1 = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/expr/NewExpr$ProceedForNew");
                    }
                    // Splits l1 into eight bytes, most significant first: 0x0102030405060708
                    // becomes {1,2,3,4,5,6,7,8}.
                    byte[] bs = new byte[8];
                    bs[0] = (byte) (int) (l1 >>> 56);
                    for (int i1 = 1; i1 < 8; i1++)
                        bs[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
                    // Mode 2 is Cipher.DECRYPT_MODE.
                    instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                    // The Base64 text is decoded, then decrypted, and the bytes become a String in
                    // the platform default charset.
                    decryptedNames[i] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedNames[i])));
                }
                return decryptedNames[i];
            } catch (Throwable undeclared$) {
                throw rethrow(undeclared$);
            }
        }

        /**
         * Runs once from the static initializer; it sets keySeed, builds a DES cipher the same way
         * as the decryptor and fills encryptedNames with Base64 text.
         */
        private static void initStrings() {
            try {
                keySeed = -6332870883741984568L;
                long l = keySeed ^ 0xc78dc18c9a12df91L;
                Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory instance1 = SecretKeyFactory.getInstance("DES");
                byte[] bs = new byte[8];
                bs[0] = (byte) (int) (l >>> 56);
                for (int i = 1; i < 8; i++)
                    bs[i] = (byte) (int) (l << i * 8 >>> 56);
                instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                int i = 1;
                for (int i1 = 0; i1 < i; i1++)
                    switch (i1) {
                    case 0:
                        encryptedNames[0] = "P741wp6Nirg=";
                        encryptedNames[1] = "P741wp6Nirg=";
                        break;
                    case 1:
                        encryptedNames[0] = "e1gjdtYEx/bI3Kl6N/kbug==";
                        encryptedNames[1] = "4BPSa2hNCtJ3RIwe/XIjHg==";
                        break;
                    case 2:
                        encryptedNames[0] = "6s44P4KkEkCHgyalUs1ifA==";
                        break;
                    case 4:
                        encryptedNames[0] = "1rc1upCWBCpqukqqQSVBFEnBrQFQNnI8";
                        break;
                    }
            } catch (Throwable undeclared$) {
                throw rethrow(undeclared$);
            }
        }

        /**
         * Same lazy linking as callName, cached in cell 4, used for the type checker's lookup.
         */
        private static String returnCallName(int index, long key) {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null)
                try {
                    linked = Linkage.keep(4, Linkage.site(handle1(), MethodHandles.lookup(), "1908850049", type3()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Caches in cell 3 the handle to this class's bootstrap method; a reflective lookup
         * failure is turned into the matching LinkageError by Linkage.failure.
         */
        private static MethodHandle handle1() {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null)
                try {
                    linked = Linkage.keep(3, MethodHandles.lookup().findStatic(ProceedForNew.class, "_344712797", type2()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(3, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            return (MethodHandle) linked.get();
        }

        /**
         * Bootstrap shape (Lookup, String, MethodType) returning Object, matching _344712797.
         */
        private static MethodType type2() {
            Class<?>[] parameters = new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
            };
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Decryptor shape (int, long) returning String; Linkage.site rejects a call site whose
         * target type differs from this.
         */
        private static MethodType type3() {
            Class<?>[] parameters = new Class[] {
                int.class,
                long.class,
            };
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * Index and seed values used by doit and setReturnType; all are computed in the static
         * block below.
         */
        private static final int CALL_NAME_INDEX;
        private static final long CALL_NAME_SEED;
        private static final int RETURN_CALL_INDEX;
        private static final long RETURN_CALL_SEED_A;
        private static final long RETURN_CALL_SEED_B;
        private static final int DECRYPTED_SIZE;
        private static final int ENCRYPTED_SIZE;
        private static String[] decryptedNames;
        private static String[] encryptedNames;
        private static long keySeed;
        static {
            // Reversing the bits of 0 gives 0.
            CALL_NAME_INDEX = Integer.reverse(0);
            CALL_NAME_SEED = Long.reverse(4690679812295538709L);
            // Rotating 2^23 right by 23 gives 1, so returnCallName reads slot 1.
            RETURN_CALL_INDEX = 8388608 >>> 23 | 8388608 << -23;
            RETURN_CALL_SEED_A = Long.reverse(1376030486550853653L);
            RETURN_CALL_SEED_B = Long.reverse(5908722711110090752L);
            // Reversing the bits of 2^30 sets only bit 1, giving 2, so both name tables have two
            // slots.
            DECRYPTED_SIZE = Integer.reverse(1073741824);
            ENCRYPTED_SIZE = Integer.reverse(1073741824);
            decryptedNames = new String[DECRYPTED_SIZE];
            encryptedNames = new String[ENCRYPTED_SIZE];
            // Must come after both arrays are allocated, because it writes into encryptedNames.
            initStrings();
        }
    }


    /**
     * Outer-class bootstrap, identical in form to ProceedForNew's but bound to _1367560524.
     */
    private static Object _2096218252(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NewExpr.class, "_1367560524",
                                                         MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                                                                                               NewExpr.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/expr/NewExpr" + ":" + s + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _1367560524(int i, long l) {
        try {
            // Same key derivation as in ProceedForNew but with different constants, so keys are
            // not shared between the two tables.
            long l1 = l ^ 0x1fL ^ 0xd639e790ba90c802L;
            if (decryptedStrings[i] == null) {
                Cipher instance;
                SecretKeyFactory instance1;
                try {
                    instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    instance1 = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/expr/NewExpr");
                }
                byte[] bs = new byte[8];
                bs[0] = (byte) (int) (l1 >>> 56);
                for (int i1 = 1; i1 < 8; i1++)
                    bs[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
                instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                decryptedStrings[i] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    /**
     * Called once from the static block to set keySeed and fill encryptedStrings.
     */
    private static void initStrings() {
        try {
            keySeed = 7272662673325391845L;
            long l = keySeed ^ 0xd639e790ba90c802L;
            Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance("DES");
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (l >>> 56);
            for (int i = 1; i < 8; i++)
                bs[i] = (byte) (int) (l << i * 8 >>> 56);
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int i1 = 0; i1 < i; i1++)
                switch (i1) {
                case 0:
                    encryptedStrings[0] = "in+PzBtUSAwtditqhPey4Q==";
                    break;
                case 1:
                    encryptedStrings[0] = "in+PzBtUSAwXhWF3PVYlLw==";
                    break;
                case 2:
                    encryptedStrings[0] = "QHHNzew6QIUbEFgdWIAMvQ==";
                    break;
                case 4:
                    encryptedStrings[0] = "0G7COVoWQqA=";
                    break;
                }
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    /**
     * Same unchecked-cast rethrow as in ProceedForNew, used so the decryptor can throw checked
     * cipher exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable undeclared$) throws T {
        throw (T) undeclared$;
    }

    /**
     * Lazily links the decryptor through a call site in cell 0, then returns the string for
     * (index, key).
     */
    private static String badBytecodeMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(handle0(), MethodHandles.lookup(), "2086054152", type1()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle to _2096218252, or the LinkageError produced while looking it
     * up.
     */
    private static MethodHandle handle0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NewExpr.class, "_2096218252", type0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape expected by Linkage.site's invocation: (Lookup, String, MethodType)
     * returning Object.
     */
    private static MethodType type0() {
        Class<?>[] parameters = new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Target shape (int, long) returning String that the call site must have exactly.
     */
    private static MethodType type1() {
        Class<?>[] parameters = new Class[] {
            int.class,
            long.class,
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static final int ERROR_OFFSET;
    private static final long ERROR_SEED;
    private static final int STRING_TABLE_SIZE;
    private static final int STRING_COUNT;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keySeed;
    static {
        // Rotating 0 by any distance is 0, so the BadBytecode message uses slot 0.
        ERROR_OFFSET = 0 >>> 222 | 0 << -222;
        ERROR_SEED = Long.reverse(6917163383452972838L);
        // Shift distances use only the low five bits, so 72 acts as 8: 256 >>> 8 is 1 and 256 <<
        // 24 overflows to 0, giving 1; the & ~0 changes nothing.
        STRING_TABLE_SIZE = (256 >>> 72 | 256 << -72) & ~0;
        // 1 >>> 0 | 1 << 0 is 1, so encryptedStrings holds one entry.
        STRING_COUNT = 1 >>> 0 | 1 << -0;
        decryptedStrings = new String[STRING_TABLE_SIZE];
        encryptedStrings = new String[STRING_COUNT];
        initStrings();
    }

    /**
     * One write-once slot holding either a linked value or the LinkageError from linking it.
     */
    private static final class Linkage {

        /**
         * compareAndSet lets only the first writer win; every racing thread then reads back the
         * same stored Linkage, not necessarily the one it built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throwing the cached error on every access makes a failed link fail the same way each
         * time instead of retrying.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals arguments[2]; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, runs it, and
         * passes its result through an identity handle of class arguments[2] so the value is
         * converted to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Cells 0 and 2 hold call sites for badBytecodeMessage and callName, cells 1 and 3 hold
         * the bootstrap handles, and cell 4 holds returnCallName's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to its LinkageError
         * counterpart, e.g. NoSuchMethodException to NoSuchMethodError, and a general
         * IncompatibleClassChangeError covers the rest.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return ((LinkageError)thrown.getCause());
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

        /**
         * Same unchecked-cast rethrow, letting the call-site invokers propagate whatever the
         * target threw unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable undeclared$) throws T {
            throw (T) undeclared$;
        }

    }

}
