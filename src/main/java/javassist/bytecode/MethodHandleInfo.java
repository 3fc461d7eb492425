package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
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

/* package */ class MethodHandleInfo extends ConstInfo {
    static final int tag = 15;
    /**
     * Reference kind, read as an unsigned byte (0..255).
     */
    int refKind;
    /**
     * Index of the referenced member entry, read as an unsigned 16-bit value.
     */
    int refIndex;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static long keySeed;
    private static int HASH_SHIFT = 0x2000000 >>> 117 | 0x2000000 << -117;
    private static int EQUAL_TRUE = Integer.reverse(0x80000000);
    private static int EQUAL_FALSE = 0x00000000 >>> 22 | 0x00000000 << (~22 + 1);
    private static int NOT_INSTANCE_RESULT = Integer.reverse(0x00000000);
    private static int TAG = (0x1e000000 >>> -7 | 0x1e000000 << (~-7 + 1)) & (~-0x0);
    private static int WRITE_TAG = Integer.reverse(0xf0000000);
    private static int PRINT_FIRST_INT = Integer.reverse(-0x0);
    private static long PRINT_FIRST_LONG_A = Long.reverse(-7239425647978560223L);
    private static long PRINT_FIRST_LONG_B = Long.reverse(-1729382256910270464L);
    private static int PRINT_SECOND_INT = Integer.reverse(0x80000000);
    private static long PRINT_SECOND_LONG_A = Long.reverse(-7239425647978560223L);
    private static long PRINT_SECOND_LONG_B = Long.reverse(-1729382256910270464L);
    private static int DECODED_CACHE_SIZE = Integer.reverse(0x40000000);
    private static int ENCODED_STRINGS_SIZE = 16384 >>> 141 | 16384 << -141;
    
    static {
decodedCache=new String[DECODED_CACHE_SIZE];
encodedStrings=new String[ENCODED_STRINGS_SIZE];
initEncodedStrings();
    }
    
    
    /**
     * Neither value is range-checked. write() keeps only the low 8 bits of the kind and the low 16
     * bits of the index.
     */
    public MethodHandleInfo(int referenceKind, int referenceIndex, int thisIndex) {
        super(thisIndex);
        this.refKind = referenceKind;
        this.refIndex = referenceIndex;
    }
    
    /**
     * The read order (one byte of kind, then a two-byte index) must match write().
     */
    public MethodHandleInfo(DataInputStream in, int thisIndex) throws IOException {
        super(thisIndex);
        this.refKind = in.readUnsignedByte();
        this.refIndex = in.readUnsignedShort();
    }
    
    /**
     * Mixes the kind into the index. Entries that are equal share both fields and so hash alike.
     */
    public int hashCode() {
        return refKind << HASH_SHIFT ^ refIndex;
    }
    
    /**
     * Compares only the kind and the index. A subclass instance with the same fields counts as
     * equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MethodHandleInfo) {
            MethodHandleInfo mh = (MethodHandleInfo) obj;
            return mh.refKind == this.refKind && mh.refIndex == this.refIndex ? (EQUAL_TRUE&1)!=0 : (EQUAL_FALSE&1)!=0;
        }
        else
            return NOT_INSTANCE_RESULT != 0;
    }
    
    /**
     * The value comes from a static field, not from the tag constant above, so both must agree.
     */
    public int getTag() {
        return TAG;
    }
    
    /**
     * The referenced member is copied into dest first. Its new index is needed to build this entry
     * there, while the kind carries over unchanged.
     */
    public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
        int ref = src.getItem(this.refIndex).copy(src, dest, map);
        return dest.addMethodHandleInfo(this.refKind, ref);
    }
    
    /**
     * Layout is tag byte, kind byte, then a big-endian short index. It is four bytes in total.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(WRITE_TAG);
        out.writeByte(this.refKind);
        out.writeShort(this.refIndex);
    }
    
    /**
     * Prints the kind and the index on one line, with fixed text around them.
     */
    public void print(PrintWriter out) {
        out.print(linkedString0(PRINT_FIRST_INT, PRINT_FIRST_LONG_A ^ PRINT_FIRST_LONG_B));
        out.print(refKind);
        out.print(linkedString1(PRINT_SECOND_INT, PRINT_SECOND_LONG_A ^ PRINT_SECOND_LONG_B));
        out.println(refIndex);
    }
    
    /**
     * Bootstrap target. It binds the static (IJ)String method into a MutableCallSite of the
     * requested type. Failures are rethrown with the class, site name and type in the message.
     */
    private static Object _205212098(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            return new MutableCallSite(
                    (MethodHandle) lookup.findStatic(MethodHandleInfo.class, "_1958038017", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodHandleInfo.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/MethodHandleInfo:" + s + ":" + mt.toString(), e);
        }
    }
    
    // Decrypts the string at the given index once and caches it
    private static String _1958038017(int i1, long l) {
        // The long argument is folded with two constants to form the key. A wrong argument gives a
        // wrong key.
        try {
            l = l ^ 23L;
            l = l ^ 0x4d3fbbee937de05dL;
            // Decrypts only on first use of an index, then serves the cached string.
            if (decodedCache[i1] == null) {
                Cipher cipher;
                SecretKeyFactory secretFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/MethodHandleInfo");
                }
                // Byte j of the key is byte j of l, counted from the top. For example,
                // 0x0102030405060708 gives 01..08.
                byte[] key = new byte[8];
                for (int j=0;j<8;j++) {
                    key[j] = (byte) (l << (8*j) >>> 56);
                }
                // The zero IV makes decryption deterministic for a given key and input.
                cipher.init(Cipher.DECRYPT_MODE,secretFactory.generateSecret(new DESKeySpec(key)),new IvParameterSpec(new byte[8]));
                decodedCache[i1]=new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i1])));
            }
            return decodedCache[i1];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Called from the static initializer, so a cipher failure here prevents the class from
     * initializing.
     */
    private static void initEncodedStrings() {
        try {
            long l = -8889183941410024999L;
            keySeed = l;
            l = l ^ 0x4d3fbbee937de05dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            for (int j=0;j<8;j++) {
                key[j] = (byte) (l << (8*j) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,secretFactory.generateSecret(new DESKeySpec(key)),new IvParameterSpec(new byte[8]));
            // Only i1 = 0 is visited, so only the case 0 assignments are stored.
            for (int i1=0;i1<1;i1++) {
                switch (i1) {
                    case 0: {
encodedStrings[0]="q+QW8PAaE5XG4pva8LEdKQ==";
encodedStrings[1]="SwZTQn2b6vQUkQM8LBjlGw==";
                        break;
                    }
                    case 1: {
encodedStrings[0]="q+QW8PAaE5Vgm7W5iZx94tPXsKiIqiRF";
encodedStrings[1]="SwZTQn2b6vTy/Xk6KO7mRw==";
                        break;
                    } 
                    case 2: {
encodedStrings[0]="Wy1TXAkaxcY=";
                        break;
                    }
                    case 4: {
encodedStrings[0]="ngXEGMYCGp5CXE5RYHHNAw==";
                        break;
                    }
                }
             }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Lets checked exceptions propagate unchanged without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Lazily links slot 0. The first stored result, value or error, is used by every later call.
     */
    private static String linkedString0(int a0, long a1) {
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "732292637", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        MethodHandle mh;
        try {
            mh = ((CallSite) linkage.get()).getTarget();
            return (String) mh.invokeExact(a0,a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * The bootstrap handle in slot 1 is looked up once and reused by both string sites. A lookup
     * failure is cached as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodHandleInfo.class, "_205212098", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapType() {
        Class<?>[] cs = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, cs);
    }
    
    private static MethodType stringSiteType() {
        Class<?>[] cs = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, cs);
    }
    
    /**
     * Same scheme as linkedString0, using slot 2 and its own site name.
     */
    private static String linkedString1(int a0, long a1) {
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1398685982", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        MethodHandle mh;
        try {
            mh = ((CallSite) linkage.get()).getTarget();
            return (String) mh.invokeExact(a0,a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Write-once slots for linkage results. A slot never changes after its first successful
     * compareAndSet.
     */
    private final static class Linkage {
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        
        Linkage (Object object, LinkageError e) {
            this.value=object;
            this.error=e;
        }
        
        /**
         * If another thread already filled the slot, its result is returned and the new one is
         * dropped.
         */
        static Linkage keep (int i1, Object a1, LinkageError e) {
            cells.compareAndSet(i1, null, new Linkage(a1, e));
            return cells.get(i1);
        }
        
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
         * args[2].
         */
        static Object site(MethodHandle mh, Object ... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle mh, Object ...args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps reflective exceptions to the closest LinkageError, preserving the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
        
    }
}
