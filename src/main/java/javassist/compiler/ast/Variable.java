/*
 * Represents a variable reference node: a Symbol paired with the Declarator that introduced it,
 * which passes itself to a Visitor through accept. Its toString joins the identifier and the
 * declarator's type with one separator string. That separator is kept Base64-encoded and
 * DES-encrypted in a one-slot table that the static initializer fills. It is reached through a
 * MutableCallSite, linked on first use, whose target is decryptString, and decryptString decrypts
 * the slot once and caches it.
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

public class Variable extends Symbol {
   private static final long serialVersionUID = 1L;
   /**
    * The declaration this variable refers to. toString reads its type, so toString throws
    * NullPointerException when it is null.
    */
   protected Declarator declarator;
   private static String[] decryptedCache;
   private static String[] encryptedStrings;
   private static long keyBits;
   /**
    * Shift distances wrap modulo 32 and 0 shifted either way stays 0, so the separator uses slot
    * 0.
    */
   private static int index = 0 >>> 115 | 0 << -115;
   private static long keyA = Long.reverse(8062266626246774401L);
   private static long keyB = Long.reverse(-720575940379279360L);
   /**
    * Reversing Integer.MIN_VALUE moves its one set bit to the lowest position, giving 1, so each
    * table holds a single entry.
    */
   private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
   private static int encryptedSize = Integer.reverse(Integer.MIN_VALUE);

   public Variable(String sym, Declarator d) {
      super(sym);
      this.declarator = d;
   }

   public Declarator getDeclarator() {
      return this.declarator;
   }

   @Override
   public String toString() {
      // keyA ^ keyB forms the seed that decryptString combines with its own constants to rebuild
      // the DES key.
      return this.identifier + separatorSite(index, keyA ^ keyB) + this.declarator.getType();
   }

   @Override
   public void accept(Visitor v) throws CompileError {
      v.atVariable(this);
   }

   static {
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedSize];
      // initEncryptedStrings writes into encryptedStrings, so both arrays are allocated first.
      initEncryptedStrings();
   }

   // Bootstrap that binds a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The decryptString handle is adapted to the requested type with asType, and Linkage.site
         // rejects any target whose type differs.
         return new MutableCallSite(
            lookup.findStatic(
                  Variable.class,
                  "decryptString",
                  MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Variable.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException("javassist/compiler/ast/Variable:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches the result.
   private static String decryptString(int index, long seed) {
      try {
         // The seed is XORed with two fixed constants, and initEncryptedStrings applies the same
         // last constant to its own key.
         long key = seed ^ 0x6fL ^ 0xa438f23b651b1801L;
         // Only an empty slot is decrypted. Any index other than 0 falls outside the one-slot
         // cache and throws.
         if (decryptedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretkeyfactory = null;

            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               secretkeyfactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/compiler/ast/Variable");
            }

            byte[] keyBytes = new byte[8];
            // Bytes are taken big-endian, with byte i holding bits 63-8i down to 56-8i, so a key
            // of 0x0102030405060708 gives the bytes 01, 02, up to 08.
            keyBytes[0] = (byte)(key >>> 56);

            for (int i = 1; i < Math.min(8, 8); i++) {
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            SecretKey secretKey = secretkeyfactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV matches the DES block size that
            // CBC needs.
            cipher.init(2, secretKey, iv);
            // The decrypted bytes become a String in the platform default charset and stay cached
            // for later calls.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
         }

         return decryptedCache[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void initEncryptedStrings() {
      try {
         long key = -9119587313725782026L;
         keyBits = key;
         key ^= 0xa438f23b651b1801L;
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
         // With count at 1, only step 0 runs, and it writes slot 0.
         int count = 1;

         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = "KqDryC44IKw=";
                  break;
               case 1:
                  encryptedStrings[0] = "kz6SKPjuJjg=";
                  break;
               case 2:
                  encryptedStrings[0] = "FbX2tcIbOxHnUyUrJ/E2qA==";
                  break;
               case 4:
                  encryptedStrings[0] = "C9yEtSSMCDDXIDiyWASnUQ==";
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
    * The erased cast to T rethrows the original throwable, checked or not, without wrapping it.
    * The return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String separatorSite(int index, long key) {
      // Cell 0 caches the linked call site. A failure to link is cached too, so later calls
      // rethrow the same LinkageError instead of linking again.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "120735969", decryptType()),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static type, (int, long) returning String, to equal the
         // target type that Linkage.site verified.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle. Linkage.failure turns reflective lookup failures into
      // LinkageErrors before they are stored.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               1, MethodHandles.lookup().findStatic(Variable.class, "bootstrap", bootstrapType()), null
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

   // Lazily linked call sites and method handles, kept per cell once resolved.
   private static final class Linkage {
      /**
       * Cell 0 holds the separator call site and cell 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only an empty cell is filled, so after a race every caller returns the first Linkage
         // stored.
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
            // The bootstrap result must be a CallSite whose target type equals args[2], the
            // MethodType given as the third argument.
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
            // Errors pass through unchanged, and any other throwable is wrapped in
            // BootstrapMethodError.
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // The bootstrap needs at least two parameters with a Lookup first. Its result goes
            // through an identity handle for the class in args[2], which converts it to that type.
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
         // A LinkageError cause is returned as it is. Otherwise the exception type selects
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         // IncompatibleClassChangeError, with the cause or the exception itself attached.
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

      /**
       * This is the same unchecked rethrow as rethrow, so invocation failures reach callers of
       * separatorSite unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
