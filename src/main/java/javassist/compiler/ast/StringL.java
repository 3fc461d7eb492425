/*
 * Represents a string literal node in the compiler's syntax tree: it holds the literal text,
 * passes itself to a Visitor through accept, and builds its toString form from the text with a
 * prefix and a suffix around it. The prefix and suffix are stored Base64-encoded and DES-encrypted
 * in a static table that the static initializer fills. Each one is reached through a
 * MutableCallSite, linked on first use, whose target is decryptString, and decryptString caches
 * every slot it decrypts.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringL extends ASTree {
   private static final long serialVersionUID = 1L;
   /**
    * The literal's text exactly as given to the constructor; get returns it, and toString places
    * it between the prefix and the suffix.
    */
   protected String text;
   private static String[] decryptedCache;
   private static String[] encryptedStrings;
   private static long keyBits;
   /**
    * Shift distances are taken modulo 32, and 0 shifted either way stays 0, so the prefix uses
    * slot 0.
    */
   private static int prefixIndex = (0 >>> 7 | 0 << -7) & ~0;
   private static long prefixKey = Long.reverse(-6953381344571081416L);
   /**
    * Reversing Integer.MIN_VALUE moves its single set bit to the lowest position, giving 1, the
    * suffix's slot.
    */
   private static int suffixIndex = Integer.reverse(Integer.MIN_VALUE);
   private static long suffixKeyA = Long.reverse(-1188773821536846536L);
   private static long suffixKeyB = Long.reverse(8070450532247928832L);
   /**
    * The shift distances wrap modulo 32, so 128 >>> 38 is 128 >>> 6 = 2 and 128 << -38 is 128 <<
    * 26, which overflows to 0; the cache therefore has 2 slots.
    */
   private static int cacheSize = 128 >>> 38 | 128 << -38;
   /**
    * ~10 + 1 is -10, a left shift by 22 that overflows to 0, while 2048 >>> 10 is 2, so the
    * encrypted table also has 2 entries.
    */
   private static int encryptedSize = (2048 >>> 10 | 2048 << ~10 + 1) & ~0;

   public StringL(String t) {
      this.text = t;
   }

   public String get() {
      return this.text;
   }

   @Override
   public String toString() {
      // The suffix seed is the XOR of two fields. Each call site decrypts its slot on first use
      // and returns the cached string after that.
      return prefixSite(prefixIndex, prefixKey) + this.text + suffixSite(suffixIndex, suffixKeyA ^ suffixKeyB);
   }

   @Override
   public void accept(Visitor v) throws CompileError {
      v.atStringL(this);
   }

   static {
      // Both arrays must exist before initStrings writes the encrypted table and before any
      // toString call reaches decryptString.
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedSize];
      initStrings();
   }

   // Bootstrap that binds a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The decryptString handle is adapted to the requested type with asType, and Linkage.site
         // then checks that the target type matches it exactly.
         return new MutableCallSite(
            lookup.findStatic(StringL.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", StringL.class.getClassLoader()))
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException("javassist/compiler/ast/StringL:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches the result.
   private static String decryptString(int index, long seed) {
      try {
         // The caller's seed is XORed with two fixed constants, and initStrings applies the same
         // last constant to its own key.
         long key = seed ^ 0xeL ^ 0xeef1c99d3486ad6cL;
         // Only an empty slot is decrypted, so the cipher work runs once per index. An index of 2
         // or more falls outside the cache and throws.
         if (decryptedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretkeyfactory = null;

            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               secretkeyfactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/compiler/ast/StringL");
            }

            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: for i >= 1 the left shift by 8*i drops the higher
            // bytes before >>> 56 keeps the next one, so 0x0102030405060708 gives the bytes 01
            // through 08.
            keyBytes[0] = (byte)(key >>> 56);

            for (int i = 1; i < Math.min(8, 8); i++) {
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            SecretKey secretKey = secretkeyfactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV matches the DES block size that
            // CBC needs.
            cipher.init(2, secretKey, iv);
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
         }

         return decryptedCache[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void initStrings() {
      try {
         long key = 2070741719980507639L;
         keyBits = key;
         key ^= 0xeef1c99d3486ad6cL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory secretkeyfactory = SecretKeyFactory.getInstance("DES");

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < Math.min(8, 8); i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         SecretKey secretKey = secretkeyfactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // With count at 1, only step 0 runs, and it fills slots 0 and 1.
         int count = 1;

         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = "XAC52+pI9TU=";
                  encryptedStrings[1] = "XAC52+pI9TU=";
                  break;
               case 1:
                  encryptedStrings[0] = "sir3Mhr7hIU=";
                  encryptedStrings[1] = "8hAXDivfNiw=";
                  break;
               case 2:
                  encryptedStrings[0] = "621CACMxW2g=";
                  break;
               case 4:
                  encryptedStrings[0] = "hJD87K/PPdNkbJQJS7NUpA==";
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
    * The cast to T is erased, so the original throwable, checked or not, is thrown unwrapped. The
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String prefixSite(int index, long key) {
      // Cell 0 holds the prefix call site. A failure to link is stored as well, so every later
      // call rethrows the same LinkageError.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1624866761", decryptType()),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static type (int, long) returning String to equal the target type
         // that Linkage.site has verified.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle that both sites share. Linkage.failure converts
      // reflective lookup failures to LinkageError before they are stored.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               1, MethodHandles.lookup().findStatic(StringL.class, "bootstrap", bootstrapType()), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String suffixSite(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-595165602", decryptType()),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   // Lazily linked call sites and method handles, kept per cell once resolved.
   private static final class Linkage {
      /**
       * Cell 0 holds the prefix site, cell 1 the bootstrap handle and cell 2 the suffix site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet fills only an empty cell, so after a race every caller gets back the
         // first Linkage stored.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            // args[2] is the MethodType passed to bootstrap, so the result must be a CallSite
            // whose target has exactly that type.
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first. Its result
            // passes through an identity handle for the class in args[2], which converts it to
            // that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the
         // matching Error, falling back to IncompatibleClassChangeError, with the cause or the
         // exception itself attached.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               failure = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               failure = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               failure = new NoSuchFieldError(error.getMessage());
            }

            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
