/*
 * A class loader that defines classes from a ClassPool, or from resource streams when no pool is
 * set, and falls back to its parent for anything it cannot produce. loadClass tries, in order,
 * already loaded classes, delegation by name prefix or registration, local definition in
 * findClass, then the parent. An optional Translator is told about each class just before the pool
 * builds its bytes. run loads a class and calls a static String[] method on it. Text constants
 * come from lazily linked call sites that DES-decrypt Base64 entries by index, with each linked
 * site and each text cached after first use.
 */
package javassist;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import javassist.bytecode.ClassFile;

public class Loader extends java.lang.ClassLoader {
   /**
    * Exact class names registered through delegateLoadingOf. Only containsKey is read, so the
    * stored loader value is never consulted.
    */
   private java.util.HashMap<String, java.lang.ClassLoader> notDefinedHere;
   /**
    * Name prefixes registered through delegateLoadingOf. They are matched with startsWith in
    * insertion order.
    */
   private java.util.Vector<String> notDefinedPackages;
   /**
    * Pool that supplies class bytes. When it is null, findClass reads class files as resources
    * instead.
    */
   private ClassPool source;
   /**
    * Receives onLoad before each class is built from the pool. It stays null until addTranslator
    * is called.
    */
   private Translator translator;
   /**
    * When it is non-null, classes are defined under this protection domain.
    */
   private java.security.ProtectionDomain domain;
   /**
    * delegationOnPool is 1, so delegation starts out on. Being public, it can be turned off before
    * loading so that prefixed names are defined here as well.
    */
   public boolean doDelegation = (delegationOnPool != 0);

   /**
    * Chains to the pool constructor with a null pool. The implicit super() keeps the default
    * parent, and findClass falls back to resource lookup.
    */
   public Loader() {
      this((ClassPool) null);
   }

   public Loader(ClassPool cp) {
      init(cp);
   }

   /**
    * Unlike the other constructors, this one sets doDelegation from delegationWithParent, which is
    * also 1.
    */
   public Loader(java.lang.ClassLoader parent, ClassPool cp) {
      super(parent);
      doDelegation = (delegationWithParent != 0);
      init(cp);
   }

   /**
    * Every constructor ends here. It resets all per-instance state and registers one delegated
    * name decoded from slot 0, because decodeIndexA & decodeIndexB is 0 & -1, which is 0.
    */
   private void init(ClassPool cp) {
      notDefinedHere = new java.util.HashMap<>();
      notDefinedPackages = new java.util.Vector<>();
      source = cp;
      translator = null;
      domain = null;
      delegateLoadingOf(decodeName0(decodeIndexA & decodeIndexB, decodeKeyA));
   }

   /**
    * A name that ends with the suffix decoded from slot 1 is stored as a package prefix. Any other
    * name is stored for an exact match. A null name throws NullPointerException at endsWith.
    * Registering the same name twice only repeats a list entry or overwrites a map entry.
    */
   public void delegateLoadingOf(String classname) {
      if (classname.endsWith(decodeName1(endsWithIndex,
            suffixKeyA ^ suffixKeyB))) {
         notDefinedPackages.addElement(classname);
      } else {
         notDefinedHere.put(classname, this);
      }
   }

   public void setDomain(java.security.ProtectionDomain d) {
      domain = d;
   }

   public void setClassPool(ClassPool cp) {
      source = cp;
   }

   /**
    * The pool and translator are replaced before start runs. If start throws, this loader still
    * holds the new pool and translator.
    */
   public void addTranslator(ClassPool cp, Translator t)
         throws NotFoundException, CannotCompileException {
      source = cp;
      translator = t;
      t.start(cp);
   }

   /**
    * Runs with a parentless-argument Loader, so there is no pool and classes are read from
    * resources.
    */
   public static void main(String[] args) throws Throwable {
      Loader cl = new Loader();
      cl.run(args);
   }

   /**
    * minArgCount is 1 and argsOffset is 1. For example, {"Foo","a","b"} becomes run("Foo",
    * {"a","b"}). An empty array does nothing and reports nothing.
    */
   public void run(String[] args) throws Throwable {
      if (args.length >= minArgCount) {
         run(args[classNameIndex],
               java.util.Arrays.copyOfRange(args, argsOffset, args.length));
      }
   }

   /**
    * The method is looked up by a name decoded from slot 2, with a single String[] parameter. It
    * is invoked with a null receiver, so it must be static. Only InvocationTargetException is
    * unwrapped, which makes the invoked method's own exception surface. A missing method or an
    * access failure propagates as the reflective exception itself.
    */
   public void run(String classname, String[] args) throws Throwable {
      Class<?> c = loadClass(classname);
      try {
         Class[] paramTypes = new Class[paramCount];
         paramTypes[paramIndex] = String[].class;
         Method method = c.getDeclaredMethod(decodeName2(methodNameIndex,
               methodNameKeyA ^ methodNameKeyB), paramTypes);
         Object[] invokeArgs = new Object[argCount];
         invokeArgs[argIndex] = args;
         method.invoke(null, invokeArgs);
      } catch (java.lang.reflect.InvocationTargetException e) {
         throw e.getTargetException();
      }
   }

   protected Class<?> loadClass(String name, boolean resolve)
         throws ClassFormatError, ClassNotFoundException {
      // Interning gives every caller that loads the same name the same lock object. Concurrent
      // loads of one class therefore serialize, and findLoadedClass sees a completed definition
      // instead of racing to define it twice.
      String internedName = name.intern();
      Class<?> c;
      synchronized (internedName) {
         c = findLoadedClass(internedName);
         if (c == null) {
            c = loadClassByDelegation(internedName);
         }

         // A null result from findClass means the pool or resource had no such class. It is not an
         // error: the parent gets the last try, and it throws ClassNotFoundException if it fails
         // too.
         if (c == null) {
            c = findClass(internedName);
         }

         if (c == null) {
            c = delegateToParent(internedName);
         }

         if (resolve) {
            resolveClass(c);
         }

      }

      return c;
   }

   protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] classfile;
      try {
         if (source != null) {
            // onLoad sits outside the inner try. A NotFoundException it throws therefore reaches
            // the outer catch and becomes ClassNotFoundException instead of a null return.
            if (translator != null) {
               translator.onLoad(source, name);
            }

            try {
               classfile = source.get(name).toBytecode();
            } catch (NotFoundException e) {
               return null;
            }
         } else {
            // The resource path is prefix + name with dots turned into slashes + suffix, with both
            // affixes decoded from slots 3 and 4. For example, a.b.C becomes prefix + "a/b/C" +
            // suffix. It is resolved against the loader of this class, not this loader.
            String jarname = decodeName3(resourcePrefixIndex,
                  resourcePrefixKeyA ^ resourcePrefixKeyB)
                  + name.replace((char) dotCharCode, (char) slashCharCode)
                  + decodeName4(resourceSuffixIndex,
                        resourceSuffixKeyA ^ resourceSuffixKeyB);
            java.io.InputStream in = getClass().getResourceAsStream(jarname);
            if (in == null) {
               return null;
            }
            classfile = ClassPoolTail.readStream(in);
         }
      } catch (Exception e) {
         // Failures other than a missing class, such as compile or I/O errors, are wrapped with a
         // message decoded from slot 5 followed by the class name.
         throw new ClassNotFoundException(decodeName5(errorMessageIndex
               & errorMessageMask, errorMessageKey) + name, e);
      }

      // For a.b.C the last dot is at 3, so pname is "a.b". A class in the unnamed package has no
      // dot, and no package is defined.
      int dot = name.lastIndexOf(packageSeparator);
      if (dot != noIndex) {
         String pname = name.substring(substringStart, dot);
         // definePackage runs only for a new package. IllegalArgumentException from a package
         // defined in the meantime is ignored.
         if (isPackageMissing(pname)) {
            try {
               definePackage(pname, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException e) {
               /* ignore */
            }
         }
      }

      // Both offsets are 0, so the whole byte array is one class file. A second definition of the
      // same name is rejected by the JVM with a LinkageError.
      return domain == null
            ? defineClass(name, classfile, classOffset, classfile.length)
            : defineClass(name, classfile, classOffsetWithDomain,
                  classfile.length, domain);
   }

   /**
    * java9MajorVersion works out to 53. When ClassFile.MAJOR_VERSION is at least that,
    * getDefinedPackage, which exists from Java 9, is used; otherwise getPackage is used. The masks
    * are 1 for absent and 0 for present, so the method returns true exactly when the lookup yields
    * null.
    */
   private boolean isPackageMissing(String name) {
      if (ClassFile.MAJOR_VERSION >= java9MajorVersion) {
         return getDefinedPackage(name) == null ? ((noDefinedPackageMask >> 0)
               & 0x01) != 0 : ((definedPackageMask >> 0) & 0x01) != 0;
      } else {
         return getPackage(name) == null
               ? ((legacyNoPackageMask >> 0) & 0x01) != 0
               : ((legacyPackageMask >> 0) & 0x01) != 0;
      }
   }

   /**
    * This applies only when doDelegation is on. A name matching one of the decoded prefixes or
    * <code>jdk.</code>, or registered through delegateLoadingOf, goes straight to the parent and
    * is not defined here. Null means findClass is tried next.
    */
   protected Class<?> loadClassByDelegation(String name)
         throws ClassNotFoundException {
      Class<?> c = null;
      if (doDelegation) {
         // The six prefixes are decoded from slots 6 through 11. Each is decoded through its own
         // call site on every check.
         if (name.startsWith(decodeName6(prefix6Index & prefix6Mask, prefix6Key))
               || name.startsWith(decodeName7(prefix7Index,
                     prefix7KeyA ^ prefix7KeyB))
               || name.startsWith(decodeName8(prefix8Index, prefix8Key))
               || name.startsWith(decodeName9(prefix9Index, prefix9Key))
               || name.startsWith(decodeName10(prefix10Index, prefix10Key))
               || name.startsWith(decodeName11(prefix11Index,
                     prefix11KeyA ^ prefix11KeyB))
               || name.startsWith("jdk.")
               || notDelegated(name)) {
            c = delegateToParent(name);
         }
      }

      return c;
   }

   /**
    * notDelegatedInMap and notDelegatedInPackages are 1 and notDelegatedDefault is 0. The method
    * therefore returns true for a registered exact name or prefix, which sends the class to the
    * parent, and false for everything else.
    */
   private boolean notDelegated(String name) {
      if (notDefinedHere.containsKey(name)) {
         return notDelegatedInMap != 0;
      }
      for (String pack : notDefinedPackages) {
         if (name.startsWith(pack)) {
            return notDelegatedInPackages != 0;
         }
      }
      return notDelegatedDefault != 0;
   }

   /**
    * A null parent means the bootstrap loader, so lookup goes to findSystemClass. Both paths throw
    * ClassNotFoundException instead of returning null, which makes this the final step in
    * loadClass.
    */
   protected Class<?> delegateToParent(String classname)
         throws ClassNotFoundException {
      java.lang.ClassLoader cl = getParent();
      if (cl != null) {
         return cl.loadClass(classname);
      } else {
         return findSystemClass(classname);
      }
   }

   // Bootstrap method for the string-decoding call sites.
   private static Object _618067935(MethodHandles.Lookup lookup, String name,
         MethodType type) {
      try {
         // The call site targets decryptString adapted to the requested type. The name argument
         // appears only in the error message, and any lookup failure is rethrown as
         // RuntimeException carrying that name and the type.
         return new java.lang.invoke.MutableCallSite(lookup.findStatic(Loader.class, "decryptString", MethodType
               .fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                     Loader.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(
               "javassist/Loader" + ":" + name + ":" + type.toString(),
               e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String decryptString(int index, long key) {
      try {
         // Once a slot is filled, later calls return the cached text whatever key they pass. Only
         // the first key seen for an index matters. Two threads may both decrypt an empty slot,
         // and the last write stands.
         long derivedKey = key ^ 0x6CL ^ 0x7CD9821AF2565854L;
         if (decryptedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory secretKeyFactory;
            try {
               cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
               secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/Loader");
            }
            // The key bytes are the long in big-endian order. For example, 0x0102030405060708
            // gives bytes 01 through 08, because each step shifts byte i to the top and takes the
            // top 8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (derivedKey << (i * 8) >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                  secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                  new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, then decrypted with DES/CBC using a zero IV and PKCS5
            // padding. The plaintext bytes are turned into a String with the platform default
            // charset.
            decryptedStrings[index] = new String(cipher
                  .doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])));
         }
         return decryptedStrings[index];
      } catch (Throwable t) {
         // Any failure, checked exceptions included, is rethrown unchanged without being wrapped.
         throw Linkage.pass(t);
      }
   }

   private static void initEncryptedStrings() {
      try {
         keySeed = 6301107802459514792L;
         long derivedKey = keySeed ^ 0x7CD9821AF2565854L;
         javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
         javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (derivedKey << (i * 8)
                  >>> 56);
         }
         cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
               keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
               new javax.crypto.spec.IvParameterSpec(new byte[8]));
         // The loop runs once with i equal to 0, so the first case fills all twelve slots, indices
         // 0 through 11.
         for (int i = 0; i < 1; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = "PMDdbCJ3OWNnBEctyVAhuZO6SIBByJW4";
                  encryptedStrings[1] = "sNCPVXzq+OQ=";
                  encryptedStrings[2] = "mgLoD9yh12M=";
                  encryptedStrings[3] = "EwZmSKBlWq0=";
                  encryptedStrings[4] = "FfJ9QUfD1ww=";
                  encryptedStrings[5] = "6pMmGjakdxWdL1bguSJtEUepFkKi8VF+baSqiJ5kDvtbNsylLYriSK/HFb/nW8IdPlfYMK58PaY=";
                  encryptedStrings[6] = "Yqu0o4+0sYQ=";
                  encryptedStrings[7] = "IulYaZs9BCs=";
                  encryptedStrings[8] = "l6xwK70VOng=";
                  encryptedStrings[9] = "WUKQdWm1LOF0MuBPCzTnnA==";
                  encryptedStrings[10] = "pByo3kHYWJ6tKY+19Xv8Tg==";
                  encryptedStrings[11] = "cv1VeMjA8mpO2sCKApTOuQ==";
                  break;
               case 1:
                  encryptedStrings[0] = "PMDdbCJ3OWNnBEctyVAhuc6qfJgstRp0";
                  encryptedStrings[1] = "VSxicd/H8U4=";
                  encryptedStrings[2] = "n0XjWsU64YY=";
                  encryptedStrings[3] = "9oeL1nPaALU=";
                  encryptedStrings[4] = "QOlOZ/HtkVn9isFf8aoneQ==";
                  encryptedStrings[5] = "6pMmGjakdxWdL1bguSJtEUepFkKi8VF+baSqiJ5kDvtbNsylLYriSK/HFb/nW8IdB5lQ/tN4ErieZDPUBZpxJQ==";
                  encryptedStrings[6] = "97ldhLve+jC11vRaKJv2eQ==";
                  encryptedStrings[7] = "hrTUG8cjkSzimCItQaIQwA==";
                  encryptedStrings[8] = "DwB/BEb93nY=";
                  encryptedStrings[9] = "WUKQdWm1LOGRyafdqydSTw==";
                  encryptedStrings[10] = "pByo3kHYWJ5j6Mc7f90pCw==";
                  encryptedStrings[11] = "cv1VeMjA8mq6bI12SwqDpA==";
                  break;
               case 2:
                  encryptedStrings[0] = "2GGYBmgLMSXc/pOWzpqZfA==";
                  break;
               case 3:
                  break;
               case 4:
                  encryptedStrings[0] = "ge8CZoD4OiVUVyUNP9yzxA==";
                  break;
            }
         }
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }

   /**
    * Exposes defineClass so a CtClass can be defined directly, without the lookup order of Loader.
    */
   public static class Simple extends java.lang.ClassLoader {
      private static int offset = 0 >>> 139;

      public Simple() {
         super();
      }

      public Simple(java.lang.ClassLoader parent) {
         super(parent);
      }

      public Class<?> invokeDefineClass(CtClass cc)
            throws IOException, CannotCompileException {
         byte[] code = cc.toBytecode();
         // offset evaluates to 0, so all of the bytecode is used. The class is defined under the
         // name the CtClass reports.
         return defineClass(cc.getName(), code, offset, code.length);
      }
   }

   private static long keySeed;

   /**
    * A nonzero value makes new instances start with doDelegation on.
    */
   private static int delegationOnPool = 1;

   /**
    * Lazily filled cache of decrypted texts. Each index stays null until decryptString first runs
    * for it.
    */
   private static String[] decryptedStrings;

   private static String[] encryptedStrings;

   // Lazily linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      final Object value;
      final java.lang.LinkageError error;
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);

      Linkage(Object value, java.lang.LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int index, Object value, java.lang.LinkageError error) {
         // compareAndSet makes the first stored Linkage win. A racing thread gets that winner back
         // rather than its own, and a failure stays cached and is rethrown on every later get.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * args are expected as lookup, name and type, in that order. The result must be a CallSite
       * whose target type equals args[2]. Errors pass through, and any other throwable becomes
       * BootstrapMethodError.
       */
      static Object site(java.lang.invoke.MethodHandle bootstrap,
            Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof java.lang.invoke.CallSite)) {
               throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) site).getTarget().type()
                  .equals(args[2])) {
               throw new java.lang.invoke.WrongMethodTypeException();
            }
            return site;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
         }
      }

      /**
       * The bootstrap must take at least two parameters, with a Lookup first. Its result is passed
       * through an identity handle of type args[2], which casts it to that type.
       */
      static Object constant(java.lang.invoke.MethodHandle bootstrap,
            Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return (java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                  .invoke(bootstrap.invokeWithArguments(args)));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the exception type picks the error, with
       * IncompatibleClassChangeError as the default. The cause, or the exception itself when there
       * is none, is attached.
       */
      static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
         if (error.getCause() instanceof java.lang.LinkageError) {
            return ((java.lang.LinkageError) error.getCause());
         }
         java.lang.LinkageError instance = new java.lang.IncompatibleClassChangeError(
               error.getMessage());
         if (error instanceof java.lang.IllegalAccessException) {
            instance = new java.lang.IllegalAccessError(error.getMessage());
         }
         if (error instanceof java.lang.NoSuchMethodException) {
            instance = new java.lang.NoSuchMethodError(error.getMessage());
         }
         if (error instanceof java.lang.NoSuchFieldException) {
            instance = new java.lang.NoSuchFieldError(error.getMessage());
         }
         instance.initCause(
               error.getCause() == null ? error : error.getCause());
         return instance;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }

   /**
    * The call site is linked once into slot 0, and each call then invokes its target with the
    * index and key. XOR with 0 leaves both values unchanged.
    */
   private static String decodeName0(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(0);
      if (site == null) {
         try {
            site = Linkage.keep(0,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "259038643", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(0, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   /**
    * Slot 1 caches the handle for the bootstrap method. A reflective failure is mapped to a
    * LinkageError through failure and cached like any other linking error.
    */
   private static MethodHandle bootstrapHandle() {
      MethodHandle result;
      Linkage handle = Linkage.cells.get(1);
      if (handle == null) {
         try {
            handle = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(Loader.class,
                        "_618067935", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException reflective) {
            handle = Linkage.keep(1, null, Linkage.failure(reflective));
         } catch (java.lang.LinkageError linkage) {
            handle = Linkage.keep(1, null, linkage);
         }
      }
      return (result = ((MethodHandle) handle.get())) != null ? result
            : (MethodHandle) null;
   }

   /**
    * Matches the bootstrap signature of Lookup, String and MethodType returning Object, which
    * findStatic needs in order to resolve it.
    */
   private static MethodType bootstrapType() {
      MethodType result;
      Class<?>[] parameters = { MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class };
      result = MethodType.methodType(java.lang.Object.class, parameters);
      return result != null ? result : (MethodType) null;
   }

   private static int decodeIndexA = Integer.reverse(0);

   private static int decodeIndexB = Integer.reverse(-1);

   private static long decodeKeyA = Long.reverse(2586562099934154474L);

   /**
    * Matches decryptString's (int, long) -> String, which Linkage.site compares against the target
    * type.
    */
   private static MethodType decodeType() {
      MethodType result;
      Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
      result = MethodType.methodType(java.lang.String.class, parameters);
      return result != null ? result : (MethodType) null;
   }

   private static String decodeName1(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(2);
      if (site == null) {
         try {
            site = Linkage.keep(2,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-1267211932", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(2, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int endsWithIndex = 1;

   private static long suffixKeyA = Long.reverse(1577755783403163370L);

   private static long suffixKeyB = Long.reverse(3891110078048108544L);

   private static String decodeName2(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(3);
      if (site == null) {
         try {
            site = Linkage.keep(3,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "449596135", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(3, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   /**
    * Integer.reverse moves bit 31 to bit 0, so this is 1. paramCount uses the same expression.
    */
   private static int minArgCount = Integer.reverse(Integer.MIN_VALUE);

   /**
    * Zero shifted either way stays 0, so the class name is args[0].
    */
   private static int classNameIndex = (0 >>> 128) << -5;

   private static int argsOffset = 1;

   private static String decodeName3(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(4);
      if (site == null) {
         try {
            site = Linkage.keep(4,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "296091574", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(4, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int methodNameIndex = 2;

   private static long methodNameKeyA = Long.reverse(1577755783403163370L);

   private static long methodNameKeyB = Long.reverse(3891110078048108544L);

   private static String decodeName4(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(5);
      if (site == null) {
         try {
            site = Linkage.keep(5,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "545148675", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(5, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int paramCount = Integer.reverse(Integer.MIN_VALUE);

   private static int paramIndex = (0 >>> (128 - 52)) << (52 - 128);

   private static String decodeName5(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(6);
      if (site == null) {
         try {
            site = Linkage.keep(6,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-630379051", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(6, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int resourcePrefixIndex = 3;

   private static long resourcePrefixKeyA = Long.reverse(1577755783403163370L);

   private static long resourcePrefixKeyB = Long.reverse(3891110078048108544L);

   private static String decodeName6(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(7);
      if (site == null) {
         try {
            site = Linkage.keep(7,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-1003697112", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(7, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int argCount = 1;

   private static int argIndex = 0;

   private static int dotCharCode = '.';

   private static int slashCharCode = '/';

   private static int resourceSuffixIndex = 4;

   private static long resourceSuffixKeyA = Long.reverse(1577755783403163370L);

   private static long resourceSuffixKeyB = Long.reverse(3891110078048108544L);

   private static String decodeName7(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(8);
      if (site == null) {
         try {
            site = Linkage.keep(8,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-44185675", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(8, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   /**
    * 0xA0000000 has bits 31 and 29 set, and reversing moves them to bits 0 and 2. The value is 5,
    * and masking with -1 keeps it.
    */
   private static int errorMessageIndex = Integer.reverse(-1610612736);

   private static int errorMessageMask = -1;

   private static long errorMessageKey = Long.reverse(2586562099934154474L);

   private static String decodeName8(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(9);
      if (site == null) {
         try {
            site = Linkage.keep(9,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-1825949108", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(9, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int packageSeparator = '.';

   private static int noIndex = -1;

   private static int substringStart = (0 >>> (128 - 42))
         << -42;

   private static int classOffset = (0 >>> (128 - 36)) << -36;

   private static int classOffsetWithDomain = Integer.reverse(0);

   private static int delegationWithParent = 1;

   /**
    * 0xAC000000 reversed gives bits 0, 2, 4 and 5 set, which is 53.
    */
   private static int java9MajorVersion = Integer.reverse(-1409286144);

   private static int noDefinedPackageMask = 1;

   private static int definedPackageMask = Integer.reverse(0);

   private static int legacyNoPackageMask = 1;

   private static int legacyPackageMask = (0 >>> (128 - 35))
         << (35 - 128);

   /**
    * 3 << 24 is 0x03000000. The shift distance 87 is taken mod 32, giving 23, so the result is 6.
    * prefix6Mask is -1, so the index stays 6.
    */
   private static int prefix6Index = (3 << 24)
         >>> (128 - 41);

   private static int prefix6Mask = Integer.reverse(-1);

   private static long prefix6Key = Long.reverse(2586562099934154474L);

   private static String decodeName9(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(10);
      if (site == null) {
         try {
            site = Linkage.keep(10,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "1505969715", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(10, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int prefix7Index = 7;

   private static long prefix7KeyA = Long.reverse(1577755783403163370L);

   private static long prefix7KeyB = Long.reverse(3891110078048108544L);

   private static String decodeName10(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(11);
      if (site == null) {
         try {
            site = Linkage.keep(11,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-2121590620", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(11, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int prefix8Index = 8;

   private static long prefix8Key = Long.reverse(2586562099934154474L);

   private static String decodeName11(int indexArg, long keyArg) {
      String result;
      Linkage site = Linkage.cells.get(12);
      if (site == null) {
         try {
            site = Linkage.keep(12,
                  Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-748123648", decodeType()),
                  null);
         } catch (java.lang.LinkageError linkage) {
            site = Linkage.keep(12, null, linkage);
         }
      }
      try {
         result = (String) ((java.lang.invoke.CallSite) site.get()).getTarget()
               .invokeExact(indexArg ^ 0,
                     keyArg ^ 0L);
      } catch (Throwable invocation) {
         throw Linkage.pass(invocation);
      }
      return result;
   }

   private static int prefix9Index = 9;

   private static long prefix9Key = Long.reverse(2586562099934154474L);

   private static int prefix10Index = 10;

   private static long prefix10Key = Long.reverse(2586562099934154474L);

   /**
    * 0xD0000000 reversed gives bits 0, 1 and 3 set, which is 11, the last slot.
    */
   private static int prefix11Index = Integer.reverse(-805306368);

   private static long prefix11KeyA = Long.reverse(1577755783403163370L);

   private static long prefix11KeyB = Long.reverse(3891110078048108544L);

   private static int notDelegatedInMap = Integer.reverse(Integer.MIN_VALUE);

   private static int notDelegatedInPackages = Integer
         .reverse(Integer.MIN_VALUE);

   private static int notDelegatedDefault = Integer.reverse(0);

   /**
    * Both arrays hold twelve entries, matching indices 0 through 11 used by the decodeName
    * callers.
    */
   private static int decryptedCount = 12;

   private static int encryptedCount = 12;

   static {
      // The arrays must exist before initEncryptedStrings writes to them. Because this block
      // follows every static field, all the index and key constants are already set when it runs.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initEncryptedStrings();
   }
}
