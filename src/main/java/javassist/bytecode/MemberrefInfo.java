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

/* package */ abstract class MemberrefInfo extends ConstInfo {
    /**
     * Index of the class entry in the constant pool. It is read as an unsigned 16-bit value, so it
     * is always in 0..65535 after parsing.
     */
    int classIndex;
    /**
     * Index of the name-and-type entry. It has the same 16-bit range as classIndex.
     */
    int nameAndTypeIndex;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static long keySeed;
    private static int HASH_SHIFT = Integer.reverse(0x8000000);
    private static int EQUAL_TRUE = Integer.reverse(0x80000000);
    private static int EQUAL_FALSE = Integer.reverse(0x00000000);
    private static int NOT_INSTANCE_RESULT = Integer.reverse(0x00000000);
    private static int PRINT_FIRST_INT = Integer.reverse(-0x0);
    private static long PRINT_FIRST_LONG_A = Long.reverse(-4517543870428628193L);
    private static long PRINT_FIRST_LONG_B = Long.reverse(-9079256848778919936L);
    private static int PRINT_SECOND_INT = (67108864 >>> 250 | 67108864 << ~250 + 1) & ~0;
    private static long PRINT_SECOND_LONG_A = Long.reverse(-4517543870428628193L);
    private static long PRINT_SECOND_LONG_B = Long.reverse(-9079256848778919936L);
    private static int DECODED_CACHE_SIZE = Integer.reverse(0x40000000);
    private static int ENCODED_STRINGS_SIZE = Integer.reverse(0x40000000);
    
    static {
decodedCache=new String[DECODED_CACHE_SIZE];
encodedStrings=new String[ENCODED_STRINGS_SIZE];
initEncodedStrings();
    }

    /**
     * Stores the indices as given, without checking that they fit in 16 bits. write() keeps only
     * the low 16 bits of each.
     */
    public MemberrefInfo(int cindex, int ntindex, int thisIndex){
        super(thisIndex);
        this.classIndex = cindex;
        this.nameAndTypeIndex = ntindex;
    }
    /**
     * The read order (class index, then name-and-type index) must match the order write() emits
     * them.
     */
    public MemberrefInfo(DataInputStream in, int thisIndex) throws IOException  {
        super(thisIndex);
        this.classIndex = in.readUnsignedShort();
        this.nameAndTypeIndex = in.readUnsignedShort();
    }
    /**
     * Both indices feed the hash. Entries that equals() treats as equal have the same indices, so
     * they always hash alike.
     */
    public int hashCode() {
        return classIndex << HASH_SHIFT ^ nameAndTypeIndex;
    }
    /**
     * The getClass() test keeps subclasses with identical indices from comparing equal. Different
     * tags sharing the same pair of indices therefore stay distinct pool entries.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MemberrefInfo) {
            MemberrefInfo mri = (MemberrefInfo) obj;
            return mri.classIndex == this.classIndex
                    && mri.nameAndTypeIndex == this.nameAndTypeIndex
                    && mri.getClass() == this.getClass() ? (EQUAL_TRUE&1)!=0 : (EQUAL_FALSE&1)!=0;
        }
        else
            return NOT_INSTANCE_RESULT != 0;
    }
    
    /**
     * The class entry is copied before the name-and-type entry. This order decides which indices
     * the new entries receive in dest. The subclass adds its own tagged entry last, through copy2.
     */
    public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
        int classIndex2 = src.getItem(this.classIndex).copy(src, dest, map);
        int ntIndex2 = src.getItem(this.nameAndTypeIndex).copy(src, dest, map);
        return copy2(dest, classIndex2, ntIndex2);
    }
    
    /**
     * Adds this kind of entry to dest from indices already valid in dest, and returns the new
     * entry's index.
     */
    protected abstract int copy2(ConstPool dest, int cindex2, int ntIndex2);
    
    /**
     * Emits one tag byte followed by two big-endian shorts. writeShort keeps only the low 16 bits
     * of each index.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(getTag());
        out.writeShort(this.classIndex);
        out.writeShort(this.nameAndTypeIndex);
    }
    /**
     * Prints the tag name, the class index and the name-and-type index on one line, with fixed
     * separators between them.
     */
    public void print(PrintWriter out) {
        out.print(getTagName() + linkedString0(PRINT_FIRST_INT, PRINT_FIRST_LONG_A ^ PRINT_FIRST_LONG_B));
        out.print(this.classIndex);
        out.print(linkedString1(PRINT_SECOND_INT, PRINT_SECOND_LONG_A ^ PRINT_SECOND_LONG_B));
        out.println(this.nameAndTypeIndex);
    }
    
    public abstract String getTagName();
    
    /**
     * Bootstrap target. It wraps the static (IJ)String method in a MutableCallSite adapted to the
     * requested type. Any lookup failure becomes a RuntimeException whose message names this
     * class, the site name and the type.
     */
    private static Object _2111779506(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            return new MutableCallSite(
                    (MethodHandle) lookup.findStatic(MemberrefInfo.class, "_586995730", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MemberrefInfo.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/MemberrefInfo:" + s + ":" + mt.toString(), e);
        }
    }
    
    // Decrypts the string at the given index once and caches it
    private static String _586995730(int i1, long l) {
        // The incoming long is folded with two constants to form the key. Callers must pass the
        // matching pair, or decryption yields garbage or throws.
        try {
            l = l ^ 65L;
            l = l ^ 0xb577cf4d5cb83472L;
            // Each index is decrypted only while its cache slot is empty. Later calls return the
            // stored string without touching the cipher.
            if (decodedCache[i1] == null) {
                Cipher cipher;
                SecretKeyFactory secretFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/MemberrefInfo");
                }
                // Key bytes are taken most significant first. For example, l = 0x0102030405060708
                // gives the key 01 02 03 04 05 06 07 08.
                byte[] key = new byte[8];
                for (int j=0;j<8;j++) {
                    key[j] = (byte) (l << (8*j) >>> 56);
                }
                // The IV is eight zero bytes. The same key and input always produce the same
                // output.
                cipher.init(Cipher.DECRYPT_MODE,secretFactory.generateSecret(new DESKeySpec(key)),new IvParameterSpec(new byte[8]));
                decodedCache[i1]=new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i1])));
            }
            return decodedCache[i1];
        } catch (Throwable t) {
            // Checked exceptions from the cipher leave this method unwrapped, through rethrow.
            throw rethrow(t);
        }
    }
    
    /**
     * Runs once from the static initializer. Any failure here aborts class initialization.
     */
    private static void initEncodedStrings() {
        try {
            long l = -514013340533624189L;
            keySeed = l;
            l = l ^ 0xb577cf4d5cb83472L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            for (int j=0;j<8;j++) {
                key[j] = (byte) (l << (8*j) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,secretFactory.generateSecret(new DESKeySpec(key)),new IvParameterSpec(new byte[8]));
            // The loop body runs only for i1 = 0, so only the assignments under case 0 take
            // effect.
            for (int i1=0;i1<1;i1++) {
                switch (i1) {
                    case 0: {
encodedStrings[0]="o6oiXcTFJX4=";
encodedStrings[1]="9gUMDFC92QpRGfsHrhSk1A==";
                        break;
                    }
                    case 1: {
encodedStrings[0]="by8NREKJv5g=";
encodedStrings[1]="9gUMDFC92QoE9R/G0WgdPFDRV0npOde6";
                        break;
                    } 
                    case 2: {
encodedStrings[0]="OKPBW0j6e3O2IvMIEpY/NA==";
                        break;
                    }
                    case 4: {
encodedStrings[0]="bKoBtestTGWkX6Tc2W7LxA==";
                        break;
                    }
                }
             }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Throws t unchanged, including checked exceptions, without declaring them. The return type
     * only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Links call-site slot 0 on first use. If two threads race, the first value stored wins and
     * both use it.
     */
    private static String linkedString0(int a0, long a1) {
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "267615586", stringSiteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linkage = Linkage.keep(0, null, e);
            }
        }
        MethodHandle mh;
        try {
            mh = ((CallSite) linkage.get()).getTarget();
            // invokeExact requires the (int, long) String signature to match exactly, which
            // stringSiteType guarantees.
            return (String) mh.invokeExact(a0,a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the bootstrap method handle, shared by both string sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(MemberrefInfo.class, "_2111779506", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError subtype before
                // caching.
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
    
    private static String linkedString1(int a0, long a1) {
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2128881855", stringSiteType()), null);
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
     * Holds one-time linkage results. Each slot keeps either a value or an error, and is set at
     * most once.
     */
    private final static class Linkage {
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        
        Linkage (Object object, LinkageError e) {
            this.value=object;
            this.error=e;
        }
        
        static Linkage keep (int i1, Object a1, LinkageError e) {
            // compareAndSet from null keeps the first result. The slot is re-read so that a losing
            // thread returns the winner's result.
            cells.compareAndSet(i1, null, new Linkage(a1, e));
            return cells.get(i1);
        }
        
        /**
         * A stored error is thrown on every access, so a failed link never returns a null value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * The bootstrap must return a CallSite whose target type equals args[2]. Otherwise linking
         * fails. Errors pass through, and other throwables become BootstrapMethodError.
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
        
        /**
         * Needs a handle taking a Lookup first and at least two parameters. The result is cast to
         * the class in args[2] through an identity handle.
         */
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
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error
         * subtype, defaulting to IncompatibleClassChangeError, and the original cause is kept.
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
        
        /**
         * Throws t unchanged, checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
        
    }
}
