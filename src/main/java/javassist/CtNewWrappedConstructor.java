/*
 * Generates the bytecode of a constructor that pushes `this`, invokes a superclass constructor
 * chosen by `howToCallSuper`, and then either returns or appends a wrapped method body. The super
 * constructor's name and descriptor in two branches come from a string table. Each entry is a
 * Base64 DES ciphertext, decrypted on first use and cached. Those lookups go through `invokeExact`
 * on call sites built by a local bootstrap method. The call sites and the bootstrap handle are
 * memoised in `Linkage.cells`, so each is linked at most once and later calls reuse the stored
 * result.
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
import javassist.bytecode.ClassFile;
import javassist.bytecode.Descriptor;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Builds constructors that call a super constructor and then run
 * the body of a wrapped method.
 */
class CtNewWrappedConstructor extends CtNewWrappedMethod {
    /**
     * These two modes are compared against `howToCallSuper`; any other value takes the third
     * branch of `makeBody`.
     */
    private static final int PASS_NONE = 0;
    private static final int PASS_PARAMS = 2;

    
  /**
   * Cache indexed like `encodedStrings`; a slot stays null until `_1843025985` first decrypts that
   * index.
   */
  private static String[] decodedStrings;
  
  private static String[] encodedStrings;
  
  private static long keySeed;
  
  /**
   * This and the following ints and longs are set once at class initialisation by bit rotations
   * and `Integer`/`Long.reverse`. `makeBody` uses them as initial sizes, slot indexes,
   * string-table indexes, masks, keys and the final opcode.
   */
  private static int initialStackDepth = 0x0 >>> 31 | 0x0 << -31;
  
  private static int initialLocalVars = Integer.reverse(0x0);
  
  private static int isStatic = Integer.reverse(0x0);
  
  private static int extraLocals = 0x0 >>> 175 | 0x0 << -175;
  
  private static int thisIndex = 0x0 >>> 115 | 0x0 << -115;
  
  private static int thisStackSize = 0x20000 >>> 49 | 0x20000 << -49;
  
  private static int firstSiteIndex = 0x0 >>> 85 | 0x0 << -85;
  
  /**
   * Each site's key is the XOR of a pair like this one, taken at the call in `makeBody`.
   */
  private static long firstSiteKeyA = Long.reverse(-3999552861167594902L);
  
  private static long firstSiteKeyB = Long.reverse(-720575940379279360L);
  
  private static int secondSiteIndex = Integer.reverse(0x80000000);
  
  private static long secondSiteKeyA = Long.reverse(-3999552861167594902L);
  
  private static long secondSiteKeyB = Long.reverse(-720575940379279360L);
  
  private static int passParamsMode = Integer.reverse(0x40000000);
  
  private static int paramsStartIndex = 0x10000 >>> 240 | 0x10000 << -240;
  
  private static int paramsStackExtra = 0x2000 >>> 45 | 0x2000 << -45;
  
  private static int thirdSiteIndex = 0x200 >>> 136 | 0x200 << -136;
  
  private static int thirdSiteMask = -1 >>> 41 | -1 << -41;
  
  private static long thirdSiteKey = Long.reverse(4503243235307901546L);
  
  private static int paramStackStart = Integer.reverse(0x80000000);
  
  private static int defaultConstStackSize = Integer.reverse(0x40000000);
  
  private static int constParamExtra = 0x800 >>> 170 | 0x800 << -170;
  
  private static int fourthSiteIndex = Integer.reverse(0xC0000000);
  
  private static int fourthSiteMask = -1 >>> 179 | -1 << -179;
  
  private static long fourthSiteKey = Long.reverse(4503243235307901546L);
  
  private static int returnOpcode = 0x5880 >>> 7 | 0x5880 << -7;
  
  private static int wrapFlag = Integer.reverse(0x0);
  
  private static int decodedCount = 0x40000 >>> 48 | 0x40000 << -48;
  
  private static int encodedCount = Integer.reverse(0x20000000);

    /**
     * Creates the constructor with the given parameter and exception types, builds its code with
     * `makeBody`, and installs the result as the code attribute. A `NotFoundException` raised
     * anywhere on that path is rethrown as `CannotCompileException`.
     */
    public static CtConstructor wrapped(CtClass[] parameterTypes,
                                        CtClass[] exceptionTypes,
                                        int howToCallSuper,
                                        CtMethod body,
                                        CtMethod.ConstParameter constParam,
                                        CtClass declaring)
        throws CannotCompileException {
        try {
            CtConstructor cons = new CtConstructor(parameterTypes, declaring);
            cons.setExceptionTypes(exceptionTypes);

        	// `getClassFile2` supplies the class file whose constant pool receives the new
        	// instructions.
        	Bytecode code = makeBody(declaring, declaring.getClassFile2(),
                                     howToCallSuper,
                                     body, parameterTypes, constParam);
        	cons.getMethodInfo2().setCodeAttribute(code.toCodeAttribute());
        	return cons;
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Emits `aload` of `this`, the super constructor call, and then the body or a bare return. It
     * tracks the largest operand-stack need of each part and stores it as max stack.
     */
    protected static Bytecode makeBody(CtClass declaring,
                                       ClassFile classfile,
                                       int howToCallSuper,
                                       CtMethod wrappedBody,
                                       CtClass[] parameters,
                                       CtMethod.ConstParameter cparam)
        throws CannotCompileException {
        int superclazz = classfile.getSuperclassId();
        Bytecode code = new Bytecode(classfile.getConstPool(), initialStackDepth,
                                     initialLocalVars);
        // Local slots are sized from the static flag, the parameter types and `extraLocals`.
        code.setMaxLocals(isStatic!=0, parameters, extraLocals);
        code.addAload(thisIndex);     // this

        int stacksize;
        // Superclass no-argument path: only `this` is on the stack, so the stack size is the fixed
        // `thisStackSize`.
        if (howToCallSuper == PASS_NONE) {
            stacksize = thisStackSize;
            // Both the method name and the descriptor for `invokespecial` are looked up in the
            // string table.
            code.addInvokespecial(superclazz, resolveSite0(firstSiteIndex, firstSiteKeyA ^ firstSiteKeyB),
                                  resolveSite1(secondSiteIndex, secondSiteKeyA ^ secondSiteKeyB) );
        }
        else if (howToCallSuper == PASS_PARAMS) {
            // `addLoadParameters` returns the stack words it pushed. Adding `paramsStackExtra`
            // gives the total for this call.
            stacksize = code.addLoadParameters(parameters, paramsStartIndex)
                        + paramsStackExtra;
            // Only the name comes from the string table here. The descriptor is built from
            // `parameters`, so the super constructor must take exactly the same types.
            code.addInvokespecial(superclazz, resolveSite2(thirdSiteIndex & thirdSiteMask, thirdSiteKey), 
                                  Descriptor
                                  .ofConstructor(parameters));
        }
        else {
            // Fallback path: `compileParameterList` emits the parameters and returns its stack
            // need. The super call's descriptor comes from the constant parameter instead.
            stacksize = compileParameterList(code, parameters, paramStackStart);
            String desc;
            int stacksize2;
            // With no constant parameter, the default descriptor and a fixed stack size are used.
            // Otherwise `cparam` emits its own value and names the descriptor.
            if (cparam == null) {
                stacksize2 = defaultConstStackSize;
                desc = CtMethod.ConstParameter.defaultConstDescriptor();
            }
            else {
                stacksize2 = cparam.compile(code) + constParamExtra;
                desc = cparam.constDescriptor();
            }

            // Both pieces of code run in sequence, so the larger of the two needs is kept.
            if (stacksize < stacksize2)
                stacksize = stacksize2;

            code.addInvokespecial(superclazz, resolveSite3(fourthSiteIndex & fourthSiteMask, fourthSiteKey),
                                  desc);
        }

        // A null body yields a constructor that ends right after the super call.
        if (wrappedBody == null)
            code.add(returnOpcode);     // return
        else {
            // `makeBody0` appends the wrapped method's code with a void return type and reports
            // its own stack need, which is merged like the others.
            int stacksize2 = makeBody0(declaring, classfile, wrappedBody,
            					wrapFlag != 0, parameters,
                                CtClass.voidType, cparam, code);
            if (stacksize < stacksize2)
                stacksize = stacksize2;
        }

        // Max stack is set only after every branch, so it covers the deepest of all emitted
        // sequences.
        code.setMaxStack(stacksize);
        return code;
    }
/**
 * Bootstrap method: wraps the static `(int,long)String` decoder in a `MutableCallSite` adapted to
 * the requested type. The `name` argument appears only in the exception message.
 */
private static Object _1507508023(MethodHandles.Lookup lookup, String name, MethodType methodType) {
  try {
    String methodDescriptor = "(IJ)Ljava/lang/String;";
    MethodType mt = MethodType.fromMethodDescriptorString(methodDescriptor, CtNewWrappedConstructor.class.getClassLoader());
    MethodHandle mh = lookup.findStatic(CtNewWrappedConstructor.class, "_1843025985", mt);
    MutableCallSite mutableCallSite = new MutableCallSite(mh.asType(methodType));
    return mutableCallSite;
  } catch (Exception e) {
    throw new RuntimeException("javassist/CtNewWrappedConstructor:" + name + ":" + methodType.toString(), e);
  } 
}

// Decrypts the string at the given index once and caches it.
private static String _1843025985(int param, long key) {
  
  // The key is mixed with a fixed constant before use. Decryption runs only when the cache slot is
  // empty, so each index is decrypted at most once per slot fill.
  key ^= 111L ^ 0x642287244BCFC3CL;
  if (decodedStrings[param] == null) {
    Cipher cipher;
    SecretKeyFactory skFactory;
    try {
      cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      skFactory = SecretKeyFactory.getInstance("DES");

    } catch (Exception e) {
      throw new RuntimeException("javassist/CtNewWrappedConstructor");
    } 
    byte[] keyBytes = new byte[8];
    // Splits the long into eight bytes, most significant first. Each loop step shifts byte `i` to
    // the top, then keeps the top eight bits.
    keyBytes[0] = (byte)(int)(key >>> 56L);
    for (int i = 1; i < 8; i++)
      keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L); 
    try {
      // Mode 2 is `Cipher.DECRYPT_MODE`. The Base64 text is decoded, decrypted and cached as a
      // `String`. Any failure is rethrown unchanged through `rethrow`.
      cipher.init(2, skFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decodedStrings[param] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[param])));
    } catch (Throwable ex) {
      throw rethrow(ex);
    } 
  } 
  return decodedStrings[param];
}

static {
  // The array sizes come from static fields declared earlier in the class, which are already
  // initialised when this block runs. `initTables` must run before any decode call reads
  // `encodedStrings`.
  decodedStrings = new String[decodedCount];
  encodedStrings = new String[encodedCount];
  initTables();
}

// Fills the table of encrypted strings.
private static void initTables() {
  
  // Sets `keySeed` and prepares a DES cipher from it in the same way the decoder builds its key,
  // then fills the encrypted string table.
  keySeed = 6217973003957665299L;
  long key = keySeed ^ 0x642287244BCFC3CL;
  Cipher cipher;
  SecretKeyFactory skFactory;
  try {
    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    skFactory = SecretKeyFactory.getInstance("DES");
  } catch (Throwable ex) {
    throw rethrow(ex);
  } 
  byte[] keyBytes = new byte[8];
  keyBytes[0] = (byte)(int)(key >>> 56L);
  for (int i = 1; i < 8; i++)
    keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L); 
  try {
    cipher.init(2, skFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
  } catch (Throwable ex) {
    throw rethrow(ex);
  } 
  
  // With `b` equal to 1 the loop runs once with counter 0, which fills entries 0 through 3.
  byte b = 1;
  for (int counter = 0; counter < b; counter++) {
    switch (counter) {
      case 0:
        encodedStrings[0] = "qej0Ryxnrko=";
        encodedStrings[1] = "Lemep/+2xQs=";
        encodedStrings[2] = "qej0Ryxnrko=";
        encodedStrings[3] = "qej0Ryxnrko=";
        break;
      case 1:
        encodedStrings[0] = "WakzqJCxpxovxbrXSAbbXg==";
        encodedStrings[1] = "qg1ispyRgXs=";
        encodedStrings[2] = "jnhNpnViBtMA7/sndVN0og==";
        encodedStrings[3] = "Aiwq7Vz08CkUO/L/k25azg==";
        break;
      case 2:
        encodedStrings[0] = "Bo/bTr7yaJ1w1uJuYfX56vvthpPCtOeI";
        break;
      case 4:
        encodedStrings[0] = "XoMd5YndKiY7sxm9DcXu+A==";
        break;
    } 
  } 
}
  
/**
 * Throws any `Throwable`, checked or not, without wrapping. Because the cast to `T` is erased, it
 * is never checked. The `RuntimeException` return type lets callers write `throw rethrow(ex)`.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
  throw (T)ex;
}

/**
 * Links cell 0 on first use, or stores the `LinkageError` from linking, then invokes the site's
 * current target with the index and key. A cached error is rethrown by every later call.
 */
private static String resolveSite0(int param, long key) {
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null)
    try {
      linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1337412944", siteType()), null);
    } catch (LinkageError ex) {
      linkage = Linkage.keep(0, null, ex);
    }  
  try {
    CallSite callSite = (CallSite)linkage.get();
    MethodHandle mh = callSite.getTarget();
    return (String)mh.invokeExact(param, key);
  } catch (Throwable ex) {
    throw Linkage.pass(ex);
  } 
}

/**
 * Cell 1 caches the handle to the bootstrap method. A reflective lookup failure is converted by
 * `Linkage.failure` and cached, so it recurs on each use.
 */
private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null)
    try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CtNewWrappedConstructor.class, "_1507508023", bootstrapType()), null);
    } catch (ReflectiveOperationException roe) {
      linkage = Linkage.keep(1, null, Linkage.failure(roe));
    } catch (LinkageError le) {
      linkage = Linkage.keep(1, null, le);
    }  
  return (MethodHandle)linkage.get();
}

/**
 * Standard bootstrap signature `(Lookup, String, MethodType)Object`, matching `_1507508023`.
 */
private static MethodType bootstrapType() {
  Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(Object.class, parameters);
}

/**
 * Type `(int,long)String` shared by every string-table call site; `Linkage.site` checks targets
 * against it.
 */
private static MethodType siteType() {
  Class[] parameters = { int.class, long.class };
  return MethodType.methodType(String.class, parameters);
}

/**
 * Same as `resolveSite0`, but stores its call site in cell 2.
 */
private static String resolveSite1(int param, long key) {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null)
    try {
      linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1053008228", siteType()), null);
    } catch (LinkageError ex) {
      linkage = Linkage.keep(2, null, ex);
    }  
  try {
    CallSite callSite = (CallSite)linkage.get();
    MethodHandle mh = callSite.getTarget();
    return (String)mh.invokeExact(param, key);
  } catch (Throwable ex) {
    throw Linkage.pass(ex);
  } 
}

/**
 * Same pattern using cell 3.
 */
private static String resolveSite2(int param, long key) {
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null)
    try {
      linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1886110376", siteType()), null);
    } catch (LinkageError ex) {
      linkage = Linkage.keep(3, null, ex);
    }  
  try {
    CallSite callSite = (CallSite)linkage.get();
    MethodHandle mh = callSite.getTarget();
    return (String)mh.invokeExact(param, key);
  } catch (Throwable ex) {
    throw Linkage.pass(ex);
  } 
}

/**
 * Same pattern using cell 4.
 */
private static String resolveSite3(int param, long key) {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null)
    try {
      linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "29535177", siteType()), null);
    } catch (LinkageError ex) {
      linkage = Linkage.keep(4, null, ex);
    }  
  try {
    CallSite callSite = (CallSite)linkage.get();
    MethodHandle mh = callSite.getTarget();
    return (String)mh.invokeExact(param, key);
  } catch (Throwable ex) {
    throw Linkage.pass(ex);
  } 
}

/**
 * Holds either a linked value or the error from linking it, so a failure is remembered as firmly
 * as a success.
 */
private static final class Linkage
{
  /**
   * Five cells: 0, 2, 3 and 4 hold the call sites, and 1 holds the bootstrap handle.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
  
  final Object value;
  
  final LinkageError error;
  
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  
  /**
   * `compareAndSet` installs the entry only if the cell is still empty. When threads race, all of
   * them get back the first stored entry rather than their own.
   */
  static Linkage keep(int index, Object value, LinkageError error) {
    Linkage linkage = new Linkage(value, error);
    cells.compareAndSet(index, null, linkage);
    return cells.get(index);
  }
  
  /**
   * Throws the stored error if there is one; otherwise returns the value.
   */
  Object get() {
    if (this.error != null)
      throw this.error; 
    return this.value;
  }
  
  /**
   * Invokes the bootstrap with `(lookup, name, type)` and requires a `CallSite` whose target type
   * equals that requested type. Errors pass through unchanged; other throwables are wrapped in
   * `BootstrapMethodError`.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object site = bootstrap.invokeWithArguments(arguments);
      if (!(site instanceof CallSite))
        throw new ClassCastException(); 
      CallSite callSite = (CallSite)site;
      if (!callSite.getTarget().type().equals(arguments[2]))
        throw new WrongMethodTypeException(); 
      return site;
    } catch (Error error) {
      throw error;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    } 
  }
  
  /**
   * Requires a bootstrap whose first parameter is `Lookup` and which takes at least two arguments.
   * The bootstrap's result is passed through an identity handle for the class in `arguments[2]`,
   * which converts it to that type.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError(); 
      MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
      return identity.invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
      throw error;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    } 
  }
  
  /**
   * A cause that is already a `LinkageError` is returned as is. Otherwise each reflective
   * exception type maps to its matching error, `IncompatibleClassChangeError` being the default,
   * and the original is kept as the cause.
   */
  static LinkageError failure(ReflectiveOperationException failure) {
    LinkageError error;
    if (failure.getCause() instanceof LinkageError)
      return (LinkageError)failure.getCause(); 
    if (failure instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(failure.getMessage());
    } else if (failure instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(failure.getMessage());
    } else if (failure instanceof IllegalAccessException) {
      error = new IllegalAccessError(failure.getMessage());
    } else {
      error = new IncompatibleClassChangeError(failure.getMessage());
    } 
    error.initCause((failure.getCause() != null) ? failure.getCause() : failure);
    return error;
  }
  
  /**
   * Same unchecked rethrow as the outer `rethrow`, used by the call-site methods.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T)t;
  }
}

}
