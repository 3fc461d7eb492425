/*
 * Reads and edits a class-file table of nested-class records kept as a raw byte array: a 16-bit
 * entry count plus fixed-size entries, each holding four 16-bit fields (inner class index, outer
 * class index, inner name index, access flags). The accessors compute each field's byte position
 * from the entry number, and the string getters resolve non-zero indexes through the owning
 * constant pool. append and remove rebuild the array one entry larger or smaller and rewrite the
 * count, while copy moves every non-zero index into another constant pool. The attribute name
 * given to the superclass comes from resolveA or resolveB, which link a cached call site whose
 * target decrypts a stored string. The static initializer must fill the string tables before
 * either of them runs.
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

public class InnerClassesAttribute extends AttributeInfo {
   public static final String tag = "InnerClasses";
   /**
    * Lazily filled cache, index-parallel to encryptedStrings, so a slot is decrypted at most once
    * per successful lookup.
    */
   private static String[] decryptedCache;
   private static String[] encryptedStrings;
   /**
    * Set by initStrings and XORed with a fixed constant to form that method's key.
    */
   private static long cipherKey;
   /**
    * These values are computed at class load from shift and bit-reverse expressions, and each is
    * read once below as the offset, stride, count delta or seed its name gives. Editing one
    * changes the byte layout that the matching accessor reads or writes.
    */
   private static int zeroIndex = 0 >>> 60 | 0 << ~60 + 1;
   private static long seedHigh = Long.reverse(-9124806581429043584L);
   private static long seedLow = Long.reverse(-4323455642275676160L);
   private static int maskHigh = Integer.reverse(-2147483648);
   private static int maskLow = Integer.reverse(-1);
   private static long seed1 = Long.reverse(4998481850004831872L);
   private static int emptyAttrLength = Integer.reverse(1073741824);
   private static int countIndex = Integer.reverse(0);
   private static int zeroValue = Integer.reverse(0);
   private static int countOffset = (0 >>> 184 | 0 << -184) & ~0;
   private static int entryStride = 65536 >>> 45 | 65536 << -45;
   private static int innerClassOffset = Integer.reverse(1073741824);
   private static int setInnerStride = Integer.reverse(268435456);
   private static int setInnerOffset = 67108864 >>> 121 | 67108864 << -121;
   private static int outerStride = 16 >>> 193 | 16 << -193;
   private static int outerOffset = Integer.reverse(536870912);
   private static int setOuterStride = 4096 >>> 169 | 4096 << ~169 + 1;
   private static int setOuterOffset = Integer.reverse(536870912);
   private static int innerNameStride = Integer.reverse(268435456);
   private static int innerNameOffset = -1073741824 >>> 61 | -1073741824 << ~61 + 1;
   private static int setInnerNameStride = 16777216 >>> 117 | 16777216 << -117;
   private static int setInnerNameOffset = Integer.reverse(1610612736);
   private static int accessStride = Integer.reverse(268435456);
   private static int accessOffset = 16384 >>> 11 | 16384 << ~11 + 1;
   private static int setAccessStride = Integer.reverse(268435456);
   private static int setAccessOffset = 8 >>> 96 | 8 << -96;
   private static int findStart = (0 >>> 44 | 0 << -44) & ~0;
   private static int notFound = Integer.reverse(-1);
   private static int appendExtra = 131072 >>> 46 | 131072 << -46;
   private static int copyStart = (512 >>> 168 | 512 << ~168 + 1) & ~0;
   private static int zeroOffset = Integer.reverse(0);
   private static int countIncrement = Integer.reverse(-2147483648);
   private static int countWriteOffset = 0 >>> 105 | 0 << -105;
   private static int outerPos = Integer.reverse(1073741824);
   private static int namePos = (131072 >>> 79 | 131072 << -79) & ~0;
   private static int flagsPos = Integer.reverse(1610612736);
   private static int minLength = Integer.reverse(1342177280);
   private static int zeroResult = Integer.reverse(0);
   private static int countReadOffset = 0 >>> 142 | 0 << ~142 + 1;
   private static int nthBase = 4194304 >>> 245 | 4194304 << -245;
   private static int nthStride = 16777216 >>> 85 | 16777216 << ~85 + 1;
   private static int removeShrink = Integer.reverse(268435456);
   private static int countDecrement = Integer.reverse(-2147483648);
   private static int countWriteOffset2 = Integer.reverse(0);
   private static int readStart = Integer.reverse(1073741824);
   private static int writeStart = 64 >>> 133 | 64 << -133;
   private static int removeCountDelta = 536870912 >>> 61 | 536870912 << ~61 + 1;
   private static int copyCountOffset = 0 >>> 11 | 0 << ~11 + 1;
   private static int copyCountWrite = (0 >>> 153 | 0 << ~153 + 1) & ~0;
   private static int copyStart4 = 262144 >>> 209 | 262144 << -209;
   private static int copyLoopStart = Integer.reverse(0);
   private static int outerClassDelta = 128 >>> 230 | 128 << ~230 + 1;
   private static int innerNameDelta = (64 >>> 164 | 64 << -164) & ~0;
   private static int innerAccessDelta = 100663296 >>> 216 | 100663296 << -216;
   private static int outerWriteDelta = (64 >>> 5 | 64 << ~5 + 1) & ~0;
   private static int innerNameWriteDelta = Integer.reverse(536870912);
   private static int innerAccessWriteDelta = 6 >>> 32 | 6 << ~32 + 1;
   private static int decryptedCount = Integer.reverse(1073741824);
   private static int encryptedCount = (1073741824 >>> 157 | 1073741824 << ~157 + 1) & ~0;

   static {
      // Both arrays must exist before initStrings runs, because it stores into encryptedStrings
      // without allocating it.
      decryptedCache = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   /**
    * Builds an attribute from a class-file stream; the superclass consumes the name index n and
    * the body bytes.
    */
   InnerClassesAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
      super(cp, n, in);
   }

   /**
    * copy calls this with a destination array that it fills after construction.
    */
   private InnerClassesAttribute(ConstPool cp, byte[] info) {
      super(cp, resolveA(zeroIndex, seedHigh ^ seedLow), info);
   }

   public InnerClassesAttribute(ConstPool cp) {
      // A fresh attribute gets a body of emptyAttrLength bytes, and the next line stores zeroValue
      // as its entry count.
      super(cp, resolveB(maskHigh & maskLow, seed1), new byte[emptyAttrLength]);
      ByteArray.write16bit(countIndex, this.get(), zeroValue);
   }

   public int tableLength() {
      // This is the number of entries, not bytes. Every loop over entries is bounded by it.
      return ByteArray.readU16bit(this.get(), countOffset);
   }

   public int innerClassIndex(int nth) {
      // The position is nth times the stride plus the field offset. nth is not checked against
      // tableLength here, and the same holds for the other accessors.
      return ByteArray.readU16bit(this.get(), nth * entryStride + innerClassOffset);
   }

   public String innerClass(int nth) {
      int i = this.innerClassIndex(nth);
      // A zero index yields null instead of a lookup, since constant-pool index zero never names
      // an entry.
      return i == 0 ? null : this.constPool.getClassInfo(i);
   }

   /**
    * Each getter and setter pair uses its own stride and offset fields, so both pairs must stay
    * equal for a setter to write where its getter reads.
    */
   public void setInnerClassIndex(int nth, int index) {
      ByteArray.write16bit(index, this.get(), nth * setInnerStride + setInnerOffset);
   }

   public int outerClassIndex(int nth) {
      return ByteArray.readU16bit(this.get(), nth * outerStride + outerOffset);
   }

   public String outerClass(int nth) {
      int i = this.outerClassIndex(nth);
      return i == 0 ? null : this.constPool.getClassInfo(i);
   }

   public void setOuterClassIndex(int nth, int index) {
      ByteArray.write16bit(index, this.get(), nth * setOuterStride + setOuterOffset);
   }

   public int innerNameIndex(int nth) {
      return ByteArray.readU16bit(this.get(), nth * innerNameStride + innerNameOffset);
   }

   public String innerName(int nth) {
      int i = this.innerNameIndex(nth);
      // Unlike the class fields, the name resolves to a UTF-8 constant, not a class entry.
      return i == 0 ? null : this.constPool.getUtf8Info(i);
   }

   public void setInnerNameIndex(int nth, int index) {
      ByteArray.write16bit(index, this.get(), nth * setInnerNameStride + setInnerNameOffset);
   }

   public int accessFlags(int nth) {
      return ByteArray.readU16bit(this.get(), nth * accessStride + accessOffset);
   }

   public void setAccessFlags(int nth, int flags) {
      ByteArray.write16bit(flags, this.get(), nth * setAccessStride + setAccessOffset);
   }

   /**
    * A linear scan returns the first matching entry, so duplicates after it are never found.
    * Entries whose inner class index is zero give null and never match, and a null name throws
    * NullPointerException on the first comparison.
    */
   public int find(String name) {
      int n = this.tableLength();

      for(int i = findStart; i < n; ++i) {
         if (name.equals(this.innerClass(i))) {
            return i;
         }
      }

      return notFound;
   }

   /**
    * Converts the three names to constant-pool indexes, then delegates to the index-based append.
    */
   public void append(String inner, String outer, String name, int flags) {
      int i = this.constPool.addClassInfo(inner);
      int o = this.constPool.addClassInfo(outer);
      int n = this.constPool.addUtf8Info(name);
      this.append(i, o, n, flags);
   }

   /**
    * Allocates an array appendExtra bytes longer, copies the old bytes, increments the count and
    * writes the new entry's four fields starting at the old length. So the record for an array of
    * length len begins at offset len.
    */
   public void append(int inner, int outer, int name, int flags) {
      byte[] data = this.get();
      int len = data.length;
      byte[] newData = new byte[len + appendExtra];

      for(int i = copyStart; i < len; ++i) {
         newData[i] = data[i];
      }

      // The count is read from the old array and written into the new one, because the copy loop
      // may start past the count bytes.
      int n = ByteArray.readU16bit(data, zeroOffset);
      ByteArray.write16bit(n + countIncrement, newData, countWriteOffset);
      ByteArray.write16bit(inner, newData, len);
      ByteArray.write16bit(outer, newData, len + outerPos);
      ByteArray.write16bit(name, newData, len + namePos);
      ByteArray.write16bit(flags, newData, len + flagsPos);
      this.set(newData);
   }

   /**
    * Returns the new entry count. If the body is shorter than minLength it returns zeroResult, and
    * if nth is not below the current count it returns that count with nothing changed.
    */
   public int remove(int nth) {
      byte[] data = this.get();
      int len = data.length;
      if (len < minLength) {
         return zeroResult;
      } else {
         int n = ByteArray.readU16bit(data, countReadOffset);
         // nthPos is the byte where entry nth begins; the copy loop drops the bytes starting
         // there.
         int nthPos = nthBase + nth * nthStride;
         if (n <= nth) {
            return n;
         } else {
            byte[] newData = new byte[len - removeShrink];
            // The decremented count goes straight into the new array, and the loop below starts
            // after the count bytes.
            ByteArray.write16bit(n - countDecrement, newData, countWriteOffset2);
            int i = readStart;
            int j = writeStart;

            // copy every entry except the removed one
            while(i < len) {
               // Example: with three entries and nth = 1, i copies entry 0, then jumps 8 bytes
               // past entry 1 at nthPos. From then on j trails i by 8, so entry 2 lands where
               // entry 1 was.
               if (i == nthPos) {
                  i += 8;
               } else {
                  newData[j++] = data[i++];
               }
            }

            this.set(newData);
            return n - removeCountDelta;
         }
      }
   }

   /**
    * Builds a same-length copy for another constant pool. The count and the access flags are
    * copied as they are. Each non-zero index goes through cp.copy with the classnames map, so
    * renamed classes are applied, and zero stays zero.
    */
   public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
      byte[] src = this.get();
      // The length never changes, because every remapped index is still written as 16 bits.
      byte[] dest = new byte[src.length];
      ConstPool cp = this.getConstPool();
      InnerClassesAttribute attr = new InnerClassesAttribute(newCp, dest);
      int n = ByteArray.readU16bit(src, copyCountOffset);
      ByteArray.write16bit(n, dest, copyCountWrite);
      int j = copyStart4;
      int i = copyLoopStart;

      while(i < n) {
         int innerClass = ByteArray.readU16bit(src, j);
         int outerClass = ByteArray.readU16bit(src, j + outerClassDelta);
         int innerName = ByteArray.readU16bit(src, j + innerNameDelta);
         int innerAccess = ByteArray.readU16bit(src, j + innerAccessDelta);
         if (innerClass != 0) {
            innerClass = cp.copy(innerClass, newCp, classnames);
         }

         ByteArray.write16bit(innerClass, dest, j);
         if (outerClass != 0) {
            outerClass = cp.copy(outerClass, newCp, classnames);
         }

         ByteArray.write16bit(outerClass, dest, j + outerWriteDelta);
         if (innerName != 0) {
            innerName = cp.copy(innerName, newCp, classnames);
         }

         ByteArray.write16bit(innerName, dest, j + innerNameWriteDelta);
         ByteArray.write16bit(innerAccess, dest, j + innerAccessWriteDelta);
         // Moves to the next record; 8 bytes is the four 16-bit fields read above.
         j += 8;
         ++i;
      }

      return attr;
   }

   /**
    * Returns a MutableCallSite whose target is decrypt adapted to the requested type. s appears
    * only in the failure message, together with the type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(InnerClassesAttribute.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", InnerClassesAttribute.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/bytecode/InnerClassesAttribute:" + s + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index and caches the result.
   private static String decrypt(int i, long l) {
      try {
         // The key comes from l and two fixed constants. The cache is keyed by index alone, so a
         // later call with the same index but a different l returns the first result.
         long key = l ^ 0x23L ^ 0x8e379711c11950e1L;
         if (decryptedCache[i] == null) {
            // The cipher and key factory are created on every cache miss, and a lookup failure is
            // reported without its cause.
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}));
               keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}));
            } catch (Exception e) {
               throw new RuntimeException("javassist/bytecode/InnerClassesAttribute");
            }

            // Splits the key into 8 bytes, most significant first. For k = 1 the left shift by 8
            // and unsigned shift by 56 leave bits 55 to 48 of the key.
            byte[] bs = new byte[8];
            bs[0] = (byte)((int)(key >>> 56));

            for(int k = 1; k < 8; ++k) {
               bs[k] = (byte)((int)(key << k * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted and turned into a String with the platform
            // default charset.
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
         }

         return decryptedCache[i];
      } catch (Throwable thrown) {
         // rethrow passes any throwable on unchanged, checked or not.
         throw rethrow(thrown);
      }
   }

   private static void initStrings() {
      try {
         cipherKey = 107633075566180993L;
         // The key is built the same way decrypt builds its own, using the same XOR constant.
         long l = cipherKey ^ 0x8e379711c11950e1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}));
         byte[] bs = new byte[8];
         bs[0] = (byte)((int)(l >>> 56));

         for(int i = 1; i < 8; ++i) {
            bs[i] = (byte)((int)(l << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int k = 0; k < count; ++k) {
            switch(k) {
            case 0:
               // Both slots receive their encoded text here; each is decrypted separately into its
               // own cache slot.
               encryptedStrings[0] = "s609Eh3sQA5RJU3oQ1E0zw==";
               encryptedStrings[1] = "s609Eh3sQA5RJU3oQ1E0zw==";
               break;
            case 1:
               encryptedStrings[0] = "s609Eh3sQA5mol/yaetSMA==";
               encryptedStrings[1] = "s609Eh3sQA7kaQNRjCNz3A==";
               break;
            case 2:
               encryptedStrings[0] = "IpWlVwAAzfejxNVtKKhcg7xRPdR49Ulp";
               break;
            default:
               break;
            case 4:
               encryptedStrings[0] = "wQfgLvQ2cWReaT1a9Y/IClfWywrjoTOI";
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on first use: it runs the bootstrap with a name string and the (int, long) to
    * String type, and stores either the call site or the LinkageError. A stored error is rethrown
    * on every later call through get.
    */
   private static String resolveA(int p0, long p1) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "256474600", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires exactly (int, long) arguments and a String result, matching
         // stringType; any other types throw WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap. Reflective failures are stored as the matching
    * LinkageError, so later calls fail the same way.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InnerClassesAttribute.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like resolveA but uses cell 2 and its own name string, so the two call sites are cached
    * separately.
    */
   private static String resolveB(int p0, long p1) {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-117913667", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the error from linking it. The three cells match indexes 0 to
    * 2 used above.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // The compareAndSet succeeds only on an empty cell, so under a race the first stored
         // Linkage wins and every caller reads the same one back.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with a lookup, a name and a type, and accepts the result only if it is
       * a CallSite whose target type equals the requested type in arguments[2]. Errors pass
       * through, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Rejects a bootstrap that takes fewer than two parameters or does not take a Lookup first.
       * The result goes through an identity handle of the class in arguments[2], which casts it to
       * that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise the reflective
       * exception maps to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by kind, with
       * IncompatibleClassChangeError as the default. The original cause, or the exception itself
       * when it has none, is kept as the new error's cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
