/*
 * Represents an array whose innermost element is a MultiType, plus a dimension count, so the
 * analyzer can reason about arrays whose element type is still being settled. The class,
 * component, name, hash and equality all come from that component and the count. Fixed answers are
 * held in static fields set by the static initializer. Assignability to another type is decided
 * case by case, while assignability from another type never returns normally. Its message is
 * decrypted from a Base64 DES string through a method-handle call site that is linked lazily and
 * cached in Linkage.
 */
package javassist.bytecode.analysis;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MultiArrayType extends Type {
   /**
    * Innermost element type; every level produced by getComponent shares this same object.
    */
   private MultiType component;
   /**
    * Number of array levels above component; getComponent stops stepping when this reaches exactly
    * 1.
    */
   private int dims;
   /**
    * Per-index cache of decrypted text, parallel to encodedStrings; both have length 1, so only
    * index 0 is valid.
    */
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static long KEY;
   /**
    * These constants are assigned once in the static block and returned by the methods as fixed
    * answers.
    */
   private static int ONE;
   private static int DIM_STEP;
   private static int SIZE;
   private static boolean IS_ARRAY;
   private static int SITE_INDEX;
   private static long SITE_KEY;
   private static boolean IS_REFERENCE;
   private static boolean OBJECT_ASSIGNABLE;
   private static boolean CLONEABLE_ASSIGNABLE;
   private static boolean SERIALIZABLE_ASSIGNABLE;
   private static boolean NON_ARRAY_ASSIGNABLE;
   private static boolean HIGHER_DIMS_ASSIGNABLE;
   private static boolean OBJECT_ROOT_ASSIGNABLE;
   private static boolean CLONEABLE_ROOT_ASSIGNABLE;
   private static boolean SERIALIZABLE_ROOT_ASSIGNABLE;
   private static boolean OTHER_ROOT_ASSIGNABLE;
   private static boolean NOT_MULTI_EQUAL;
   private static boolean MULTI_EQUAL;
   private static boolean MULTI_NOT_EQUAL;

   public MultiArrayType(MultiType component, int dims) {
      super((CtClass)null);
      this.component = component;
      this.dims = dims;
   }

   /**
    * Resolves the array class through the component's pool, falling back to the default pool when
    * there is none. It returns null while the component has no class, and turns a missing array
    * class into an unchecked RuntimeException.
    */
   public CtClass getCtClass() {
      CtClass clazz = this.component.getCtClass();
      if (clazz == null) {
         return null;
      } else {
         ClassPool pool = clazz.getClassPool();
         if (pool == null) {
            pool = ClassPool.getDefault();
         }

         String name = arrayName(clazz.getName(), this.dims);

         try {
            return pool.get(name);
         } catch (NotFoundException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * dims is never reassigned, so any change can only come from the component.
    */
   boolean popChanged() {
      return this.component.popChanged();
   }

   public int getDimensions() {
      return this.dims;
   }

   /**
    * Peels one level: with dims 3 it returns a new instance of dims 2 over the same component, and
    * with dims 1 it returns the component itself.
    */
   public Type getComponent() {
      return this.dims == ONE ? this.component : new MultiArrayType(this.component, this.dims - DIM_STEP);
   }

   /**
    * An array is a reference, which takes one local-variable or stack slot.
    */
   public int getSize() {
      return SIZE;
   }

   public boolean isArray() {
      return IS_ARRAY;
   }

   public boolean isAssignableFrom(Type type) {
      // Always throws; the message is entry 0, decrypted through stringSite.
      throw new UnsupportedOperationException(stringSite(SITE_INDEX, SITE_KEY));
   }

   public boolean isReference() {
      return IS_REFERENCE;
   }

   /**
    * Targets are checked from widest to narrowest. Object, Cloneable and Serializable accept any
    * array, a non-array target is rejected, and otherwise the dimensions are compared.
    */
   public boolean isAssignableTo(Type type) {
      if (eq(type.getCtClass(), OBJECT.getCtClass())) {
         return OBJECT_ASSIGNABLE;
      } else if (eq(type.getCtClass(), CLONEABLE.getCtClass())) {
         return CLONEABLE_ASSIGNABLE;
      } else if (eq(type.getCtClass(), SERIALIZABLE.getCtClass())) {
         return SERIALIZABLE_ASSIGNABLE;
      } else if (!type.isArray()) {
         return NON_ARRAY_ASSIGNABLE;
      } else {
         Type typeRoot = getRootComponent(type);
         int typeDims = type.getDimensions();
         // A target with more levels cannot match, e.g. a 2-level array into a 3-level one.
         if (typeDims > this.dims) {
            return HIGHER_DIMS_ASSIGNABLE;
         } else if (typeDims < this.dims) {
            if (eq(typeRoot.getCtClass(), OBJECT.getCtClass())) {
               return OBJECT_ROOT_ASSIGNABLE;
            } else if (eq(typeRoot.getCtClass(), CLONEABLE.getCtClass())) {
               return CLONEABLE_ROOT_ASSIGNABLE;
            } else {
               return eq(typeRoot.getCtClass(), SERIALIZABLE.getCtClass()) ? SERIALIZABLE_ROOT_ASSIGNABLE : OTHER_ROOT_ASSIGNABLE;
            }
         } else {
            // Same depth, so the answer reduces to the component against the target's root.
            return this.component.isAssignableTo(typeRoot);
         }
      }
   }

   /**
    * Consistent with equals, which also compares component and dims.
    */
   public int hashCode() {
      return this.component.hashCode() + this.dims;
   }

   public boolean equals(Object o) {
      if (!(o instanceof MultiArrayType)) {
         return NOT_MULTI_EQUAL;
      } else {
         MultiArrayType multi = (MultiArrayType)o;
         return this.component.equals(multi.component) && this.dims == multi.dims ? MULTI_EQUAL : MULTI_NOT_EQUAL;
      }
   }

   public String toString() {
      return arrayName(this.component.toString(), this.dims);
   }

   // Bootstrap for the string call site; binds it to the decrypting method below.
   private static Object _1983370613(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType makes the target's type equal the requested one, which Linkage.site then checks.
         return new MutableCallSite(lookup.findStatic(MultiArrayType.class, "_1155523900", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MultiArrayType.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The wrapped message names the class, site name and type, so the failing site can be
         // traced.
         throw new RuntimeException("javassist/bytecode/analysis/MultiArrayType:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts and caches the string at the given index, deriving the DES key from the given long.
   private static String _1155523900(int index, long key) {
      try {
         // The caller's key is folded with two constants, and the 64-bit result supplies all eight
         // DES key bytes.
         long derived = key ^ 0x63L ^ 0x30b5d85bd0fbf08bL;
         // Decrypts only on first use of an index. Concurrent first calls may each decrypt, and
         // the last write wins.
         if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/bytecode/analysis/MultiArrayType");
            }

            byte[] keyBytes = new byte[8];
            // Bytes are taken from the most significant down: for 0x0102030405060708 the array
            // becomes 1, 2, ... 8.
            keyBytes[0] = (byte)((int)(derived >>> 56));

            for(int i = 1; i < 8; ++i) {
               // Shifting left by 8*i drops the higher bytes and >>> 56 keeps the next one, with
               // no sign extension.
               keyBytes[i] = (byte)((int)(derived << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The text is Base64-decoded before decryption and
            // becomes a String in the platform default charset.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
         }

         return decodedStrings[index];
      } catch (Throwable thrown) {
         // Rethrows unchanged, checked exceptions included, instead of wrapping them.
         throw rethrow(thrown);
      }
   }

   /**
    * Fills encodedStrings, so it must run after the static block allocates the arrays.
    */
   private static void initStrings() {
      try {
         KEY = -6412853917278091407L;
         long derived = KEY ^ 0x30b5d85bd0fbf08bL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derived >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derived << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         // With count 1 the loop runs once, so only case 0 assigns slot 0.
         for(int i = 0; i < count; ++i) {
            switch (i) {
               case 0:
                  encodedStrings[0] = "MhcX6MA0vcrRjoVAuQaxBQ==";
                  break;
               case 1:
                  encodedStrings[0] = "MhcX6MA0vcpFgUe+jpZvx1kV+Q91Y92D";
                  break;
               case 2:
                  encodedStrings[0] = "mubX4TgelO4vP6Db50AWzJbp1mL0IwFG";
                  break;
               case 4:
                  encodedStrings[0] = "k3HElIa9Lu1K/iAfgSLUhZosKKZlMsG5";
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Throws its argument as-is. T is erased at run time, so the cast never fails and checked
    * throwables pass without a throws clause. The return type lets callers write throw rethrow(e).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Resolves the string call site once and invokes it.
   private static String stringSite(int index, long key) {
      // Slot 0 caches the linked call site, or the linkage error, which is then rethrown on each
      // call.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1018808957", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the (int, long)String shape exactly, hence the String cast and the
         // primitive arguments.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the bootstrap handle or the error from finding it. Reflective failures are
    * first converted into LinkageError subclasses.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MultiArrayType.class, "_1983370613", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Bootstrap signature: lookup, name and type, returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Caches resolved handles and call sites, or the error their resolution raised.
   private static final class Linkage {
      /**
       * Slot 0 holds the string call site and slot 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry, so racing callers all use the same value or
         // error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every call rather than retried.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The arguments are lookup, name and type, so arguments[2] is the type the target must
            // have.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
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
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned directly.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
         // Starts from IncompatibleClassChangeError and replaces it with the more specific error
         // for access, method or field failures.
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // Chains the original cause when present, else the reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same pass-through throw as rethrow, used for failures raised by the call-site invocation.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   static {
      // Plain constants come first; they are read by the methods above.
      ONE = 1;
      DIM_STEP = 1;
      SIZE = 1;
      IS_ARRAY = true;
      SITE_INDEX = 0;
      SITE_KEY = Long.reverse(5252134032819290341L);
      IS_REFERENCE = true;
      OBJECT_ASSIGNABLE = true;
      CLONEABLE_ASSIGNABLE = true;
      SERIALIZABLE_ASSIGNABLE = true;
      NON_ARRAY_ASSIGNABLE = false;
      HIGHER_DIMS_ASSIGNABLE = false;
      OBJECT_ROOT_ASSIGNABLE = true;
      CLONEABLE_ROOT_ASSIGNABLE = true;
      SERIALIZABLE_ROOT_ASSIGNABLE = true;
      OTHER_ROOT_ASSIGNABLE = false;
      NOT_MULTI_EQUAL = false;
      MULTI_EQUAL = true;
      MULTI_NOT_EQUAL = false;
      // Both arrays must exist before initStrings writes slot 0 and before any string lookup.
      decodedStrings = new String[1];
      encodedStrings = new String[1];
      initStrings();
   }
}
