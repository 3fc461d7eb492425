/*
 * Represents an array initializer list in the syntax tree: a list node whose size counts a lone
 * null entry as empty and which hands itself to the visitor's array-initializer hook. Its tag text
 * is not stored as a literal. getTag goes through a lazily linked call site whose target decrypts
 * a Base64 DES ciphertext and caches the result per slot. Link results are kept in an atomic
 * array, so the first result, success or error, is reused by every later call.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/*
 * return new int[]{ (결과 / 2), ...];에서 중괄호 안에 정의된 내용
 */
public class ArrayInit extends ASTList {
    private static final long serialVersionUID = 1L;

    public ArrayInit(ASTree firstElement) {
        super(firstElement);
    }

    /**
     * Counts entries with length(); when that equals singleElement and the only entry is null, the
     * result becomes noElements, so a node built from a null first element reports itself as
     * empty.
     */
    public int size() {
        int s = length();
        if (s == singleElement)
            if (head() == null)
                s = noElements;
        return s;
    }

    /**
     * Double dispatch: the visitor decides what an array initializer compiles to.
     */
    public void accept(Visitor v) throws CompileError {
        v.atArrayInit(this);
    }

    public String getTag() {
        // tagSite picks the cache slot, and the XOR of the two key fields is the long that the
        // decrypting target turns into a DES key.
        return linkTag(tagSite, tagKeyA ^ tagKeyB);
    }

    /** 1 */
    private static int singleElement = Integer.reverse(Integer.MIN_VALUE);
    /** 0 */
    private static int noElements = Integer.reverse(0 << 56);
    private static int tagSite = ((0 >>> 59) | (0 << -59)) & ~0;
    private static long tagKeyA = Long.reverse(4471192190273742321L & 0xffffffffffffffffL);
    private static long tagKeyB = Long.reverse(3891110078048108544L & 0xffffffffffffffffL);

    /**
     * Bootstrap target: looks up the static decrypting method typed (int, long) to String, adapts
     * it to the requested call-site type and wraps it in a MutableCallSite. A lookup failure
     * becomes a RuntimeException naming the class, the call-site name and the type.
     */
    private static Object _1290734819(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ArrayInit.class, "_392959143",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ArrayInit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/compiler/ast/ArrayInit:" + name + ":" + type.toString(), e);
        }
    }

    /**
     * Decrypts and memoizes entry i. The key long is mixed with two constants, then split into
     * eight bytes, most significant first, to form the DES key. The Base64 text is decrypted in
     * CBC mode with an all-zero IV and PKCS5 padding. Later calls with the same i return the
     * cached string without using the cipher.
     */
    private static String _392959143(int i, long j) {
        try {
            long j2 = (j ^ (108 & 0xffffffffffffffffL)) ^ 0xc6408d67099e4334L;
            int n = 8;
            int n2 = 0;
            if (decryptedStrings[i] == null) {
                Cipher instance;
                SecretKeyFactory instance2;
                try {
                    instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    instance2 = SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/compiler/ast/ArrayInit");
                }
                byte[] array = new byte[n];
                array[n2] = (byte)(j2 >>> 56);
                for (int k = 1; k < n; ++k) {
                    // Shifting left by k bytes, then right by 56 bits, isolates byte k counted
                    // from the most significant end.
                    array[k] = (byte)(j2 << k * n >>> 56);
                }
                // Mode 2 is Cipher.DECRYPT_MODE.
                instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[n]));
                decryptedStrings[i] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable ex) {
            // Passes any failure on unchanged, checked exceptions included.
            throw rethrow(ex);
        }
    }

    /**
     * Indexed by slot; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keyMaterial;
    /** 1 */
    private static int decryptedCapacity = Integer.reverse((int)((2147483648L << 0) & 0xffffffff));
    /** 1 */
    private static int encryptedCapacity = Integer.reverse((int)((2147483648L << 0) & 0xffffffff));

    static {
        // Both arrays must exist before initEncryptedStrings writes into them, and their sizes
        // bound the slot indexes the decrypting method accepts.
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        initEncryptedStrings();
    }

    /**
     * Fills encryptedStrings with Base64 ciphertext for later lazy decryption. A failure is
     * rethrown unchanged and so surfaces as a failure of class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            keyMaterial = -8095743758504873860L;
            long key = keyMaterial ^ 0xc6408d67099e4334L;
            Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory instance2 = SecretKeyFactory.getInstance("DES");
            byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = "ZSwTalqW2eA=";
                        break;
                    case 1:
                        encryptedStrings[0] = "ZvjvaY367NDoHAj4YgLu2A==";
                        break;
                    case 2:
                        encryptedStrings[0] = "OfM0xd2D4W0fXkm3+/CMqw==";
                        break;
                    case 4:
                        encryptedStrings[0] = "raUXsasN6FKuJojX5qmPwg==";
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception escape without a throws clause. The method
     * never returns; its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Links the call site lazily on first use and invokes its target
    private static String linkTag(int i, long j) {
        // Slot 0 caches the linked call site, so linking happens at most once per successful or
        // failed attempt.
        Linkage linkage = Linkage.entries.get(0);
        if (linkage == null) {
            try {
                // bootstrap receives a lookup, a name and the expected (int, long) to String type,
                // and must return a CallSite whose target has exactly that type.
                linkage = Linkage.cache(0, Linkage.bootstrap(handle(), MethodHandles.lookup(), "1774485235", siteType()), null);
            } catch (LinkageError failure) {
                // A link error is cached as well, so later calls rethrow the same error instead of
                // retrying.
                linkage = Linkage.cache(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature; the String cast and the
            // primitive arguments keep the call matching it.
            return (String)CallSite.class.cast(linkage.value()).getTarget().invokeExact(i, j);
        } catch (Throwable ex) {
            throw Linkage.fail(ex);
        }
    }

    /**
     * Slot 1 memoizes the handle to the bootstrap method, resolved with this class's own lookup so
     * its private static method is accessible.
     */
    private static MethodHandle handle() {
        Linkage linkage = Linkage.entries.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(1, MethodHandles.lookup().findStatic(ArrayInit.class, "_1290734819", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.cache(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.cache(1, null, e);
            }
        }
        return MethodHandle.class.cast(linkage.value());
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    private static final class Linkage {
        /**
         * One slot per lazily linked value: index 0 for the call site, index 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> entries = new AtomicReferenceArray<Linkage>(2);
        final Object obj;
        final LinkageError fail;
        Linkage(Object obj, LinkageError fail) {
            this.obj = obj;
            this.fail = fail;
        }

        static Linkage cache(int key, Object obj, LinkageError failure) {
            // compareAndSet keeps whichever Linkage was stored first, so racing threads end up
            // sharing one result; the following get returns that winner, which may not be the
            // object just built.
            entries.compareAndSet(key, null, new Linkage(obj, failure));
            return entries.get(key);
        }

        /**
         * Throws the stored error on every access, so a failed link fails the same way each time.
         */
        Object value() { if (fail != null) throw fail; return obj; }

        /**
         * Errors from the bootstrap pass through unchanged; any other throwable, including the two
         * type checks below, is wrapped in BootstrapMethodError.
         */
        static Object bootstrap(MethodHandle handle, Object... params) {
            try {
                Object obj = handle.invokeWithArguments(params);
                if (!(obj instanceof CallSite))
                    throw new ClassCastException();
                // params[2] is the expected MethodType, and the target must match it exactly.
                if (!CallSite.class.cast(obj).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object bootstrapConstant(MethodHandle handle, Object... params) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(Class.class.cast(params[2])).invoke(handle.invokeWithArguments(params));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise the checks run in order with IncompatibleClassChangeError as the default,
         * and the last matching check wins. The new error's cause is the original cause when there
         * is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();

            LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                ret = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                ret = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                ret = new NoSuchFieldError(e.getMessage());
            ret.initCause(e.getCause() == null ? e : e.getCause());
            return ret;
        }

        /**
         * The same unchecked rethrow as rethrow, used after a failed invocation.
         */
        static <C extends Throwable> RuntimeException fail(Throwable t) throws C { throw (C) t; }
    }
}
