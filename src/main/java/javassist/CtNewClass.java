/*
 * Builds a class file for a brand-new class and makes sure it has at least one constructor before
 * its bytecode is written. The constructor sets up a fresh ClassFile, and hasConstructor records
 * whether a constructor exists yet. toBytecode fills in inherited constructors through
 * inheritAllConstructors and isInheritable when none was added. Two fixed messages are stored as
 * Base64 DES ciphertext and fetched through cached method-handle call sites. decryptFirst and
 * decryptSecond link a call site once through the _826598975 bootstrap, and that call site then
 * runs _1458080364.
 */
package javassist;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Base64;

import javassist.bytecode.ClassFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A class created from scratch.
 *
 * @see ClassPool#makeClass(String)
 */
class CtNewClass extends CtClassType {
  /**
   * True once a constructor exists or is not required. Interfaces start true, and addConstructor
   * or toBytecode set it for classes.
   */
  protected boolean hasConstructor;
  /**
   * Cache of message texts indexed like encryptedStrings, filled lazily by _1458080364; a null
   * entry means not computed yet.
   */
  private static String[] decryptedStrings;
  private static String[] encryptedStrings;
  private static long keySeed;

  static {
    decryptedStrings = new String[2];
    encryptedStrings = new String[2];
    initStrings();
  }

  // Bootstrap that links a call site to the string decryption method.
  private static java.lang.Object _826598975(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
    java.lang.Object result = null;

    try {
      // Adapts the handle with asType to the requested call-site type, so invokeExact in the
      // callers matches (int, long) returning String.
      result = new java.lang.invoke.MutableCallSite(lookup.findStatic(CtNewClass.class, "_1458080364", java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CtNewClass.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup failure is wrapped with the call-site name and type so the failing link can be
      // identified.
      throw new RuntimeException("javassist/CtNewClass:" + name + ":" + type.toString(), e);
    }

    return result;
  }

  // Decrypts the string at the given index once and caches it.
  private static java.lang.String _1458080364(int idx, long k) {
    try {
      // Mixes the caller's value with fixed constants to get the 64-bit DES key material for this
      // call.
      k ^= 0x1aL ^ 0x6c2a7dccbc9eefa5L;
      if (decryptedStrings[idx] == null) {
        Cipher desCipher;
        SecretKeyFactory desKeyFactory;
        try {
          desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          desKeyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception ex) {
          throw new RuntimeException("javassist/CtNewClass");
        }
        byte[] keyByte = new byte[8];
        // Splits k into eight bytes, high byte first; for example 0x0102030405060708 gives bytes
        // 01, 02, …, 08.
        keyByte[0] = (byte) (k >>> 56);
        for (int i = 1; 8 > i; ++i) {
          // Shifting left by 8*i and then unsigned right by 56 isolates byte i counted from the
          // top.
          keyByte[i] = (byte) (k << (8 * i) >>> 56);
        }
        // Uses CBC with an all-zero IV, so the same key and ciphertext always produce the same
        // text.
        desCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
        // The Base64 text is decoded first, and the bytes are turned into a String with the
        // platform default charset.
        decryptedStrings[idx] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])));
      }
      return decryptedStrings[idx];
    } catch (Throwable $__t) {
      // Rethrows the original throwable unchanged, including checked cipher exceptions, instead of
      // wrapping it.
      throw rethrow($__t);
    }
  }

  private static void initStrings() {
    try {
      keySeed = 4498780444169136506L;
      // Derives the key the same way _1458080364 does, from keySeed and the shared constant.
      long k = keySeed ^ 0x6c2a7dccbc9eefa5L;
      Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyByte = new byte[8];
      keyByte[0] = (byte) (k >>> 56);
      for (int i = 1; 8 > i; ++i) {
        keyByte[i] = (byte) (k << (8 * i) >>> 56);
      }
      desCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
      for (int i = 0; i < 1; ++i) {
        switch (i) {
          case 0:
            // Index 0 is read by extendToString and index 1 by inheritAllConstructors.
            encryptedStrings[0] = "OPVGjtxiSoilg/myGExQng==";
            encryptedStrings[1] = "olsb/zNvuIMrVDGOjMUJsbPQClXLbjuA9FS6OgphXMU=";
            break;
          case 1:
            encryptedStrings[0] = "OPVGjtxiSoj4BgHutP7/N77v0wtOLWwO";
            encryptedStrings[1] = "olsb/zNvuIMrVDGOjMUJsbPQClXLbjuAIX7E0AIQ3MRw97nCcHifQg==";
            break;
          case 2:
            encryptedStrings[0] = "ZQS4xSUDcVlgVJV7hsMTlXXmuGfr8Iui";
            break;
          case 4:
            encryptedStrings[0] = "SQwv1cXodBMhQmFOzIawMg==";
            break;
          default:
            break;
        }
      }
    } catch (Throwable $__t) {
      throw rethrow($__t);
    }
  }

  private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable $__cause)
      throws T {
    // The unchecked generic cast lets a checked exception escape without a throws clause.
    // Returning RuntimeException lets callers write throw rethrow(t) so the compiler sees the path
    // end.
    throw (T) $__cause;
  }

  private static String decryptFirst(int index, long key) {
    // Cell 0 holds this call site. Once stored, later calls reuse it, and a stored LinkageError is
    // rethrown on each call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-538596711", decryptType()), null);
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

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle that decryptFirst and decryptSecond share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CtNewClass.class, "_826598975", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError before being cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptSecond(int index, long key) {
    // Same scheme as decryptFirst but cached in cell 2, with its own call-site name.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-584819049", decryptType()), null);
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
   * Holds either a linked value or the LinkageError from the failed attempt. get returns one or
   * throws the other.
   */
  private static final class Linkage {
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Three slots: 0 and 2 hold call sites, 1 holds the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(3);

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first store into an empty slot wins, so racing threads all get the same instance
      // back from cells.get.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        // args are the lookup, name and type, in that order; args[2] is the expected MethodType
        // checked below.
        final Object site = bootstrap.invokeWithArguments(args);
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
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap whose first parameter is a Lookup and which takes at least two
        // parameters.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passes the bootstrap result through an identity handle of the type in args[2], which
        // converts or checks it against that type.
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      final Throwable cause = e.getCause();
      // A LinkageError cause is returned as is; otherwise the exception kind picks the error type,
      // and IncompatibleClassChangeError is the fallback.
      if (cause instanceof LinkageError) {
        return ((LinkageError) cause);
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(cause != null ? cause : e);
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause;
    }
  }

  CtNewClass(final java.lang.String name, final ClassPool cp, final boolean isInterface, final CtClass superclass) {
    super(name, cp);
    // A class made from scratch counts as changed, so it is written out rather than read from an
    // existing class file.
    wasChanged = true;

    String superName;
    // Interfaces get no superclass name in the ClassFile; for them the given superclass becomes
    // the single superinterface below.
    if (isInterface || superclass == null)
      superName = null;
    else
      superName = superclass.getName();

    classfile = new ClassFile(isInterface, name, superName);
    if (isInterface && superclass != null)
      classfile.setInterfaces(new String[] { superclass.getName() });

    // Keeps the existing modifier bits and adds PUBLIC.
    setModifiers(Modifier.setPublic(getModifiers()));
    // Interfaces have no constructors, so toBytecode must never try to inherit them.
    hasConstructor = isInterface;
  }

  @Override
  protected void extendToString(java.lang.StringBuffer buffer) {
    // Appends a fixed message only when hasConstructor is true, before the inherited description.
    if (hasConstructor)
      buffer.append(decryptFirst(0, Long.reverse(6815974415852336764L) ^ Long.reverse(6341068275337658368L)));

    super.extendToString(buffer);
  }

  /**
   * Adds a constructor.
   */
  @Override
  public void addConstructor(CtConstructor c) throws CannotCompileException {
    // Set before delegating, so every path that adds a constructor, including
    // inheritAllConstructors, marks the class.
    hasConstructor = true;
    super.addConstructor(c);
  }

  /**
   * Converts this class to a class file.
   */
  @Override
  public void toBytecode(java.io.DataOutputStream out)
      throws CannotCompileException, IOException {
    // Without an explicit constructor, one copy of each inheritable superclass constructor is
    // added. A failed superclass lookup becomes a CannotCompileException.
    if (!hasConstructor)
      try {
        inheritAllConstructors();
        // Prevents a second toBytecode call from adding the inherited constructors again.
        hasConstructor = true;
      }
      catch (NotFoundException e) {
        throw new CannotCompileException(e);
      }

    super.toBytecode(out);
  }

  /**
   * Adds constructors inherited from the super class.
   */
  public void inheritAllConstructors()
      throws CannotCompileException, NotFoundException {
    CtClass superclazz = getSuperclass();
    CtConstructor[] cs = superclazz.getDeclaredConstructors();
    int n = 0;
    for (int i = 0; i < cs.length; ++i) {
      CtConstructor c = cs[i];
      int mod = c.getModifiers();
      if (isInheritable(mod, superclazz)) {
        // Each new constructor takes the same parameter and exception types and belongs to this
        // class.
        CtConstructor cons = CtNewConstructor.make(c.getParameterTypes(),
                                                   c.getExceptionTypes(),
                                                   this);
        // Keeps only the access bits: a protected superclass constructor stays protected and other
        // modifier bits are cleared.
        cons.setModifiers(mod & (Modifier.PUBLIC | Modifier.PROTECTED
                                 | Modifier.PRIVATE));
        addConstructor(cons);
        ++n;
      }
    }

    // A superclass with no public, protected or same-package constructor leaves n at 0. The error
    // message is a fixed text followed by the superclass name.
    if (n < 1)
      throw new CannotCompileException(decryptSecond(1,
                                                     Long.reverse(6815974415852336764L) ^ Long.reverse(6341068275337658368L)) + superclazz.getName());
  }

  private boolean isInheritable(int mod, CtClass superclazz) {
    // Private constructors are never copied, and public or protected ones always are.
    if (Modifier.isPrivate(mod))
      return false;
    else if (Modifier.isPackage(mod)) {
      String pname = getPackageName();
      String pname2 = superclazz.getPackageName();
      // Package-private constructors need the same package, and two null package names both mean
      // the default package. So "a.b" with "a.b" gives true, while null with "a" gives false.
      if (pname == null)
        if (pname2 == null)
          return true;
        else
          return false;
      else
        return pname.equals(pname2);
    }
    else
      return true;
  }
}
