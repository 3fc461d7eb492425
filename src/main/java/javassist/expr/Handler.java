/*
 * Models one catch clause of a method body being edited: each instance pairs an exception table
 * with an entry index and sits at that entry's handler pc. getType reads the entry's catch type,
 * and insertBefore compiles source into a block appended to the code, then points the entry at
 * that block, which jumps back to the old handler. Static setup fills a table of Base64 ciphertext
 * and resolves EXCEPTION_NAME through a lazily linked call site. Linkage keeps the call sites and
 * method handles, one per cell, shared by decodeSite, replaceSite and bootstrapHandle.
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
import javassist.NotFoundException;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Handler extends Expr {

    /**
     * Exception table of the method being edited; insertBefore writes a new handler pc into entry
     * index of it.
     */
    private ExceptionTable etable;
    private int index;
    /**
     * Per-index cache of deciphered text, filled on first request by _1931192970 and allocated in
     * the static block before any lookup.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long KEY;
    private static int CATCH_ALL_FLAGS = Integer.reverse(Integer.MIN_VALUE);
    private static int TYPED_CATCH_FLAGS = (0 >>> 147 | 0 << -147) & ~0;
    private static int REPLACE_SITE_INDEX = 0 >>> 154 | 0 << ~154 + 1;
    private static long REPLACE_KEY_A = Long.reverse(2579403034057651433L);
    private static long REPLACE_KEY_B = Long.reverse(-8935141660703064064L);
    private static int EDITED_FLAG = Integer.reverse(Integer.MIN_VALUE);
    private static int STACK_DEPTH = (1073741824 >>> 30 | 1073741824 << -30) & ~0;
    private static int RETURN_TYPE_FLAG = Integer.reverse(0);
    private static int GOTO_OPCODE = Integer.reverse(-452984832);
    private static int BRANCH_ADJUST = Integer.reverse(Integer.MIN_VALUE);
    private static int DECODED_COUNT = Integer.reverse(1073741824);
    private static int ENCODED_COUNT = 256 >>> 135 | 256 << ~135 + 1;
    private static int EXCEPTION_NAME_INDEX = Integer.reverse(Integer.MIN_VALUE);
    private static long EXCEPTION_KEY_A = Long.reverse(2579403034057651433L);
    private static long EXCEPTION_KEY_B = Long.reverse(-8935141660703064064L);
    /**
     * Name under which insertBefore records the caught exception so compiled source can refer to
     * it; set at the end of static setup.
     */
    private static String EXCEPTION_NAME;

    /**
     * The expression's position is the entry's handler pc, so the position-based queries inherited
     * from Expr refer to the handler's first instruction.
     */
    protected Handler(ExceptionTable et, int nth,
                      CodeIterator it, CtClass declaring, MethodInfo m) {
        super(et.handlerPc(nth), it, declaring, m);
        etable = et;
        index = nth;
    }

    public CtBehavior where() { return super.where(); }

    public int getLineNumber() { return super.getLineNumber(); }

    public String getFileName() { return super.getFileName(); }

    public CtClass[] mayThrow() { return super.mayThrow(); }

    /**
     * A catch type of 0 in the exception table marks a catch-all entry, reported as null;
     * otherwise the class-info index is resolved to a name in the constant pool and looked up in
     * the declaring class's pool, throwing NotFoundException if the pool lacks it.
     */
    public CtClass getType() throws NotFoundException {
        int type = etable.catchType(index);
        if (type == 0)
            return null;
        else {
            ConstPool cp = getConstPool();
            String name = cp.getClassInfo(type);
            return thisClass.getClassPool().getCtClass(name);
        }
    }

    /**
     * Picks one of two static flag words depending on whether the entry's catch type is zero, then
     * tests bit 0 of the chosen word.
     */
    public boolean isFinally() {
        return etable.catchType( index ) == 0 ?
                ( CATCH_ALL_FLAGS & ( 1 << 0 ) ) != 0 : ( TYPED_CATCH_FLAGS & ( 1 << 0 ) ) != 0;
    }

    public void replace(String statement) throws CannotCompileException {
        // The exception's message is the string returned by replaceSite for REPLACE_SITE_INDEX.
        throw new RuntimeException(replaceSite(REPLACE_SITE_INDEX, REPLACE_KEY_A ^ REPLACE_KEY_B));
    }

    /**
     * Order matters: the exception on the stack at handler entry is stored into a fresh local, the
     * source runs, the exception is loaded back and a goto returns to the old handler, which
     * therefore sees the same stack it expected.
     */
    public void insertBefore(String src) throws CannotCompileException {
        edited = EDITED_FLAG != 0;
        getConstPool();
        CodeAttribute ca = iterator.get();
        Javac jv = new Javac(thisClass);
        Bytecode b = jv.getBytecode();
        
        // Compilation starts from STACK_DEPTH so getMaxStack, read below, includes the operand
        // present at handler entry.
        b.setStackDepth(STACK_DEPTH);

        
        
        // Starting from the method's current max locals makes recordVariable allocate a slot that
        // cannot overwrite an existing local.
        b.setMaxLocals(ca.getMaxLocals());
        try {
            CtClass type;
            type = getType();

            int exceptionVar = jv.recordVariable(type, EXCEPTION_NAME);

            jv.recordReturnType(type, RETURN_TYPE_FLAG != 0);

            b.addAstore(exceptionVar);
            jv.compileStmnt(src);
            b.addAload(exceptionVar);

            // jump back to the original handler
            int oldHandler = etable.handlerPc(index);
            b.addOpcode(GOTO_OPCODE);
            // The block will begin at the current code length, so the goto's absolute pc is the
            // code length plus its offset inside b; currentPc here is measured after the opcode
            // byte, and BRANCH_ADJUST completes the correction. Example: old handler 40, code
            // length 100, currentPc 20 gives 40 - 100 - 20 before BRANCH_ADJUST.
            b.addIndex(oldHandler - iterator.getCodeLength() - b.currentPc() + BRANCH_ADJUST);
            // Recorded on Expr so the code attribute's stack and local limits can be raised for
            // the inserted code.
            maxStack = b.getMaxStack();
            maxLocals = b.getMaxLocals();

            // append returns where the block landed; the compiled block's own exception entries
            // are shifted by that position, and retargeting the handler pc makes thrown exceptions
            // enter the inserted code first.
            int pos = iterator.append(b.get());
            iterator.append(b.getExceptionTable(), pos);
            etable.setHandlerPc(index, pos);
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
        catch (CompileError e) {
            throw new CannotCompileException(e);
        }
    }

    private static Object _1429529129(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite whose target is _1931192970 adapted to the requested type; name
        // only appears in the failure message.
        try{ return new MutableCallSite(lookup.findStatic(Handler.class, "_1931192970", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Handler.class.getClassLoader())).asType(type)); }
        catch(Exception e) { throw new RuntimeException("javassist/expr/Handler:"+name+":"+type.toString(), e);}
    }

    // Decrypts the string at the given index once and caches it.
    private static String _1931192970(int index, long key) {
        try {
            // The passed key is mixed with two fixed values, and the resulting 64 bits are split
            // most-significant byte first into an 8-byte DES key below.
            long keyBits = key ^ 0x21L ^ 0x665a0f44fbb0dbeaL;
            if (decodedStrings[index] == null) {
                Cipher desCipher;
                SecretKeyFactory secFactory;
                try {
                    desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/expr/Handler");
                }
                final byte[] keyValue = new byte[8];
                keyValue[0] = (byte) (( int )(keyBits >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyValue[i] = (byte) (( int) (keyBits << (i * 8) >>> 56));
                }
                // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV; the Base64 text at index is
                // decoded, deciphered and cached so later calls skip the cipher.
                desCipher.init(2, secFactory.generateSecret(new DESKeySpec(keyValue)), new IvParameterSpec(new byte[8]));
                decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
            }
            return decodedStrings[index];
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unwrapped.
            throw rethrow(e);
        }
    }

    private static void initEncodedStrings() {
        try {
            KEY = -7553581570061773884L;
            long keyBits = KEY ^ 0x665a0f44fbb0dbeaL;
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyValue = new byte[8];
            keyValue[0] = (byte) (( int )(keyBits >>> 56));
            for (int i = 1; i < 8; i++) {
                keyValue[i] = (byte) (( int) (keyBits << (i * 8) >>> 56));
            }
            desCipher.init(2, secFactory.generateSecret(new DESKeySpec(keyValue)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop body runs for i = 0 only, so only the case 0 branch
            // assigns; it writes indexes 0 and 1, so ENCODED_COUNT must be at least 2.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = "8D2u2bttDYOcZaCeVcaJV9GwzyBCDrrf";
                        encodedStrings[1] = "AhknkbKyHkE=";
                        break;
                    case 1:
                        encodedStrings[0] = "8D2u2bttDYOcZaCeVcaJV+1s2BD5ycYi";
                        encodedStrings[1] = "FE3YY9edsak=";
                        break;
                    case 2:
                        encodedStrings[0] = "VSRQ4UJucgxHzHhh262KslV6U6gOE0jY";
                        break;
                    case 4:
                        encodedStrings[0] = "9xNftyshcEf+U8hPzrW1vg==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

	static {
        // Both arrays must exist before initEncodedStrings writes ciphertext, and EXCEPTION_NAME
        // is resolved last because decoding reads that ciphertext.
        decodedStrings = new String[DECODED_COUNT];
        encodedStrings = new String[ENCODED_COUNT];
        initEncodedStrings();
        EXCEPTION_NAME = decodeSite(EXCEPTION_NAME_INDEX, EXCEPTION_KEY_A ^ EXCEPTION_KEY_B);
	}

/**
 * The unchecked cast to T lets a checked throwable escape without being declared or wrapped.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { 
throw (T) thrown; }

/**
 * Cell 0 holds this method's call site; the first call links it through bootstrapHandle, and a
 * LinkageError is stored in the cell so every later call rethrows the same error. invokeExact
 * needs the exact (int, long) to String shape given by decodeType.
 */
private static String decodeSite(int p0, long p1) {
  Linkage link = Linkage.cells.get( 0 );
  if (link == null) try { link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1647467364"
, decodeType()
), null); } catch(LinkageError error) { link = Linkage.keep(0, null, error); }
try { return (String) ((CallSite) link.get()).getTarget().invokeExact(
p0, p1
); } catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }}


private static MethodHandle bootstrapHandle() {
  Linkage link = Linkage.cells.get( 1 );
  // Cell 1 caches the handle to _1429529129; reflective failures become LinkageErrors through
  // failure before being stored.
  if (link == null) try { link = Linkage.keep(1, MethodHandles.lookup().findStatic(Handler.class, "_1429529129", bootstrapType()), null); } catch(ReflectiveOperationException error) { link = Linkage.keep(1, null, Linkage.failure(error)); } catch(LinkageError error) { link = Linkage.keep(1, null, error); }

return (MethodHandle) link.get(); }


private static MethodType bootstrapType() {
return MethodType.methodType(Object.class,
new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}


private static MethodType decodeType() {
return MethodType.methodType(String.class,
new Class<?>[] { int.class, long.class });
}

/**
 * Same scheme as decodeSite, but cell 2 keeps a separate call site, so the two sites link
 * independently.
 */
private static String replaceSite(int p0, long p1) {
  Linkage link = Linkage.cells.get( 2 );
  if (link == null) try { link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "99103985"
, decodeType()
), null); } catch(LinkageError error) { link = Linkage.keep(2, null, error); }
try { return (String) ((CallSite) link.get()).getTarget().invokeExact(
p0, p1
); } catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }}


// Lazily linked call sites and method handles, one cell each.
private static final class Linkage {

  /**
   * Cell 0 is decodeSite's call site, cell 1 the bootstrap handle and cell 2 replaceSite's call
   * site.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

  final Object value; final LinkageError error;

  Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

  /**
   * compareAndSet means that when threads race, the first stored link wins, and returning the
   * cell's content gives every caller that same link.
   */
  static Linkage keep(int cell, Object value, LinkageError error) {
    Linkage link = new Linkage(value, error);
    Linkage.cells.compareAndSet(cell, null, link);
return Linkage.cells.get(cell); }

  /**
   * Failed links rethrow their stored error on each use instead of retrying.
   */
  Object get() { if (error == null) return value; else throw error; }

  static Object site(MethodHandle handle, Object... args) {
    // Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
    // equals args[2]; Errors pass through, anything else becomes BootstrapMethodError.
    try { Object instance = handle.invokeWithArguments(args); if (instance instanceof CallSite) if (((CallSite) instance).getTarget().type().equals(args[2])) return (CallSite) instance; else throw new WrongMethodTypeException(); else throw new ClassCastException(); } catch(Error any) { throw any; } catch(Throwable rare) { throw new BootstrapMethodError(rare); }
  }

  static Object constant(MethodHandle handle, Object... args) {
    // Requires a handle taking at least two parameters with a Lookup first, then passes its result
    // through the identity for class args[2], which casts it to that class.
    try { if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return (Object) MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args)); } catch(Error any) { throw any; } catch(Throwable rare) { throw new BootstrapMethodError(rare); }
  }

  /**
   * A cause that is already a LinkageError is returned as is; otherwise the exception maps to the
   * matching LinkageError subtype, defaulting to IncompatibleClassChangeError, with the original
   * cause attached.
   */
  static LinkageError failure(ReflectiveOperationException thrown) {
    if (!(thrown.getCause() instanceof LinkageError)) {
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException)
      error = new IllegalAccessError(thrown.getMessage());
    if (thrown instanceof NoSuchMethodException)
      error = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException)
      error = new NoSuchFieldError(thrown.getMessage());
    error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
    return error; } else return (LinkageError) thrown.getCause();
  }

  /**
   * Same undeclared rethrow as rethrow, used after invokeExact so its Throwable escapes unchanged.
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }

}
}
