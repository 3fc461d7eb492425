/*
 * Defines a checked exception whose two-argument constructor builds its message from the name, a
 * string decoded at run time, and the cause's text. The static initializer fills a table of Base64
 * DES ciphertext, and decryptString turns one entry into plain text and caches it. That call goes
 * through a MutableCallSite made on first use: invokeLinked gets the bootstrap handle from
 * bootstrapHandle, links the site through Linkage.site, and invokes the site's target. Linkage
 * keeps each linked object, or the LinkageError raised while linking it, in a shared two-slot
 * atomic array, so later calls reuse the first result.
 */
package javassist;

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

public class NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    private static int siteSelector;
    private static long siteKeyA;
    private static long siteKeyB;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long encryptionKey;
    private static int decryptedCacheSize;
    private static int encryptedStringsSize;

    static {
        // Integer.reverse(0) is 0, which is the table index that the two-argument constructor
        // passes on.
        NotFoundException.siteSelector = Integer.reverse(0);
        NotFoundException.siteKeyA = Long.reverse(2790436108345160495L);
        NotFoundException.siteKeyB = Long.reverse(6917529027641081856L);

        // Reversing Integer.MIN_VALUE, whose only set bit is bit 31, gives 1, so the cache has one
        // slot.
        NotFoundException.decryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        NotFoundException.decryptedCache = new String[NotFoundException.decryptedCacheSize];

        final int base = 8388608;
        // Java masks int shift distances to five bits, so 215 becomes 23 and -215 becomes 9. That
        // makes 8388608 (2^23) >>> 23 equal 1 and 8388608 << 9 overflow to 0, giving a size of 1,
        // which & -1 leaves unchanged.
        NotFoundException.encryptedStringsSize = (base >>> 215 | base << -215) & -1;
        NotFoundException.encryptedStrings = new String[NotFoundException.encryptedStringsSize];
        // This must run after the array is created, because it writes slot 0.
        initEncryptedStrings();
    }

    public NotFoundException(final String name) {
        super(name);
    }

    public NotFoundException(final String name, final Exception ex) {
        // The middle part is the string decoded for site 0 with the XOR of the two static keys. ex
        // must not be null, because ex.toString() is called on it.
        super(name + invokeLinked(NotFoundException.siteSelector, NotFoundException.siteKeyA ^ NotFoundException.siteKeyB) + ex.toString());
    }

    // Bootstrap for the linked call site: binds it to the string decryptor.
    private static Object _61757334(final MethodHandles.Lookup tmpLookup, final String indyName, final MethodType methodType) {
        try {
            // The name and descriptor must match decryptString exactly, or findStatic fails and
            // the failure is wrapped below.
            final MethodHandle target = tmpLookup.findStatic(NotFoundException.class, "decryptString",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                    NotFoundException.class.getClassLoader()));
            // asType adapts the (int,long)String target to the requested type, which Linkage.site
            // then checks for equality with siteType.
            return new MutableCallSite(target.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException("javassist/NotFoundException:" + indyName + ":" + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static String decryptString(final int index, long decryptkey) {
        try {
            // The incoming key is XORed with 6 and then with a fixed mask to form the DES key
            // material, so callers must pass the key in this encoded form.
            long keyId = decryptkey ^ 6;
            decryptkey = keyId ^ 0xb3837f09257daf7aL;
            // A decrypt runs only when the cache slot is empty, so later calls for the same index
            // return the stored String.
            if (NotFoundException.decryptedCache[index] == null) {
                Cipher cipher = null;
                SecretKeyFactory skf = null;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A missing DES provider surfaces as an unchecked error with no cause.
                    throw new RuntimeException("javassist/NotFoundException");
                }
                // Splits the 64-bit key into 8 big-endian bytes. Byte i is taken by shifting left
                // i*8 bits and then right 56, so i=1 yields bits 55 to 48.
                byte[] keyb = new byte[8];
                keyb[0] = (byte) (decryptkey >>> 56);
                int i = 1;
                while (i < keyb.length) {
                    keyb[i] = (byte) (decryptkey << i * 8 >>> 56);
                    ++i;
                }
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, skf.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
                // The text is Base64-decoded, decrypted and turned into a String with the platform
                // default charset. An index outside the one-slot tables throws
                // ArrayIndexOutOfBoundsException, which is passed on through rethrow.
                NotFoundException.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(NotFoundException.encryptedStrings[index])));
            }
            return NotFoundException.decryptedCache[index];
        } catch (Throwable thrown) {
            // Checked exceptions such as a padding failure leave the method unwrapped through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    // Fills the table of encrypted strings.
    private static void initEncryptedStrings() {
        try {
            NotFoundException.encryptionKey = -807153183075230364L;
            final long decryptkey = NotFoundException.encryptionKey ^ 0xb3837f09257daf7aL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyb = new byte[8];
            keyb[0] = (byte) (decryptkey >>> 56);
            int i = 1;
            while (i < keyb.length) {
                keyb[i] = (byte) (decryptkey << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
            // The loop body runs once with tmp 0, so only case 0 assigns slot 0.
            for (int tmp = 0; tmp < 1; ++tmp) {
                switch (tmp) {
                    case 0: {
                        NotFoundException.encryptedStrings[0] = "mQMKlwxrkO2rk/Q2suePew==";
                        break;
                    }
                    case 1: {
                        NotFoundException.encryptedStrings[0] = "mQMKlwxrkO02/cbdbnEXyeYwmCQT07yg";
                        break;
                    }
                    case 2: {
                        NotFoundException.encryptedStrings[0] = "rjG8NQXaZKJQTyBAIqd/Yg==";
                        break;
                    }
                    case 3:
                    default: {
                        break;
                    }
                    case 4: {
                        NotFoundException.encryptedStrings[0] = "13+d7cubZGahINXRkYpWrV0wxw3tQYqy";
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // A failure here escapes the static initializer, so class initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to the type variable is erased at run time, so the original Throwable, even a
     * checked one, is thrown unchanged. The declared return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeLinked(final int _siteNumber, final long _staticCallSiteLocalKey) {
        // Cell 0 holds the linked call site. The first caller links it and stores either the site
        // or the LinkageError.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives a lookup on this class, a fixed site name that appears
                // only in its error message, and the (int,long)String type.
                final Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1899492747", siteType());
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int,long)String signature, which the cast and the
            // argument types supply. A cached LinkageError is thrown by get before the invocation.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_siteNumber, _staticCallSiteLocalKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle. Lookup failures are turned into LinkageErrors so
        // they can be stored and rethrown on every later call.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                final MethodHandle bh = MethodHandles.lookup().findStatic(NotFoundException.class, "_61757334", bootstrapType());
                linkage = Linkage.keep(1, bh, null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linkage = Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        final Class[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        // Matches the bootstrap's (Lookup, String, MethodType)Object signature, since findStatic
        // needs the exact type.
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType siteType() {
        final Class[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<Linkage>(2);
        }

        Linkage(final Object v, final LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet writes only an empty slot, and the slot is read again afterwards. Threads
         * that link at the same time therefore all use whichever result was stored first.
         */
        static Linkage keep(final int i, final Object v, final LinkageError e) {
            Linkage cell = new Linkage(v, e);
            Linkage.cells.compareAndSet(i, (Linkage)null, cell);
            return Linkage.cells.get(i);
        }

        /**
         * A stored linkage failure is rethrown on every access, and the link is not retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle boot, final Object... arguments) {
            try {
                // The result must be a CallSite whose target type equals arguments[2], the
                // requested type, or linking fails.
                Object site = boot.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite)site).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through as they are, and any other Throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(final MethodHandle boot, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = boot.invokeWithArguments(arguments);
                // Passing the value through identity of the class in arguments[2] converts it to
                // that type. A mismatch throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the type of the reflective
            // exception picks the matching error, with IncompatibleClassChangeError as the
            // default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause becomes the original's cause when one exists, and otherwise the exception
            // itself.
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        /**
         * This is the same unchecked rethrow as the outer rethrow, used here for failures from
         * invoking the call site.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
