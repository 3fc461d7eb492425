/*
 * Converts between Java class names, JVM internal names and type or method descriptors, and parses
 * descriptors into CtClass objects looked up in a ClassPool. The parsing methods walk a descriptor
 * by index in the same way: they count array prefix characters, jump over an object type to its
 * terminator, and treat any other character as a one-character primitive code. toClassName,
 * toCtClass, numOfParameters, dataSize, Iterator and PrettyPrinter all use this scan. Character
 * codes and offsets come from static int fields, and the fixed texts the conversions need (type
 * names, array suffixes, error messages) come from linkedStringN helpers. Each helper resolves a
 * call site cached in Linkage.cells and returns a string that is decrypted on first use and then
 * kept in a per-class table. Descriptor, Iterator and PrettyPrinter each have their own string
 * tables, and each class's static initializer fills them before any lookup can run.
 */
package javassist.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utilities for manipulating a type descriptor.
 */
public class Descriptor {
    /**
     * Cache of decoded texts indexed by stringID. An entry stays null until _1781244252 first
     * fills it, and after that the stored String is returned.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts indexed by the same stringID. initDescriptorStrings fills this array
     * during class initialization, and later code only reads it.
     */
    private static String[] encryptedStrings;
    /**
     * Seed assigned in initDescriptorStrings, where it is XORed with a fixed mask to form the key
     * bytes.
     */
    private static long keySeed;
    /**
     * The int fields from here on hold the character codes and offsets the parsing methods compare
     * against. Most are read in a single place, so changing a code means finding every field that
     * plays the same role (for example the several object-marker and terminator fields) and
     * changing them together.
     */
    private static int dotChar = Integer.reverse(1946157056);
    private static int slashChar = Integer.reverse(-201326592);
    private static int slashCharAlt = 96256 >>> 235 | 96256 << ~235 + 1;
    private static int dotCharAlt = Integer.reverse(1946157056);
    private static int initialDims = Integer.reverse(0);
    private static int initialIndex = (0 >>> 251 | 0 << ~251 + 1) & ~0;
    private static int firstIndex = Integer.reverse(0);
    private static int arrayChar = -671088638 >>> 123 | -671088638 << -123;
    private static int objectChar = (155648 >>> 107 | 155648 << ~107 + 1) & ~0;
    private static int semicolonChar = 60416 >>> 138 | 60416 << ~138 + 1;
    private static int slashCharDesc = Integer.reverse(-201326592);
    private static int dotCharDesc = 3014656 >>> 208 | 3014656 << ~208 + 1;
    private static int voidChar = Integer.reverse(1778384896);
    /**
     * Each siteN group feeds linkedStringN. In most groups the int is the string index and the two
     * longs are XORed into the key argument. Groups with IntA, IntB and a single long instead pass
     * IntA & IntB as the index and pass the long unchanged.
     */
    private static int site0Int = Integer.reverse(0);
    private static long site0LongA = Long.reverse(-7679758390929121743L);
    private static long site0LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar1 = Integer.reverse(-1845493760);
    private static int site1Int = Integer.reverse(Integer.MIN_VALUE);
    private static long site1LongA = Long.reverse(-7679758390929121743L);
    private static long site1LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar2 = (69206016 >>> 148 | 69206016 << ~148 + 1) & ~0;
    private static int site2Int = Integer.reverse(1073741824);
    private static long site2LongA = Long.reverse(-7679758390929121743L);
    private static long site2LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar3 = 77594624 >>> 84 | 77594624 << -84;
    private static int site3Int = Integer.reverse(-1073741824);
    private static long site3LongA = Long.reverse(-7679758390929121743L);
    private static long site3LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar4 = Integer.reverse(570425344);
    private static int site4IntA = (262144 >>> 16 | 262144 << -16) & ~0;
    private static int site4IntB = (-1 >>> 89 | -1 << ~89 + 1) & ~0;
    private static long site4Long = Long.reverse(6875875604732321329L);
    private static int typeChar5 = 143360 >>> 139 | 143360 << -139;
    private static int site5Int = Integer.reverse(-1610612736);
    private static long site5LongA = Long.reverse(-7679758390929121743L);
    private static long site5LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar6 = Integer.reverse(-1040187392);
    private static int site6Int = (196608 >>> 15 | 196608 << -15) & ~0;
    private static long site6LongA = Long.reverse(-7679758390929121743L);
    private static long site6LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar7 = (-1073741804 >>> 158 | -1073741804 << -158) & ~0;
    private static int site7Int = Integer.reverse(-536870912);
    private static long site7LongA = Long.reverse(-7679758390929121743L);
    private static long site7LongB = Long.reverse(-3891110078048108544L);
    private static int typeChar8 = (47185920 >>> 51 | 47185920 << -51) & ~0;
    private static int site9Int = 134217728 >>> 120 | 134217728 << ~120 + 1;
    private static long site9LongA = Long.reverse(-7679758390929121743L);
    private static long site9LongB = Long.reverse(-3891110078048108544L);
    private static int site8IntA = 603979776 >>> 26 | 603979776 << -26;
    private static int site8IntB = -1 >>> 20 | -1 << -20;
    private static long site8Long = Long.reverse(6875875604732321329L);
    /**
     * Added to the index of the last character toClassName consumed; the sum must equal the
     * descriptor length or the descriptor is rejected.
     */
    private static int trailingOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int site10IntA = 160 >>> 228 | 160 << ~228 + 1;
    private static int site10IntB = -1 >>> 86 | -1 << -86;
    private static long site10Long = Long.reverse(6875875604732321329L);
    private static int site11IntA = Integer.reverse(-805306368);
    private static int site11IntB = Integer.reverse(-1);
    private static long site11Long = Long.reverse(6875875604732321329L);
    private static int site12Int = Integer.reverse(805306368);
    private static long site12LongA = Long.reverse(-7679758390929121743L);
    private static long site12LongB = Long.reverse(-3891110078048108544L);
    private static int site13Int = Integer.reverse(-1342177280);
    private static long site13Long = Long.reverse(6875875604732321329L);
    private static int site14Int = Integer.reverse(1879048192);
    private static long site14LongA = Long.reverse(-7679758390929121743L);
    private static long site14LongB = Long.reverse(-3891110078048108544L);
    private static int site15Int = 31457280 >>> 85 | 31457280 << -85;
    private static long site15LongA = Long.reverse(-7679758390929121743L);
    private static long site15LongB = Long.reverse(-3891110078048108544L);
    private static int site16IntA = 134217728 >>> 247 | 134217728 << ~247 + 1;
    private static int site16IntB = (-1 >>> 45 | -1 << -45) & ~0;
    private static long site16Long = Long.reverse(6875875604732321329L);
    private static int site17IntA = Integer.reverse(-2013265920);
    private static int site17IntB = -1 >>> 169 | -1 << -169;
    private static long site17Long = Long.reverse(6875875604732321329L);
    private static int site18IntA = Integer.reverse(1207959552);
    private static int site18IntB = (-1 >>> 132 | -1 << -132) & ~0;
    private static long site18Long = Long.reverse(6875875604732321329L);
    private static int site19Int = (2490368 >>> 145 | 2490368 << ~145 + 1) & ~0;
    private static long site19LongA = Long.reverse(-7679758390929121743L);
    private static long site19LongB = Long.reverse(-3891110078048108544L);
    private static int site20Int = 10240 >>> 137 | 10240 << -137;
    private static long site20LongA = Long.reverse(-7679758390929121743L);
    private static long site20LongB = Long.reverse(-3891110078048108544L);
    private static int site21Int = Integer.reverse(-1476395008);
    private static long site21Long = Long.reverse(6875875604732321329L);
    private static int site22Int = (738197504 >>> 89 | 738197504 << -89) & ~0;
    private static long site22LongA = Long.reverse(-7679758390929121743L);
    private static long site22LongB = Long.reverse(-3891110078048108544L);
    private static int site23IntA = Integer.reverse(-402653184);
    private static int site23IntB = Integer.reverse(-1);
    private static long site23Long = Long.reverse(6875875604732321329L);
    private static int site24IntA = 1536 >>> 134 | 1536 << ~134 + 1;
    private static int site24IntB = Integer.reverse(-1);
    private static long site24Long = Long.reverse(6875875604732321329L);
    private static int site25Int = (409600 >>> 78 | 409600 << -78) & ~0;
    private static long site25Long = Long.reverse(6875875604732321329L);
    private static int site26Int = -1610612735 >>> 188 | -1610612735 << -188;
    private static long site26Long = Long.reverse(6875875604732321329L);
    private static int site27IntA = 14155776 >>> 211 | 14155776 << ~211 + 1;
    private static int site27IntB = Integer.reverse(-1);
    private static long site27Long = Long.reverse(6875875604732321329L);
    private static int site28Int = Integer.reverse(939524096);
    private static long site28LongA = Long.reverse(-7679758390929121743L);
    private static long site28LongB = Long.reverse(-3891110078048108544L);
    private static int site29Int = (-2147483634 >>> 63 | -2147483634 << -63) & ~0;
    private static long site29Long = Long.reverse(6875875604732321329L);
    private static int site30IntA = Integer.reverse(2013265920);
    private static int site30IntB = Integer.reverse(-1);
    private static long site30Long = Long.reverse(6875875604732321329L);
    private static int site31Int = -2147483633 >>> 63 | -2147483633 << ~63 + 1;
    private static long site31LongA = Long.reverse(-7679758390929121743L);
    private static long site31LongB = Long.reverse(-3891110078048108544L);
    /**
     * Starting values for head and the scan position in rename(String, String, String). A head
     * still at zero after the loop is how rename detects that nothing was replaced.
     */
    private static int zeroHead = Integer.reverse(0);
    private static int zeroStart = 0 >>> 99 | 0 << -99;
    private static int objectStartChar = 4864 >>> 134 | 4864 << -134;
    private static int objectNameOffset = (2097152 >>> 245 | 2097152 << ~245 + 1) & ~0;
    private static int oldNameEndOffset = 256 >>> 8 | 256 << -8;
    private static int semicolonEndChar = 3866624 >>> 144 | 3866624 << -144;
    private static int objectOpenChar = (-2147483639 >>> 93 | -2147483639 << ~93 + 1) & ~0;
    private static int semicolonCloseChar = (-2147483619 >>> 191 | -2147483619 << -191) & ~0;
    private static int afterNameOffset = (536870912 >>> 124 | 536870912 << ~124 + 1) & ~0;
    private static int semicolonSearchChar = Integer.reverse(-603979776);
    private static int semicolonSkip = (4194304 >>> 214 | 4194304 << ~214 + 1) & ~0;
    private static int oneLimit = 4 >>> 2 | 4 << ~2 + 1;
    private static int zeroHeadMap = (0 >>> 26 | 0 << ~26 + 1) & ~0;
    private static int zeroStartMap = (0 >>> 209 | 0 << -209) & ~0;
    private static int objectSearchChar = (805306369 >>> 26 | 805306369 << ~26 + 1) & ~0;
    private static int semicolonSearchMap = (472 >>> 131 | 472 << -131) & ~0;
    private static int afterSemicolonMap = (524288 >>> 115 | 524288 << ~115 + 1) & ~0;
    private static int objectNameOffsetMap = Integer.reverse(Integer.MIN_VALUE);
    private static int objectOpenMap = (76 >>> 32 | 76 << ~32 + 1) & ~0;
    private static int semicolonCloseMap = (1610612743 >>> 61 | 1610612743 << -61) & ~0;
    private static int arrayCharDesc = Integer.reverse(-637534208);
    private static int objectCharCatch = Integer.reverse(838860800);
    private static int zeroSubstring = 0 >>> 85 | 0 << -85;
    private static int arraySuffixLength = Integer.reverse(1073741824);
    private static int semicolonCatch = Integer.reverse(-603979776);
    private static int objectCharDesc = Integer.reverse(838860800);
    private static int dotCharToDesc = Integer.reverse(1946157056);
    private static int slashCharToDesc = 12032 >>> 8 | 12032 << -8;
    private static int semicolonDesc = (15466496 >>> 18 | 15466496 << ~18 + 1) & ~0;
    private static int openParenChar = Integer.reverse(335544320);
    private static int zeroParamIndex = (0 >>> 146 | 0 << -146) & ~0;
    private static int closeParenChar = 687865856 >>> 184 | 687865856 << -184;
    private static int closeParenSearch = Integer.reverse(-1811939328);
    private static int zeroAppend = Integer.reverse(0);
    private static int objectCharAppend = Integer.reverse(838860800);
    private static int dotCharAppend = 48234496 >>> 52 | 48234496 << -52;
    private static int slashCharAppend = Integer.reverse(-201326592);
    private static int semicolonAppend = (3866624 >>> 240 | 3866624 << -240) & ~0;
    private static int zeroCharInsert = Integer.reverse(0);
    private static int openParenCheck = Integer.reverse(335544320);
    private static int site32Int = Integer.reverse(67108864);
    private static long site32LongA = Long.reverse(-7679758390929121743L);
    private static long site32LongB = Long.reverse(-3891110078048108544L);
    private static int dotCharInsert = (46 >>> 32 | 46 << ~32 + 1) & ~0;
    private static int slashCharInsert = 6160384 >>> 81 | 6160384 << ~81 + 1;
    private static int semicolonInsert = (30208 >>> 73 | 30208 << -73) & ~0;
    private static int oneSubstring = 16384 >>> 206 | 16384 << -206;
    private static int closeParenSearchType = Integer.reverse(-1811939328);
    private static int zeroAppendType = Integer.reverse(0);
    private static int zeroCharType = 0 >>> 93 | 0 << ~93 + 1;
    private static int openParenCheckType = (640 >>> 68 | 640 << ~68 + 1) & ~0;
    private static int site33Int = (33 >>> 224 | 33 << -224) & ~0;
    private static long site33LongA = Long.reverse(-7679758390929121743L);
    private static long site33LongB = Long.reverse(-3891110078048108544L);
    private static int oneSubstringType = Integer.reverse(Integer.MIN_VALUE);
    private static int closeParenChange = (687865856 >>> 152 | 687865856 << -152) & ~0;
    private static int zeroChangeStart = Integer.reverse(0);
    private static int oneChangeEnd = 2048 >>> 235 | 2048 << -235;
    private static int objectCharReturn = Integer.reverse(838860800);
    private static int dotCharReturn = Integer.reverse(1946157056);
    private static int slashCharReturn = Integer.reverse(-201326592);
    private static int semicolonReturn = 120832 >>> 171 | 120832 << -171;
    private static int zeroCharParams = Integer.reverse(0);
    private static int openParenCheckParams = Integer.reverse(335544320);
    private static int zeroParamCount = Integer.reverse(0);
    private static int firstParamIndex = (8388608 >>> 87 | 8388608 << -87) & ~0;
    private static int zeroCharEq = (0 >>> 30 | 0 << ~30 + 1) & ~0;
    private static int openParenEq = (163840 >>> 236 | 163840 << ~236 + 1) & ~0;
    private static int eqFalse = 0 >>> 216 | 0 << ~216 + 1;
    private static int zeroEqStart = (0 >>> 243 | 0 << ~243 + 1) & ~0;
    private static int eqFalseInner = Integer.reverse(0);
    private static int closeParenEq = Integer.reverse(-1811939328);
    private static int eqTrue = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroDecl = Integer.reverse(0);
    private static int closeParenDecl = Integer.reverse(-1811939328);
    private static int oneDecl = 1024 >>> 138 | 1024 << ~138 + 1;
    private static int closeParenReturn = Integer.reverse(-1811939328);
    private static int oneArray = Integer.reverse(Integer.MIN_VALUE);
    private static int oneReturnOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroReturnIndex = 0 >>> 40 | 0 << ~40 + 1;
    private static int zeroReturnType = Integer.reverse(0);
    private static int zeroParamsCount = Integer.reverse(0);
    private static int oneParamStart = (128 >>> 167 | 128 << -167) & ~0;
    private static int closeParenNum = Integer.reverse(-1811939328);
    private static int arrayCharNum = (-671088638 >>> 155 | -671088638 << ~155 + 1) & ~0;
    private static int objectCharNum = -2147483639 >>> 157 | -2147483639 << ~157 + 1;
    private static int semicolonNum = Integer.reverse(-603979776);
    private static int oneAfterSemi = 2097152 >>> 53 | 2097152 << -53;
    private static int site34Int = Integer.reverse(1140850688);
    private static long site34LongA = Long.reverse(-7679758390929121743L);
    private static long site34LongB = Long.reverse(-3891110078048108544L);
    private static int oneClazz = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroToCtStart = Integer.reverse(0);
    private static int zeroToCtN = Integer.reverse(0);
    private static int zeroClazzIndex = Integer.reverse(0);
    private static int slashCharToCt = (-2147483625 >>> 255 | -2147483625 << ~255 + 1) & ~0;
    private static int dotCharToCt = Integer.reverse(1946157056);
    private static int zeroArrayDim = 0 >>> 6 | 0 << -6;
    private static int arrayCharCt = Integer.reverse(-637534208);
    private static int objectCharCt = (19 >>> 126 | 19 << ~126 + 1) & ~0;
    private static int semicolonCt = (989855744 >>> 88 | 989855744 << ~88 + 1) & ~0;
    private static int slashCharCt = (6160384 >>> 113 | 6160384 << ~113 + 1) & ~0;
    private static int dotCharCt = 1472 >>> 229 | 1472 << ~229 + 1;
    private static int notFoundValue = -1 >>> 164 | -1 << ~164 + 1;
    private static int oneAfterPrimitive = Integer.reverse(Integer.MIN_VALUE);
    private static int site35Int = -2147483631 >>> 63 | -2147483631 << -63;
    private static long site35LongA = Long.reverse(-7679758390929121743L);
    private static long site35LongB = Long.reverse(-3891110078048108544L);
    private static int zeroDimStart = Integer.reverse(0);
    private static int arrayCharDim = Integer.reverse(-637534208);
    /**
     * Compared with zero to produce the withRet flag: dataSize(String) passes the first field and
     * paramSize passes the second.
     */
    private static int withRetFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int withoutRetFlag = Integer.reverse(0);
    private static int zeroSizeStart = Integer.reverse(0);
    private static int zeroSizeIndex = Integer.reverse(0);
    private static int openParenSize = 640 >>> 196 | 640 << -196;
    private static int oneSizeStart = 131072 >>> 49 | 131072 << -49;
    private static int closeParenSize = 1375731712 >>> 121 | 1375731712 << ~121 + 1;
    private static int oneSizeAfterClose = 8192 >>> 237 | 8192 << -237;
    private static int zeroI1 = 0 >>> 17 | 0 << ~17 + 1;
    private static int arrayCharSize = 186368 >>> 43 | 186368 << ~43 + 1;
    private static int oneI1 = Integer.reverse(Integer.MIN_VALUE);
    private static int objectCharSize = (38912 >>> 73 | 38912 << -73) & ~0;
    private static int semicolonSize = Integer.reverse(-603979776);
    private static int oneSemiSize = Integer.reverse(Integer.MIN_VALUE);
    private static int site36Int = Integer.reverse(603979776);
    private static long site36LongA = Long.reverse(-7679758390929121743L);
    private static long site36LongB = Long.reverse(-3891110078048108544L);
    private static int longChar = 310378496 >>> 54 | 310378496 << -54;
    private static int doubleChar = 1073741828 >>> 188 | 1073741828 << ~188 + 1;
    private static int longCharRet = Integer.reverse(1375731712);
    private static int doubleCharRet = Integer.reverse(570425344);
    private static int voidCharRet = 1376 >>> 4 | 1376 << ~4 + 1;
    /**
     * Lengths of decryptedStrings and encryptedStrings. Both must exceed the largest stringID any
     * linkedString helper passes and the largest index initDescriptorStrings writes.
     */
    private static int decryptedSizeMain = 4736 >>> 103 | 4736 << ~103 + 1;
    private static int encryptedSizeMain = (19398656 >>> 147 | 19398656 << -147) & ~0;

    static {
        // Both arrays must exist before initDescriptorStrings writes into encryptedStrings. Every
        // later string lookup indexes both arrays, and the JVM's class-initialization order makes
        // this block finish before any static conversion method runs.
        decryptedStrings = new String[decryptedSizeMain];
        encryptedStrings = new String[encryptedSizeMain];
        initDescriptorStrings();
    }

    /**
     * Converts a class name into the corresponding JVM internal representation.
     */
    public static String toJvmName(String classname) {
        // Every occurrence of the dotChar character is swapped for slashChar, and all other
        // characters are kept. A null classname throws NullPointerException.
        return classname.replace((char) dotChar, (char) slashChar);
    }

    /**
     * Converts a JVM internal representation into a class name used
     * by Java programs.
     */
    public static String toJavaName(String classname) {
        // Reverses the mapping of toJvmName using its own pair of fields; all other characters are
        // left as they are.
        return classname.replace((char) slashCharAlt, (char) dotCharAlt);
    }

    /**
     * Converts a class name/type name into the corresponding JVM
     * internal representation.  If the parameter is an array type,
     * the returned descriptor representing that array type
     * is returned.
     */
    public static String toJvmName(CtClass clazz) {
        // An array type yields its full descriptor from of(CtClass) rather than a bare internal
        // name, so callers get different formats for array and non-array classes.
        if (clazz.isArray())
            return of(clazz);
        else
            return toJvmName(clazz.getName());
    }

    /**
     * Converts a descriptor into the corresponding type name.
     *
     * @return  the type name given in Java.  e.g.
     *          "java.lang.Object" instead of "Ljava/lang/Object;"
     */
    public static String toClassName(String descriptor) {
        // arrayDim counts the leading arrayChar characters and i follows the current character, so
        // after the loop c is the first non-array character. An empty descriptor throws
        // StringIndexOutOfBoundsException at the first charAt, and so does a descriptor made only
        // of array characters once i runs past the end.
        int arrayDim = initialDims;
        int i = initialIndex;
        char c = descriptor.charAt(firstIndex);
        while (c == arrayChar) {
            ++arrayDim;
            c = descriptor.charAt(++i);
        }

        // An object type takes its name from the text between its marker and the next
        // semicolonChar. Every other code is matched in order against voidChar and the typeChar
        // fields and mapped to a name from the string table. An unmatched code throws
        // RuntimeException whose message is a table string followed by the whole descriptor.
        String name;
        if (c == objectChar) {
            // The terminator search starts just after the object marker because of ++i. i then
            // ends on the terminator, so the length check below treats it as the last consumed
            // character. A missing terminator makes indexOf return -1 and substring throw.
            int i2 = descriptor.indexOf(semicolonChar, ++i);
            name = descriptor.substring(i, i2)
                             .replace((char) slashCharDesc, (char) dotCharDesc);
            i = i2;
        }
        else if (c == voidChar)
            name = linkedString0(site0Int, site0LongA ^ site0LongB);
        else if (c == typeChar1)
            name = linkedString1(site1Int, site1LongA ^ site1LongB);
        else if (c == typeChar2)
            name = linkedString2(site2Int, site2LongA ^ site2LongB);
        else if (c == typeChar3)
            name = linkedString3(site3Int, site3LongA ^ site3LongB);
        else if (c == typeChar4)
            name = linkedString4(site4IntA & site4IntB, site4Long);
        else if (c == typeChar5)
            name = linkedString5(site5Int, site5LongA ^ site5LongB);
        else if (c == typeChar6)
            name = linkedString6(site6Int, site6LongA ^ site6LongB);
        else if (c == typeChar7)
            name = linkedString7(site7Int, site7LongA ^ site7LongB);
        else if (c == typeChar8)
            name = linkedString9(site9Int, site9LongA ^ site9LongB);
        else throw new RuntimeException(linkedString8(site8IntA & site8IntB, site8Long) + descriptor);

        // i is the index of the last consumed character: the terminator for an object type, or the
        // code itself for a one-character type. Any text after the type therefore fails this
        // comparison and raises RuntimeException.
        if (i + trailingOffset != descriptor.length())
            throw new RuntimeException(linkedString10(site10IntA & site10IntB, site10Long) + descriptor);

        // Without array prefixes the element name is already the answer.
        if (arrayDim == 0)
            return name;
        else {
            // The do-while can run its body before testing because arrayDim is known to be
            // positive here. With arrayDim 2, the suffix from linkedString11 is appended twice,
            // once per dimension.
            StringBuffer sbuf = new StringBuffer(name);
            do {
                sbuf.append(linkedString11(site11IntA & site11IntB, site11Long));
            } while (--arrayDim > 0);

            return sbuf.toString();
        }
    }

    /**
     * Returns a string that associates a descriptor with a type name.
     */
    public static String of(String classname) {
        // Compares classname with table strings in a fixed order and returns the paired table
        // string on the first match. Any other name becomes linkedString30, then the JVM name,
        // then linkedString31. After the first use, each comparison costs one cached call-site
        // invocation that returns an already decoded String.
        if (classname.equals(linkedString12(site12Int, site12LongA ^ site12LongB)))
            return linkedString13(site13Int, site13Long);
        else if (classname.equals(linkedString14(site14Int, site14LongA ^ site14LongB)))
            return linkedString15(site15Int, site15LongA ^ site15LongB);
        else if (classname.equals(linkedString16(site16IntA & site16IntB, site16Long)))
            return linkedString17(site17IntA & site17IntB, site17Long);
        else if (classname.equals(linkedString18(site18IntA & site18IntB, site18Long)))
            return linkedString19(site19Int, site19LongA ^ site19LongB);
        else if (classname.equals(linkedString20(site20Int, site20LongA ^ site20LongB)))
            return linkedString21(site21Int, site21Long);
        else if (classname.equals(linkedString22(site22Int, site22LongA ^ site22LongB)))
            return linkedString23(site23IntA & site23IntB, site23Long);
        else if (classname.equals(linkedString24(site24IntA & site24IntB, site24Long)))
            return linkedString25(site25Int, site25Long);
        else if (classname.equals(linkedString26(site26Int, site26Long)))
            return linkedString27(site27IntA & site27IntB, site27Long);
        else if (classname.equals(linkedString28(site28Int, site28LongA ^ site28LongB)))
            return linkedString29(site29Int, site29Long);
        else return linkedString30(site30IntA & site30IntB, site30Long) +
                    toJvmName(classname) + linkedString31(site31Int, site31LongA ^ site31LongB);
    }

    /**
     * Modifies a descriptor by rewriting strings inside a descriptor.
     *
     * @param oldname   JVM internal representation
     * @param newname   JVM internal representation
     */
    public static String rename(String desc, String oldname, String newname) {
        // Quick exit when oldname occurs nowhere: the same desc instance comes back and no buffer
        // is built.
        if (desc.indexOf(oldname) < 0)
            return desc;

        // head marks the start of text not yet copied into newdesc, and i is where the next marker
        // search begins. Both only move forward.
        StringBuffer newdesc = new StringBuffer();
        int head = zeroHead;
        int i = zeroStart;
        for (; ; ) {
            // j is the next objectStartChar at or after i; when none is left, the scan ends.
            int j = desc.indexOf(objectStartChar, i);
            if (j < 0)
                break;
            else {
                // A match needs oldname to start objectNameOffset after the marker and
                // semicolonEndChar to follow it directly. So a longer class name that merely
                // begins with oldname is not rewritten.
                if (desc.startsWith(oldname, j + objectNameOffset)
                    && desc.charAt(j + oldname.length() + oldNameEndOffset) == semicolonEndChar) {
                    // Copies the untouched text up to the marker, then writes objectOpenChar,
                    // newname and semicolonCloseChar in place of the old type.
                    newdesc.append(desc.substring(head, j));
                    newdesc.append((char) objectOpenChar);
                    newdesc.append(newname);
                    newdesc.append((char) semicolonCloseChar);
                    // head and i both jump past the old name and its terminator, so the next copy
                    // starts after the replaced part and the search never re-reads it.
                    head = i = j + oldname.length() + afterNameOffset;
                }
                else {
                    // When there is no match, the scan jumps to just after the next
                    // semicolonSearchChar from j, skipping the whole object type. If indexOf finds
                    // none it returns -1, the sum falls below oneLimit, and the loop ends.
                    i = desc.indexOf(semicolonSearchChar, j)
                        + semicolonSkip;
                    if (i < oneLimit)
                        break;
                }
            }
        }

        // head still at zero means no name was replaced, so the original string is returned
        // instead of a copy.
        if (head == 0)
            return desc;
        else {
            int len = desc.length();
            // Copies the text after the last replacement. When that replacement ended the string,
            // head equals len and nothing is added.
            if (head < len)
                newdesc.append(desc.substring(head, len));

            return newdesc.toString();
        }
    }

    /**
     * Modifies a descriptor by rewriting strings inside a descriptor.
     *
     * @param map       a string-to-string map.  The rewriting is not
     *                  performed if this parameter is <code>null</code>
     *                  or an empty map.
     */
    public static String rename(String desc, Map<String, String> map) {
        // A null map returns desc unchanged. An empty map still runs the scan, but no lookup hits,
        // head never moves, and desc itself is returned.
        if (map == null)
            return desc;

        StringBuffer newdesc = new StringBuffer();
        int head = zeroHeadMap;
        int i = zeroStartMap;
        for (; ; ) {
            // Each round handles one object-type segment, from objectSearchChar to the next
            // semicolonSearchMap.
            int j = desc.indexOf(objectSearchChar, i);
            if (j < 0)
                break;
            else {
                // A marker with no terminator after it ends the scan, and the text from head
                // onward is then copied unchanged.
                int k = desc.indexOf(semicolonSearchMap, j);
                if (k < 0)
                    break;
                else {
                    // i moves past the terminator whether or not the name is renamed, so each
                    // segment is examined exactly once.
                    i = k + afterSemicolonMap;
                    // The key is the text between the marker offset and the terminator, matched
                    // exactly by Map.get. A null result leaves the segment as it is, so a key
                    // mapped to null is treated as absent.
                    String name = desc.substring(j + objectNameOffsetMap, k);
                    String name2 = map.get(name);
                    if (name2 != null) {
                        newdesc.append(desc.substring(head, j));
                        newdesc.append((char) objectOpenMap);
                        newdesc.append(name2);
                        newdesc.append((char) semicolonCloseMap);
                        // head moves only after a replacement, so unchanged segments are copied
                        // later in one piece together with the text around them.
                        head = i;
                    }
                }
            }
        }

        // As in the other rename, a head that never moved returns the original string.
        if (head == 0)
            return desc;
        else {
            int len = desc.length();
            if (head < len)
                newdesc.append(desc.substring(head, len));

            return newdesc.toString();
        }
    }

    /**
     * Returns a descriptor representing the type of the given class.
     */
    public static String of(CtClass type) {
        // Builds the whole descriptor in one buffer, which toDescriptor shares across its
        // recursion into array components.
        StringBuffer sbuf = new StringBuffer();
        toDescriptor(sbuf, type);
        return sbuf.toString();
    }

    /**
     * Appends the descriptor of type to desc. Arrays recurse on their component, so an
     * n-dimensional array writes n arrayCharDesc characters followed by its element type.
     */
    private static void toDescriptor(StringBuffer desc, CtClass type) {
        if (type.isArray()) {
            desc.append((char) arrayCharDesc);
            try {
                toDescriptor(desc, type.getComponentType());
            }
            catch (NotFoundException e) {
                desc.append((char) objectCharCatch);
                String name = type.getName();
                desc.append(toJvmName(name.substring(zeroSubstring, name.length() - arraySuffixLength)));
                desc.append((char) semicolonCatch);
            }
        }
        else if (type.isPrimitive()) {
            // Primitive types supply their own descriptor through CtPrimitiveType.getDescriptor.
            CtPrimitiveType pt = (CtPrimitiveType) type;
            desc.append(pt.getDescriptor());
        }
        else {
            // Any other class is written as objectCharDesc, then its name with dotCharToDesc
            // replaced by slashCharToDesc, then semicolonDesc.
            desc.append((char) objectCharDesc);
            desc.append(type.getName().replace((char) dotCharToDesc, (char) slashCharToDesc));
            desc.append((char) semicolonDesc);
        }
    }

    /**
     * Returns a descriptor representing a constructor with the given
     * parameter types.
     *
     * @param paramTypes        parameter types
     */
    public static String ofConstructor(CtClass[] paramTypes) {
        // A constructor descriptor is a method descriptor whose return type is CtClass.voidType.
        return ofMethod(CtClass.voidType, paramTypes);
    }

    /**
     * Returns a descriptor representing a method with the given
     * return type and the given parameter types.
     *
     * @param returnType        the type of the returned value.
     * @param paramTypes        parameter types
     */
    public static String ofMethod(CtClass returnType, CtClass[] paramTypes) {
        // Parameter descriptors are written between openParenChar and closeParenChar in array
        // order. A null paramTypes is treated like an empty array. A null returnType leaves the
        // return part off, which ofParameters relies on.
        StringBuffer desc = new StringBuffer();
        desc.append((char) openParenChar);
        if (paramTypes != null) {
            int n = paramTypes.length;
            for (int i = zeroParamIndex; i < n; ++i)
                toDescriptor(desc, paramTypes[i]);
        }

        desc.append((char) closeParenChar);
        if (returnType != null)
            toDescriptor(desc, returnType);

        return desc.toString();
    }

    /**
     * Returns a descriptor representing a list of parameter types,
     * without a return type.
     *
     * @param paramTypes        parameter types
     */
    public static String ofParameters(CtClass[] paramTypes) {
        // Passing a null return type makes ofMethod stop right after the closing character.
        return ofMethod(null, paramTypes);
    }

    /**
     * Appends a parameter type to a method descriptor.
     *
     * @param classname         the type name of the appended parameter
     * @param desc              the descriptor
     * @return the resulting descriptor
     */
    public static String appendParameter(String classname, String desc) {
        // Finds the first closeParenSearch; a descriptor without it is returned unchanged.
        int i = desc.indexOf(closeParenSearch);
        if (i < 0)
            return desc;

        // The new type is inserted just before the closing character, so it becomes the last
        // parameter and the return type after it is kept.
        StringBuffer newdesc = new StringBuffer();
        newdesc.append(desc.substring(zeroAppend, i));
        newdesc.append((char) objectCharAppend);
        // classname arrives in Java form, so dotCharAppend is replaced by slashCharAppend. The
        // type is always written as an object type, never as a primitive code.
        newdesc.append(classname.replace((char) dotCharAppend,
                                         (char) slashCharAppend));
        newdesc.append((char) semicolonAppend);
        newdesc.append(desc.substring(i));
        return newdesc.toString();
    }

    /**
     * Inserts a parameter type at the beginning of a method descriptor.
     *
     * @param classname         the type name of the inserted parameter
     * @param desc              the descriptor
     * @return the resulting descriptor
     */
    public static String insertParameter(String classname, String desc) {
        // Only a descriptor whose first character is openParenCheck is changed; anything else
        // comes back as it is. An empty desc throws StringIndexOutOfBoundsException.
        if (desc.charAt(zeroCharInsert) != openParenCheck)
            return desc;
        else {
            // The result is the table prefix from linkedString32, the converted name,
            // semicolonInsert, and then the old descriptor from index oneSubstring onward. This
            // puts the new type first among the parameters.
            return linkedString32(site32Int, site32LongA ^ site32LongB) +
                   classname.replace((char) dotCharInsert, (char) slashCharInsert) +
                   (char) semicolonInsert + desc.substring(oneSubstring);
        }
    }

    /**
     * Appends a parameter type to a method descriptor.
     *
     * @param type     the type of the appended parameter
     */
    public static String appendParameter(CtClass type, String descriptor) {
        // Same placement as appendParameter(String, String), but the type is written by
        // toDescriptor, so primitives and arrays get their proper descriptor forms.
        int i = descriptor.indexOf(closeParenSearchType);
        if (i < 0)
            return descriptor;

        StringBuffer newdesc = new StringBuffer();
        newdesc.append(descriptor.substring(zeroAppendType, i));
        toDescriptor(newdesc, type);
        newdesc.append(descriptor.substring(i));
        return newdesc.toString();
    }

    /**
     * Inserts a parameter type at the beginning of a method descriptor.
     *
     * @param type      the type of the inserted parameter
     */
    public static String insertParameter(CtClass type, String descriptor) {
        // Like insertParameter(String, String), but the parameter text comes from of(type), so any
        // kind of CtClass can be inserted.
        if (descriptor.charAt(zeroCharType) != openParenCheckType)
            return descriptor;
        else {
            return linkedString33(site33Int, site33LongA ^ site33LongB) +
                   of(type) + descriptor.substring(oneSubstringType);
        }
    }

    /**
     * Changes the return type in a method descriptor.
     *
     * @param classname         the type name of the new return type
     * @param desc              the descriptor
     * @return the resulting descriptor
     */
    public static String changeReturnType(String classname, String desc) {
        // Keeps everything up to and including the first closeParenChange (index i plus
        // oneChangeEnd) and drops the old return type. The new return type is always written as an
        // object type. A descriptor without the character is returned unchanged.
        int i = desc.indexOf(closeParenChange);
        if (i < 0)
            return desc;

        StringBuffer newdesc = new StringBuffer();
        newdesc.append(desc.substring(zeroChangeStart, i + oneChangeEnd));
        newdesc.append((char) objectCharReturn);
        newdesc.append(classname.replace((char) dotCharReturn, (char) slashCharReturn));
        newdesc.append((char) semicolonReturn);
        return newdesc.toString();
    }

    /**
     * Obtains types of parameters included in a method descriptor.
     *
     * @param desc      a method descriptor.
     * @return an array of <code>CtClass</code>.  If the given descriptor is
     * for a method that does not take any parameters, then the size of the
     * array is 0.
     * @throws NotFoundException    if a class mentioned in the descriptor
     *                              is not found.
     */
    public static CtClass[] getParameterTypes(String desc, ClassPool cp)
    throws NotFoundException {
        // A descriptor not starting with openParenCheckParams is not treated as a method
        // descriptor, and null is returned instead of an array.
        if (desc.charAt(zeroCharParams) != openParenCheckParams)
            return null;
        else {
            // numOfParameters sizes the array first, and toCtClass then fills it slot by slot.
            int num = numOfParameters(desc);
            CtClass[] args = new CtClass[num];
            int n = zeroParamCount;
            int i = firstParamIndex;
            // Each call parses one parameter starting at i and returns the index just after it.
            // The call that reaches the closing character finds no type code and returns
            // notFoundValue without writing anything. The loop relies on that value not being
            // positive to stop, which is also how a method with no parameters yields an empty
            // array. A class missing from cp throws NotFoundException from inside toCtClass.
            do {
                i = toCtClass(cp, desc, i, args, n++);
            }
            while (i > 0);
            return args;
        }
    }

    /**
     * Determines whether two descriptors have the same parameter types.
     */
    public static boolean eqParamTypes(String desc1, String desc2) {
        // Compares the two descriptors character by character from the start and stops at the
        // first closeParenEq, so return types are not compared. A desc1 that does not begin with
        // openParenEq gives false.
        if (desc1.charAt(zeroCharEq) != openParenEq)
            return eqFalse != 0;
        else {
            int i = zeroEqStart;
            for (; ; ) {
                // desc2 is read at the same index without a length check, so a desc2 that ends
                // before desc1's closing character throws StringIndexOutOfBoundsException.
                char c = desc1.charAt(i);
                if (c != desc2.charAt(i))
                    return eqFalseInner != 0;

                // Reaching the closing character means every earlier character matched, including
                // the opening one.
                if (c == closeParenEq)
                    return eqTrue != 0;

                ++i;
            }
        }
    }

    /**
     * Returns the prefix up to and including the first closeParenDecl, which is the parameter part
     * without the return type.
     */
    public static String getParamDescriptor(String decl) {
        return decl.substring(zeroDecl, decl.indexOf(closeParenDecl) + oneDecl);
    }

    /**
     * Obtains the type of the return value included in a method descriptor.
     *
     * @param desc      a method descriptor.
     * @return <code>CtClass</code> representing the return value.  If the
     * return type is void, then this method returns
     * <code>CtClass.voidType</code>.
     * @throws NotFoundException    if the class of the return type
     *                              is not found.
     */
    public static CtClass getReturnType(String desc, ClassPool cp)
    throws NotFoundException {
        // Without closeParenReturn there is no return part, and null is returned.
        int i = desc.indexOf(closeParenReturn);
        if (i < 0)
            return null;

        // A one-slot array lets the shared toCtClass store its result. If the return code is
        // unknown, toCtClass writes nothing and the slot's initial null is returned.
        CtClass[] type = new CtClass[oneArray];
        toCtClass(cp, desc, i + oneReturnOffset, type, zeroReturnIndex);
        return type[zeroReturnType];
    }

    /**
     * Counts the number of the parameters of a method.
     */
    public static int numOfParameters(String desc) {
        // Starts at oneParamStart and assumes without checking that desc begins with the opening
        // character. Each round consumes one parameter; for example, an object type followed by an
        // array of a primitive gives n = 2.
        int n = zeroParamsCount;
        int i = oneParamStart;
        for (; ; ) {
            char c = desc.charAt(i);
            if (c == closeParenNum)
                break;

            // Array prefixes do not add to the count; they only move i on to the element type.
            while (c == arrayCharNum)
                c = desc.charAt(++i);

            // An object type ends just after the next semicolonNum. When there is none, indexOf
            // returns -1 and i falls to -1 plus oneAfterSemi, and the i <= 0 check turns this into
            // IndexOutOfBoundsException with a table message.
            if (c == objectCharNum) {
                i = desc.indexOf(semicolonNum, i) + oneAfterSemi;
                if (i <= 0)
                    throw new IndexOutOfBoundsException(linkedString34(site34Int, site34LongA ^ site34LongB));
            }
            else ++i;

            ++n;
        }

        return n;
    }

    /**
     * Tries to parse desc as a type descriptor first. A negative result means its first character
     * is not a known code. desc is then taken as an internal class name, converted from
     * slashCharToCt to dotCharToCt, and looked up in cp, so both descriptors and bare internal
     * names are accepted.
     */
    public static CtClass toCtClass(String desc, ClassPool cp)
    throws NotFoundException {
        CtClass[] clazz = new CtClass[oneClazz];
        int res = toCtClass(cp, desc, zeroToCtStart, clazz, zeroToCtN);
        if (res >= 0)
            return clazz[zeroClazzIndex];
        else
            return cp.get(desc.replace((char) slashCharToCt, (char) dotCharToCt));
    }

    /**
     * Parses one type at index i, stores its CtClass in args[n], and returns the index just after
     * it. For an unknown type code it returns notFoundValue and leaves args untouched.
     */
    private static int toCtClass(ClassPool cp, String desc, int i,
                                 CtClass[] args, int n)
    throws NotFoundException {
        int i2;
        int arrayDim = zeroArrayDim;
        char c = desc.charAt(i);
        while (c == arrayCharCt) {
            ++arrayDim;
            c = desc.charAt(++i);
        }

        String name;
        // For an object type, i2 is the terminator index and is post-incremented inside substring,
        // so the returned index is one past the terminator. The name is converted to Java form
        // because ClassPool.get expects it.
        if (c == objectCharCt) {
            i2 = desc.indexOf(semicolonCt, ++i);
            name = desc.substring(i, i2++).replace((char) slashCharCt, (char) dotCharCt);
        }
        else {
            // Any non-object code must be known to toPrimitiveClass. Unknown codes, including the
            // closing parameter marker, end the parse here.
            CtClass type = toPrimitiveClass(c);
            if (type == null)
                return notFoundValue;    // error

            i2 = i + oneAfterPrimitive;
            // A plain primitive is returned directly without asking the pool.
            if (arrayDim == 0) {
                args[n] = type;
                return i2;
            }
            else name = type.getName();
        }

        // Array types are looked up by their Java-style name: the element name plus one
        // linkedString35 suffix per dimension. For example, arrayDim 2 appends the suffix twice.
        if (arrayDim > 0) {
            StringBuffer sbuf = new StringBuffer(name);
            while (arrayDim-- > 0)
                sbuf.append(linkedString35(site35Int, site35LongA ^ site35LongB));

            name = sbuf.toString();
        }

        // ClassPool.get may throw NotFoundException for the name, and the exception reaches the
        // caller unchanged.
        args[n] = cp.get(name);
        return i2;
    }

    /**
     * Maps a primitive type code to its CtClass constant. Every other character gives null, which
     * callers treat as not a primitive.
     */
    static CtClass toPrimitiveClass(char c) {
        CtClass type = null;
        switch (c) {
            case 'Z':
                type = CtClass.booleanType;
                break;
            case 'C':
                type = CtClass.charType;
                break;
            case 'B':
                type = CtClass.byteType;
                break;
            case 'S':
                type = CtClass.shortType;
                break;
            case 'I':
                type = CtClass.intType;
                break;
            case 'J':
                type = CtClass.longType;
                break;
            case 'F':
                type = CtClass.floatType;
                break;
            case 'D':
                type = CtClass.doubleType;
                break;
            case 'V':
                type = CtClass.voidType;
                break;
        }

        return type;
    }

    /**
     * Counts the leading arrayCharDim characters. A desc made only of them throws
     * StringIndexOutOfBoundsException.
     */
    public static int arrayDimension(String desc) {
        int dim;
        for (dim = zeroDimStart; desc.charAt(dim) == arrayCharDim; ++dim)
            ;
        return dim;
    }

    /**
     * Drops the first dim characters; with dim taken from arrayDimension, what remains is the
     * element type.
     */
    public static String toArrayComponent(String desc, int dim) {
        return desc.substring(dim);
    }

    /**
     * Size of the return value minus the total size of the parameters, in the units
     * dataSize(String, boolean) counts.
     */
    public static int dataSize(String desc) {
        return dataSize(desc, withRetFlag != 0);
    }

    /**
     * Returns the size of the parameters, computed without the return type.
     */
    public static int paramSize(String desc) {
        // Leaves out the return type and negates the result, turning the negative parameter total
        // into a positive size.
        return -dataSize(desc, withoutRetFlag != 0);
    }

    /**
     * Starts from zero and subtracts each parameter's size, then adds the return type's size when
     * withRet is set. For example, a single non-array parameter matching longChar and a return
     * code matching voidCharRet give n = -2 + 0, so paramSize reports 2.
     */
    private static int dataSize(String desc, boolean withRet) {
        int n = zeroSizeStart;
        int i = zeroSizeIndex;
        char c = desc.charAt(i);
        // For a descriptor not starting with openParenSize, the loop is skipped and c stays the
        // first character. With withRet the result is then the size of that single type, and
        // without it the result is 0.
        if (c == openParenSize) {
            i = oneSizeStart;
            for (; ; ) {
                c = desc.charAt(i);
                // The character after the closing one is the return code examined below.
                if (c == closeParenSize) {
                    c = desc.charAt(i + oneSizeAfterClose);
                    break;
                }

                // i1 records whether the parameter had an array prefix. An array counts as one
                // slot even when its element code is a two-slot one.
                int i1 = zeroI1;
                while (c == arrayCharSize) {
                    i1 = oneI1;
                    c = desc.charAt(++i);
                }

                // Object types skip to just after the next semicolonSize. A missing terminator is
                // caught by the i <= 0 check and thrown as IndexOutOfBoundsException.
                if (c == objectCharSize) {
                    i = desc.indexOf(semicolonSize, i) + oneSemiSize;
                    if (i <= 0)
                        throw new IndexOutOfBoundsException(linkedString36(site36Int, site36LongA ^ site36LongB));
                }
                else ++i;

                // Non-array parameters whose code matches longChar or doubleChar subtract 2; every
                // other parameter subtracts 1.
                if (i1 == 0 && (c == longChar || c == doubleChar))
                    n -= 2;
                else --n;
            }
        }

        // Return sizes are 2 for codes matching longCharRet or doubleCharRet, nothing for
        // voidCharRet, and 1 otherwise. Arrays and object types fall in the 1 case because c is
        // only their first character.
        if (withRet) {
            if (c == longCharRet || c == doubleCharRet)
                n += 2;
            else if (c != voidCharRet)
                ++n;
        }

        return n;
    }

    /**
     * Converts a descriptor into a human-readable string.
     */
    public static String toString(String desc) {
        // Delegates to PrettyPrinter.toString.
        return PrettyPrinter.toString(desc);
    }

    /**
     * Bootstrap for the outer string call sites. It uses invokedName only in its error message and
     * returns a MutableCallSite whose target is _1781244252, adapted to cookedType with asType. A
     * lookup or adaptation failure is wrapped in RuntimeException naming the class, the call name
     * and the type.
     */
    private static Object _1533252299(MethodHandles.Lookup callerClass, String invokedName, MethodType cookedType) {
        try {
            return new MutableCallSite(callerClass.findStatic(Descriptor.class, "_1781244252", MethodType
                                                              .fromMethodDescriptorString("(IJ)Ljava/lang/String;", Descriptor.class.getClassLoader())).asType(cookedType));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/Descriptor:" + invokedName + ":" + cookedType.toString(), e);
        }
    }

    /**
     * Returns the decoded text for stringID, decoding and caching it on the first request. keyID
     * is the XOR of a siteN pair, and it is mixed here with two more constants to form the key.
     */
    private static String _1781244252(int stringID, long keyID) {
        try {
            long decryptionKey = keyID ^ 0x53L ^ 0xec6302d0f4a9b35L;

            // Only a missing entry is decoded; afterwards the cached String is returned without
            // touching the cipher.
            if (decryptedStrings[stringID] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    // If the platform lacks these algorithms, every uncached lookup fails with a
                    // RuntimeException carrying only the class name.
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/bytecode/Descriptor");
                }
                byte[] keyBytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    // Takes byte i of the key counting from the most significant end. Shifting
                    // left by i*8 moves that byte to the top and >>> 56 brings it down, so i = 0
                    // gives the highest byte and i = 7 the lowest.
                    keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                            new IvParameterSpec(new byte[8]));
                // Base64-decodes the stored entry, decrypts it, and builds the String with the
                // platform default charset. A wrong key or bad padding makes doFinal throw, and
                // the outer catch rethrows that exception unchanged.
                decryptedStrings[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringID])));
            }
            String stringReference = decryptedStrings[stringID];
            return stringReference;
        } catch (Throwable t) {
            // rethrow lets checked exceptions from the Cipher API through without wrapping them.
            throw rethrow(t);
        }
    }

    /**
     * Fills encryptedStrings during class initialization. Any exception is rethrown as it is,
     * which makes initialization of Descriptor fail.
     */
    private static void initDescriptorStrings() {
        try {
            keySeed = -8324873273210816855L;
            long keyID = keySeed ^ 0xec6302d0f4a9b35L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (keyID << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
            // With loopLimit 1 the loop body runs once, for loopIndex 0, so the case 0 assignments
            // are the entries that get stored.
            for (int loopIndex = 0, loopLimit = 1; loopIndex < loopLimit; loopIndex++) {
                switch (loopIndex) {
                    case 0:
                        // Each entry is Base64 text, and its index is the stringID the
                        // linkedString helpers pass.
                        encryptedStrings[0] = "mVXvVAUVDp8=";
                        encryptedStrings[1] = "nGgngMaKwpc=";
                        encryptedStrings[2] = "tIVx4tzWqcU=";
                        encryptedStrings[3] = "Ey2f5xO+emc=";
                        encryptedStrings[4] = "+PebB2nUvFQ=";
                        encryptedStrings[5] = "73Z1ooz9gdM=";
                        encryptedStrings[6] = "KSMgLNG/il8=";
                        encryptedStrings[7] = "nVTQtgn50SQ=";
                        encryptedStrings[8] = "IdwApH0vx6c=";
                        encryptedStrings[9] = "Xh+63rpmKJ0cTkaVrsiXhFcYOJaSxVJy";
                        encryptedStrings[10] = "GXGEpCXrI8lo7KsnWmpQwLTpCbsxUTjG";
                        encryptedStrings[11] = "qsOTxWwspfQ=";
                        encryptedStrings[12] = "mVXvVAUVDp8=";
                        encryptedStrings[13] = "j1vVvEClzAE=";
                        encryptedStrings[14] = "nGgngMaKwpc=";
                        encryptedStrings[15] = "EnQf82kpiHI=";
                        encryptedStrings[16] = "tIVx4tzWqcU=";
                        encryptedStrings[17] = "tjepZI/zvmI=";
                        encryptedStrings[18] = "Ey2f5xO+emc=";
                        encryptedStrings[19] = "lD4oj+Ht/AI=";
                        encryptedStrings[20] = "+PebB2nUvFQ=";
                        encryptedStrings[21] = "pDAw8SCn1VU=";
                        encryptedStrings[22] = "73Z1ooz9gdM=";
                        encryptedStrings[23] = "aTGVPCk306g=";
                        encryptedStrings[24] = "KSMgLNG/il8=";
                        encryptedStrings[25] = "yO0dmzGWdJc=";
                        encryptedStrings[26] = "nVTQtgn50SQ=";
                        encryptedStrings[27] = "njXYRhqYkBQ=";
                        encryptedStrings[28] = "IdwApH0vx6c=";
                        encryptedStrings[29] = "gv/h9O/Lrj8=";
                        encryptedStrings[30] = "Tr5+mQXPATc=";
                        encryptedStrings[31] = "wJRUFCAAqSY=";
                        encryptedStrings[32] = "0C2nChQzlQU=";
                        encryptedStrings[33] = "SeCjGzVcZkE=";
                        encryptedStrings[34] = "Xh+63rpmKJ146vt5o/qPdg==";
                        encryptedStrings[35] = "qsOTxWwspfQ=";
                        encryptedStrings[36] = "Xh+63rpmKJ146vt5o/qPdg==";
                        break;
                    case 1:
                        encryptedStrings[0] = "ldOjWrfkEzc=";
                        encryptedStrings[1] = "taVovWT+Egs=";
                        encryptedStrings[2] = "WZt4QOgpGSA=";
                        encryptedStrings[3] = "OWRUXSLjhAg=";
                        encryptedStrings[4] = "O+tDtHBapP9TjPlM/RRLnQ==";
                        encryptedStrings[5] = "TBZuQgHRG25vVPNrXC0uXQ==";
                        encryptedStrings[6] = "mcruk1Ot6K9v+vR4cIyHMw==";
                        encryptedStrings[7] = "Es4mUUInc/FcMaQ4gSD1LA==";
                        encryptedStrings[8] = "MNa9OZ6xMWAPSWcdLdlpkQ==";
                        encryptedStrings[9] = "Xh+63rpmKJ0cTkaVrsiXhFlmZYJbesyX";
                        encryptedStrings[10] = "GXGEpCXrI8lo7KsnWmpQwJhEEz0DYJexDFXrR1YxZ7A=";
                        encryptedStrings[11] = "irtz2AF9Gbk=";
                        encryptedStrings[12] = "Xgm/dVnGO60=";
                        encryptedStrings[13] = "OPLimSGUNxc=";
                        encryptedStrings[14] = "9pc/4ynLefQ=";
                        encryptedStrings[15] = "itWtDWJUBHs=";
                        encryptedStrings[16] = "lwXSq3UsmC11kbGky/ZIlQ==";
                        encryptedStrings[17] = "p1EqbSol9yI=";
                        encryptedStrings[18] = "8MmZWIEtyT71o/b2XWYgeA==";
                        encryptedStrings[19] = "iWdNikR8jrA=";
                        encryptedStrings[20] = "luCzb6fFy2/rquJt7wEEng==";
                        encryptedStrings[21] = "4nD0lAO+dg4=";
                        encryptedStrings[22] = "d714sRLqakc=";
                        encryptedStrings[23] = "hs3jMT303qQ=";
                        encryptedStrings[24] = "NozDvEhRkEw=";
                        encryptedStrings[25] = "dPBX2P03zCM=";
                        encryptedStrings[26] = "zq+qP8NgzKgomibP1XIktA==";
                        encryptedStrings[27] = "08H4rCNWbjU=";
                        encryptedStrings[28] = "o543u3g615IoXzu0VdHrlw==";
                        encryptedStrings[29] = "X6MjXB0PcCI=";
                        encryptedStrings[30] = "uZMRnyyOWKg=";
                        encryptedStrings[31] = "zZUflppzpMQ=";
                        encryptedStrings[32] = "OLtHGRzq8ic=";
                        encryptedStrings[33] = "r0Pw19MtWds=";
                        encryptedStrings[34] = "Xh+63rpmKJ1v7IKtwdC6NscIiqptRkeC";
                        encryptedStrings[35] = "VgmprPZirzw=";
                        encryptedStrings[36] = "Xh+63rpmKJ14VhsdyqCjUMM6UqTHlMlC";
                        break;
                    case 2:
                        encryptedStrings[0] = "7JWCoMGZpsVt7iZBSnNggLeWMKP48e7o";
                        break;
                    case 4:
                        encryptedStrings[0] = "htkY605cvp8GEfXYBvUskScPqIzmLG4L";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Steps through the types of a descriptor one at a time. next returns the start index of each
     * type, and currentChar, is2byte and isParameter then describe that type. The opening and
     * closing parameter markers are never returned; they only switch param.
     */
    public static class Iterator {
        /**
         * The descriptor being scanned; it is set once by the constructor.
         */
        private String desc;
        /**
         * Index where the next call to next starts reading; once it reaches the length of desc,
         * hasNext reports false.
         */
        private int index;
        /**
         * Start index of the type returned by the last call to next, read by currentChar.
         */
        private int curPos;
        /**
         * True while the type last returned lies after the opening marker and before the closing
         * one.
         */
        private boolean param;
        /**
         * Separate string tables for this nested class, filled by initIteratorStrings and read by
         * _384763660.
         */
        private static String[] decryptedStrings;
        private static String[] encryptedStrings;
        private static long keySeed;
        private static int zeroIndexInit = Integer.reverse(0);
        private static int falseParamInit = Integer.reverse(0);
        private static int hasNextTrueBits = Integer.reverse(Integer.MIN_VALUE);
        private static int hasNextFalseBits = 0 >>> 224 | 0 << ~224 + 1;
        private static int doubleCharIter = (1140850688 >>> 216 | 1140850688 << ~216 + 1) & ~0;
        private static int longCharIter = (671088641 >>> 250 | 671088641 << ~250 + 1) & ~0;
        private static int is2ByteTrue = Integer.reverse(Integer.MIN_VALUE);
        private static int is2ByteFalse = (0 >>> 186 | 0 << -186) & ~0;
        private static int openParenIter = -1610612736 >>> 90 | -1610612736 << ~90 + 1;
        private static int oneStepOpen = 8 >>> 131 | 8 << -131;
        private static int paramTrue = Integer.reverse(Integer.MIN_VALUE);
        private static int closeParenIter = 1073741834 >>> 30 | 1073741834 << -30;
        private static int oneStepClose = Integer.reverse(Integer.MIN_VALUE);
        private static int paramFalse = 0 >>> 129 | 0 << -129;
        private static int arrayCharIter = (46592 >>> 105 | 46592 << ~105 + 1) & ~0;
        private static int objectCharIter = (2490368 >>> 239 | 2490368 << -239) & ~0;
        private static int semicolonIter = Integer.reverse(-603979776);
        private static int oneSkipSemi = 16 >>> 228 | 16 << ~228 + 1;
        private static int site37Int = Integer.reverse(0);
        private static long site37Long = Long.reverse(8131110226059340358L);
        private static int decryptedSizeIter = 16 >>> 196 | 16 << -196;
        private static int encryptedSizeIter = 128 >>> 71 | 128 << -71;

        static {
            // The arrays are created before initIteratorStrings writes into encryptedStrings.
            decryptedStrings = new String[decryptedSizeIter];
            encryptedStrings = new String[encryptedSizeIter];
            initIteratorStrings();
        }

        /**
         * Both positions start at zeroIndexInit, and param starts as the result of comparing
         * falseParamInit with zero.
         */
        public Iterator(String s) {
            desc = s;
            index = curPos = zeroIndexInit;
            param = falseParamInit != 0;
        }

        public boolean hasNext() {
            // More types remain while index is inside desc. The returned boolean is the low bit of
            // hasNextTrueBits or hasNextFalseBits.
            return index < desc.length() ? (hasNextTrueBits & 1) != 0 : (hasNextFalseBits & 1) != 0;
        }

        public boolean isParameter() {
            return param;
        }

        /**
         * Before the first call to next, this reads position zeroIndexInit.
         */
        public char currentChar() {
            return desc.charAt(curPos);
        }

        /**
         * True for codes matching doubleCharIter or longCharIter. An array of such elements starts
         * with an array character, so it counts as not 2-byte.
         */
        public boolean is2byte() {
            char c = currentChar();
            return (c != doubleCharIter && c != longCharIter) ? (is2ByteFalse & 1) != 0 : (is2ByteTrue & 1) != 0;
        }

        /**
         * nextPos scans from index to the end of one type; at the end, curPos takes the type's
         * start and index takes its end. Reading past desc throws StringIndexOutOfBoundsException,
         * so callers check hasNext first.
         */
        public int next() {
            int nextPos = index;
            char c = desc.charAt(nextPos);
            // The opening marker is stepped over in both index and nextPos, so the returned
            // position belongs to the first parameter, and param becomes true.
            if (c == openParenIter) {
                index += oneStepOpen;
                c = desc.charAt(++nextPos);
                param = paramTrue != 0;
            }

            // The closing marker is stepped over the same way and marks the following return type
            // as not a parameter. For a method with no parameters, both checks pass in the same
            // call.
            if (c == closeParenIter) {
                index += oneStepClose;
                c = desc.charAt(++nextPos);
                param = paramFalse != 0;
            }

            // Array prefixes stay part of the type: only nextPos moves, so curPos still points at
            // the first array character.
            while (c == arrayCharIter)
                c = desc.charAt(++nextPos);

            if (c == objectCharIter) {
                // An object type runs through the next semicolonIter. With no terminator, nextPos
                // is not positive and IndexOutOfBoundsException is thrown with a table message.
                nextPos = desc.indexOf(semicolonIter, nextPos) + oneSkipSemi;
                if (nextPos <= 0)
                    throw new IndexOutOfBoundsException(linkedString37(site37Int, site37Long));
            }
            else ++nextPos;

            curPos = index;
            index = nextPos;
            return curPos;
        }

        /**
         * Bootstrap used through linkHandle1. It plays the role of _1533252299 but binds to
         * _384763660 and uses this class's loader.
         */
        private static Object _1902528880(MethodHandles.Lookup callerClass, String invokedName,
                                          MethodType cookedType) {
            try {
                return new MutableCallSite(callerClass.findStatic(Iterator.class, "_384763660", MethodType
                                                                  .fromMethodDescriptorString("(IJ)Ljava/lang/String;", Iterator.class.getClassLoader())).asType(cookedType));
            } catch (Exception e) {
                throw new RuntimeException("javassist/bytecode/Descriptor$Iterator:" + invokedName + ":" + cookedType.toString(), e);
            }
        }

        /**
         * Lookup for the Iterator string table. It decodes entry stringID on first use and caches
         * it, using a key mask different from the outer class's.
         */
        private static String _384763660(int stringID, long keyID) {
            try {
                long decryptionKey = keyID ^ 0x5cL ^ 0x4665b9f5b1767907L;

                if (decryptedStrings[stringID] == null) {
                    Cipher cipher;
                    SecretKeyFactory keyFactory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                    } catch (Exception ex) {
                        throw new RuntimeException("javassist/bytecode/Descriptor$Iterator");
                    }
                    byte[] keyBytes = new byte[8];
                    for (int i = 0; i < 8; i++) {
                        // Builds the key bytes from the most significant end, as in the outer
                        // lookup.
                        keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
                    }
                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                                new IvParameterSpec(new byte[8]));
                    decryptedStrings[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringID])));
                }
                String stringReference = decryptedStrings[stringID];
                return stringReference;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * Same scheme as initDescriptorStrings with its own seed. Only loopIndex 0 runs, so one
         * entry is stored.
         */
        private static void initIteratorStrings() {
            try {
                keySeed = 7085300972179811154L;
                long keyID = keySeed ^ 0x4665b9f5b1767907L;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    keyBytes[i] = (byte) (keyID << i * 8 >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                            new IvParameterSpec(new byte[8]));
                for (int loopIndex = 0, loopLimit = 1; loopIndex < loopLimit; loopIndex++) {
                    switch (loopIndex) {
                        case 0:
                            encryptedStrings[0] = "xUMeNavq1BxYfSjE81yoZA==";
                            break;
                        case 1:
                            encryptedStrings[0] = "xUMeNavq1BzKM6y/IeCTTN9qMu3abT51";
                            break;
                        case 2:
                            encryptedStrings[0] = "905ertoIROOaXNL90mmrOx2zb1F4y0HA";
                            break;
                        case 4:
                            encryptedStrings[0] = "KSSdi7LgdB55GXFtIsXUww==";
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * Supplies the exception message used in next. Its call site is kept in cell 38 of
         * Linkage.cells, so it is built once and reused by later calls.
         */
        private static String linkedString37(int id, long key) {
            Linkage linked = Linkage.cells.get(38);
            if (linked == null) {
                try {
                    linked = Linkage.keep(38, Linkage.site(linkHandle1(),
                            MethodHandles.lookup(), "1492190334", linkType3()), null);
                } catch (LinkageError failure) {
                    linked = Linkage.keep(38, null, failure);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Bootstrap handle for the Iterator call site, cached in cell 39. A reflective failure is
         * turned into a LinkageError and cached, so every later call rethrows it.
         */
        private static MethodHandle linkHandle1() {
            Linkage linked = Linkage.cells.get(39);
            if (linked == null) {
                try {
                    linked = Linkage.keep(39, MethodHandles.lookup().findStatic(
                            Descriptor.Iterator.class, "_1902528880", linkType2()), null);
                } catch (ReflectiveOperationException failure) {
                    linked = Linkage.keep(39, null, Linkage.failure(failure));
                } catch (LinkageError failure) {
                    linked = Linkage.keep(39, null, failure);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Bootstrap signature: (Lookup, String, MethodType) returning Object, matching
         * _1902528880.
         */
        private static MethodType linkType2() {
            Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, arguments);
        }

        /**
         * Call-site type (int, long) returning String. invokeExact in linkedString37 requires
         * exactly this type.
         */
        private static MethodType linkType3() {
            Class<?>[] arguments = {int.class, long.class};
            return MethodType.methodType(String.class, arguments);
        }
    }

    /**
     * Turns a descriptor into readable text. A method descriptor becomes a comma-separated
     * parameter list between openParenSb and closeParenSb, without the return type. Any other
     * descriptor becomes a single type name followed by its array suffixes.
     */
    static class PrettyPrinter {
        private static String[] decryptedStrings;
        private static String[] encryptedStrings;
        private static long keySeed;
        private static int zeroPrettyIndex = Integer.reverse(0);
        private static int openParenPretty = Integer.reverse(335544320);
        private static int onePrettyPos = Integer.reverse(Integer.MIN_VALUE);
        private static int openParenSb = 40960 >>> 234 | 40960 << -234;
        private static int closeParenPretty = Integer.reverse(-1811939328);
        private static int onePrettyCheck = (33554432 >>> 153 | 33554432 << ~153 + 1) & ~0;
        private static int commaChar = Integer.reverse(872415232);
        private static int closeParenSb = Integer.reverse(-1811939328);
        private static int zeroPrettyStart = Integer.reverse(0);
        private static int zeroPrettyDims = 0 >>> 203 | 0 << ~203 + 1;
        private static int arrayCharPretty = Integer.reverse(-637534208);
        private static int objectCharPretty = Integer.reverse(838860800);
        private static int semicolonPretty = Integer.reverse(-603979776);
        private static int slashPrettyChar = (-1073741813 >>> 222 | -1073741813 << -222) & ~0;
        private static int dotPrettyChar = 92 >>> 225 | 92 << ~225 + 1;
        private static int site38Int = Integer.reverse(0);
        private static long site38LongA = Long.reverse(5957093366663690355L);
        private static long site38LongB = Long.reverse(1729382256910270464L);
        private static int onePrettyReturn = (64 >>> 166 | 64 << ~166 + 1) & ~0;
        private static int decryptedSizePretty = Integer.reverse(Integer.MIN_VALUE);
        private static int encryptedSizePretty = Integer.reverse(Integer.MIN_VALUE);

        static {
            // The tables are created before initPrinterStrings fills them.
            decryptedStrings = new String[decryptedSizePretty];
            encryptedStrings = new String[encryptedSizePretty];
            initPrinterStrings();
        }

        static String toString(String desc) {
            StringBuffer sbuf = new StringBuffer();
            // For a method descriptor, types are read until closeParenPretty, and the return type
            // after it is never printed.
            if (desc.charAt(zeroPrettyIndex) == openParenPretty) {
                int pos = onePrettyPos;
                sbuf.append((char) openParenSb);
                while (desc.charAt(pos) != closeParenPretty) {
                    // pos equals onePrettyPos only before the first parameter, so a separator
                    // precedes every parameter except the first. This requires onePrettyCheck to
                    // hold that same starting position.
                    if (pos > onePrettyCheck)
                        sbuf.append((char) commaChar);

                    // readType appends one parameter and returns the index just after it, which is
                    // where the next parameter or the closing character begins.
                    pos = readType(sbuf, pos, desc);
                }

                sbuf.append((char) closeParenSb);
            }
            else readType(sbuf, zeroPrettyStart, desc);

            return sbuf.toString();
        }

        /**
         * Appends the type starting at pos and returns the index just after it.
         */
        static int readType(StringBuffer sbuf, int pos, String desc) {
            char c = desc.charAt(pos);
            int arrayDim = zeroPrettyDims;
            while (c == arrayCharPretty) {
                ++arrayDim;
                c = desc.charAt(++pos);
            }

            // Object names are copied character by character up to semicolonPretty, with
            // slashPrettyChar mapped to dotPrettyChar. A missing terminator throws
            // StringIndexOutOfBoundsException.
            if (c == objectCharPretty) {
                while (true) {
                    ++pos;
                    int ch = desc.charAt(pos);
                    if (ch == semicolonPretty)
                        break;
                    else {
                        sbuf.append((char) (ch == slashPrettyChar ? dotPrettyChar : ch));
                    }
                }
            }
            else {
                // Any non-object code is taken as a primitive. An unknown one makes
                // toPrimitiveClass return null, and getName then throws NullPointerException.
                CtClass t = Descriptor.toPrimitiveClass(c);
                sbuf.append(t.getName());
            }

            // Appends one linkedString38 suffix per dimension after the element name.
            while (arrayDim-- > 0)
                sbuf.append(linkedString38(site38Int, site38LongA ^ site38LongB));

            // pos sits on the terminator or on the primitive code, so the next type starts
            // onePrettyReturn later.
            return pos + onePrettyReturn;
        }

        /**
         * Bootstrap for the PrettyPrinter call site; its target is _795221432 adapted to
         * cookedType.
         */
        private static Object _1183857144(MethodHandles.Lookup callerClass, String invokedName, MethodType cookedType) {
            try {
                return new MutableCallSite(callerClass.findStatic(PrettyPrinter.class, "_795221432", MethodType
                                                                  .fromMethodDescriptorString("(IJ)Ljava/lang/String;", PrettyPrinter.class.getClassLoader())).asType(cookedType));
            } catch (Exception e) {
                throw new RuntimeException("javassist/bytecode/Descriptor$PrettyPrinter:" + invokedName + ":" + cookedType.toString(), e);
            }
        }

        /**
         * Lookup for the PrettyPrinter string table, with its own key mask. Each stringID is
         * decoded once and then served from the cache.
         */
        private static String _795221432(int stringID, long keyID) {
            try {
                long decryptionKey = keyID ^ 0x18L ^ 0x81064e9560885519L;

                if (decryptedStrings[stringID] == null) {
                    Cipher cipher;
                    SecretKeyFactory keyFactory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                    } catch (Exception ex) {
                        throw new RuntimeException("javassist/bytecode/Descriptor$PrettyPrinter");
                    }
                    byte[] keyBytes = new byte[8];
                    for (int i = 0; i < 8; i++) {
                        // Same byte order as the other lookups: i = 0 takes the most significant
                        // byte.
                        keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
                    }
                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                                new IvParameterSpec(new byte[8]));
                    decryptedStrings[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringID])));
                }
                String stringReference = decryptedStrings[stringID];
                return stringReference;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * Stores this class's encrypted entry. Only loopIndex 0 runs, so the case 0 text is what
         * lookups decode.
         */
        private static void initPrinterStrings() {
            try {
                keySeed = -3594774397000624822L;
                long keyID = keySeed ^ 0x81064e9560885519L;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    keyBytes[i] = (byte) (keyID << i * 8 >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                            new IvParameterSpec(new byte[8]));
                for (int loopIndex = 0, loopLimit = 1; loopIndex < loopLimit; loopIndex++) {
                    switch (loopIndex) {
                        case 0:
                            encryptedStrings[0] = "72VG2Nj1BNo=";
                            break;
                        case 1:
                            encryptedStrings[0] = "QfnVfEll4uM=";
                            break;
                        case 2:
                            encryptedStrings[0] = "eAfRuUGrcLc=";
                            break;
                        case 4:
                            encryptedStrings[0] = "wDuPX/Fkq46/JxWl386SOjOc0GojwwKv";
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * Supplies the array-suffix text that readType appends per dimension. Its call site is
         * kept in cell 40.
         */
        private static String linkedString38(int id, long key) {
            Linkage linked = Linkage.cells.get(40);
            if (linked == null) {
                try {
                    linked = Linkage.keep(40, Linkage.site(linkHandle2(),
                            MethodHandles.lookup(), "-694367723", linkType5()), null);
                } catch (LinkageError failure) {
                    linked = Linkage.keep(40, null, failure);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Bootstrap handle for PrettyPrinter, cached in cell 41 together with any linkage failure.
         */
        private static MethodHandle linkHandle2() {
            Linkage linked = Linkage.cells.get(41);
            if (linked == null) {
                try {
                    linked = Linkage.keep(41, MethodHandles.lookup().findStatic(
                            Descriptor.PrettyPrinter.class, "_1183857144", linkType4()), null);
                } catch (ReflectiveOperationException failure) {
                    linked = Linkage.keep(41, null, Linkage.failure(failure));
                } catch (LinkageError failure) {
                    linked = Linkage.keep(41, null, failure);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Bootstrap signature, matching _1183857144.
         */
        private static MethodType linkType4() {
            Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, arguments);
        }

        /**
         * Call-site type that invokeExact in linkedString38 requires.
         */
        private static MethodType linkType5() {
            Class<?>[] arguments = {int.class, long.class};
            return MethodType.methodType(String.class, arguments);
        }
    }

    /**
     * Throws its argument as it is. T is inferred as an unchecked type at each call, so checked
     * exceptions leave without being declared or wrapped. The RuntimeException return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Each outer linkedString helper follows this pattern: read its cell, and on first use build
     * the call site through the bootstrap from linkHandle0 and keep it. It then invokes the target
     * with exactly (int, long). A LinkageError during setup is cached as well, so later calls
     * rethrow the same error. This helper uses cell 0 and supplies the name for voidChar in
     * toClassName.
     */
    private static String linkedString0(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The string argument becomes invokedName, which the bootstrap uses only in its
                // error message.
                linked = Linkage.keep(0, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-662611930", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the static call types to match linkType1 exactly, hence the
            // (String) cast and the int and long arguments.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target threw, including failures from the string
            // lookup, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap _1533252299 once and caches it in cell 1. Reflective failures become
     * LinkageErrors through Linkage.failure, so they can be cached and later rethrown by get.
     */
    private static MethodHandle linkHandle0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        Descriptor.class, "_1533252299", linkType0()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType linkType0() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arguments);
    }

    /**
     * Call-site type (int, long) returning String, shared by every outer linkedString helper.
     */
    private static MethodType linkType1() {
        Class<?>[] arguments = {int.class, long.class};
        return MethodType.methodType(String.class, arguments);
    }

    /**
     * Uses cell 2 and supplies the name for typeChar1 in toClassName. From here on, linkedStringN
     * uses cell N + 1.
     */
    private static String linkedString1(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1280138722", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the name for typeChar2 in toClassName.
     */
    private static String linkedString2(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-271961388", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the name for typeChar3 in toClassName.
     */
    private static String linkedString3(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-2104444099", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the name for typeChar4. Its caller passes the masked index site4IntA &
     * site4IntB.
     */
    private static String linkedString4(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1596132355", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the name for typeChar5 in toClassName.
     */
    private static String linkedString5(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1174570674", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the name for typeChar6 in toClassName.
     */
    private static String linkedString6(int id, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "2144861225", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the name for typeChar7 in toClassName.
     */
    private static String linkedString7(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "741515756", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the start of the message thrown for an unknown type code in toClassName,
     * with the descriptor appended after it.
     */
    private static String linkedString8(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1247600459", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the name for typeChar8, called with the site9 fields.
     */
    private static String linkedString9(int id, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1642978543", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the start of the message thrown when toClassName finds text after the
     * type.
     */
    private static String linkedString10(int id, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1993740278", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; supplies the suffix toClassName appends once per array dimension.
     */
    private static String linkedString11(int id, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-486883312", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; supplies the first name of(String) compares classname with.
     */
    private static String linkedString12(int id, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1447564474", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; supplies the descriptor of(String) returns when the linkedString12 comparison
     * matches.
     */
    private static String linkedString13(int id, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "180570651", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; supplies the second name compared in of(String).
     */
    private static String linkedString14(int id, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1419693419", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; supplies the result for a match with linkedString14.
     */
    private static String linkedString15(int id, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "538724975", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; supplies the third name compared in of(String), called with a masked index.
     */
    private static String linkedString16(int id, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1175531372", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; supplies the result for a match with linkedString16.
     */
    private static String linkedString17(int id, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "726493330", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19; supplies the fourth name compared in of(String).
     */
    private static String linkedString18(int id, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1081657102", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20; supplies the result for a match with linkedString18.
     */
    private static String linkedString19(int id, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-2055577411", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21; supplies the fifth name compared in of(String).
     */
    private static String linkedString20(int id, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "210838410", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22; supplies the result for a match with linkedString20.
     */
    private static String linkedString21(int id, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-787384637", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(22, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23; supplies the sixth name compared in of(String).
     */
    private static String linkedString22(int id, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1272087787", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(23, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24; supplies the result for a match with linkedString22.
     */
    private static String linkedString23(int id, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1689036947", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(24, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25; supplies the seventh name compared in of(String).
     */
    private static String linkedString24(int id, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "524936157", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(25, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26; supplies the result for a match with linkedString24.
     */
    private static String linkedString25(int id, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1224142604", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(26, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27; supplies the eighth name compared in of(String).
     */
    private static String linkedString26(int id, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-1333992086", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(27, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28; supplies the result for a match with linkedString26.
     */
    private static String linkedString27(int id, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-996886677", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(28, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29; supplies the last name compared in of(String).
     */
    private static String linkedString28(int id, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-267485990", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(29, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30; supplies the result for a match with linkedString28.
     */
    private static String linkedString29(int id, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "728735753", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(30, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31; supplies the text of(String) puts before the JVM name of any class not in its list.
     */
    private static String linkedString30(int id, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "2056081349", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(31, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 32; supplies the text of(String) puts after that JVM name.
     */
    private static String linkedString31(int id, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-2000363651", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(32, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33; supplies the prefix insertParameter(String, String) places before the inserted
     * name.
     */
    private static String linkedString32(int id, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-394658352", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(33, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34; supplies the prefix insertParameter(CtClass, String) places before of(type).
     */
    private static String linkedString33(int id, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "1303221490", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(34, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35; supplies the message for an unterminated object type in numOfParameters.
     */
    private static String linkedString34(int id, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-761233086", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(35, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36; supplies the array suffix toCtClass appends once per dimension before the pool
     * lookup.
     */
    private static String linkedString35(int id, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "-785528077", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(36, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 37; supplies the message for an unterminated object type in dataSize.
     */
    private static String linkedString36(int id, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(linkHandle0(),
                        MethodHandles.lookup(), "927501225", linkType1()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(37, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a resolved value or a linkage failure for one cell. All string helpers share
     * the cells array, and each helper uses a fixed index.
     */
    private static final class Linkage {
        /**
         * The 42 slots cover indices 0 to 41: the outer string helpers use 0 and 2 to 37, the
         * outer bootstrap handle uses 1, Iterator uses 38 and 39, and PrettyPrinter uses 40 and
         * 41.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(42);
        /**
         * Callers pass either a value with a null error or a null value with the error, so get can
         * decide by checking error alone.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The same unchecked rethrow as rethrow, used so that anything invokeExact throws reaches
         * the helper's caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * compareAndSet stores the new entry only if the slot is still empty. When threads race,
         * the first stored entry wins, and every caller gets that entry back from cells.get even
         * if it built a different one.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every use, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite.
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. Checking it here makes a mismatched
                // target fail at link time rather than at the later invokeExact.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap that produces a constant. It requires at least two parameters with a
         * Lookup first, invokes the bootstrap, and passes the result through an identity handle
         * for the class in arguments[2], which checks the value against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as it is. Otherwise the default IncompatibleClassChangeError is replaced for
         * access, missing-method and missing-field cases, with later checks overriding earlier
         * ones.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, and
            // otherwise the exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }
    }
}
