/*
 * Holds an Exceptions attribute as raw bytes in info: a big-endian 16-bit count, then one 16-bit
 * constant-pool class index per exception. The getters decode that array and return null when it
 * holds only the count. The setters rebuild it from indexes, or from class names entered in the
 * pool, and copy re-maps each index into another pool. Offsets, masks and shifts are static fields
 * set by the static initializer. The constructors that don't read a stream take their superclass
 * string from a lazily decrypted, cached slot, reached through method-handle call sites stored
 * once in a shared atomic array.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * <code>exception_table</code> attribute.
 */
public class ExceptionsAttribute extends AttributeInfo {
    /**
     * The name of this attribute <code>"Exceptions"</code>.
     */
    public static final String tag = "Exceptions";

    /**
     * Decrypted strings by slot; the static initializer sizes it to 2, and a slot stays null until
     * its first lookup.
     */
    private static java.lang.String[] decryptedCache;
    /**
     * Base64 ciphertexts by slot, filled by initKeys during class initialization.
     */
    private static java.lang.String[] encryptedStrings;
    private static long storedKey;
    /**
     * Slot and key handed to linkCopySite by the copy constructor; the ctor fields below serve the
     * public constructor, whose key is the XOR of two longs.
     */
    private static int copySiteIndex;
    private static long copySiteKey;
    private static int ctorSiteIndex;
    private static long ctorSiteKeyA;
    private static long ctorSiteKeyB;
    /**
     * Worked out, these give a 2-byte array whose two bytes are both set to 0.
     */
    private static int ctorDataLength;
    private static int ctorFirstIndex;
    private static int ctorSecondIndex;
    private static int ctorFillValue;
    /**
     * Header positions and first entry offset for copyFrom: bytes 0 and 1 are copied as they are
     * and entries start at offset 2.
     */
    private static int copyHeaderIndex0;
    private static int copySrcHeaderIndex0;
    private static int copyHeaderIndex1;
    private static int copySrcHeaderIndex1;
    private static int copyFirstOffset;
    /**
     * Layout for getExceptionIndexes and getExceptions: minimum length 2, 2 bytes per entry, 1
     * subtracted for the count, decoding from offset 2 with mask 255 and shift 8.
     */
    private static int minLengthIndexes;
    private static int entrySizeIndexes;
    private static int countAdjustIndexes;
    private static int firstOutputIndex;
    private static int firstByteOffset;
    private static int highByteMaskIndexes;
    private static int highByteShiftIndexes;
    private static int lowByteOffsetIndexes;
    private static int lowByteMaskIndexes;
    private static int minLengthNames;
    private static int entrySizeNames;
    private static int countAdjustNames;
    private static int firstNameOutputIndex;
    private static int firstNameByteOffset;
    private static int highByteMaskNames;
    private static int highByteShiftNames;
    private static int lowByteOffsetNames;
    private static int lowByteMaskNames;
    /**
     * Layout for the two setters: 2 bytes per entry plus a 2-byte header, the count at offset 0,
     * and entry i at i * 2 + 2.
     */
    private static int setIndexEntrySize;
    private static int setIndexHeaderSize;
    private static int setIndexCountOffset;
    private static int setIndexFirstEntry;
    private static int setIndexEntryStride;
    private static int setIndexEntryBase;
    private static int setNameEntrySize;
    private static int setNameHeaderSize;
    private static int setNameCountOffset;
    private static int setNameFirstEntry;
    private static int setNameEntryStride;
    private static int setNameEntryBase;
    /**
     * tableLength divides by 2 and subtracts 1.
     */
    private static int tableEntrySize;
    private static int tableCountAdjust;
    /**
     * getException uses stride and base 2, mask 255, shift 8 and the low byte at offset +1.
     */
    private static int exceptionEntryStride;
    private static int exceptionEntryBase;
    private static int exceptionHighMask;
    private static int exceptionHighShift;
    private static int exceptionLowOffset;
    private static int exceptionLowMask;
    /**
     * Sizes of the two string arrays, both 2.
     */
    private static int cacheSize;
    private static int encryptedSize;

    /*
     * Constructor. This fills the info field.
     */
    ExceptionsAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        // Leaves the bytes as read in info; the getters assume the count-then-entries layout.
        super(cp, n, in);
    }

    /**
     * Constructs an ExceptionTable attribute containing
     * no entry.
     */
    public ExceptionsAttribute(ConstPool cp) {
        // The string comes from cache slot 1 via linkCtorSite; info then becomes two zero bytes, a
        // count of 0 with no entries, so both getters return null and tableLength returns 0.
        super(cp, linkCtorSite(ctorSiteIndex, ctorSiteKeyA ^ ctorSiteKeyB));
        byte[] data = new byte[ctorDataLength];
        int firstIndex = ctorFirstIndex;
        int secondIndex = ctorSecondIndex;
        int fillValue = ctorFillValue;
        data[secondIndex] = (byte) fillValue;
        data[firstIndex] = (byte) fillValue;
        info = data;
    }

    /**
     * copySiteIndex is 0, so the string comes from cache slot 0; copyFrom then builds info from
     * src against the new pool.
     */
    private ExceptionsAttribute(ConstPool cp, ExceptionsAttribute src,
                                Map<String,String> classnames) {
        super(cp, linkCopySite(copySiteIndex, copySiteKey));
        copyFrom(src, classnames);
    }

    /**
     * Returns a new attribute bound to newCp whose entries are re-created there, passing
     * classnames on to ConstPool.copy; this attribute's info is not modified.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        return new ExceptionsAttribute(newCp, this, classnames);
    }

    /**
     * Example: source {0,2, 0,5, 0,9} keeps count 2, and its entries become the indexes that
     * ConstPool.copy returns in destCp for source entries 5 and 9.
     */
    private void copyFrom(ExceptionsAttribute srcAttr,
                          Map<String,String> classnames) {
        ConstPool srcCp = srcAttr.constPool;
        ConstPool destCp = this.constPool;    // == this.constPool
        byte[] src = srcAttr.info;
        int num = src.length;
        byte[] dest = new byte[num];
        // Bytes 0 and 1 hold the count, which a copy does not change.
        dest[copyHeaderIndex0] = src[copySrcHeaderIndex0];
        dest[copyHeaderIndex1] = src[copySrcHeaderIndex1];
        // Entries start at offset 2 and step by 2; each is read unsigned, copied into destCp and
        // written back at the same offset.
        for (int i = copyFirstOffset; i < num; i += 2)
            ByteArray.write16bit(srcCp.copy(ByteArray.readU16bit(src, i),
                                            destCp, classnames),
                                 dest, i);

        this.info = dest;
    }

    /**
     * Returns the <code>exception_table</code>.
     *
     * @return null if no exception is thrown.
     * @see #getExceptions()
     */
    public int[] getExceptionIndexes() {
        byte[] blist = info;
        int n = blist.length;
        // A length of 2 or less means only the count is present, so an empty table yields null
        // rather than an empty array.
        if (n <= minLengthIndexes)     // length of exception_table == 0 ?
            return null;
        else {
            // Entry count is length / 2 - 1; for 6 bytes that is 2.
            int[] elist = new int[n / entrySizeIndexes - countAdjustIndexes];
            int k = firstOutputIndex;
            // Each entry is big-endian: the high byte masked to 255 and shifted by 8, ORed with
            // the masked low byte at j + 1. Masking undoes Java's signed bytes, so 0x01, 0xC8 give
            // 456 rather than a negative number.
            for (int j = firstByteOffset; j < n; j += 2)
                elist[k++] = ((blist[j] & highByteMaskIndexes) << highByteShiftIndexes)
                               | (blist[j + lowByteOffsetIndexes] & lowByteMaskIndexes);

            return elist;
        }
    }

    /**
     * Returns the <code>exception_table</code>.
     *
     * @return null if no exception is thrown.
     */
    public String[] getExceptions() {
        byte[] blist = info;
        int n = blist.length;
        // Same empty test and array size rule as getExceptionIndexes.
        if (n <= minLengthNames)     // length of exception_table == 0 ?
            return null;
        else {
            String[] elist = new String[n / entrySizeNames - countAdjustNames];
            int k = firstNameOutputIndex;
            for (int j = firstNameByteOffset; j < n; j += 2) {
                // Decodes the index as getExceptionIndexes does; bytes 0x00, 0x07 give 7.
                int index = ((blist[j] & highByteMaskNames) << highByteShiftNames
                             | (blist[j + lowByteOffsetNames] & lowByteMaskNames));
                // Resolves the index to a class name through this attribute's own constant pool.
                elist[k++] = constPool.getClassInfo(index);
            }

            return elist;
        }
    }

    /**
     * Sets the <code>exception_table</code>.
     */
    public void setExceptionIndexes(int[] elist) {
        // Builds 2n + 2 bytes with the count at 0 and entry i at 2i + 2; three indexes give 8
        // bytes with entries at 2, 4 and 6. An empty array gives two zero bytes, which the getters
        // report as null.
        int n = elist.length;
        byte[] blist = new byte[n * setIndexEntrySize + setIndexHeaderSize];
        ByteArray.write16bit(n, blist, setIndexCountOffset);
        for (int i = setIndexFirstEntry; i < n; i++)
            ByteArray.write16bit(elist[i], blist, i * setIndexEntryStride + setIndexEntryBase);

        // Replaces the whole table; nothing of the old info is kept.
        this.info = blist;
    }

    /**
     * Sets the <code>exception_table</code>.
     */
    public void setExceptions(String[] elist) {
        int n = elist.length;
        // Same layout as setExceptionIndexes, but each name is first entered through addClassInfo
        // and the index it returns is what gets stored.
        byte[] blist = new byte[n * setNameEntrySize + setNameHeaderSize];
        ByteArray.write16bit(n, blist, setNameCountOffset);
        for (int i = setNameFirstEntry; i < n; i++) {
            int index = constPool.addClassInfo(elist[i]);
            ByteArray.write16bit(index, blist, i * setNameEntryStride + setNameEntryBase);
        }

        this.info = blist;
    }

    /**
     * Returns the length of the <code>exception_table</code>.
     */
    public int tableLength() {
        // Derived from the byte length, not the stored count: 8 bytes give 8 / 2 - 1 = 3, and the
        // empty 2-byte table gives 0.
        return info.length / tableEntrySize - tableCountAdjust;
    }

    /**
     * Returns the value of <code>exception_index_table[nth]</code>.
     */
    public int getException(int nth) {
        // Entry nth sits just past the count at 2 * nth + 2, so nth = 0 reads bytes 2 and 3; an
        // offset outside info throws ArrayIndexOutOfBoundsException from the array access.
        int index = nth * exceptionEntryStride + exceptionEntryBase;
        // Mask 255 and shift 8 rebuild the unsigned big-endian value from two signed bytes.
        return ((info[index] & exceptionHighMask) << exceptionHighShift) | (info[index + exceptionLowOffset] & exceptionLowMask);
    }

    // Bootstrap method: binds a call site to the string decryption method.
    private static Object _1099638048(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String callName, java.lang.invoke.MethodType type) {
        // Looks up _954917806 with descriptor (IJ)Ljava/lang/String; and wraps it, adapted to the
        // requested type, in a MutableCallSite; a failure becomes a RuntimeException naming the
        // class, call name and type, with the original as cause.
        try {
            java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",ExceptionsAttribute.class.getClassLoader());
            java.lang.invoke.MethodHandle methodHandle = lookup.findStatic(ExceptionsAttribute.class,"_954917806",methodType);
            java.lang.invoke.CallSite site = new java.lang.invoke.MutableCallSite(methodHandle.asType(type));

            return site;
        } catch (Exception ex) {
            java.lang.RuntimeException rex = new java.lang.RuntimeException("javassist/bytecode/ExceptionsAttribute:"+callName+":"+type.toString());
            rex.initCause(ex);
            throw rex;
        }
    }

    // Decrypts the string at the given slot once and caches the result.
    private static java.lang.String _954917806(int index, long key) {
        // The key is XORed with two constants before use, and a slot is decrypted only while its
        // cache entry is null; later calls return the cached String.
        try {
            key ^= 0x4cL;
            key ^= 0x791a9511e955a4d4L;
            if (decryptedCache[index] == null) {
                javax.crypto.Cipher cipher;
                java.security.spec.KeySpec keySpec;
                javax.crypto.SecretKeyFactory keyFactory;
                byte[] keyBytes;
                try {
                    cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new java.lang.RuntimeException("javassist/bytecode/ExceptionsAttribute");
                }
                // Splits the long into eight key bytes, most significant first: byte i is the long
                // shifted left i * 8 bits, then unsigned right 56.
                keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) ((key << i * 8) >>> 56);
                }
                keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
                java.security.Key secretKey = keyFactory.generateSecret(keySpec);
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // Base64-decodes the slot's ciphertext, decrypts it with DES/CBC/PKCS5Padding and
                // builds the String with the platform default charset.
                decryptedCache[index] = new java.lang.String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedCache[index];
        } catch (java.lang.Throwable t) {
            // Any failure, checked or not, leaves through rethrow unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Called from the static initializer to fill both slots of encryptedStrings, so that array
     * must be allocated first.
     */
    private static void initKeys() {
        try {
            storedKey = -693166678799114999L;
            long key = storedKey ^ 0x791a9511e955a4d4L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            java.security.spec.KeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            java.security.Key secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int stringCount = 1;
            for (int step = 0; step < stringCount; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = "GN6yWAPnfNNmln2yxEbJyw==";
                        encryptedStrings[1] = "GN6yWAPnfNNmln2yxEbJyw==";
                        break;
                    case 1:
                        encryptedStrings[0] = "GN6yWAPnfNNdwAQ2NVoT8g==";
                        encryptedStrings[1] = "GN6yWAPnfNNNavclaUuMEQ==";
                        break;
                    case 2:
                        encryptedStrings[0] = "r/JkHPyp8JOV+0dHe6E+VA==";
                        break;
                    case 4:
                        encryptedStrings[0] = "4AmPjQ+pV5vjOfvzcyjM2NccYGfyx4Xg";
                        break;
                    default:
                        break;
                }
            }
        } catch (java.lang.Throwable t) {
            // An exception here aborts initialization of the class.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause, and the
     * RuntimeException return type lets callers write throw rethrow(t) so the branch visibly ends.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }

    static {
        // Values come from bit reversal or from rotations whose shift counts Java takes modulo 32;
        // 128 >>> 230 | 128 << -230 rotates right by 6 and gives 2. Worked through, offsets and
        // sizes come out as 0, 1 or 2, masks as 255 and shifts as 8.
        copySiteIndex = Integer.reverse(0);
        copySiteKey = Long.reverse(-6721252869816285585L);
        ctorSiteIndex = Integer.reverse(-2147483648);
        ctorSiteKeyA = Long.reverse(-8018289562498988433L);
        ctorSiteKeyB = Long.reverse(3602879701896396800L);
        ctorDataLength = Integer.reverse(1073741824);
        ctorFirstIndex = 0 >>> 117 | 0 << ~117 + 1;
        ctorSecondIndex = Integer.reverse(-2147483648);
        ctorFillValue = 0 >>> 105 | 0 << -105;
        copyHeaderIndex0 = Integer.reverse(0);
        copySrcHeaderIndex0 = Integer.reverse(0);
        copyHeaderIndex1 = Integer.reverse(-2147483648);
        copySrcHeaderIndex1 = Integer.reverse(-2147483648);
        copyFirstOffset = 128 >>> 230 | 128 << -230;
        minLengthIndexes = Integer.reverse(1073741824);
        entrySizeIndexes = 536870912 >>> 60 | 536870912 << -60;
        countAdjustIndexes = Integer.reverse(-2147483648);
        firstOutputIndex = 0 >>> 101 | 0 << ~101 + 1;
        firstByteOffset = 8388608 >>> 214 | 8388608 << -214;
        highByteMaskIndexes = Integer.reverse(-16777216);
        highByteShiftIndexes = 67108864 >>> 87 | 67108864 << ~87 + 1;
        lowByteOffsetIndexes = 1048576 >>> 148 | 1048576 << ~148 + 1;
        lowByteMaskIndexes = Integer.reverse(-16777216);
        minLengthNames = Integer.reverse(1073741824);
        entrySizeNames = Integer.reverse(1073741824);
        countAdjustNames = 128 >>> 167 | 128 << -167;
        firstNameOutputIndex = 0 >>> 6 | 0 << -6;
        firstNameByteOffset = Integer.reverse(1073741824);
        highByteMaskNames = 133693440 >>> 83 | 133693440 << ~83 + 1;
        highByteShiftNames = 268435456 >>> 57 | 268435456 << -57;
        lowByteOffsetNames = 524288 >>> 19 | 524288 << -19;
        lowByteMaskNames = 1020 >>> 130 | 1020 << ~130 + 1;
        setIndexEntrySize = Integer.reverse(1073741824);
        setIndexHeaderSize = 32 >>> 228 | 32 << -228;
        setIndexCountOffset = Integer.reverse(0);
        setIndexFirstEntry = Integer.reverse(0);
        setIndexEntryStride = 4194304 >>> 21 | 4194304 << -21;
        setIndexEntryBase = 1024 >>> 201 | 1024 << ~201 + 1;
        setNameEntrySize = 131072 >>> 144 | 131072 << -144;
        setNameHeaderSize = Integer.reverse(1073741824);
        setNameCountOffset = Integer.reverse(0);
        setNameFirstEntry = 0 >>> 240 | 0 << ~240 + 1;
        setNameEntryStride = 1 >>> 223 | 1 << ~223 + 1;
        setNameEntryBase = 67108864 >>> 57 | 67108864 << -57;
        tableEntrySize = Integer.reverse(1073741824);
        tableCountAdjust = 268435456 >>> 28 | 268435456 << -28;
        exceptionEntryStride = Integer.reverse(1073741824);
        exceptionEntryBase = Integer.reverse(1073741824);
        exceptionHighMask = Integer.reverse(-16777216);
        exceptionHighShift = 33554432 >>> 150 | 33554432 << ~150 + 1;
        exceptionLowOffset = 2048 >>> 11 | 2048 << -11;
        exceptionLowMask = -2147483521 >>> 255 | -2147483521 << -255;
        cacheSize = 33554432 >>> 88 | 33554432 << ~88 + 1;
        encryptedSize = 1048576 >>> 147 | 1048576 << -147;
        // Both arrays exist before initKeys runs, since it writes into encryptedStrings;
        // decryptedCache starts with every slot null.
        decryptedCache = new java.lang.String[cacheSize];
        encryptedStrings = new java.lang.String[encryptedSize];
        initKeys();
    }

    // Resolves the attribute name through a lazily linked call site (cell 0).
    private static java.lang.String linkCopySite(int a0, long a1) {
        // Cell 0 holds the call site once built; on first use it is built through Linkage.site, or
        // the LinkageError is stored so later calls rethrow that same error. The name string
        // reaches only the bootstrap's error message.
        final Linkage linked0 = Linkage.cells.get(0);
        Linkage linked = linked0;
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "295743449", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // Calls the target with (slot, key); the String it returns goes to the superclass
            // constructor.
            return (java.lang.String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(a0,a1);
        } catch (java.lang.Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to _1099638048, or the error from looking it up, with
        // ReflectiveOperationExceptions first turned into LinkageErrors by Linkage.failure.
        final Linkage linked0 = Linkage.cells.get(1);
        Linkage linked = linked0;
        if (linked != null) {
            return (java.lang.invoke.MethodHandle)linked.get();
        }
        try {
            linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ExceptionsAttribute.class, "_1099638048", bootstrapType()), null);
            return (java.lang.invoke.MethodHandle)linked.get();
        } catch (java.lang.ReflectiveOperationException e) {
            final java.lang.LinkageError f = Linkage.failure(e);
            linked = Linkage.keep(1, null, f);
            return (java.lang.invoke.MethodHandle)linked.get();
        } catch (java.lang.LinkageError e) {
            final java.lang.LinkageError f_1 = e;
            linked = Linkage.keep(1, null, f_1);
            return (java.lang.invoke.MethodHandle)linked.get();
        }
    }

    /**
     * Matches the bootstrap's (Lookup, String, MethodType) to Object signature, which findStatic
     * needs exactly.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }

    /**
     * (int, long) to String; Linkage.site rejects a site whose target has any other type.
     */
    private static java.lang.invoke.MethodType decryptType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[] {Integer.TYPE,Long.TYPE};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, ptypes);
    }

    // Resolves the attribute name through a lazily linked call site (cell 2).
    private static java.lang.String linkCtorSite(int a0, long a1) {
        // Same steps as linkCopySite but with cell 2, for the public constructor.
        final Linkage linked0 = Linkage.cells.get(2);
        Linkage linked = linked0;
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "271088777", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (java.lang.String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(a0,a1);
        } catch (java.lang.Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * One stored outcome of a lazy link step, a value or a LinkageError; cells 0 and 2 hold call
     * sites and cell 1 the bootstrap handle.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(3);

        final Object value;

        final java.lang.LinkageError error;

        Linkage(final Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only while the cell is empty, so under a race the first result wins and every
         * caller gets that one back from cells.get.
         */
        static Linkage keep(final int n, final Object value, final java.lang.LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        Object get() {
            // Throwing the stored error on each call keeps a failed link failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(final java.lang.invoke.MethodHandle method, final Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable scrap) {
                throw new java.lang.BootstrapMethodError(scrap);
            }
        }

        /**
         * Returns a LinkageError cause as is; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, else
         * IncompatibleClassChangeError, attaching the cause or the exception itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)e.getCause();
            }

            java.lang.LinkageError error;
            error = new java.lang.IncompatibleClassChangeError(e.getMessage());

            if (e instanceof java.lang.IllegalAccessException)
                error = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException)
                error = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException)
                error = new java.lang.NoSuchFieldError(e.getMessage());

            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]; Errors pass through, other Throwables become BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle method, final Object... args) {
            try {
                final Object result = method.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable scrap) {
                throw new BootstrapMethodError(scrap);
            }
        }

        /**
         * Rethrows without wrapping, like rethrow, so the link methods pass on whatever
         * invokeExact throws.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable a) throws T {
            throw (T)a;
        }
    }
}
