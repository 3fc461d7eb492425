/*
 * Prints a readable dump of a ClassFile to a PrintWriter. The dump has a header line with the
 * version and raw access flags, a line with the class name and superclass, an optional interface
 * list, then each field and each method with its attributes, and last the class attributes. None
 * of the label text is written in the source. Each textN helper resolves, once per slot, a cached
 * call site that targets _1405647009. That method turns Base64 DES entries from the static table
 * into Strings and caches them. The static initializer must size both arrays and fill the table
 * before the first print. Linkage keeps the first result or error for each slot.
 */
package javassist.bytecode;

import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.Modifier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static and the class keeps no per-call state. Concurrent prints share only the
 * string cache and the Linkage cells.
 */
public class ClassFilePrinter {
    /**
     * Writes to standard output. The writer flushes on each println whenever autoFlush is nonzero,
     * because PrintWriter's boolean constructor enables flushing on println.
     */
    public static void print(ClassFile cf) {
        print(cf, new PrintWriter(System.out, autoFlush != 0));
    }

    /**
     * Output order is header, interfaces, a blank line, fields, a blank line, methods (each
     * followed by a blank line), a blank line, then class attributes. The writer is never flushed
     * or closed here, so a caller-supplied writer without auto-flush keeps its text buffered until
     * the caller flushes it.
     */
    public static void print(ClassFile cf, PrintWriter out) {
        // The mask is applied only here, before the header's modifiers are built. Fields and
        // methods below convert their access flags unmasked.
        int mod = AccessFlag.toModifier(cf.getAccessFlags() & accessFlagMask);
        // The flags appear in hex unmasked, so a bit removed by accessFlagMask still shows in the
        // number. Each textN call passes an int slot argument and a long secret. Where a field
        // pair is named KeyA/KeyB, the secret is their XOR.
        out.println(text0(headerSalt, headerKeyA ^ headerKeyB) + cf.major + text1(minorSalt, minorKeyA ^ minorKeyB) + cf.minor + text2(accessSalt, accessKey)
                + Integer.toHexString(cf.getAccessFlags()));
        // Modifier.toString returns an empty string when no modifier bits survive, so the line may
        // start directly with the label text.
        out.println(Modifier.toString(mod) + text3(classNameSalt, classNameKeyA ^ classNameKeyB) + cf.getName() + text4(superSalt, superKey)
                + cf.getSuperclass());

        // A null or zero-length array skips the whole block, so no interface line and no extra
        // newline are written.
        String[] infs = cf.getInterfaces();
        if (infs != null && infs.length > 0) {
            out.print(text5(implementsSalt, implementsKey));
            // The first entry is printed bare and each later entry is prefixed by the separator
            // label. For three interfaces A, B and C this prints A, then separator+B, then
            // separator+C, all on one line. The rule holds only while firstInterfaceIndex is 0 and
            // nextInterfaceIndex is one past it.
            out.print(infs[firstInterfaceIndex]);
            for (int i = nextInterfaceIndex; i < infs.length; i++) out.print(text6(interfaceSeparatorSalt, interfaceSeparatorKeyA ^ interfaceSeparatorKeyB) + infs[i]);
            out.println();
        }

        // Separates the header from the field list even when the class has no fields.
        out.println();
        // getFields is assumed non-null here. A null list would throw NullPointerException from
        // the for-each loop, unlike printAttributes, which tolerates null.
        List<FieldInfo> fields = cf.getFields();
        for (FieldInfo finfo : fields) {
            int acc = finfo.getAccessFlags();
            // One line per field: modifiers, label, name, label, descriptor. The field's
            // attributes follow at once, so they sit under the field they belong to.
            out.println(Modifier.toString(AccessFlag.toModifier(acc)) + text7(fieldSalt, fieldKeyA ^ fieldKeyB) + finfo.getName()
                    + text8(descriptorSalt, descriptorKeyA ^ descriptorKeyB) + finfo.getDescriptor());
            // The int kind is cast to char because printAttributes takes a char. For Signature
            // attributes, the kind chooses which parser runs.
            printAttributes(finfo.getAttributes(), out, (char) fieldKind);
        }

        out.println();
        List<MethodInfo> methods = cf.getMethods();
        // Methods use the same layout as fields, plus a blank line after each method's attributes.
        // That blank line keeps long Code dumps apart.
        for (MethodInfo minfo : methods) {
            int acc = minfo.getAccessFlags();
            out.println(Modifier.toString(AccessFlag.toModifier(acc)) + text9(methodSalt, methodKeyA ^ methodKeyB) + minfo.getName()
                    + text10(methodDescSalt, methodDescKeyA ^ methodDescKeyB) + minfo.getDescriptor());
            // Passing methodKind means a Signature attribute on the method, or nested in its Code
            // attribute, is parsed as a method signature.
            printAttributes(minfo.getAttributes(), out, (char) methodKind);
            out.println();
        }

        out.println();
        // Class attributes come last and use classKind, so a class-level Signature is parsed as a
        // class signature.
        printAttributes(cf.getAttributes(), out, (char) classKind);
    }

    /* kind is one of fieldKind, methodKind or classKind.
     */
    static void printAttributes(List<AttributeInfo> list, PrintWriter out, char kind) {
        // A null list prints nothing and returns. An empty list also prints nothing, because the
        // loop body never runs.
        if (list == null) return;

        // The first matching instanceof branch handles each attribute. Any attribute that matches
        // none of them gets one generic line: its name, the length of its raw byte array from
        // get(), and its runtime class name.
        for (AttributeInfo ai : list) {
            // A Code attribute prints its name and class, then the max stack, max locals and
            // exception-table size on one line. Its own nested attributes follow between an
            // opening and a closing marker line.
            if (ai instanceof CodeAttribute) {
                CodeAttribute ca = (CodeAttribute) ai;
                out.println(text11(codeSalt & codeMask, codeKey) + ai.getName() + text12(codeClassSalt, codeClassKey) + ai.getClass().getName());
                out.println(text13(maxStackSalt, maxStackKeyA ^ maxStackKeyB) + ca.getMaxStack() + text14(maxLocalsSalt, maxLocalsKeyA ^ maxLocalsKeyB) + ca.getMaxLocals()
                        + text15(exceptionSalt, exceptionKeyA ^ exceptionKeyB) + ca.getExceptionTable().size() + text16(codeEndSalt, codeEndKey));
                out.println(text17(codeAttrsSalt, codeAttrsKeyA ^ codeAttrsKeyB));
                // Recursion passes the enclosing kind unchanged, so nested attributes are read as
                // belonging to the field, method or class being printed. Depth equals the nesting
                // of Code attributes, which a class file does not normally nest.
                printAttributes(ca.getAttributes(), out, kind);
                out.println(text18(codeAttrsEndSalt, codeAttrsEndKeyA ^ codeAttrsEndKeyB));
            } else if (ai instanceof AnnotationsAttribute) {
                // Both annotation branches rely on the attribute's own toString for the body, so
                // the format of that text is set by the attribute classes.
                out.println(text19(annotationsSalt, annotationsKeyA ^ annotationsKeyB) + ai.toString());
            } else if (ai instanceof ParameterAnnotationsAttribute) {
                out.println(text20(paramAnnotationsSalt, paramAnnotationsKeyA ^ paramAnnotationsKeyB) + ai.toString());
            } else if (ai instanceof StackMapTable) {
                out.println(text21(stackMapTableSalt, stackMapTableKey));
                // StackMapTable.Printer writes its entries to the same writer. The two label lines
                // around it mark where those entries start and end in the dump.
                StackMapTable.Printer.print((StackMapTable) ai, out);
                out.println(text22(stackMapTableEndSalt & stackMapTableEndMask, stackMapTableEndKey));
            } else if (ai instanceof StackMap) {
                // StackMap prints itself through its own print method. The label lines around it
                // bracket the output just as for StackMapTable.
                out.println(text23(stackMapSalt, stackMapKeyA ^ stackMapKeyB));
                ((StackMap) ai).print(out);
                out.println(text24(stackMapEndSalt, stackMapEndKeyA ^ stackMapEndKeyB));
            } else if (ai instanceof SignatureAttribute) {
                // The raw signature string is printed first, so it stays visible even when parsing
                // fails below.
                SignatureAttribute sa = (SignatureAttribute) ai;
                String sig = sa.getSignature();
                out.println(text25(signatureSalt, signatureKeyA ^ signatureKeyB) + sig);
                try {
                    String s;
                    // classKind and signatureClassKind are built from the same expression, and so
                    // are methodKind and signatureMethodKind. Class and method kinds from print
                    // therefore reach their parsers. fieldKind differs from both and falls to the
                    // field parser.
                    if (kind == signatureClassKind)
                        s = SignatureAttribute.toClassSignature(sig).toString();
                    else if (kind == signatureMethodKind)
                        s = SignatureAttribute.toMethodSignature(sig).toString();
                    else
                        s = SignatureAttribute.toFieldSignature(sig).toString();

                    // The parsed form goes on its own line after the raw one. Each parser's
                    // toString renders the decoded structure.
                    out.println(text26(signatureTextSalt & signatureTextMask, signatureTextKey) + s);
                } catch (BadBytecode e) {
                    // A malformed signature prints a fixed message line instead of the parsed
                    // form, and the loop moves on to the next attribute. Only BadBytecode is
                    // caught; any other exception leaves print.
                    out.println(text27(badSignatureSalt, badSignatureKeyA ^ badSignatureKeyB));
                }
            } else
                out.println(text28(unknownAttrSalt, unknownAttrKeyA ^ unknownAttrKeyB) + ai.getName() + text29(lengthSalt, lengthKey) + ai.get().length + text30(classNameSuffixSalt, classNameSuffixKey) + ai.getClass().getName());
        }
    }

    /**
     * Cache of decoded labels, indexed by slot. A null entry means the slot has not been decoded
     * yet. Its length is decryptedCount, so every slot number passed to _1405647009 must be below
     * that count.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled once by initEncryptedStrings. An index that was never filled holds
     * null, and decoding it would fail inside Base64.
     */
    private static String[] encryptedStrings;
    private static long cipherKey;

    // Decrypts the string at index n on first use and caches it.
    private static String _1405647009(int n, long secret) {
        // Everything, including checked crypto exceptions, is caught at the bottom and rethrown
        // unwrapped through rethrow.
        try {
            // The key material is the secret XORed with 75 and then with a fixed 64-bit mask. Call
            // sites pass the XOR of a KeyA/KeyB pair, or a single key field, as the secret.
            long l = (secret ^ 75L) ^ 0xd4ab49232949e69bL;
            String str = decryptedStrings[n];
            Cipher cipher = null;
            SecretKeyFactory keyfactory = null;
            // Work happens only on a cache miss. No lock guards the slot, so two threads missing
            // at once may each decode it and store a String. Later calls read whichever store
            // landed last.
            if (str == null) {
                try {
                    // Both the DES/CBC/PKCS5Padding cipher and the DES key factory are standard
                    // JCA names. If either is unavailable, the RuntimeException carries only the
                    // class path as its message, and the original cause is dropped.
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyfactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/ClassFilePrinter");
                }
                // The eight key bytes are the long in big-endian order: byte i takes bits 63-8i
                // down to 56-8i. For example, l = 0x0102030405060708 gives bytes
                // 01,02,03,04,05,06,07,08.
                byte[] key = new byte[8];
                key[0] = (byte) (l >>> 56);
                // Shifting left by 8*i and then unsigned-right by 56 isolates byte i. For i = 3
                // and the value above, the left shift leaves 0x0405060708000000 and the right
                // shift leaves 0x04.
                for (int i = 1; i < 8; i++) key[i] = (byte) ((l << (8 * i)) >>> 56);
                // Cipher objects are created per miss and never shared, so no synchronization is
                // needed around init and doFinal.
                cipher.init(Cipher.DECRYPT_MODE, keyfactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
                // The text is Base64-decoded, then DES-CBC decrypted, with PKCS5 padding stripped
                // by doFinal. The bytes are turned into a String with the platform default
                // charset, so non-ASCII labels depend on that charset.
                decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])));
            }
            // This read goes back to the shared array rather than a local, so a concurrent store
            // for the same slot may be the one returned.
            return decryptedStrings[n];
        } catch (Throwable throwable) {
            // The generic rethrow lets checked exceptions such as InvalidKeyException or
            // BadPaddingException escape without a throws clause and without wrapping.
            throw rethrow(throwable);
        }
    }

    /**
     * Called once from the static initializer after both arrays exist. It fills encryptedStrings
     * with the ciphertexts read by _1405647009.
     */
    private static void initEncryptedStrings() {
        // Any exception here reaches the static initializer. Java then reports
        // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
        try {
            long l = -5343671842017686971L;
            cipherKey = l;
            l ^= 0xd4ab49232949e69bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
            // The loop index k runs from 0 to j-1 and picks a switch case on each pass.
            final int j = 1;
            byte[] key = new byte[8];
            key[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) key[i] = (byte) ((l << (8 * i)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyfactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Each case writes directly into encryptedStrings, so the array must be allocated
            // before this runs.
            for (int k = 0; k < j; k++) {
                switch (k) {
                    case 2:
                        encryptedStrings[0] = "6oW79cJ5oTM=";
                        break;
                    case 4:
                        encryptedStrings[0] = "uHHor2tDdv+BfejOCs92k7Bmy6gladAV";
                        break;
                    default:
                        break;
                    // Case 0 writes indices 0 through 30, so encryptedCount must be at least 31. A
                    // shorter array throws ArrayIndexOutOfBoundsException, which reaches class
                    // initialization through rethrow.
                    case 0:
                        encryptedStrings[0] = "I125V9KqnT0=";
                        encryptedStrings[1] = "fQKtl+PwEwVUKb+LP6oDVg==";
                        encryptedStrings[2] = "ay2pelp4+saYVjh4yzfphg==";
                        encryptedStrings[3] = "+hYnw50+bxU=";
                        encryptedStrings[4] = "uRp+fcxCQS21/HtU6AZ5tQ==";
                        encryptedStrings[5] = "o345GInUwFIKw4zcV8gb3g==";
                        encryptedStrings[6] = "1XYmqHZSnjY=";
                        encryptedStrings[7] = "xNxHaGq21KM=";
                        encryptedStrings[8] = "tFcfQyWGYfE=";
                        encryptedStrings[9] = "xNxHaGq21KM=";
                        encryptedStrings[10] = "tFcfQyWGYfE=";
                        encryptedStrings[11] = "639MRCQcmiDaG1PffemRKQ==";
                        encryptedStrings[12] = "NqisjsAku3E=";
                        encryptedStrings[13] = "6ClMcyaKWuXO2sNvUgjWqw==";
                        encryptedStrings[14] = "oP8P4vk2VHnhym3HCjp0SA==";
                        encryptedStrings[15] = "1XYmqHZSnjY=";
                        encryptedStrings[16] = "ug7lcySmYm/aSbpUaYsN/g==";
                        encryptedStrings[17] = "kF4xapO78YUtiATiqXEFDPDvlLP11KdE";
                        encryptedStrings[18] = "kF4xapO78YUtiATiqXEFDJe9W79tENbk";
                        encryptedStrings[19] = "UFHYwbB754YAv8frp5TPsA==";
                        encryptedStrings[20] = "bZ71ZhQMse4slA3wH1qvM6KJNgMrD7WMH6jtjQr+Ox8=";
                        encryptedStrings[21] = "RBEYPGfc03PBA7wybS3WI+H0iWQGbjDb";
                        encryptedStrings[22] = "RBEYPGfc03PBA7wybS3WI2G/SJqdQM1W";
                        encryptedStrings[23] = "RBEYPGfc03PpccubAe2fQyf2dT3xm2QT";
                        encryptedStrings[24] = "RBEYPGfc03PQraA6rpLrlw==";
                        encryptedStrings[25] = "SsKxO1lGOL7y+9gpdhSZTw==";
                        encryptedStrings[26] = "z1d7wWuSNFh9bRDygUv3oA==";
                        encryptedStrings[27] = "z1d7wWuSNFgyMtoqG4p5qg4DKg6TGODJ";
                        encryptedStrings[28] = "639MRCQcmiDaG1PffemRKQ==";
                        encryptedStrings[29] = "GDIw0tADbgQ=";
                        encryptedStrings[30] = "ZRJxEQql1iR/0h1Ull9A3w==";
                        break;
                    case 1:
                        encryptedStrings[0] = "uRsiJxc87FJz3MBgFVHqgw==";
                        encryptedStrings[1] = "fQKtl+PwEwWxNgs/Fl5VRA==";
                        encryptedStrings[2] = "ay2pelp4+sYXA7s2YBWDOA==";
                        encryptedStrings[3] = "7wH8m8xE0zyKhQluMKPyXw==";
                        encryptedStrings[4] = "uRp+fcxCQS0eBka2eX/IlA==";
                        encryptedStrings[5] = "o345GInUwFJZ8WhQ9nIoSNH9xiu4Pn9f";
                        encryptedStrings[6] = "g0jUlqzsie4=";
                        encryptedStrings[7] = "maZBjoBTZOg=";
                        encryptedStrings[8] = "qtyYZKtB3KY=";
                        encryptedStrings[9] = "4JZR5MGXtj0=";
                        encryptedStrings[10] = "vyJRV9PogEQ=";
                        encryptedStrings[11] = "639MRCQcmiBbEQTTJbw+EQ==";
                        encryptedStrings[12] = "7F8X8gIdBJ8=";
                        encryptedStrings[13] = "6ClMcyaKWuW5gPA/k48teQ==";
                        encryptedStrings[14] = "oP8P4vk2VHm1Cc+wfUhk8w==";
                        encryptedStrings[15] = "zirES56PePE=";
                        encryptedStrings[16] = "ug7lcySmYm94N8p8JZ+yKs4ivn6rfpNF";
                        encryptedStrings[17] = "kF4xapO78YUtiATiqXEFDGBRYQojdwNSEn2tH15OCiI=";
                        encryptedStrings[18] = "kF4xapO78YUtiATiqXEFDHA1tfmxXl6xOhuZG0xYnkM=";
                        encryptedStrings[19] = "UFHYwbB754ac5fEQPF9w7Ny9YO32delM";
                        encryptedStrings[20] = "bZ71ZhQMse4slA3wH1qvM6KJNgMrD7WMAcJtypRfi74=";
                        encryptedStrings[21] = "RBEYPGfc03PBA7wybS3WI7evB6ATdhMHmQkI8oF849s=";
                        encryptedStrings[22] = "RBEYPGfc03PBA7wybS3WI1LCL60eAmAg/msYc22Ymu0=";
                        encryptedStrings[23] = "RBEYPGfc03PpccubAe2fQ/iAm9k9mLeB";
                        encryptedStrings[24] = "RBEYPGfc03ONldN9qHFIYgRiZXhmT8OB";
                        encryptedStrings[25] = "SsKxO1lGOL6aLXqfhKgbAw==";
                        encryptedStrings[26] = "z1d7wWuSNFi7yaAhb+5Icw==";
                        encryptedStrings[27] = "z1d7wWuSNFgyMtoqG4p5qpQpBi2aMZoZieu+Hc2CPQc=";
                        encryptedStrings[28] = "639MRCQcmiB5LYbSd4H4vw==";
                        encryptedStrings[29] = "ta8a+/Pe7GQ=";
                        encryptedStrings[30] = "ZRJxEQql1iQwYzJ2IxQdZA==";
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Same unwrapped rethrow as in _1405647009. Here it ends class initialization with the
            // original throwable as the cause.
            throw rethrow(throwable);
        }
    }


    /**
     * Nonzero turns on PrintWriter auto-flush in print(ClassFile).
     */
    private static int autoFlush = Integer.reverse(-2147483648);

    /**
     * This and similar fields use x >>> n | x << ~n + 1, which is a right rotation by n mod 32,
     * because ~n + 1 equals -n and int shift counts use only the low five bits. For example,
     * rotating 16 right by 36 is a rotation by 4, giving 1. The trailing & ~0 ANDs with all ones
     * and leaves the value unchanged.
     */
    private static int accessFlagMask = (~(1 << 14) >>> 105 | ~(1 << 14) << ~105 + 1) & ~0;

    /**
     * Each Salt field is the int slot argument for one textN call. Each KeyA/KeyB pair is XORed at
     * the call site into the long secret, and a single Key field is passed as is. Integer.reverse
     * and Long.reverse mirror the bit order, so reversing a value twice gives it back.
     */
    private static int headerSalt = Integer.reverse(0);

    private static long headerKeyA = Long.reverse(-6750084188651721811L);

    private static long headerKeyB = Long.reverse(-3314649325744685056L);

    private static int minorSalt = (512 >>> 169 | 512 << -169) & ~0;

    private static long minorKeyA = Long.reverse(-6750084188651721811L);

    private static long minorKeyB = Long.reverse(-3314649325744685056L);

    private static int accessSalt = Integer.reverse(1073741824);

    private static long accessKey = Long.reverse(8093780183161433005L);

    private static int classNameSalt = Integer.reverse(-1073741824);

    private static long classNameKeyA = Long.reverse(-6750084188651721811L);

    private static long classNameKeyB = Long.reverse(-3314649325744685056L);

    private static int superSalt = (32 >>> 131 | 32 << ~131 + 1) & ~0;

    private static long superKey = Long.reverse(8093780183161433005L);

    private static int implementsSalt = (2621440 >>> 179 | 2621440 << ~179 + 1) & ~0;

    private static long implementsKey = Long.reverse(8093780183161433005L);

    /**
     * Index of the interface printed before the loop. It must be 0 for the list to start at the
     * first interface.
     */
    private static int firstInterfaceIndex = 0 >>> 171 | 0 << ~171 + 1;

    /**
     * Start of the separator loop. It must be firstInterfaceIndex + 1, or an interface is repeated
     * or skipped.
     */
    private static int nextInterfaceIndex = 8 >>> 163 | 8 << ~163 + 1;

    private static int interfaceSeparatorSalt = Integer.reverse(1610612736);

    private static long interfaceSeparatorKeyA = Long.reverse(-6750084188651721811L);

    private static long interfaceSeparatorKeyB = Long.reverse(-3314649325744685056L);

    private static int fieldSalt = 234881024 >>> 89 | 234881024 << ~89 + 1;

    private static long fieldKeyA = Long.reverse(-6750084188651721811L);

    private static long fieldKeyB = Long.reverse(-3314649325744685056L);

    private static int descriptorSalt = Integer.reverse(268435456);

    private static long descriptorKeyA = Long.reverse(-6750084188651721811L);

    private static long descriptorKeyB = Long.reverse(-3314649325744685056L);

    /**
     * Cast to char and passed as the kind for field attributes. It must differ from both signature
     * kinds so that field signatures reach toFieldSignature.
     */
    private static int fieldKind = Integer.reverse(1711276032);

    private static int methodSalt = 301989888 >>> 185 | 301989888 << -185;

    private static long methodKeyA = Long.reverse(-6750084188651721811L);

    private static long methodKeyB = Long.reverse(-3314649325744685056L);

    private static int methodDescSalt = 10240 >>> 106 | 10240 << -106;

    private static long methodDescKeyA = Long.reverse(-6750084188651721811L);

    private static long methodDescKeyB = Long.reverse(-3314649325744685056L);

    /**
     * Kind passed for method attributes. It matches signatureMethodKind because both come from the
     * same expression.
     */
    private static int methodKind = Integer.reverse(-1241513984);

    /**
     * Kind passed for class attributes. It matches signatureClassKind because both come from the
     * same expression.
     */
    private static int classKind = Integer.reverse(-973078528);

    /**
     * Compared against the char kind in printAttributes. The int value is compared after char
     * promotion, so it only matches when it fits in 16 unsigned bits.
     */
    private static int signatureClassKind = Integer.reverse(-973078528);

    private static int signatureMethodKind = Integer.reverse(-1241513984);

    private static long codeKey = Long.reverse(8093780183161433005L);

    private static int codeClassSalt = Integer.reverse(805306368);

    private static long codeClassKey = Long.reverse(8093780183161433005L);

    /**
     * Combined with codeMask at the call site before being passed as the slot argument.
     */
    private static int codeSalt = Integer.reverse(-805306368);

    /**
     * Integer.reverse of -1 is still all ones, so codeSalt & codeMask equals codeSalt.
     */
    private static int codeMask = Integer.reverse(-1);

    private static long maxStackKeyA = Long.reverse(-6750084188651721811L);

    private static long maxStackKeyB = Long.reverse(-3314649325744685056L);

    private static int maxStackSalt = Integer.reverse(-1342177280);

    private static long maxLocalsKeyA = Long.reverse(-6750084188651721811L);

    private static long maxLocalsKeyB = Long.reverse(-3314649325744685056L);

    private static int maxLocalsSalt = Integer.reverse(1879048192);

    private static long exceptionKeyA = Long.reverse(-6750084188651721811L);

    private static long exceptionKeyB = Long.reverse(-3314649325744685056L);

    private static int exceptionSalt = 61440 >>> 44 | 61440 << ~44 + 1;

    private static int codeEndSalt = (4 >>> 222 | 4 << ~222 + 1) & ~0;

    private static long codeEndKey = Long.reverse(8093780183161433005L);

    private static int codeAttrsSalt = (557056 >>> 239 | 557056 << -239) & ~0;

    private static long codeAttrsKeyA = Long.reverse(-6750084188651721811L);

    private static long codeAttrsKeyB = Long.reverse(-3314649325744685056L);

    private static int codeAttrsEndSalt = Integer.reverse(1207959552);

    private static long codeAttrsEndKeyA = Long.reverse(-6750084188651721811L);

    private static long codeAttrsEndKeyB = Long.reverse(-3314649325744685056L);

    private static int annotationsSalt = Integer.reverse(-939524096);

    private static long annotationsKeyA = Long.reverse(-6750084188651721811L);

    private static long annotationsKeyB = Long.reverse(-3314649325744685056L);

    private static int paramAnnotationsSalt = (-1610612736 >>> 59 | -1610612736 << ~59 + 1) & ~0;

    private static long paramAnnotationsKeyA = Long.reverse(-6750084188651721811L);

    private static long paramAnnotationsKeyB = Long.reverse(-3314649325744685056L);

    private static int stackMapTableSalt = Integer.reverse(-1476395008);

    private static long stackMapTableKey = Long.reverse(8093780183161433005L);

    private static int stackMapTableEndSalt = 352 >>> 132 | 352 << -132;

    /**
     * Rotating -1 by any distance gives -1, so this mask leaves stackMapTableEndSalt unchanged.
     */
    private static int stackMapTableEndMask = -1 >>> 141 | -1 << -141;

    private static long stackMapTableEndKey = Long.reverse(8093780183161433005L);

    private static int stackMapSalt = Integer.reverse(-402653184);

    private static long stackMapKeyA = Long.reverse(-6750084188651721811L);

    private static long stackMapKeyB = Long.reverse(-3314649325744685056L);

    private static int stackMapEndSalt = 6 >>> 158 | 6 << ~158 + 1;

    private static long stackMapEndKeyA = Long.reverse(-6750084188651721811L);

    private static long stackMapEndKeyB = Long.reverse(-3314649325744685056L);

    private static int signatureSalt = (51200 >>> 107 | 51200 << -107) & ~0;

    private static long signatureKeyA = Long.reverse(-6750084188651721811L);

    private static long signatureKeyB = Long.reverse(-3314649325744685056L);

    private static int signatureTextSalt = Integer.reverse(1476395008);

    /**
     * Also all ones after rotation, so signatureTextSalt & signatureTextMask equals
     * signatureTextSalt.
     */
    private static int signatureTextMask = -1 >>> 7 | -1 << ~7 + 1;

    private static long signatureTextKey = Long.reverse(8093780183161433005L);

    private static int badSignatureSalt = Integer.reverse(-671088640);

    private static long badSignatureKeyA = Long.reverse(-6750084188651721811L);

    private static long badSignatureKeyB = Long.reverse(-3314649325744685056L);

    private static int unknownAttrSalt = Integer.reverse(939524096);

    private static long unknownAttrKeyA = Long.reverse(-6750084188651721811L);

    private static long unknownAttrKeyB = Long.reverse(-3314649325744685056L);

    private static int lengthSalt = Integer.reverse(-1207959552);

    private static long lengthKey = Long.reverse(8093780183161433005L);

    private static int classNameSuffixSalt = 30720 >>> 202 | 30720 << ~202 + 1;

    private static long classNameSuffixKey = Long.reverse(8093780183161433005L);

    /**
     * Length of the decoded-string cache. It must exceed every slot number the textN calls pass.
     */
    private static int decryptedCount = -2147483633 >>> 127 | -2147483633 << ~127 + 1;

    /**
     * Length of the ciphertext table. It must be at least 31 for initEncryptedStrings to fill it.
     */
    private static int encryptedCount = 8126464 >>> 18 | 8126464 << -18;

    // Runs after the constants above so the array sizes are already set.
    static {
        // The cache starts all null, so every slot is decoded lazily on its first print.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must follow both allocations, because it writes into encryptedStrings. Running it
        // earlier would throw NullPointerException.
        initEncryptedStrings();
    }

    /**
     * Bootstrap for every label call site. It looks up _1405647009 by the descriptor
     * (IJ)Ljava/lang/String;, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite. methodName only appears in the error message.
     */
    private static Object _254063071(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // asType succeeds only if the requested type is convertible from (int,long)String.
            // With the siteType used by every textN it is an exact match.
            return new MutableCallSite(lookup.findStatic(ClassFilePrinter.class, "_1405647009", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ClassFilePrinter.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The RuntimeException is not an Error, so Linkage.site wraps it in
            // BootstrapMethodError. That is a LinkageError, so the textN caller stores it in its
            // cell.
            throw new RuntimeException("javassist/bytecode/ClassFilePrinter" + ":" + methodName + ":" + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown as is. The
     * RuntimeException return type only lets callers write throw rethrow(t) and end the branch for
     * the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The first call builds a call site through the bootstrap, passing this class's
     * lookup, a name string and the (int,long)String type. Later calls reuse the stored site, or
     * rethrow the stored error without retrying.
     */
    private static String text0(int op, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Only LinkageError is caught and stored. Linkage.site turns non-Error failures
                // into BootstrapMethodError and lets other Errors, such as OutOfMemoryError, pass
                // uncached so a later call can try again.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-83859722", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static argument types (int, long) and the String cast to match
            // the target exactly. Linkage.site has already checked the target type against
            // siteType, so this holds for a stored site.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            // Throwables from the target, such as the RuntimeException for a missing cipher, pass
            // through unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle, shared by all 31 label slots. It is found once and
     * reused.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ClassFilePrinter.class, "_254063071", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // NoSuchMethodException or IllegalAccessException from findStatic is turned into
                // the matching LinkageError and stored, so every later label call fails the same
                // way.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        // get rethrows a stored error. That error propagates out of the textN try block, where
        // only LinkageError is caught.
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match _254063071's parameter and return types exactly, or findStatic throws
     * NoSuchMethodException, which is stored as NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] cls = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, cls);
    }

    /**
     * Type of every label site. It must equal the invokeExact call shape in the textN helpers, and
     * Linkage.site checks this equality.
     */
    private static MethodType siteType() {
        Class<?>[] cls = {int.class, long.class};
        return MethodType.methodType(String.class, cls);
    }

    /**
     * Uses cell 2; cell 1 holds the bootstrap handle. Each helper from text1 to text30 uses cell
     * N+1, and the last one uses cell 31.
     */
    private static String text1(int op, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2133728716", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 3. It supplies the label before the hex access flags.
     */
    private static String text2(int op, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1035822930", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 4. It supplies the label between the modifiers and the class name.
     */
    private static String text3(int op, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "769364960", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text4(int op, long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-184000889", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6. It is reached only for classes with at least one interface, so its site may never be
     * built.
     */
    private static String text5(int op, long key) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "26551476", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 7. It is called once per interface after the first, but its site is built only once.
     */
    private static String text6(int op, long key) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1651489721", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 8. It is used for every field line, so the cached site avoids repeated bootstrap calls.
     */
    private static String text7(int op, long key) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1162921051", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text8(int op, long key) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "182835364", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text9(int op, long key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-223621104", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text10(int op, long key) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1559740129", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 12. It is the first label printed for a Code attribute.
     */
    private static String text11(int op, long key) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-950162354", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text12(int op, long key) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "978523778", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text13(int op, long key) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2093505504", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text14(int op, long key) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-587110482", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text15(int op, long key) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "829972491", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text16(int op, long key) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "721752132", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 18. It opens the nested attribute section of a Code attribute, and text18 (cell 19)
     * closes it.
     */
    private static String text17(int op, long key) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1332690654", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text18(int op, long key) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1662029263", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text19(int op, long key) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1834031180", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text20(int op, long key) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1214046753", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text21(int op, long key) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "989982846", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text22(int op, long key) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1299807182", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text23(int op, long key) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "738265401", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text24(int op, long key) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2106718895", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(25, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 26. It precedes the raw signature string.
     */
    private static String text25(int op, long key) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-104625665", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(26, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text26(int op, long key) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-900425620", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(27, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 28. It is printed only when a signature fails to parse.
     */
    private static String text27(int op, long key) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1803785447", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(28, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 29. It starts the generic line for attributes no branch recognizes.
     */
    private static String text28(int op, long key) {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-953858906", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(29, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String text29(int op, long key) {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1189418241", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(30, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 31, the last of the 32 cells.
     */
    private static String text30(int op, long key) {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "37362646", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(31, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Holds the result of one lazy resolution: either a value (a CallSite or a MethodHandle) or
     * the LinkageError that stopped it. Results are published through an atomic array so every
     * thread sees the same outcome for a slot.
     */
    private static final class Linkage {
        /**
         * Cell 0 is text0, cell 1 is the bootstrap handle, and cells 2 to 31 are text1 to text30.
         * The size must stay at 32, or the highest index throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(32);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first thread to finish wins. Reading the cell
         * again makes a losing thread use the winner's result instead of its own, so one site
         * serves each slot.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored error is rethrown as the same instance on every call. A failed slot therefore
         * fails the same way each time, without retrying.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args are the lookup, the name and the requested MethodType, so args[2] is the type the
         * caller will invokeExact with. Any non-CallSite result or type mismatch is rejected here,
         * before it can be cached.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
                return cast.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
            // the same message, whose cause is that exception.
            result.initCause((e.getCause() == null) ? e : e.getCause());
            return result;
        }

        /**
         * Same erased-cast rethrow as rethrow in the outer class. The textN helpers use it to let
         * target exceptions escape unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
