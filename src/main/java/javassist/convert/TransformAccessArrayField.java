/*
 * Rewrites array element reads and writes in a method's bytecode into calls to static methods of a
 * configured class, doing all the work inside initialize while transform passes each position
 * through unchanged. initialize walks every instruction, asks getMethodName for the replacement
 * name and a get*ReplacementSignature method for its descriptor, and replace overwrites the
 * instruction with NOP and inserts an invokestatic, plus a checkcast when a result type is known,
 * in a gap at that spot. The frames and offset fields are shared state: the frames come from a
 * data-flow analysis of the method, and offset tracks how far later gaps have moved code since
 * that analysis. Every signature string, and two strings used as sentinels, come from the site$
 * helpers, which bind call sites once per slot to a routine that decrypts and caches entries of a
 * static string table filled in the static initializer.
 */
package javassist.convert;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.CodeConverter;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.analysis.Analyzer;
import javassist.bytecode.analysis.Frame;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class TransformAccessArrayField extends Transformer {

    /**
     * Internal class name of the class that holds the static replacement methods; replace adds it
     * to the constant pool as the owner of each inserted method reference.
     */
    private final String methodClassname;
    /**
     * Supplies one replacement method name for each array opcode; getMethodName reads it every
     * time an instruction is rewritten.
     */
    private final CodeConverter.ArrayAccessReplacementMethodNames names;
    /**
     * Analyzer frames for the method being converted, built lazily by initFrames and dropped by
     * clean so that each method gets its own analysis.
     */
    private Frame[] frames;
    /**
     * Running shift between positions in the rewritten code and the positions the frames were
     * computed for; getFrame subtracts it and updatePos grows it.
     */
    private int offset;

    public TransformAccessArrayField(Transformer next, String methodClassname,
                              CodeConverter.ArrayAccessReplacementMethodNames names) throws NotFoundException {
        super(next);
        this.methodClassname = methodClassname;
        this.names = names;
    }

    @Override
    public void initialize(ConstPool cp, CtClass clazz, MethodInfo minfo)
            throws CannotCompileException {
        // A single pass over the method's code: replace inserts gaps in front of the instruction
        // being rewritten, and the iterator carries on past the shifted code.
        CodeIterator iterator = minfo.getCodeAttribute().iterator();

        while (iterator.hasNext()) {
            try {
                int pos = iterator.next();
                int opcode = iterator.byteAt(pos);
                // Frames are built only when this opcode is met, and initFrames does nothing if
                // they already exist, so the analysis runs at most once per method until clean is
                // called.
                if (opcode == AALOAD_FRAMES) {
                    initFrames(clazz, minfo);
                }
                // Load opcodes get a signature from getLoadReplacementSignature and store opcodes
                // one from getStoreReplacementSignature; every other instruction is left alone.
                if (opcode == AALOAD
                        || opcode == BALOAD
                        || opcode == CALOAD
                        || opcode == DALOAD
                        || opcode == FALOAD
                        || opcode == IALOAD
                        || opcode == LALOAD
                        || opcode == SALOAD) {
                    pos = replace(cp, iterator, pos, opcode, getLoadReplacementSignature(opcode));
                } else if (opcode == AASTORE
                        || opcode == BASTORE
                        || opcode == CASTORE
                        || opcode == DASTORE
                        || opcode == FASTORE
                        || opcode == IASTORE
                        || opcode == LASTORE
                        || opcode == SASTORE) {
                    pos = replace(cp, iterator, pos, opcode, getStoreReplacementSignature(opcode));
                }
            } catch (Exception e) {
                // Any failure, including BadBytecode from an unknown opcode or a failed string
                // lookup, is wrapped here and ends the conversion of the whole method.
                throw new CannotCompileException(e);
            }
        }
    }

    @Override
    public void clean() {
        // Clearing frames forces a fresh analysis for the next method, since frame indices only
        // fit the code they were computed from.
        frames = null;
        // RESET_OFFSET is built by the same expression as INACTIVE_OFFSET, so after clean the test
        // in updatePos fails and offset stops growing until initFrames sets it again.
        offset = RESET_OFFSET;
    }

    @Override
    public int transform(CtClass cc, int pos, CodeIterator iterator,
                          ConstPool pool) throws BadBytecode {
        // Returns the position unchanged, because initialize has already done all the rewriting
        // before the converter's per-instruction pass runs.
        return pos;
    }

    private Frame getFrame(int pos) throws BadBytecode {
        // Maps a position in the current, possibly lengthened code back to an index in frames by
        // taking off the shift that has built up since the analysis.
        return frames[pos - offset];
    }

    private void initFrames(CtClass clazz, MethodInfo minfo)
            throws BadBytecode {
        // The null test lets the analysis run only once; offset is reset together with frames, so
        // it counts only the gaps inserted after this analysis.
        if (frames == null) {
            frames = (new Analyzer()).analyze(clazz, minfo);
            offset = ZERO_OFFSET;
        }
    }

    private int updatePos(int pos, int increment) {
        // Gaps are added to offset only while it is above INACTIVE_OFFSET, so no shift builds up
        // when no frames have been set up.
        if (offset > INACTIVE_OFFSET) {
            offset += increment;
        }

        // The caller gets the position just past the inserted gap, which is where the rewritten
        // instruction now sits.
        return pos + increment;
    }

    private String getTopType(int pos) throws BadBytecode {
        Frame frame = getFrame(pos);
        // Returns null when no frame is stored at this index, and replace then leaves that
        // instruction as it was.
        if (frame == null)
            return null;

        // Reads the type on top of the operand stack in the frame at pos; replace passes the next
        // instruction's position, so this is the value the array load leaves behind.
        CtClass clazz = frame.peek().getCtClass();

        // Descriptor.toJvmName gives the slash-separated internal form that cp.addClassInfo
        // expects; a stack value with no class yields null.
        return clazz != null
                ? Descriptor.toJvmName(clazz)
                : null;
    }

    private int replace(ConstPool cp, CodeIterator iterator, int pos, int opcode, String signature)
            throws BadBytecode {
        String castType = null;
        // A null name means the opcode has no replacement, and the whole method returns pos
        // unchanged.
        String methodName = getMethodName(opcode);

        if (methodName != null) {
            // For this opcode the result type is taken from the frame after the instruction so the
            // inserted code can add a checkcast to it.
            if (opcode == AALOAD_CAST) {
                castType = getTopType(iterator.lookAhead());
                if (castType == null)
                    return pos;

                // When the top type equals the string from site$0, no cast is added and the gap
                // uses the shorter GAP_WITHOUT_CAST size.
                if (site$0(CAST_CHECK_INDEX, CAST_CHECK_KEY).equals(castType)) {
                    castType = null;
                }
            }

            // The original opcode byte becomes NOP, which removes the array access itself while
            // keeping every later branch target and offset in place.
            iterator.writeByte(NOP, pos);

            // The gap is inserted at pos, ahead of the new NOP, and sized to hold the invokestatic
            // alone or with a checkcast; GAP_EXCLUSIVE decides the boolean flag passed to
            // insertGapAt.
            CodeIterator.Gap gap = iterator.insertGapAt(pos, castType != null
                    ? GAP_WITH_CAST
                    : GAP_WITHOUT_CAST, GAP_EXCLUSIVE != 0);
            // The gap's reported position is used from here on, because insertGapAt can move code
            // and the old pos may no longer point at the gap.
            int pos2 = gap.position;
            int mi = cp.addClassInfo(methodClassname);
            // Reuses existing Class and Methodref entries where the pool already has them, so
            // rewriting many instructions with the same name and signature adds no extra
            // constants.
            int methodref = cp.addMethodrefInfo(mi, methodName, signature);

            iterator.writeByte(INVOKESTATIC, pos2);
            // The 16-bit method reference index goes METHODREF_OFFSET bytes after the invokestatic
            // opcode, as the instruction format requires.
            iterator.write16bit(methodref, pos2+ METHODREF_OFFSET);

            if (castType != null) {
                int index = cp.addClassInfo(castType);

                // The checkcast goes in the same gap after the invokestatic, so the value the
                // static method returns is cast before later code uses it.
                iterator.writeByte(CHECKCAST, pos2+ CAST_OPCODE_OFFSET);
                iterator.write16bit(index, pos2+ CAST_INDEX_OFFSET);
            }

            // Uses gap.length, not the requested size, since the gap that was actually inserted
            // may be longer.
            pos = updatePos(pos2, gap.length);
        }

        return pos;
    }

    /**
     * The case labels are the JVM array load opcodes 46 to 53 and store opcodes 79 to 86; for
     * example opcode 50 takes its name from names.objectRead() and 83 from names.objectWrite().
     */
    private String getMethodName(int opcode) {
        String methodName = null;

        switch (opcode) {
            case 46 : // TT = I
                methodName = names.intRead();
                break;
            case 47 : // TT = J
                methodName = names.longRead();
                break;
            case 48 : // TT = F
                methodName = names.floatRead();
                break;
            case 49 : // TT = D
                methodName = names.doubleRead();
                break;
            case 50 : // TT = A
                methodName = names.objectRead();
                break;
            case 51 : // TT = B
                methodName = names.byteOrBooleanRead();
                break;
            case 52 : // TT = C
                methodName = names.charRead();
                break;
            case 53 : // TT = S
                methodName = names.shortRead();
                break;
            case 79 : // TT = I
                methodName = names.intWrite();
                break;
            case 80 : // TT = J
                methodName = names.longWrite();
                break;
            case 81 : // TT = F
                methodName = names.floatWrite();
                break;
            case 82 : // TT = D
                methodName = names.doubleWrite();
                break;
            case 83 : // TT = A
                methodName = names.objectWrite();
                break;
            case 84 : // TT = B
                methodName = names.byteOrBooleanWrite();
                break;
            case 85 : // TT = C
                methodName = names.charWrite();
                break;
            case 86 : // TT = S
                methodName = names.shortWrite();
                break;
        }

        // A name equal to the string from site$1 is turned into null, which tells replace to leave
        // the instruction alone.
        if (methodName.equals(site$1(NAME_CHECK_INDEX, NAME_CHECK_KEY_A ^ NAME_CHECK_KEY_B))) {
            methodName = null;
        }

        return methodName;
    }

    private String getLoadReplacementSignature(int opcode) throws BadBytecode {
        // Each load opcode maps to a descriptor fetched from its own site$ helper; an index and a
        // key are passed, sometimes after combining two constants with AND or XOR.
        switch (opcode) {
            case 46 : return site$2(IALOAD_SIG_INDEX & IALOAD_SIG_MASK, IALOAD_SIG_KEY);
            case 47 : return site$3(LALOAD_SIG_INDEX, LALOAD_SIG_KEY_A ^ LALOAD_SIG_KEY_B);
            case 48 : return site$4(FALOAD_SIG_INDEX, FALOAD_SIG_KEY_A ^ FALOAD_SIG_KEY_B);
            case 49 : return site$5(DALOAD_SIG_INDEX, DALOAD_SIG_KEY_A ^ DALOAD_SIG_KEY_B);
            case 50 : return site$6(AALOAD_SIG_INDEX & AALOAD_SIG_MASK, AALOAD_SIG_KEY);
            case 51 : return site$7(BALOAD_SIG_INDEX, BALOAD_SIG_KEY_A ^ BALOAD_SIG_KEY_B);
            case 52 : return site$8(CALOAD_SIG_INDEX, CALOAD_SIG_KEY_A ^ CALOAD_SIG_KEY_B);
            case 53 : return site$9(SALOAD_SIG_INDEX, SALOAD_SIG_KEY);
        }
        // An opcode outside the eight handled loads is reported as BadBytecode, and initialize
        // wraps that in CannotCompileException.
        throw new BadBytecode(opcode);
    }

    private String getStoreReplacementSignature(int opcode) throws BadBytecode {
        // Same scheme as the load table, but for the store opcodes 79 to 86, each with its own
        // helper and its own index and key pair.
        switch (opcode) {
            case 79 : return site$10(IASTORE_SIG_INDEX, IASTORE_SIG_KEY_A ^ IASTORE_SIG_KEY_B);
            case 80 : return site$11(LASTORE_SIG_INDEX, LASTORE_SIG_KEY_A ^ LASTORE_SIG_KEY_B);
            case 81 : return site$12(FASTORE_SIG_INDEX, FASTORE_SIG_KEY_A ^ FASTORE_SIG_KEY_B);
            case 82 : return site$13(DASTORE_SIG_INDEX, DASTORE_SIG_KEY_A ^ DASTORE_SIG_KEY_B);
            case 83 : return site$14(AASTORE_SIG_INDEX, AASTORE_SIG_KEY_A ^ AASTORE_SIG_KEY_B);
            case 84 : return site$15(BASTORE_SIG_INDEX, BASTORE_SIG_KEY);
            case 85 : return site$16(CASTORE_SIG_INDEX, CASTORE_SIG_KEY);
            case 86 : return site$17(SASTORE_SIG_INDEX, SASTORE_SIG_KEY);
        }
        throw new BadBytecode(opcode);
    }

    /**
     * These constants are computed when the class is initialized, by bit rotations or
     * Integer.reverse and Long.reverse of literals. The opcode-named ones are compared against
     * instruction bytes; the *_INDEX and *_KEY values are passed to the site$ helpers.
     */
    private static final int AALOAD_FRAMES = 3276800 >>> 240 | 3276800 << ~240 + 1;
    private static final int AALOAD = Integer.reverse(1275068416);
    private static final int BALOAD = 13056 >>> 200 | 13056 << -200;
    private static final int CALOAD = Integer.reverse(738197504);
    private static final int DALOAD = Integer.reverse(-1946157056);
    private static final int FALOAD = -1073741824 >>> 218 | -1073741824 << -218;
    private static final int IALOAD = Integer.reverse(1946157056);
    private static final int LALOAD = Integer.reverse(-201326592);
    private static final int SALOAD = Integer.reverse(-1409286144);
    private static final int AASTORE = (169984 >>> 75 | 169984 << -75) & ~0;
    private static final int BASTORE = 10752 >>> 71 | 10752 << ~71 + 1;
    private static final int CASTORE = -1442840576 >>> 153 | -1442840576 << ~153 + 1;
    private static final int DASTORE = (1375731712 >>> 24 | 1375731712 << ~24 + 1) & ~0;
    private static final int FASTORE = Integer.reverse(-1979711488);
    private static final int IASTORE = Integer.reverse(-234881024);
    private static final int LASTORE = (40 >>> 191 | 40 << ~191 + 1) & ~0;
    private static final int SASTORE = (-1342177278 >>> 27 | -1342177278 << ~27 + 1) & ~0;
    private static final int RESET_OFFSET = Integer.reverse(-1);
    private static final int ZERO_OFFSET = (0 >>> 240 | 0 << -240) & ~0;
    private static final int INACTIVE_OFFSET = Integer.reverse(-1);
    private static final int AALOAD_CAST = Integer.reverse(1275068416);
    private static final int CAST_CHECK_INDEX = (0 >>> 70 | 0 << -70) & ~0;
    private static final long CAST_CHECK_KEY = Long.reverse(-2346598087040553251L);
    private static final int NOP = Integer.reverse(0);
    private static final int GAP_WITH_CAST = 41943040 >>> 87 | 41943040 << -87;
    private static final int GAP_WITHOUT_CAST = 33554432 >>> 88 | 33554432 << -88;
    private static final int GAP_EXCLUSIVE = (0 >>> 171 | 0 << ~171 + 1) & ~0;
    private static final int INVOKESTATIC = Integer.reverse(486539264);
    private static final int METHODREF_OFFSET = 134217728 >>> 251 | 134217728 << -251;
    private static final int CHECKCAST = Integer.reverse(50331648);
    private static final int CAST_OPCODE_OFFSET = Integer.reverse(-1073741824);
    private static final int CAST_INDEX_OFFSET = 512 >>> 71 | 512 << -71;
    private static final int NAME_CHECK_INDEX = Integer.reverse(Integer.MIN_VALUE);
    private static final long NAME_CHECK_KEY_A = Long.reverse(5579737257131519709L);
    private static final long NAME_CHECK_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int AALOAD_SIG_INDEX = Integer.reverse(1073741824);
    private static final int AALOAD_SIG_MASK = (-1 >>> 115 | -1 << ~115 + 1) & ~0;
    private static final long AALOAD_SIG_KEY = Long.reverse(-2346598087040553251L);
    private static final int BALOAD_SIG_INDEX = Integer.reverse(-1073741824);
    private static final long BALOAD_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long BALOAD_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int CALOAD_SIG_INDEX = Integer.reverse(536870912);
    private static final long CALOAD_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long CALOAD_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int DALOAD_SIG_INDEX = Integer.reverse(-1610612736);
    private static final long DALOAD_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long DALOAD_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int FALOAD_SIG_INDEX = (12288 >>> 43 | 12288 << -43) & ~0;
    private static final long FALOAD_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long FALOAD_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int IALOAD_SIG_INDEX = Integer.reverse(-536870912);
    private static final int IALOAD_SIG_MASK = -1 >>> 234 | -1 << ~234 + 1;
    private static final long IALOAD_SIG_KEY = Long.reverse(-2346598087040553251L);
    private static final int SALOAD_SIG_INDEX = Integer.reverse(268435456);
    private static final long SALOAD_SIG_KEY = Long.reverse(-2346598087040553251L);
    private static final int LALOAD_SIG_INDEX = Integer.reverse(-1879048192);
    private static final long LALOAD_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long LALOAD_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int AASTORE_SIG_INDEX = 20971520 >>> 149 | 20971520 << ~149 + 1;
    private static final long AASTORE_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long AASTORE_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int BASTORE_SIG_INDEX = Integer.reverse(-805306368);
    private static final long BASTORE_SIG_KEY = Long.reverse(-2346598087040553251L);
    private static final int CASTORE_SIG_INDEX = Integer.reverse(805306368);
    private static final long CASTORE_SIG_KEY = Long.reverse(-2346598087040553251L);
    private static final int DASTORE_SIG_INDEX = Integer.reverse(-1342177280);
    private static final long DASTORE_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long DASTORE_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int FASTORE_SIG_INDEX = 14 >>> 128 | 14 << -128;
    private static final long FASTORE_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long FASTORE_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int IASTORE_SIG_INDEX = Integer.reverse(-268435456);
    private static final long IASTORE_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long IASTORE_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    private static final int SASTORE_SIG_INDEX = Integer.reverse(134217728);
    private static final long SASTORE_SIG_KEY = Long.reverse(-2346598087040553251L);

    /**
     * Cache of decrypted strings, filled one slot at a time by _1225553733 on first use.
     */
    private static final String[] decryptedStrings;
    /**
     * Seed assigned in initEncryptedStrings before the table is filled.
     */
    private static long stringSeed;
    private static final int LASTORE_SIG_INDEX = -2013265920 >>> 91 | -2013265920 << -91;
    private static final long LASTORE_SIG_KEY_A = Long.reverse(5579737257131519709L);
    private static final long LASTORE_SIG_KEY_B = Long.reverse(-7926335344172072960L);
    /**
     * Base64 text of each encrypted table entry, indexed the same way as decryptedStrings.
     */
    private static final String[] encryptedStrings;
    private static final int DECRYPTED_COUNT = Integer.reverse(1207959552);
    private static final int ENCRYPTED_COUNT = 150994944 >>> 23 | 150994944 << ~23 + 1;

    static {
        // Both arrays must exist before initEncryptedStrings fills them, and all of this runs
        // before any site$ helper can be called.
        decryptedStrings = new String[DECRYPTED_COUNT];
        encryptedStrings = new String[ENCRYPTED_COUNT];
        initEncryptedStrings();
    }
    // Bootstrap that binds a call site to the string decryption method.
    private static Object _1469367862(MethodHandles.Lookup caller, String name, MethodType type) {
        // Looks up the static (int, long) -> String decryptor, adapts it to the requested type
        // with asType, and wraps it in a MutableCallSite whose target can later be swapped.
        try {
            return new MutableCallSite(caller.findStatic(TransformAccessArrayField.class, "_1225553733", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", TransformAccessArrayField.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message names the call site and its type, which tells apart the site$ helpers,
            // since each passes its own name string.
            throw new RuntimeException("javassist/convert/TransformAccessArrayField:" + name + ":" + type.toString(), e);
        }
    }
    // Decrypts the string table entry at the given index once and caches it.
    private static String _1225553733(int index, long seed) {
        // Each call rebuilds the key from the caller's seed and two fixed values by XOR, but only
        // decrypts when the cache slot is still empty, so later calls with the same index return
        // the stored string.
        try {
            long key = seed ^ 0x49L ^ 0x6b173bad70ea9cf8L;
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/convert/TransformAccessArrayField");
                }
                // Unpacks the 64-bit key into 8 bytes, most significant first: byte k is (key <<
                // 8k) >>> 56, so a key of 0x0102030405060708 gives the bytes 1 through 8.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int k = 1; k < 8; k++) {
                    keyBytes[k] = (byte) (key << k * 8 >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // Base64-decodes the table entry, decrypts it, and builds the String with the
                // platform's default charset before caching it.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // rethrow$ passes on checked exceptions from the cipher code without declaring them,
            // so a failed decryption reaches the caller in its original form.
            throw rethrow$(t);
        }
    }
    private static void initEncryptedStrings() {
        try {
            // Sets the seed and builds a cipher in the same way as _1225553733 before filling the
            // table.
            stringSeed = -4939205247354734926L;
            long key = stringSeed ^ 0x6b173bad70ea9cf8L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop runs only round 0, which fills entries 0 through 17;
            // the other cases are not reached.
            int rounds = 1;
            int round = 0;
            while (round < rounds) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = "rwt9CwsjJRGmrSfxjsqc9UpTa29DDZDf";
                        encryptedStrings[1] = "9YF6I+ppMQ8=";
                        encryptedStrings[2] = "rpHUi108Wrsof9Le1x+C9GAR3GSN9eWexs66iP3iQPIfNYn8I85yPA==";
                        encryptedStrings[3] = "rpHUi108Wrsof9Le1x+C9Hjg0rfC8U1v";
                        encryptedStrings[4] = "rpHUi108Wrsof9Le1x+C9K3/OoYYksMZ";
                        encryptedStrings[5] = "rpHUi108Wrsof9Le1x+C9J1UeRA5YVvV";
                        encryptedStrings[6] = "rpHUi108Wrsof9Le1x+C9IEcrSefT/mK";
                        encryptedStrings[7] = "rpHUi108Wrsof9Le1x+C9FXPDNE4aNjG";
                        encryptedStrings[8] = "rpHUi108Wrsof9Le1x+C9IkyJ1Of9Ylm";
                        encryptedStrings[9] = "rpHUi108Wrsof9Le1x+C9JcjIWKScPQX";
                        encryptedStrings[10] = "rpHUi108Wrsof9Le1x+C9KKfEBnVvtjA/Lv8HQcOJloAKizBe/twqpYL+UAHWvW2";
                        encryptedStrings[11] = "rpHUi108Wrsof9Le1x+C9GAqe9BTliXq";
                        encryptedStrings[12] = "rpHUi108Wrsof9Le1x+C9DWJDCraNppT";
                        encryptedStrings[13] = "rpHUi108Wrsof9Le1x+C9PxTQtFzNBOv";
                        encryptedStrings[14] = "rpHUi108Wrsof9Le1x+C9AlcrZjX/UbO";
                        encryptedStrings[15] = "rpHUi108Wrsof9Le1x+C9KGXQ/GyIpmW";
                        encryptedStrings[16] = "rpHUi108Wrsof9Le1x+C9F4CwwRPVBn5";
                        encryptedStrings[17] = "rpHUi108Wrsof9Le1x+C9EmHs/T9B7LG";
                        break;
                    case 1:
                        encryptedStrings[0] = "rwt9CwsjJRGmrSfxjsqc9c60pklGHDZV";
                        encryptedStrings[1] = "I1n4fWRfOwo=";
                        encryptedStrings[2] = "rpHUi108Wrsof9Le1x+C9GAR3GSN9eWexs66iP3iQPIStvCDGoxuFvFAz+kXCqio";
                        encryptedStrings[3] = "rpHUi108Wrsof9Le1x+C9Ks47wNu6VbXu9G41ZBO71w=";
                        encryptedStrings[4] = "rpHUi108Wrsof9Le1x+C9Baq2biW3Ot1VhkfxfJyGAI=";
                        encryptedStrings[5] = "rpHUi108Wrsof9Le1x+C9Hzznb+tXt6vHqzsiOwDAYc=";
                        encryptedStrings[6] = "rpHUi108Wrsof9Le1x+C9N6svYLABgbMfGGK8q3Xsxw=";
                        encryptedStrings[7] = "rpHUi108Wrsof9Le1x+C9P00FZ5JNQEZKgRS+/aKplQ=";
                        encryptedStrings[8] = "rpHUi108Wrsof9Le1x+C9HVnJyl/8dT7lv0JUdBgzeI=";
                        encryptedStrings[9] = "rpHUi108Wrsof9Le1x+C9Ho5ACYK4pgxkhX1o2mIVm8=";
                        encryptedStrings[10] = "rpHUi108Wrsof9Le1x+C9KKfEBnVvtjA/Lv8HQcOJloAKizBe/twqqUGLy7SmqwF";
                        encryptedStrings[11] = "rpHUi108Wrsof9Le1x+C9BQZua4P/fSeQrOKRB1bQVg=";
                        encryptedStrings[12] = "rpHUi108Wrsof9Le1x+C9BUZukXz7L9a82JJQGgSIHQ=";
                        encryptedStrings[13] = "rpHUi108Wrsof9Le1x+C9FVsZzOOs5fzb1sOHLWdNX0=";
                        encryptedStrings[14] = "rpHUi108Wrsof9Le1x+C9DXnNVLTosWzV5Ez20nLRGw=";
                        encryptedStrings[15] = "rpHUi108Wrsof9Le1x+C9Ge/cyqZlmRSznzv94PtGe0=";
                        encryptedStrings[16] = "rpHUi108Wrsof9Le1x+C9AcTEeWomVoxyLT8Trxys1M=";
                        encryptedStrings[17] = "rpHUi108Wrsof9Le1x+C9A+MX1LA4DYB0oYIm87jlbA=";
                        break;
                    case 2:
                        encryptedStrings[0] = "aQDruGkmQMlyGYSMGY0SkQ==";
                        break;
                    case 4:
                        encryptedStrings[0] = "p2LG7IlFSVhjrARtml+j4Ivcm+/S5nk4";
                        break;
                }
                ++round;
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        // The unchecked cast to T lets any Throwable, checked or not, be thrown from a method that
        // declares none; the RuntimeException return type lets callers write throw rethrow$(t) so
        // the compiler sees the path ends.
        throw (T) t;
    }
    private static final class Linkage$ {
        /**
         * One slot per linked item: slot 0 for site$0, slot 1 for the bootstrap handle, and slot
         * k+1 for site$k when k is 1 or more, which is 19 in all.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            // Holds exactly one result: either the linked object or the error hit while linking,
            // with the other left null.
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored, and returning get(index) means a
            // thread that lost a race uses the winner's result, so every caller sees the same
            // outcome.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every use, so a slot that failed to link keeps
            // failing and linking is never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments holds the lookup, the call site name and the expected type, in that
                // order; the type at index 2 is checked against the new target.
                Object constructed = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite, or whose target type does not match,
                // is rejected so that the invokeExact in the site$ helpers never meets a
                // mismatched signature.
                if (!(constructed instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) constructed).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
                return constructed;
            } catch (Error err) {
                // Errors pass through unchanged, while any other Throwable, including the two
                // thrown just above, becomes a BootstrapMethodError.
                throw err;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup, or a
                // BootstrapMethodError is thrown before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The value the bootstrap returns is run through an identity handle for the class
                // in arguments[2], so a value of the wrong type fails with a cast error.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already present as the cause is returned as it is rather than wrapped
            // again.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            // Maps the reflective exception to the matching linkage error: IllegalAccessError,
            // NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError for any other
            // kind.
            LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) mapped = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) mapped = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) mapped = new NoSuchFieldError(e.getMessage());
            // The underlying cause is kept when there is one; otherwise the reflective exception
            // itself becomes the cause.
            mapped.initCause(e.getCause() == null ? e : e.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as rethrow$, used so that a Throwable raised by invokeExact
            // leaves the site$ helpers unchanged.
            throw (T) t;
        }
    }
    private static String site$0(int arg, long arg2) {
        // Slot 0 is linked on first use; a LinkageError during linking is stored as well, so it is
        // thrown again on every later call.
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "1425263876", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The cast to String together with the (int, long) arguments makes the call's type
            // match the site type from type$1 exactly, as invokeExact requires.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$0() {
        // Builds (Lookup, String, MethodType) -> Object, the signature of the bootstrap method
        // _1469367862.
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    private static MethodHandle handle$0() {
        // The bootstrap handle is looked up once and kept in slot 1 for all of the site$ helpers
        // to share.
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(TransformAccessArrayField.class, "_1469367862", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into the matching LinkageError by failure
                // and stored, so it is thrown again on every later request.
                linkage = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$1() {
        // (int, long) -> String, which matches the decryptor and the arguments the site$ helpers
        // pass, so asType in the bootstrap only needs an exact adaptation.
        Class<?>[] signature = new Class<?>[2];
        signature[0] = int.class;
        signature[1] = long.class;
        return MethodType.methodType(String.class, signature);
    }
    private static String site$1(int arg, long arg2) {
        // Uses slot 2; its string serves as the sentinel method name that getMethodName turns into
        // null.
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "900282794", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$2(int arg, long arg2) {
        // Slot 3 caches the call site for the descriptor that getLoadReplacementSignature returns
        // for opcode 46.
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "-1852993893", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$3(int arg, long arg2) {
        // Slot 4, used for the opcode 47 load descriptor; linking and calling work as in site$0.
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "557812424", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$4(int arg, long arg2) {
        // Slot 5, used for the opcode 48 load descriptor.
        Linkage$ linkage = Linkage$.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "-1241529473", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$5(int arg, long arg2) {
        // Slot 6, used for the opcode 49 load descriptor.
        Linkage$ linkage = Linkage$.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "840060184", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$6(int arg, long arg2) {
        // Slot 7, used for the opcode 50 load descriptor; its index argument is built by ANDing
        // with a mask.
        Linkage$ linkage = Linkage$.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "126215298", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$7(int arg, long arg2) {
        // Slot 8, used for the opcode 51 load descriptor.
        Linkage$ linkage = Linkage$.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "-2040577068", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$8(int arg, long arg2) {
        // Slot 9, used for the opcode 52 load descriptor.
        Linkage$ linkage = Linkage$.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "1233055433", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$9(int arg, long arg2) {
        // Slot 10, used for the opcode 53 load descriptor, which is the last of the load table.
        Linkage$ linkage = Linkage$.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "545305338", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$10(int arg, long arg2) {
        // Slot 11 is the first of the store table, used for opcode 79.
        Linkage$ linkage = Linkage$.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "1570623554", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$11(int arg, long arg2) {
        // Slot 12, used for the opcode 80 store descriptor.
        Linkage$ linkage = Linkage$.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "285732673", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$12(int arg, long arg2) {
        // Slot 13, used for the opcode 81 store descriptor.
        Linkage$ linkage = Linkage$.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "24507064", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$13(int arg, long arg2) {
        // Slot 14, used for the opcode 82 store descriptor.
        Linkage$ linkage = Linkage$.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "-870500370", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$14(int arg, long arg2) {
        // Slot 15, used for the opcode 83 store descriptor.
        Linkage$ linkage = Linkage$.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "-1092315", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$15(int arg, long arg2) {
        // Slot 16, used for the opcode 84 store descriptor.
        Linkage$ linkage = Linkage$.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "-1687377360", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$16(int arg, long arg2) {
        // Slot 17, used for the opcode 85 store descriptor.
        Linkage$ linkage = Linkage$.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "-668249374", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static String site$17(int arg, long arg2) {
        // Slot 18 is the last slot of the 19-slot cells array, used for the opcode 86 store
        // descriptor.
        Linkage$ linkage = Linkage$.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "511057213", type$1()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, arg2);
        } catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
}
