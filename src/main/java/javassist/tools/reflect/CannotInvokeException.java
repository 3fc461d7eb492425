/*
 * Builds a runtime exception that reports why a reflective call failed and keeps the underlying
 * throwable for getReason. Each constructor that takes a cause starts its message with a text
 * fetched through site0, site1 or site2. Each of those links a call site on first use; its
 * bootstrap, _1386447923, binds the site to _157363101, which DES-decrypts one Base64 entry of
 * encryptedStrings and caches the plain text in decryptedStrings. The static initializer must fill
 * both arrays before any lookup. Linkage keeps the call sites and the shared bootstrap handle in
 * four slots, so each is reused once stored and a stored linking failure is rethrown on every
 * later use.
 */
package javassist.tools.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CannotInvokeException extends RuntimeException {
   private static final long serialVersionUID = 1L;
   /**
    * Returned by getReason; stays null when the String constructor is used.
    */
   private Throwable err = null;
   /**
    * A null entry means that slot has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private static long seed;
   /**
    * intA & intB is 0 & -1, which is 0, so the InvocationTargetException message reads slot 0.
    */
   private static int intA = Integer.reverse(0);
   private static int intB = Integer.reverse(-1);
   private static long longA = Long.reverse(-1304985005895720983L);
   /**
    * Reversing only the sign bit gives 1, the slot used by the IllegalAccessException message.
    */
   private static int intC = Integer.reverse(-2147483648);
   private static long longB = Long.reverse(-1737330570123288599L);
   private static long longC = Long.reverse(720575940379279360L);
   /**
    * A shift count of -107 acts as 21 and 107 acts as 11, so 4096 << 21 overflows to 0 and 4096
    * >>> 11 is 2; intD is 2, the third slot.
    */
   private static int intD = 4096 << -107 | 4096 >>> 107;
   private static long longD = Long.reverse(-1737330570123288599L);
   private static long longE = Long.reverse(720575940379279360L);


   public Throwable getReason() {
      return this.err;
   }

   public CannotInvokeException(String s) {
      super(s);
   }

   public CannotInvokeException(InvocationTargetException e) {
      // The target exception, not the wrapper, is both appended and kept, so getReason gives what
      // the invoked method itself threw.
      super(site0(intA & intB, longA) + e.getTargetException().toString());
      this.err = e.getTargetException();
   }

   public CannotInvokeException(IllegalAccessException e) {
      super(site1(intC, longB ^ longC) + e.toString());
      this.err = e;
   }

   public CannotInvokeException(ClassNotFoundException e) {
      super(site2(intD, longD ^ longE) + e.toString());
      this.err = e;
   }

   // Bootstrap for the string call sites; looked up reflectively by its name.
   private static Object _1386447923(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Adapts the (int, long) to String decryptor to the requested type and wraps it in a
         // MutableCallSite; the name argument is used only in the error message.
         return new MutableCallSite(lookup.findStatic(CannotInvokeException.class, "_157363101", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CannotInvokeException.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/tools/reflect/CannotInvokeException:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index with a DES key derived from l and caches it.
   private static String _157363101(int i, long l) {
      try {
         // XORs the caller's long with two fixed constants to get the 64-bit DES key material.
         long key = 0xa530bfa8fefefa3bL ^ l ^ 0x50L;
         // Each slot is decrypted at most once per successful store; two first calls racing may
         // both decrypt before either stores.
         if(decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/tools/reflect/CannotInvokeException");
            }

            byte[] keyBytes = new byte[8];
            // Splits the key most significant byte first: shifting left by 8 * i and then right by
            // 56 isolates byte i.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i1 = 1; i1 < 8; ++i1) {
               keyBytes[i1] = (byte)((int)(key << i1 * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // doFinal strips the PKCS5 padding, and the bytes become a String in the platform
            // default charset.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
         }

         return decryptedStrings[i];
      } catch (Throwable t) {
         // Any failure, such as bad padding or an index outside the arrays, leaves unchecked
         // through rethrow without wrapping.
         throw rethrow(t);
      }
   }

   static {
      // Both sizes must cover the highest slot the constructors ask for, which is 2.
      decryptedStrings = new String[3];
      encryptedStrings = new String[3];
      initStrings();
   }

   private static void initStrings() {
      try {
         seed = -7495121758559418393L;
         // The key bytes and cipher are set up the same way as in _157363101.
         long key = seed ^ 0xa530bfa8fefefa3bL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i1 = 1; i1 < 8; ++i1) {
            keyBytes[i1] = (byte)((int)(key << i1 * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));


         for(int i1 = 0; i1 < 1; ++i1) {
            switch(i1) {
            default:
               break;
            case 0:
               // These are the ciphertexts _157363101 reads by index.
               encryptedStrings[0] = "Sc5+WkH7dYE=";
               encryptedStrings[1] = "Sc5+WkH7dYE=";
               encryptedStrings[2] = "Sc5+WkH7dYE=";
               break;
            case 1:
               encryptedStrings[0] = "SvZYlsJ5cJU=";
               encryptedStrings[1] = "5zUGuRu4rPw=";
               encryptedStrings[2] = "nEGAsy9McnQ=";
               break;
            case 2:
               encryptedStrings[0] = "sQhz5dA3l/dj2NJ7Dfk7hQ==";
               break;
            case 4:
               encryptedStrings[0] = "dXcm2vHwyjbJ4t6vKBXUeg==";
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Throws any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown unchanged; callers write
      // throw rethrow(t) so the compiler sees the path end, and checked exceptions escape
      // undeclared.
      throw (T) thrown;
   }

   private static String site0(int intA, long longA) {
      // Slot 0 holds this site; on a miss it is linked and stored through keep, and a LinkageError
      // is stored in its place so every later call throws it again.
      Linkage l = CannotInvokeException.Linkage.cells.get(0);
      if(l == null) {
         try {
            l = CannotInvokeException.Linkage.keep(0, CannotInvokeException.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2052056738", siteType()), null);
         } catch (LinkageError error) {
            l = CannotInvokeException.Linkage.keep(0, null, error);
         }
      }

      String result;
      try {
         // invokeExact needs the static shape (int, long) to String to match siteType exactly,
         // which the cast and argument types give.
         result = (String)((CallSite)l.get()).getTarget().invokeExact(intA, longA);
         return result;
      } catch (Throwable thrown) {
         // Rethrows whatever the target or a stored linking error threw, unchanged.
         throw CannotInvokeException.Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle shared by all three sites; a reflective failure is
      // turned into a LinkageError by failure before being stored.
      Linkage l = CannotInvokeException.Linkage.cells.get(1);
      if(l == null) {
         try {
            l = CannotInvokeException.Linkage.keep(1, MethodHandles.lookup().findStatic(CannotInvokeException.class, "_1386447923", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            l = CannotInvokeException.Linkage.keep(1, null, CannotInvokeException.Linkage.failure(error));
         } catch (LinkageError error) {
            l = CannotInvokeException.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)l.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String site1(int intA, long longA) {
      // Same linking steps as site0, using slot 2.
      Linkage l = CannotInvokeException.Linkage.cells.get(2);
      if(l == null) {
         try {
            l = CannotInvokeException.Linkage.keep(2, CannotInvokeException.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-426053623", siteType()), null);
         } catch (LinkageError error) {
            l = CannotInvokeException.Linkage.keep(2, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)l.get()).getTarget().invokeExact(intA, longA);
         return result;
      } catch (Throwable thrown) {
         throw CannotInvokeException.Linkage.pass(thrown);
      }
   }

   private static String site2(int intA, long longA) {
      // Same linking steps as site0, using slot 3.
      Linkage l = CannotInvokeException.Linkage.cells.get(3);
      if(l == null) {
         try {
            l = CannotInvokeException.Linkage.keep(3, CannotInvokeException.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1166332187", siteType()), null);
         } catch (LinkageError error) {
            l = CannotInvokeException.Linkage.keep(3, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)l.get()).getTarget().invokeExact(intA, longA);
         return result;
      } catch (Throwable thrown) {
         throw CannotInvokeException.Linkage.pass(thrown);
      }
   }

   // Lazily resolved, cached call sites and handles, or the error raised while resolving them.
   private static final class Linkage {

      /**
       * Slots 0, 2 and 3 hold the three call sites and slot 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<CannotInvokeException.Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;


      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CannotInvokeException.Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps whichever Linkage was stored first, so under a race every caller
         // gets the same winner back, even when its own value is dropped.
         cells.compareAndSet(cell, null, new CannotInvokeException.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // A stored failure is thrown again on each access instead of resolving again.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle factory, Object... args) {
         Object made;
         try {
            // args are the lookup, name and type, and the result must be a CallSite whose target
            // type equals args[2].
            made = factory.invokeWithArguments(args);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            // Errors pass through as they are; any other throwable becomes a BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Object constant(MethodHandle factory, Object... args) {
         try {
            // Needs a factory with at least two parameters, the first a Lookup; the result is
            // passed through an identity handle of the class in args[2], which casts it to that
            // type.
            if(factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(factory.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException ex) {
         LinkageError err;
         // A cause that is already a LinkageError is returned unchanged.
         if(ex.getCause() instanceof LinkageError) {
            err = (LinkageError)ex.getCause();
            return err;
         } else {
            // IncompatibleClassChangeError is the default, and each later match replaces it with
            // the Error matching that exception type.
            err = new IncompatibleClassChangeError(ex.getMessage());
            if(ex instanceof IllegalAccessException) {
               err = new IllegalAccessError(ex.getMessage());
            }

            if(ex instanceof NoSuchMethodException) {
               err = new NoSuchMethodError(ex.getMessage());
            }

            if(ex instanceof NoSuchFieldException) {
               err = new NoSuchFieldError(ex.getMessage());
            }

            // Uses the exception's own cause when it has one, else the exception itself.
            err.initCause(ex.getCause() == null?ex:ex.getCause());
            return err;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         // Works like rethrow: the erased cast throws t unchanged and unchecked.
         throw (T) t;
      }
   }
}
