/*
 * Represents a cast expression node. It holds a target type code, an array dimension, an optional
 * class-name list as the left child and, as the right child, a one-element list wrapping the
 * operand. Visitors receive it through atCastExpr. Its tag text joins two strings with the
 * castType and arrayDim values. Each string comes through its own lazily linked call site, and
 * both share one target that decrypts Base64 DES ciphertext and caches it per slot. Link results,
 * failures included, are stored once in an atomic array and reused.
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
import javassist.compiler.TokenId;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/*
 * 강제 형변환: (Class) 캐스팅, (int) 캐스팅 등
 */
public class CastExpr extends ASTList implements TokenId {
    private static final long serialVersionUID = 1L;

    /**
     * 캐스팅 대상 타입. 클래스명으로 생성한 경우 307
     */
    protected int castType;
    /**
     * 배열 타입인 경우 차수. 1인 경우 1차원, 2는 2차원
     */
    protected int arrayDim;

    /**
     * 생성.
     *
     * @param className 클래스명
     * @param dim       배열 타입인 경우 차수
     * @param expr      처리 대상
     */
    public CastExpr(ASTList className, int dim, ASTree expr) {
        // The operand gets its own wrapper ASTList, so getOprand and setOprand reach it as the
        // right child's left. castType falls back to defaultCastType because the class-name list
        // identifies the target here.
        super(className, new ASTList(expr));
        castType = defaultCastType;
        arrayDim = dim;
    }

    /**
     * 생성.
     *
     * @param type 할당한타입
     * @param dim  배열 타입인 경우 차수
     * @param expr 처리 대상
     */
    public CastExpr(int type, int dim, ASTree expr) {
        // With no class-name list, getClassName returns null for this form, and the type code
        // alone identifies the target.
        super(null, new ASTList(expr));
        castType = type;
        arrayDim = dim;
    }

    /**
     * 할당 타입 얻기.
     *
     * @return cast type
     */
    public int getType() {
        return castType;
    }

    /**
     * 배열 차수 얻기.
     *
     * @return array dimension
     */
    public int getArrayDim() {
        return arrayDim;
    }

    /**
     * 캐스팅 대상 클래스명 얻기.
     *
     * @return class name
     */
    public ASTList getClassName() {
        // The left child is the list given to the first constructor, or null after the second.
        return (ASTList) getLeft();
    }

    /**
     * 캐스팅할 피연산자 얻기.
     *
     * @return oprand
     */
    public ASTree getOprand() {
        // Both constructors set the right child to a wrapper list, so this reaches the operand in
        // two steps.
        return getRight().getLeft();
    }

    public void setOprand(ASTree t) {
        // Replaces the operand inside the existing wrapper list and leaves the node's shape
        // unchanged, so a visitor can substitute a rewritten operand.
        getRight().setLeft(t);
    }

    public String getTag() {
        // Joins four parts in order: text decrypted from slot tagSite, the castType number, text
        // decrypted from slot tagSiteB masked by tagSiteMask, and the arrayDim number. Each key
        // long is handed to the decrypting target.
        return linkTag(tagSite, tagKeyA ^ tagKeyB) + castType + linkTag2(tagSiteB & tagSiteMask, tagKeyC) + arrayDim;
    }

    public void accept(Visitor v) throws CompileError {
        v.atCastExpr(this);
    }

    /**
     * 307
     */
    private static int defaultCastType = (78592 >>> 8) | (78592 << ~8 + 1);
    private static int tagSite = ((0 >>> 223) | (0 << -223)) & ~0;
    private static long tagKeyA = Long.reverse(1272590724845946801L & 0xffffffffffffffffL);
    private static long tagKeyB = Long.reverse(-8646911284551352320L & 0xffffffffffffffffL);
    /**
     * 1
     */
    private static int tagSiteB = Integer.reverse((int)((0x80000000L << 0) & 0xffffffff));
    /**
     * -1
     */
    private static int tagSiteMask = Integer.reverse((int)((-1L << 0) & 0xffffffff));
    private static long tagKeyC = Long.reverse(-7374320559705405519L & 0xffffffffffffffffL);

    /**
     * Bootstrap target shared by both call sites. It resolves the static (int, long) to String
     * decrypting method, adapts it to the requested type and wraps it in a MutableCallSite. Lookup
     * failures become a RuntimeException carrying the class, the site name and the type.
     */
    private static Object _1750875531(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CastExpr.class, "_204293361",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CastExpr.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/compiler/ast/CastExpr:" + name + ":" + type.toString(), e);
        }
    }

    /**
     * Decrypts entry i once and caches it. The key long is mixed with two constants, then split
     * into an eight-byte DES key, most significant byte first. The Base64 ciphertext is decrypted
     * in CBC mode with a zero IV and PKCS5 padding. Repeated calls for the same i return the
     * cached string.
     */
    private static String _204293361(int i, long j) {
        try {
            long j2 = (j ^ (17 & 0xffffffffffffffffL)) ^ 0x9059781f9c3c5ddL;
            int n = 8;
            int n2 = 0;
            if (decryptedStrings[i] == null) {
                Cipher instance;
                SecretKeyFactory instance2;
                try {
                    instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    instance2 = SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/compiler/ast/CastExpr");
                }
                byte[] array = new byte[n];
                array[n2] = (byte)(j2 >>> 56);
                for (int k = 1; k < n; ++k) {
                    // The left shift by k bytes followed by an unsigned right shift of 56 extracts
                    // byte k from the most significant end.
                    array[k] = (byte)(j2 << k * n >>> 56);
                }
                // Mode 2 selects Cipher.DECRYPT_MODE.
                instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[n]));
                decryptedStrings[i] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable ex) {
            // Any failure, checked or not, propagates unchanged.
            throw rethrow(ex);
        }
    }

    /**
     * Decrypted text per slot; null until that slot's first request.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keyMaterial;
    /**
     * 2
     */
    private static int decryptedCapacity = (134217728 >>> 154) & ~0;
    /**
     * 2
     */
    private static int encryptedCapacity = Integer.reverse((int)((1073741824L << 0) & 0xffffffff));

    static {
        // The arrays are created before initEncryptedStrings fills them, and their sizes limit the
        // valid slot indexes.
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        initEncryptedStrings();
    }

    /**
     * Stores each slot's Base64 ciphertext ahead of lazy decryption. A failure is rethrown
     * unchanged and aborts class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            keyMaterial = -8222896403687107192L;
            long key = keyMaterial ^ 0x9059781f9c3c5ddL;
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
                        encryptedStrings[0] = "yU7y4DRjjWw=";
                        encryptedStrings[1] = "lmQUQjf4YD4=";
                        break;
                    case 1:
                        encryptedStrings[0] = "+BqMmYpc+Sv5PD5oJxDWVQ==";
                        encryptedStrings[1] = "yJmXpXMT58U=";
                        break;
                    case 2:
                        encryptedStrings[0] = "UzYpkt1mHJDiOm1UrJompQ==";
                        break;
                    case 4:
                        encryptedStrings[0] = "XVH6JrLerkQvCifj0xIFOQ==";
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception leave without being declared; nothing is
     * ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Links the first call site lazily on first use and invokes its target
    private static String linkTag(int i, long j) {
        // Slot 0 holds the first call site, linked once and then reused.
        Linkage linkage = Linkage.entries.get(0);
        if (linkage == null) {
            try {
                // The bootstrap gets a lookup, a site name and the (int, long) to String type, and
                // must return a CallSite of exactly that type.
                linkage = Linkage.cache(0, Linkage.bootstrap(handle(), MethodHandles.lookup(), "1293651091", siteType()), null);
            } catch (LinkageError failure) {
                // Caching the error means later calls rethrow it rather than linking again.
                linkage = Linkage.cache(0, null, failure);
            }
        }
        try {
            // invokeExact only succeeds when the call's static signature matches the target
            // exactly, hence the String cast.
            return (String) CallSite.class.cast(linkage.value()).getTarget().invokeExact(i, j);
        } catch (Throwable ex) {
            throw Linkage.fail(ex);
        }
    }

    // Links the second call site lazily on first use and invokes its target
    private static String linkTag2(int i, long j) {
        // Slot 2 is a second, independent call site with its own cached link. It uses the same
        // bootstrap handle from slot 1 and so the same decrypting target.
        Linkage linkage = Linkage.entries.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(2, Linkage.bootstrap(handle(), MethodHandles.lookup(), "-736853193", siteType()), null);
            } catch (LinkageError failure) {
                linkage = Linkage.cache(2, null, failure);
            }
        }
        try {
            return (String) CallSite.class.cast(linkage.value()).getTarget().invokeExact(i, j);
        } catch (Throwable ex) {
            throw Linkage.fail(ex);
        }
    }

    private static MethodHandle handle() {
        // Slot 1 memoizes the bootstrap handle, found with this class's own lookup so the private
        // method can be reached.
        Linkage linkage = Linkage.entries.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(1, MethodHandles.lookup().findStatic(CastExpr.class, "_1750875531", bootstrapType()), null);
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
         * Three slots: 0 for the first call site, 1 for the bootstrap handle, 2 for the second
         * call site.
         */
        static final AtomicReferenceArray<Linkage> entries = new AtomicReferenceArray<Linkage>(3);
        final Object obj;
        final LinkageError fail;
        Linkage(Object obj, LinkageError fail) {
            this.obj = obj;
            this.fail = fail;
        }

        static Linkage cache(int key, Object obj, LinkageError failure) {
            // Only the first Linkage stored in a slot survives; concurrent callers all read back
            // that same winner.
            entries.compareAndSet(key, null, new Linkage(obj, failure));
            return entries.get(key);
        }

        /**
         * A stored error is thrown on every access, keeping failures consistent.
         */
        Object value() { if (fail != null) throw fail; return obj; }

        /**
         * Errors pass through; every other throwable, including a non-CallSite result or a target
         * type mismatch, becomes a BootstrapMethodError.
         */
        static Object bootstrap(MethodHandle handle, Object... params) {
            try {
                Object obj = handle.invokeWithArguments(params);
                if (!(obj instanceof CallSite))
                    throw new ClassCastException();
                // params[2] is the expected call-site type and must equal the target's type.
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
         * Converts a reflective failure into a LinkageError. A LinkageError cause is reused
         * directly. Otherwise later type checks override earlier ones, starting from
         * IncompatibleClassChangeError, and the result's cause is the underlying cause or the
         * exception itself.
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
         * Rethrows a failed invocation's throwable unchanged without declaring it.
         */
        static <C extends Throwable> RuntimeException fail(Throwable t) throws C { throw (C) t; }
    }
}
