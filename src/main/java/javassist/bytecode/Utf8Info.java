/*
 * Represents a constant-pool entry that holds one string, read with DataInputStream.readUTF and
 * written with DataOutputStream.writeUTF after a tag byte. Equality and hashing use only the
 * string. Copying into another pool adds the same text there. The text that print writes around
 * the string is kept as Base64 DES ciphertext in encodedStrings and decrypted on first use by
 * decode, which caches the result in decodedStrings. decodeA and decodeB reach decode through call
 * sites made by the bootstrap method _1890521061, and Linkage.cells keeps each built site, handle
 * or failure once so that later calls reuse it.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class Utf8Info extends ConstInfo {
  static final int tag = 1;
  
  /**
   * The entry's text; the stream constructor fills it from a two-byte length prefix followed by
   * modified UTF-8 bytes.
   */
  String string;
  
  public Utf8Info(String paramString, int paramInt) {
    // paramInt is passed to ConstInfo unchanged; this class never reads it.
    super(paramInt);
    this.string = paramString;
  }
  
  public Utf8Info(DataInputStream paramDataInputStream, int paramInt) throws IOException {
    super(paramInt);
    // A truncated or malformed entry makes readUTF throw an IOException such as EOFException or
    // UTFDataFormatException, so construction fails.
    this.string = paramDataInputStream.readUTF();
  }
  
  public int hashCode() {
    // Matches equals, which also compares only string, so equal entries hash alike.
    return this.string.hashCode();
  }
  
  public boolean equals(Object paramObject) {
    // With equalsMatch at 1 and equalsMismatch at 0, the masks give true only for another Utf8Info
    // with equal text; null fails instanceof and gives false.
    return ((paramObject instanceof Utf8Info && ((Utf8Info)paramObject).string.equals(this.string)) ? ((equalsMatch & 0x1L) != 0L) : ((equalsMismatch & 0x1L) != 0L));
  }
  
  public int getTag() {
    return infoTag;
  }
  
  public int copy(ConstPool paramConstPool1, ConstPool paramConstPool2, Map<String, String> paramMap) {
    // The source pool and the map are not used; the result is whatever index the destination's
    // addUtf8Info returns for the same text.
    return paramConstPool2.addUtf8Info(this.string);
  }
  
  public void write(DataOutputStream paramDataOutputStream) throws IOException {
    // writeTag is 1. writeUTF throws UTFDataFormatException if the encoded text exceeds 65535
    // bytes.
    paramDataOutputStream.writeByte(writeTag);
    paramDataOutputStream.writeUTF(this.string);
  }
  
  public void print(PrintWriter paramPrintWriter) {
    // Slot 0 of the table is decrypted with printKeyA, and the result is printed before the
    // string.
    paramPrintWriter.print(decodeA(printIndex, printKeyA));
    paramPrintWriter.print(this.string);
    // Slot 1 is decrypted with the XOR of two keys, and println then ends the line.
    paramPrintWriter.println(decodeB(printlnIndex, printKeyB ^ printKeyC));
  }
  
  private static int equalsMatch = 1;
  
  private static int equalsMismatch = 0;
  
  private static int infoTag = 1;
  
  private static int writeTag = 1;
  
  private static int printIndex = 0;
  
  /**
   * The key constants are stored bit-reversed; Long.reverse restores them when the class
   * initializes.
   */
  private static long printKeyA = Long.reverse(9127203630260671661L);
  
  private static int printlnIndex = 1;
  
  private static long printKeyB = Long.reverse(2497904978771301549L);
  
  private static long printKeyC = Long.reverse(6629298651489370112L);
  
  private static int decodedStringsLength = 2;
  
  private static int encodedStringsLength = 2;
  
  /**
   * decodedStrings runs parallel to encodedStrings; a null slot means that entry has not been
   * decrypted yet.
   */
  private static String[] decodedStrings = new String[decodedStringsLength];
  
  private static String[] encodedStrings = new String[encodedStringsLength];
  
  private static long keySeed;
  
  static {
    // Static initializers run in textual order, so the arrays above already exist when this runs.
    initKeyAndTables();
  }
  
  /**
   * Bootstrap for the decode call sites: finds decode as (int,long)String, adapts it to the
   * requested type and wraps it in a MutableCallSite. The name is used only in the error message.
   */
  private static Object _1890521061(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
    try {
      MethodHandle methodHandle = paramLookup.findStatic(Utf8Info.class, "decode", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Utf8Info.class.getClassLoader()));
      return new MutableCallSite(methodHandle.asType(paramMethodType));
    } catch (Exception exception) {
      throw new RuntimeException("javassist/bytecode/Utf8Info:" + paramString + ":" + paramMethodType.toString(), exception);
    } 
  }
  
  // Decrypts the string at the given index once and caches it.
  private static String decode(int paramInt, long paramLong) {
    try {
      // The caller's key is XORed with two constants to give the 64-bit value whose bytes form the
      // DES key.
      long l = paramLong ^ 0x3AL ^ 0x4A86871F84CA2B97L;
      if (decodedStrings[paramInt] == null) {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          secretKeyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception exception) {
          throw new RuntimeException("javassist/bytecode/Utf8Info");
        } 
        byte[] arrayOfByte = new byte[8];
        // Bytes are taken most-significant first: for b = 1, shifting left by 8 and then right by
        // 56 takes bits 55 to 48.
        arrayOfByte[0] = (byte)(int)(l >>> 56L);
        for (byte b = 1; b < 8; b++)
          arrayOfByte[b] = (byte)(int)(l << b * 8 >>> 56L); 
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
        // new String uses the platform default charset. Two threads that race here compute the
        // same text, so the race only repeats work.
        decodedStrings[paramInt] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[paramInt])));
      } 
      return decodedStrings[paramInt];
    } catch (Throwable throwable) {
      // rethrow lets checked exceptions such as BadPaddingException escape without a throws
      // clause.
      throw rethrow(throwable);
    } 
  }
  
  private static void initKeyAndTables() {
    try {
      byte b2;
      byte b1;
      keySeed = -5391958293723065020L;
      // Derives the key bytes in the same way as decode, but from keySeed.
      long l1 = keySeed ^ 0x4A86871F84CA2B97L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = (byte)(int)(l1 >>> 56L);
      for (b2 = 1; b2 < 8; b2++)
        arrayOfByte[b2] = (byte)(int)(l1 << b2 * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      // With the bound set to 1, the loop runs only for b1 = 0, so the encodedStrings values under
      // case 0 are the ones stored.
      b2 = 1;
      for (b1 = 0; b1 < b2; b1++) {
        switch (b1) {
          case 0:
            encodedStrings[0] = "wTRWMLU/g90=";
            encodedStrings[1] = "kHzh5ZjOCmI=";
            break;
          case 1:
            encodedStrings[0] = "drcl/hPxu63TIaNIUmIefg==";
            encodedStrings[1] = "a7/Fh7MqTac=";
            break;
          case 2:
            encodedStrings[0] = "ZTgMdfRbahDks6nivkOE4pAS3cp68L3i";
            break;
          case 4:
            encodedStrings[0] = "gp2lwksky1g=";
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
    throw (T)paramThrowable;
  }
  
  /**
   * Holds either a linked value or the LinkageError from trying to link it. The cells are used as
   * follows: slot 0 holds decodeA's call site, slot 1 the bootstrap handle and slot 2 decodeB's
   * call site.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object param1Object, LinkageError param1LinkageError) {
      this.value = param1Object;
      this.error = param1LinkageError;
    }
    
    static Linkage keep(int param1Int, Object param1Object, LinkageError param1LinkageError) {
      // compareAndSet from null means the first stored result wins; a losing thread gets the
      // winner back from get.
      cells.compareAndSet(param1Int, (Linkage)null, new Linkage(param1Object, param1LinkageError));
      return cells.get(param1Int);
    }
    
    Object get() {
      // A stored failure is rethrown on every later use and linking is not retried.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals that type. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle param1MethodHandle, Object... param1VarArgs) {
      Object object = null;
      try {
        object = param1MethodHandle.invokeWithArguments(param1VarArgs);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(param1VarArgs[2]))
          throw new WrongMethodTypeException(); 
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
      return object;
    }
    
    static Object constant(MethodHandle param1MethodHandle, Object... param1VarArgs) {
      try {
        // The bootstrap must take at least two parameters, with a Lookup first. Its result is
        // passed through identity on the class in args[2], which casts it to that type.
        if (param1MethodHandle.type().parameterCount() < 2 || param1MethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)param1VarArgs[2]).invoke(param1MethodHandle.invokeWithArguments(param1VarArgs));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and anything
     * else maps to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException param1ReflectiveOperationException) {
      if (param1ReflectiveOperationException.getCause() instanceof LinkageError)
        return (LinkageError)param1ReflectiveOperationException.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(param1ReflectiveOperationException.getMessage());
      if (param1ReflectiveOperationException instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(param1ReflectiveOperationException.getMessage()); 
      if (param1ReflectiveOperationException instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(param1ReflectiveOperationException.getMessage()); 
      if (param1ReflectiveOperationException instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(param1ReflectiveOperationException.getMessage()); 
      // The cause is set to the exception's own cause, or to the exception itself if it has none.
      linkageError.initCause((param1ReflectiveOperationException.getCause() == null) ? param1ReflectiveOperationException : param1ReflectiveOperationException.getCause());
      return linkageError;
    }
    
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable param1Throwable) throws T {
      throw (T)param1Throwable;
    }
  }
  
  private static String decodeA(int paramInt, long paramLong) {
    Linkage linkage = Linkage.cells.get(0);
    // Builds the slot 0 call site on first use; a LinkageError is stored too, so later calls
    // rethrow it.
    if (linkage == null)
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "527113395", decodeType() }), (LinkageError)null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, (Object)null, linkageError);
      }  
    try {
      // invokeExact needs (int,long)String exactly, which the site target has because site checked
      // it against decodeType.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  private static String decodeB(int paramInt, long paramLong) {
    Linkage linkage = Linkage.cells.get(2);
    // Same as decodeA but with slot 2, so each print string has its own call site.
    if (linkage == null)
      try {
        linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "412374083", decodeType() }), (LinkageError)null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, (Object)null, linkageError);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null)
      try {
        // Looks up _1890521061 as (Lookup,String,MethodType)Object; reflective failures become
        // LinkageErrors through failure.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Utf8Info.class, "_1890521061", bootstrapType()), (LinkageError)null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, (Object)null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, (Object)null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType() {
    Class[] arrayOfClass = new Class[3];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = String.class;
    arrayOfClass[2] = MethodType.class;
    // Matches _1890521061's signature; findStatic fails if the two differ.
    return MethodType.methodType(Object.class, arrayOfClass);
  }
  
  private static MethodType decodeType() {
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = int.class;
    arrayOfClass[1] = long.class;
    // The type the bootstrap adapts decode to and that invokeExact in decodeA and decodeB relies
    // on.
    return MethodType.methodType(String.class, arrayOfClass);
  }
}
