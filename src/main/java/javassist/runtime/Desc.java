/*
 * Turns class names and JVM type descriptors into Class objects at runtime. getClazz and the
 * descriptor parsers send every lookup through getClassObject. That method uses either the
 * one-argument Class.forName or the thread's context loader, depending on a global flag and a
 * per-thread flag. The descriptor parsers recurse once per type and fill the result array while
 * unwinding. Error-message text is held as Base64 DES ciphertext: each site$N method lazily links
 * a call site whose target is decryptString, and the Linkage table caches those sites, the
 * bootstrap handle and any linkage failure.
 */
package javassist.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Resolves classes from names and type descriptors at runtime.
 */
public class Desc {

    /**
     * If true, the context class loader will be used
     * to load a class.
     */
    public static boolean useContextClassLoader = false;

    /**
     * Per-thread override of useContextClassLoader; getClassObject switches to the context loader
     * when either this or the global flag is true.
     */
    private static final ThreadLocal<Boolean> USE_CONTEXT_CLASS_LOADER_LOCALLY = new ThreadLocal<Boolean>() {
        private static int defaultUseLocally = 0;

        @Override
        protected Boolean initialValue() {
            // Each thread starts from this value, and resetUseContextClassLoaderLocally returns
            // the thread to it; nothing shown changes defaultUseLocally, so the value starts out
            // false.
            return defaultUseLocally != 0;
        }
    };

    /**
     * Enables the flag useContextClassLoader locally.
     */
    public static void setUseContextClassLoaderLocally() {
        // Affects only the calling thread; other threads keep their own values.
        USE_CONTEXT_CLASS_LOADER_LOCALLY.set(536870912 >>> 157 != 0);
    }

    /**
     * Disables the flag useContextClassLoader locally.
     */
    public static void resetUseContextClassLoaderLocally() {
        // Removing the entry, rather than storing a value, makes the next get() rerun
        // initialValue.
        USE_CONTEXT_CLASS_LOADER_LOCALLY.remove();
    }

    private static Class<?> getClassObject(String name) throws ClassNotFoundException {
        // The one-argument forName resolves through the loader that defines this class; either
        // flag switches to the thread's context loader instead.
        if (!useContextClassLoader && !USE_CONTEXT_CLASS_LOADER_LOCALLY.get()) {
            return Class.forName(name);
        } else {
            // If the thread has no context class loader, the null loader passed here means the
            // bootstrap loader.
            return Class.forName(name, Integer.reverse(-1966686896) != 0,
                    Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * Returns the java.lang.Class object of the specified name.
     *
     * @param name      the fully-qualified class name.
     * @throws RuntimeException if the class is not found.
     */
    public static Class<?> getClazz(String name) {
        try {
            return getClassObject(name);
        } catch (ClassNotFoundException e) {
            // The message joins decrypted fragments with the class name and the current global
            // flag, and the original exception is kept as the cause.
            throw new RuntimeException(site$0(Integer.reverse(0), Long.reverse(2380408384464544124L) ^ Long.reverse(1297036692682702848L))
                                       + name + site$1(1, Long.reverse(3677445077147246972L))
                                       + Boolean.toString(useContextClassLoader)
                                       + site$2(Integer.reverse(1073741824), Long.reverse(3677445077147246972L)), e);
        }
    }

    /**
     * Returns the parameter types of the method indicated by
     * the method descriptor.
     */
    public static Class<?>[] getParams(String desc) {
        // A method descriptor must open with a parenthesis; anything else is rejected before
        // parsing.
        if (desc.charAt(Integer.reverse(0)) != '(') {
            throw new RuntimeException(site$3(805306368 >>> 220, Long.reverse(2380408384464544124L) ^ Long.reverse(1297036692682702848L)));
        }

        // The closing parenthesis is not a type character, so it reaches the parser's default case
        // and ends the list; the return type after it is never read.
        return getType(desc, desc.length(), 2097152 >>> 181, 0 >>> 232);
    }

    /**
     * Returns the single type indicated by
     * the type descriptor.
     */
    public static Class<?> getType(String desc) {
        // Parsing stops at the first unrecognized character or at the end of the string, so a
        // descriptor holding more than one type, or none, is rejected below rather than truncated.
        Class<?>[] r = getType(desc, desc.length(), Integer.reverse(0), Integer.reverse(0));
        if (r != null && r.length == (128 >>> 7))
            return r[0];
        else
            throw new RuntimeException(site$4(((67108864 >>> 56) & Integer.reverse(-1)),
                                             Long.reverse(3677445077147246972L)));
    }

    /**
     * Recursive descent: each call reads the type at start and recurses for the rest with num
     * incremented. The deepest call allocates an array of exactly num slots, and each frame writes
     * its own type into r[num] while returning, so no counting pass is needed. Recursion depth
     * grows with the number of types.
     */
    private static Class<?>[] getType(String desc, int descLen, int start, int num) {
        // End of input: the callers above have read num types and fill those slots on the way
        // back.
        if (start >= descLen) {
            return new Class[num];
        }

        Class<?> clazz;
        switch (desc.charAt(start)) {
            case 'L':
            case '[':
                // Object and array types need their own scanning, which also continues the
                // recursion.
                return getClassType(desc, descLen, start, num);
            case 'Z':
                clazz = boolean.class;
                break;
            case 'C':
                clazz = char.class;
                break;
            case 'B':
                clazz = byte.class;
                break;
            case 'S':
                clazz = short.class;
                break;
            case 'I':
                clazz = int.class;
                break;
            case 'F':
                clazz = float.class;
                break;
            case 'J':
                clazz = long.class;
                break;
            case 'D':
                clazz = double.class;
                break;
            case 'V':
                clazz = void.class;
                break;
            default:
                // Any other character, such as the closing parenthesis of a method descriptor,
                // ends the list without raising an error.
                return new Class[num];
        }

        Class<?>[] r = getType(desc, descLen,
                start + (Integer.reverse(-2147483648)), num + (32768 >>> 143));
        // The recursive call returns first, so the array already exists when this frame stores its
        // type at its own index.
        r[num] = clazz;
        return r;
    }

    /**
     * Handles a reference or array type beginning at start, and, like getType, returns the full
     * list from there onward.
     */
    private static Class<?>[] getClassType(String desc, int descLen, int start, int num) {
        int i = start;
        // Advances i past a run of one repeated prefix character, so that i lands on the first
        // character of the element type.
        while (desc.charAt(i) == (Integer.reverse(-637534208))) {
            ++i;
        }

        // For an object element type, i moves to the terminating character; a missing terminator
        // raises IndexOutOfBoundsException with a decrypted message.
        if (desc.charAt(i) == 'L') {
            i = desc.indexOf(Integer.reverse(-603979776), i);
            if (i < 0)
                throw new IndexOutOfBoundsException(site$5(((5242880 >>> 84) & Integer.reverse(-1)),
                                                           Long.reverse(3677445077147246972L)));

        }

        String cname;
        // A plain object type drops its leading 'L' and the terminator, while an array type keeps
        // its text from start with the prefix included.
        if (desc.charAt(start) == 'L') {
            cname = desc.substring(start + (64 >>> 230), i);
        } else {
            cname = desc.substring(start, i + (536870912 >>> 29));
        }

        // Parsing resumes after the end of this type, with one more slot counted.
        Class<?>[] r = getType(desc, descLen, i + (Integer.reverse(-2147483648)),
                               num + (32 >>> 165));
        try {
            // One separator character in the name is replaced by another before loading; a missing
            // class becomes a RuntimeException that carries only the message.
            r[num] = getClassObject(cname.replace((char)(Integer.reverse(-201326592)),
                                                  (char)(Integer.reverse(1946157056))));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        }

        return r;
    }

    /**
     * Bootstrap for the site$N call sites. Called through Linkage.site with a lookup, a name and
     * the requested type, it returns a MutableCallSite whose target is decryptString adapted to
     * that type. A lookup failure is wrapped with the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invode, MethodType type) {
      try {
        return new MutableCallSite(caller.findStatic(Desc.class,
            "decryptString",
            MethodType.fromMethodDescriptorString(
                "(IJ)Ljava/lang/String;", Desc.class.getClassLoader()))
                    .asType(type));
      } catch (Exception e) {
        throw new RuntimeException("javassist/runtime/Desc:" + invode + ":" + type.toString(),
            e);
      }
    }

    private static long keyBits;

    /**
     * Returns the plaintext for slot id and, on success, caches it so each slot is decrypted only
     * once. The second argument is mixed with fixed constants to derive the DES key, so the wrong
     * value for an id makes decryption fail or yield other text.
     */
    private static String decryptString(int id, long k) {
      try {
        long key = k ^ 0x48L ^ 0xab34ffe5e5a3f0e7L;
        // If the string at given ID is not decrypted yet...
        if (decryptedStrings[id] == null) {
            Cipher decrypter;
            SecretKeyFactory skf;
            try {
                decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding");
                skf = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                throw new RuntimeException("javassist/runtime/Desc");
            }

            byte[] keyBytes = new byte[8];  //initialized with zeroes
            // Packs the 64-bit key into bytes, most significant first: shifting left by i*8 and
            // then right by 56 isolates byte i, so a key of 0x0102030405060708 yields the bytes 1
            // through 8.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((key << (i*8)) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            decrypter.init(Cipher.DECRYPT_MODE, skf.generateSecret(keySpec),
                    new IvParameterSpec(new byte[8]));   //Zero IV
            // The stored text is Base64 and must decode to a whole number of 8-byte DES blocks, or
            // doFinal throws.
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[id]);
            // Bytes are turned into text with the platform default charset.
            decryptedStrings[id] = new String(decrypter.doFinal(encrypted));
        }
        return decryptedStrings[id];
      } catch (Throwable t) {
        // Rethrows any failure unchanged, checked or not, instead of wrapping it.
        throw sneakyThrow(t);
      }
    }

    private static String[] decryptedStrings = new String[Integer.reverse(1610612736)];
    /**
     * Holds Base64 ciphertext indexed by the same ids that decryptString receives; it is filled
     * once from the static initializer.
     */
    private static String[] encryptedStrings = new String[6];

    /**
     * Fills encryptedStrings, which must happen before any decryptString call; the static block
     * below runs it when the class initializes.
     */
    private static void initEncryptedStrings() {
      try {
        keyBits = 4505704135761793156L;
        long key = keyBits ^ 0xab34ffe5e5a3f0e7L;
        Cipher decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

        byte[] keyBytes = new byte[8];  //initialized with zeroes
        keyBytes[0] = (byte)(key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((key << (i*8)) >>> 56);
        }

        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        decrypter.init(Cipher.DECRYPT_MODE, skf.generateSecret(keySpec),
                new IvParameterSpec(new byte[8]));   //Zero IV
        int count = 1;
        for (int id = 0; id < count; id++) {
          switch (id) {
          case 0:
            encryptedStrings[0] = "bYyI7h6pkYPnoFigNjPWI3MPBtbB8sZ/YoDJ+lUOndiUhVzmIiZZJybIpCHRNysS";
            encryptedStrings[1] = "fO+SF30MibmxErkHmH0IliUp91swvLHNqcd8+AJMezg=";
            encryptedStrings[2] = "qGumh3xzZMs=";
            encryptedStrings[3] = "+f2vkj+GteSh0kpAomt1Y1BOgraEkUWv";
            encryptedStrings[4] = "bW5hQU30oyKpA1fAtkP5cwrYjTLm6iS7";
            encryptedStrings[5] = "NfAuHeTLB55GCoOnQdMpbw==";
            break;

          case 1:
            encryptedStrings[0] = "bYyI7h6pkYPnoFigNjPWI3MPBtbB8sZ/YoDJ+lUOndiUhVzmIiZZJzUv6dDEkrUawRpZeyJO2/U=";
            encryptedStrings[1] = "fO+SF30MibmxErkHmH0IliUp91swvLHNbzGAbmZvqVarKXIOzqP3DA==";
            encryptedStrings[2] = "3+F7zks+VPU=";
            encryptedStrings[3] = "+f2vkj+GteSh0kpAomt1Y3+oIwFIntYW";
            encryptedStrings[4] = "bW5hQU30oyKpA1fAtkP5c+5Vg9m7XVmDPecnqkZ4Q/Y=";
            encryptedStrings[5] = "NfAuHeTLB572tdI4PLspnDLGxS16DF1Y";
            break;

          case 2:
            encryptedStrings[0] = "23RSP0UznRfmqtWe/qMdAg==";
            break;

          case 4:
            encryptedStrings[0] = "O6tEFKBfXVcT7wN/muEIKw==";
            break;
          }
        }
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

    static {
      // The array fields above already exist at this point, because static initializers run in
      // textual order.
      initEncryptedStrings();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable
        t) throws T {
      // Generics are erased, so the cast does nothing at runtime and the Throwable is thrown as it
      // is without a throws clause; the return type only lets callers write throw.
      throw (T) t;
    }

    /**
     * Lazily links slot 0 on first use, then calls the target with the two arguments, which
     * decryptString receives as the id and the key material.
     */
    private static java.lang.String site$0(int p0, long p1) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null)
            try {
                // Another thread may link at the same time; keep stores only the first result and
                // returns the winner, so every caller shares one call site.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "178055238", siteType())
                , null);
            } catch (LinkageError e) {
                // A linkage failure is cached as well, so each later call rethrows the same error
                // from cell.get().
                cell = Linkage.keep(0, null, e);
            }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String; Linkage.site
            // has already checked it against siteType().
            return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(p0, p1);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in slot 1, which every site$N method
     * shares.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null)
            try {
                cell = Linkage.keep( 1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(Desc.class,
                        "bootstrap",
                        bootstrapType()),
                    null);
            } catch (java.lang.ReflectiveOperationException instantiation) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                cell = Linkage.keep(1, null, Linkage.failure(instantiation));
            } catch (java.lang.LinkageError e) {
                cell = Linkage.keep(1, null, e);
            }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Must match bootstrap's signature, (Lookup, String, MethodType) returning Object, or
     * findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] ss = { java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(
            java.lang.Object.class,
            ss);
    }

    /**
     * Same pattern as site$0, using slot 2.
     */
    private static java.lang.String site$1(int p0, long p1) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null)
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-957546593", siteType())
                , null);
            } catch (LinkageError e) {
                cell = Linkage.keep(2, null, e);
            }
        try {
            return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(p0, p1);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * The type that every site$N call site must have, matching decryptString's parameters and
     * return type.
     */
    private static java.lang.invoke.MethodType siteType() {
        java.lang.Class<?>[] ss = { java.lang.Integer.TYPE,
            java.lang.Long.TYPE };
        return java.lang.invoke.MethodType.methodType(
            java.lang.String.class,
            ss);
    }

    /**
     * Same pattern as site$0, using slot 3.
     */
    private static java.lang.String site$2(int p0, long p1) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null)
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1586590331", siteType())
                , null);
            } catch (LinkageError e) {
                cell = Linkage.keep(3, null, e);
            }
        try {
            return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(p0, p1);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as site$0, using slot 4.
     */
    private static java.lang.String site$3(int p0, long p1) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null)
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "672014328", siteType())
                , null);
            } catch (LinkageError e) {
                cell = Linkage.keep(4, null, e);
            }
        try {
            return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(p0, p1);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as site$0, using slot 5.
     */
    private static java.lang.String site$4(int p0, long p1) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null)
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1563345140", siteType())
                , null);
            } catch (LinkageError e) {
                cell = Linkage.keep(5, null, e);
            }
        try {
            return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(p0, p1);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as site$0, using slot 6.
     */
    private static java.lang.String site$5(int p0, long p1) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null)
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2057596168", siteType())
                , null);
            } catch (LinkageError e) {
                cell = Linkage.keep(6, null, e);
            }
        try {
            return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(p0, p1);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError that linking produced. The
     * seven-slot table gives slot 1 to the bootstrap handle and slots 0 and 2 through 6 to the
     * call sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored cell win; a losing caller drops its
            // own cell and gets the winner's.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrowing the stored error on every call makes a failed link fail the same way each
         * time.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * args are the lookup, the name and the type, so args[2] is the expected call-site type. A
         * non-CallSite result or a mismatched target type is rejected. Errors pass through
         * unchanged, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite) ret).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... ss) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) ss[2]).invoke(bootstrap.invokeWithArguments(ss));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falls back to
         * IncompatibleClassChangeError, and attaches t's cause, or t itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError)
                return (LinkageError) t.getCause();
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException)
                e = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException)
                e = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException)
                e = new NoSuchFieldError(t.getMessage());
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            // Same unchecked rethrow as sneakyThrow; the site$N methods use it so exceptions from
            // the target escape without wrapping.
            throw (T) t;
        }
    }

}
