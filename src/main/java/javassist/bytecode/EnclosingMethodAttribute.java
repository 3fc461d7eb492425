/*
 * Builds and reads an attribute whose value packs a constant-pool class index and a name-and-type
 * index into bytes, then resolves those indexes back into a class name, method name and
 * descriptor. Some string values, including the attribute name passed to the superclass, come at
 * run time from Base64 text decrypted with DES. The three private site methods link a
 * MutableCallSite through the bootstrap method to the decrypting method once per slot and then
 * invoke it. Linkage stores each slot's link result or link error in a shared
 * AtomicReferenceArray, so every later call reuses the first outcome stored.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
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

public class EnclosingMethodAttribute extends AttributeInfo {
  public static final String tag = "EnclosingMethod";
  
  /**
   * Cache of decrypted strings, filled lazily by index; a null entry means that index has not been
   * decrypted yet.
   */
  private static String[] decodedStrings;
  
  /**
   * Base64 ciphertexts filled by initStrings; the decrypting method reads an entry only when its
   * matching cache slot is still null.
   */
  private static String[] encodedStrings;
  
  private static long decryptKey;
  
  private static int NAME_SITE_INDEX = Integer.reverse(0);
  
  private static long NAME_KEY_A = Long.reverse(4667859730220933449L);
  
  private static long NAME_KEY_B = Long.reverse(-8502796096475496448L);
  
  private static int ATTR_LENGTH = Integer.reverse(536870912);
  
  private static int CLASS_HIGH_INDEX = Integer.reverse(0);
  
  private static int CLASS_HIGH_SHIFT = Integer.reverse(268435456);
  
  private static int CLASS_LOW_INDEX = 524288 >>> 179 | 524288 << -179 & (0 ^ 0xFFFFFFFF);
  
  private static int METHOD_HIGH_INDEX = Integer.reverse(1073741824);
  
  private static int METHOD_HIGH_SHIFT = Integer.reverse(268435456);
  
  private static int METHOD_LOW_INDEX = 49152 >>> 14 | 49152 << (14 ^ 0xFFFFFFFF) + 1 & (0 ^ 0xFFFFFFFF);
  
  private static int CLASS_ONLY_SITE_INDEX = Integer.reverse(-2147483648);
  
  private static long CLASS_ONLY_KEY_A = Long.reverse(4667859730220933449L);
  
  private static long CLASS_ONLY_KEY_B = Long.reverse(-8502796096475496448L);
  
  private static int NO_METHOD_INDEX = 0 >>> 157 | 0 << -157 & (0 ^ 0xFFFFFFFF);
  
  private static int CLASS_ONLY_LENGTH = 1073741824 >>> 28 | 1073741824 << -28;
  
  private static int CLASS_ONLY_HIGH_INDEX = Integer.reverse(0);
  
  private static int CLASS_ONLY_HIGH_SHIFT = Integer.reverse(268435456);
  
  private static int CLASS_ONLY_LOW_INDEX = Integer.reverse(-2147483648);
  
  private static int CLASS_ONLY_METHOD_HIGH_INDEX = 131072 >>> 80 | 131072 << (80 ^ 0xFFFFFFFF) + 1;
  
  private static int CLASS_ONLY_METHOD_HIGH_SHIFT = 134217728 >>> 88 | 134217728 << -88 & (0 ^ 0xFFFFFFFF);
  
  private static int CLASS_ONLY_METHOD_LOW_INDEX = 3072 >>> 234 | 3072 << -234;
  
  private static int CLASS_INDEX_OFFSET = Integer.reverse(0);
  
  private static int METHOD_INDEX_OFFSET = Integer.reverse(1073741824);
  
  private static int DEFAULT_METHOD_SITE_INDEX = Integer.reverse(1073741824);
  
  private static long DEFAULT_METHOD_KEY = Long.reverse(-3834936366254562999L);
  
  private static int DECODED_STRING_COUNT = 3 >>> 160 | 3 << (160 ^ 0xFFFFFFFF) + 1;
  
  private static int ENCODED_STRING_COUNT = 100663296 >>> 249 | 100663296 << (249 ^ 0xFFFFFFFF) + 1 & (0 ^ 0xFFFFFFFF);
  
  static {
    // Both arrays must exist before initStrings writes into them and before any constructor asks
    // for a decrypted string.
    decodedStrings = new String[DECODED_STRING_COUNT];
    encodedStrings = new String[ENCODED_STRING_COUNT];
    initStrings();
  }
  
  /**
   * Reads an existing attribute body from a class file; the value bytes come from the stream as
   * they are.
   */
  EnclosingMethodAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
    super(cp, n, in);
  }
  
  public EnclosingMethodAttribute(ConstPool cp, String className, String methodName, String methodDesc) {
    super(cp, nameSite(NAME_SITE_INDEX, NAME_KEY_A ^ NAME_KEY_B));
    // Both add calls may append entries to cp, so the indexes refer to this pool and are only
    // meaningful with it.
    int ci = cp.addClassInfo(className);
    int ni = cp.addNameAndTypeInfo(methodName, methodDesc);
    byte[] bvalue = new byte[ATTR_LENGTH];
    // Each index is split into a high and a low byte; the (byte) cast keeps the low 8 bits, e.g.
    // 300 becomes 44. These positions and the shift must agree with the offsets classIndex and
    // methodIndex read from.
    bvalue[CLASS_HIGH_INDEX] = (byte)(ci >>> CLASS_HIGH_SHIFT);
    bvalue[CLASS_LOW_INDEX] = (byte)ci;
    bvalue[METHOD_HIGH_INDEX] = (byte)(ni >>> METHOD_HIGH_SHIFT);
    bvalue[METHOD_LOW_INDEX] = (byte)ni;
    set(bvalue);
  }
  
  public EnclosingMethodAttribute(ConstPool cp, String className) {
    super(cp, classOnlySite(CLASS_ONLY_SITE_INDEX, CLASS_ONLY_KEY_A ^ CLASS_ONLY_KEY_B));
    int ci = cp.addClassInfo(className);
    // A method index of zero marks a class with no enclosing method; methodName and copy test for
    // it.
    int ni = NO_METHOD_INDEX;
    byte[] bvalue = new byte[CLASS_ONLY_LENGTH];
    bvalue[CLASS_ONLY_HIGH_INDEX] = (byte)(ci >>> CLASS_ONLY_HIGH_SHIFT);
    bvalue[CLASS_ONLY_LOW_INDEX] = (byte)ci;
    bvalue[CLASS_ONLY_METHOD_HIGH_INDEX] = (byte)(ni >>> CLASS_ONLY_METHOD_HIGH_SHIFT);
    bvalue[CLASS_ONLY_METHOD_LOW_INDEX] = (byte)ni;
    set(bvalue);
  }
  
  public int classIndex() {
    return ByteArray.readU16bit(get(), CLASS_INDEX_OFFSET);
  }
  
  public int methodIndex() {
    return ByteArray.readU16bit(get(), METHOD_INDEX_OFFSET);
  }
  
  public String className() {
    return getConstPool().getClassInfo(classIndex());
  }
  
  /**
   * Resolves the name-and-type entry first and then its name's UTF-8 entry; a zero index skips the
   * pool and returns a decrypted string instead.
   */
  public String methodName() {
    ConstPool cp = getConstPool();
    int mi = methodIndex();
    if (mi == 0)
      return defaultMethodSite(DEFAULT_METHOD_SITE_INDEX, DEFAULT_METHOD_KEY); 
    int ni = cp.getNameAndTypeName(mi);
    return cp.getUtf8Info(ni);
  }
  
  public String methodDescriptor() {
    ConstPool cp = getConstPool();
    int mi = methodIndex();
    int ti = cp.getNameAndTypeDescriptor(mi);
    return cp.getUtf8Info(ti);
  }
  
  /**
   * Rebuilds the value against newCp by resolving names from the old pool and adding them again,
   * so the new indexes may differ; the zero method index picks the class-only constructor.
   */
  @Override
  public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
    if (methodIndex() == 0)
      return new EnclosingMethodAttribute(newCp, className()); 
    return new EnclosingMethodAttribute(newCp, className(), methodName(), methodDescriptor());
  }
  
  // Bootstrap for the string call sites; looked up by name in bootstrapHandle().
  private static Object _482030528(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Binds the call site to the decrypting method, adapted to the requested type; any lookup
    // failure is rethrown with the site name and type in the message.
    try {
      return new MutableCallSite(lookup
          .findStatic(
            EnclosingMethodAttribute.class, 
            "_636671146", 
            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", EnclosingMethodAttribute.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException("javassist/bytecode/EnclosingMethodAttribute:" + name + ":" + type.toString(), e);
    } 
  }
  
  // Decrypts and caches the string at the given index; looked up by name in the bootstrap.
  private static String _636671146(int index, long key) {
    try {
      // The passed key is mixed with two fixed values before use, so callers pass a pre-mixed key,
      // not the DES key itself.
      key = key ^ 0x51L ^ 0xE3D3CC635DBFB5CAL;
      if (decodedStrings[index] == null) {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          keyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception e) {
          throw new RuntimeException("javassist/bytecode/EnclosingMethodAttribute");
        }
        byte[] keyBytes = new byte[8];
        // Spreads the long into 8 key bytes, most significant first: for i = 1 the shift left by 8
        // then right by 56 leaves bits 55 to 48.
        keyBytes[0] = (byte)(int)(key >>> 56L);
        for (int i = 1; i < 8; i++)
          keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L); 
        // Mode 2 is Cipher.DECRYPT_MODE; the result is cached so each index is decrypted at most
        // once while its slot stays non-null.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
      }
      return decodedStrings[index];
    } catch (Throwable t) {
      throw rethrow(t);
    } 
  }
  
  /**
   * Derives a DES key from decryptKey and sets up a cipher, then fills encodedStrings; with count
   * at 1 the loop body runs once, for case 0.
   */
  private static void initStrings() {
    try {
      int i;
      decryptKey = -7888383919848299774L;
      long key = decryptKey ^ 0xE3D3CC635DBFB5CAL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L); 
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (i = 0; i < count; i++) {
        switch (i) {
          case 4:
            encodedStrings[0] = "ZLwyzzsICjBfL1K//Srl6A==";
            break;
          case 0:
            encodedStrings[0] = "UjVoI73rGTegDzp9i3W1QQ==";
            encodedStrings[1] = "UjVoI73rGTegDzp9i3W1QQ==";
            encodedStrings[2] = "WyLXcq+4vUPnwZcbc3TdFw==";
            break;
          case 1:
            encodedStrings[0] = "UjVoI73rGTftVyGmvmrg40x4nkrsa3sM";
            encodedStrings[1] = "UjVoI73rGTeqiX0BwbRY082wgkPeXrbi";
            encodedStrings[2] = "WyLXcq+4vUObLg0eZWHa+A==";
            break;
          case 2:
            encodedStrings[0] = "5CIntSPFF/A=";
            break;
        } 
      } 
    } catch (Throwable t) {
      throw rethrow(t);
    } 
  }
  
  /**
   * Throws t unchanged, checked or not, without declaring it; the RuntimeException return type
   * lets callers write throw rethrow(t) so the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
  
  /**
   * Uses slot 0 of Linkage.cells; the first call links the site and stores it, and a LinkageError
   * is stored in its place so later calls rethrow it through get.
   */
  private static String nameSite(int _index, long _key) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null)
      try {
        linkage = Linkage.keep(0, 
            Linkage.site(
              bootstrapHandle(), 
              MethodHandles.lookup(), 
              "-426322738", 
              siteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }  
    try {
      // invokeExact needs the call to match (int, long) String exactly, which is why the result is
      // cast to String and the arguments keep their declared types.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(_index, _key);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    } 
  }
  
  /**
   * Slot 1 holds the handle to the bootstrap method shared by all three sites; reflective failures
   * are turned into matching LinkageErrors before being stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null)
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(EnclosingMethodAttribute.class, "_482030528", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType() {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * Type every site target must have; Linkage.site compares against it after bootstrapping.
   */
  private static MethodType siteType() {
    Class[] arrayOfClass = { int.class, long.class };
    return MethodType.methodType(String.class, arrayOfClass);
  }
  
  /**
   * Same linking pattern as nameSite but stored in slot 2, used by the class-only constructor.
   */
  private static String classOnlySite(int _index, long _key) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null)
      try {
        linkage = Linkage.keep(2, 
            Linkage.site(
              bootstrapHandle(), 
              MethodHandles.lookup(), 
              "-1446147225", 
              siteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(_index, _key);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    } 
  }
  
  /**
   * Slot 3; supplies the string methodName returns when the method index is zero.
   */
  private static String defaultMethodSite(int _index, long _key) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null)
      try {
        linkage = Linkage.keep(3, 
            Linkage.site(
              bootstrapHandle(), 
              MethodHandles.lookup(), 
              "1217066975", 
              siteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(_index, _key);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    } 
  }
  
  /**
   * One immutable link outcome: either a value or the error raised while linking, never replaced
   * once stored in cells.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int index, Object created, LinkageError error) {
      // compareAndSet only fills an empty slot, so when threads race every caller gets back the
      // first stored outcome rather than its own.
      cells.compareAndSet(index, null, new Linkage(created, error));
      return cells.get(index);
    }
    
    /**
     * Rethrows the stored error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Invokes the bootstrap with lookup, name and type, then checks it returned a CallSite whose
     * target type equals args[2]; Errors pass through and other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)value).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
     * result through identity on args[2] to convert it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap
            .invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    /**
     * Maps a reflective exception to the matching LinkageError, defaulting to
     * IncompatibleClassChangeError; a LinkageError cause is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError)cause.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage()); 
      if (cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage()); 
      if (cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage()); 
      // Keeps the deepest known cause so the original failure shows in the stack trace.
      error.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return error;
    }
    
    /**
     * Same unchecked rethrow as the outer rethrow, used by the site methods on failures from
     * invokeExact.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
