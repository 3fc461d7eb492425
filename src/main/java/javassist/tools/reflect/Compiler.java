/*
 * Command-line tool that takes class names, each optionally followed by options naming a
 * metaobject class and a class-metaobject class, and uses Javassist's Reflection to make each
 * named class reflective and write the modified class files. main checks that there are arguments,
 * parse turns them into CompiledClass entries, and processClasses makes two passes over those
 * entries. Each fixed message text, including the two option names, comes from a per-message
 * accessor. On first use the accessor links a MutableCallSite to decryptString, caches it in the
 * Linkage table, and calls it with a slot index into the twelve-slot string tables and a key. The
 * static initializer must run first, so both tables exist and the Base64 ciphertexts are loaded
 * before any accessor is called.
 */
package javassist.tools.reflect;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static state: the two string tables, derived int and long constants, and the Linkage
 * cache; main is the entry point.
 */
public class Compiler {
    /**
     * Per-slot cache of decoded texts; a slot stays null until decryptString first fills it, and
     * afterwards the same String is returned.
     */
    private static String[] decryptedStrings;
    /**
     * Base64-encoded DES ciphertexts, one per slot, filled by initEncryptedStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;
    /**
     * Assigned in initEncryptedStrings, where it is only used to derive that method's key bytes.
     */
    private static long cipherKey;
    /**
     * Many constants below are written as (x >>> s | x << -s), a 32-bit rotate, because Java keeps
     * only the low five bits of an int shift distance; here the right distance is 242 & 31 = 18
     * and the left is 14, so 2^18 rotates to 1, the smallest class count main accepts.
     */
    private static int minimumEntries = (262144 >>> 242 | 262144 << ~242 + 1) & ~0;
    /**
     * Each Base/Mask/Key group below supplies the (index, key) pair passed to one message
     * accessor, with Base & Mask as the slot index; this base rotates 0 to 0 and the mask of -1
     * keeps it, selecting slot 0.
     */
    private static int noEntriesBase = (0 >>> 11 | 0 << ~11 + 1) & ~0;
    private static int noEntriesMask = Integer.reverse(-1);
    private static long noEntriesKey = Long.reverse(1609417599725879176L);
    /**
     * Evaluates to 0, as does secondLoopStart, so both passes in processClasses start at the first
     * entry.
     */
    private static int startIndex = (0 >>> 163 | 0 << -163) & ~0;
    /**
     * Integer.reverse moves bit 31 to bit 0, giving slot 1; the class-object base below reverses
     * bit 30 to give slot 2.
     */
    private static int defaultMetaobjectBase = Integer.reverse(Integer.MIN_VALUE);
    private static long defaultMetaobjectKey = Long.reverse(1609417599725879176L);
    private static int defaultClassobjectBase = Integer.reverse(1073741824);
    private static int defaultClassobjectMask = Integer.reverse(-1);
    private static long defaultClassobjectKey = Long.reverse(1609417599725879176L);
    /**
     * Rotating 0x60000000 right by 189 & 31 = 29 leaves 3, so the failure prefix uses slot 3; its
     * key is the XOR of the two longs that follow.
     */
    private static int reflectiveFailureBase = (1610612736 >>> 189 | 1610612736 << -189) & ~0;
    private static long reflectiveFailureKey1 = Long.reverse(8671061815442816904L);
    private static long reflectiveFailureKey2 = Long.reverse(7926335344172072960L);
    /**
     * Rotates 2^18 right by 16, giving slot 4; the mask rotates -1 to -1 and keeps it.
     */
    private static int reflectiveFailureSuffixBase = (262144 >>> 80 | 262144 << ~80 + 1) & ~0;
    private static int reflectiveFailureSuffixMask = (-1 >>> 116 | -1 << ~116 + 1) & ~0;
    private static long reflectiveFailureSuffixKey = Long.reverse(1609417599725879176L);
    /**
     * Reversing 0xA0000000 sets bits 0 and 2, giving slot 5; the separator base below reverses
     * 0x60000000 to slot 6.
     */
    private static int processedBase = Integer.reverse(-1610612736);
    private static int processedMask = Integer.reverse(-1);
    private static long processedKey = Long.reverse(1609417599725879176L);
    private static int processedSeparatorBase = Integer.reverse(1610612736);
    private static int processedSeparatorMask = (-1 >>> 3 | -1 << ~3 + 1) & ~0;
    private static long processedSeparatorKey = Long.reverse(1609417599725879176L);
    /**
     * 0xE000 rotated right by 13 gives slot 7.
     */
    private static int skippedBase = 57344 >>> 205 | 57344 << -205;
    private static long skippedKey1 = Long.reverse(8671061815442816904L);
    private static long skippedKey2 = Long.reverse(7926335344172072960L);
    private static int secondLoopStart = (0 >>> 91 | 0 << -91) & ~0;
    /**
     * -1 rotates to -1, so parse starts with no current class entry.
     */
    private static int parseInitialN = (-1 >>> 61 | -1 << -61) & ~0;
    private static int parseStartIndex = Integer.reverse(0);
    /**
     * 2^27 rotated right by 24 gives slot 8 for the first option name; the offset below rotates
     * 2^26 to 1, the single value argument that must follow the option.
     */
    private static int metaoptionBase = 134217728 >>> 56 | 134217728 << ~56 + 1;
    private static long metaoptionKey = Long.reverse(1609417599725879176L);
    private static int metaoptionOffset = 67108864 >>> 58 | 67108864 << -58;
    /**
     * Evaluates to -1, which parse returns for a malformed command line, as do the two other error
     * codes below.
     */
    private static int missingValueCode = -1 >>> 213 | -1 << -213;
    /**
     * Reversing 0x90000000 sets bits 0 and 3, giving slot 9 for the second option name.
     */
    private static int classoptionBase = Integer.reverse(-1879048192);
    private static long classoptionKey1 = Long.reverse(8671061815442816904L);
    private static long classoptionKey2 = Long.reverse(7926335344172072960L);
    private static int classoptionOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int missingClassValueCode = Integer.reverse(-1);
    private static int charIndex0 = Integer.reverse(0);
    /**
     * Reversing 0xB4000000 gives 45, the char code of '-', used to reject unrecognized options.
     */
    private static int charDashCode = Integer.reverse(-1275068416);
    private static int dashCode = Integer.reverse(-1);
    /**
     * Evaluates to 1 and is added to parse's last entry index to turn it into a count.
     */
    private static int parseResultOffset = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 40 rotated right by 2 gives slot 10; the second help line uses slot 11.
     */
    private static int helpBase = (40 >>> 130 | 40 << ~130 + 1) & ~0;
    private static long helpKey = Long.reverse(1609417599725879176L);
    private static int help2Base = (11 >>> 0 | 11 << -0) & ~0;
    private static int help2Mask = Integer.reverse(-1);
    private static long help2Key = Long.reverse(1609417599725879176L);
    /**
     * 3 rotated left by 2 gives 12, and reversing 0x30000000 also gives 12, so the tables hold
     * slots 0 to 11.
     */
    private static int decryptedLength = 3 >>> 222 | 3 << ~222 + 1;
    private static int encryptedLength = Integer.reverse(805306368);

    static {
        // Both tables must exist before initEncryptedStrings writes into them and before any
        // accessor reaches decryptString.
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initEncryptedStrings();
    }

    /**
     * With no arguments, prints the help text to standard error and returns. Otherwise it parses
     * the arguments, and a result below minimumEntries, such as the -1 error code, prints the slot
     * 0 message and stops before any class is loaded.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            help(System.err);
            return;
        }

        // Sized to args.length because each class entry takes at least one argument, so parse
        // cannot index past the end.
        CompiledClass[] entry = new CompiledClass[args.length];
        int n = parse(args, entry);
        if (n < minimumEntries) {
            System.err.println(noEntriesMessage(noEntriesBase & noEntriesMask, noEntriesKey));
            return;
        }

        processClasses(entry, n);
    }

    /**
     * Makes two passes over the first n entries using one Reflection instance. The second pass
     * starts only after the first pass has called makeReflective for every class. pool.get throws
     * javassist.NotFoundException for an unknown name, which escapes through the throws clause.
     */
    private static void processClasses(CompiledClass[] entry, int n) throws Exception {
        Reflection implementor = new Reflection();
        ClassPool pool = ClassPool.getDefault();
        // start receives the pool before any makeReflective call; the same pool is used for
        // lookups, reflection and writing.
        implementor.start(pool);

        for (int i = startIndex; i < n; ++i) {
            CtClass clazz = pool.get(entry[i].classname);
            // An entry with neither option is reported and skipped in this pass; with just one
            // option set, the other falls back to a default below.
            if (entry[i].metaobject == null && entry[i].classobject == null) {
                System.err.println(clazz.getName() + skippedMessage(skippedBase, skippedKey1 ^ skippedKey2));
                continue;
            }

            String metaobj;
            if (entry[i].metaobject == null) {
                // The default name comes from slot 1 and must name a class the pool can find, or
                // pool.get below throws.
                metaobj = defaultMetaobject(defaultMetaobjectBase, defaultMetaobjectKey);
            } else {
                metaobj = entry[i].metaobject;
            }

            String classobj;
            if (entry[i].classobject == null) {
                classobj = defaultClassobject(defaultClassobjectBase & defaultClassobjectMask, defaultClassobjectKey);
            } else {
                classobj = entry[i].classobject;
            }

            // A false result only prints the failure message; the processed line below is still
            // printed and the class is still written in the second pass.
            if (!implementor.makeReflective(clazz, pool.get(metaobj), pool.get(classobj))) {
                System.err.println(reflectiveFailurePrefix(reflectiveFailureBase, reflectiveFailureKey1 ^ reflectiveFailureKey2) + clazz.getName() + reflectiveFailureSuffix(reflectiveFailureSuffixBase & reflectiveFailureSuffixMask, reflectiveFailureSuffixKey));
            }

            System.err.println(clazz.getName() + processedMiddle(processedBase & processedMask, processedKey) + metaobj + processedSeparator(processedSeparatorBase & processedSeparatorMask, processedSeparatorKey) + classobj);
        }

        // Includes entries skipped in the first pass, so onLoad is called for every named class
        // and CtClass.writeFile writes each one into the current directory.
        for (int i = secondLoopStart; i < n; ++i) {
            implementor.onLoad(pool, entry[i].classname);
            pool.get(entry[i].classname).writeFile();
        }
    }

    /**
     * Fills result with one CompiledClass per class name and returns their count, or -1 on error.
     * n is the index of the latest entry, so an option and its value attach to the class before
     * them, and a repeated option overwrites the earlier value. Example: A, metaobject option, M,
     * B sets n to 0, gives A the metaobject M, sets n to 1 and returns 2. An option before any
     * class name, an option as the last argument, or any other argument starting with '-' returns
     * -1; an empty argument makes charAt throw StringIndexOutOfBoundsException.
     */
    private static int parse(String[] args, CompiledClass[] result) {
        int n = parseInitialN;
        for (int i = parseStartIndex; i < args.length; ++i) {
            String a = args[i];
            // The option name is fetched from slot 8 on each comparison, and after the first call
            // it comes from the cache.
            if (a.equals(metaoptionName(metaoptionBase, metaoptionKey))) {
                // n < 0 means no class name has been seen yet; i + 1 >= args.length means no value
                // follows the option.
                if (n < 0 || i + metaoptionOffset >= args.length) {
                    return missingValueCode;
                }

                CompiledClass cc = result[n];
                // Steps past the value so the next iteration does not read it as a class name.
                ++i;
                cc.metaobject = args[i];
            } else if (a.equals(classoptionName(classoptionBase, classoptionKey1 ^ classoptionKey2))) {
                if (n < 0 || i + classoptionOffset >= args.length) {
                    return missingClassValueCode;
                }

                CompiledClass cc = result[n];
                ++i;
                cc.classobject = args[i];
            } else {
                // Only reached for arguments that matched neither option name.
                if (a.charAt(charIndex0) == charDashCode) {
                    return dashCode;
                }

                CompiledClass cc = new CompiledClass();
                cc.classname = a;
                cc.metaobject = null;
                cc.classobject = null;
                // n is incremented before storing, so the first class lands at index 0.
                n += 1;
                result[n] = cc;
            }
        }
        // Turns the last index into a count, for example index 1 into 2 entries.
        return n + parseResultOffset;
    }

    /**
     * Prints the texts of slots 10 and 11 on two lines of the given stream.
     */
    private static void help(PrintStream out) {
        out.println(helpLine1(helpBase, helpKey));
        out.println(helpLine2(help2Base & help2Mask, help2Key));
    }

    // Bootstrap that links a call site to decryptString
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Each accessor gets a new MutableCallSite whose target is decryptString adapted by
            // asType to the requested type, which is (int, long)String. The name argument only
            // appears in the error message, and createCallSite then checks the target type.
            return new MutableCallSite(
                    lookup.findStatic(Compiler.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Compiler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is wrapped with the class, name and type, and becomes a
            // BootstrapMethodError in createCallSite.
            throw new RuntimeException("javassist/tools/reflect/Compiler" + ":" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String decryptString(int index, long key) {
        try {
            // The caller's key is mixed with two fixed constants, and the result supplies the
            // eight DES key bytes.
            long mixedKey = key ^ 0x76L ^ 0xf0d1eb12d6b58e35L;
            // Once a slot is filled, later calls return the cached String without touching the
            // cipher, and the key they pass is not used.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                DESKeySpec keySpec;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/tools/reflect/Compiler");
                }

                // Key bytes are taken most significant first: byte 0 is bits 63 to 56, and each
                // loop step shifts the next byte to the top before keeping its top eight bits.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (mixedKey >>> 56));

                for (int j = 1; j < 8; ++j) {
                    keyBytes[j] = (byte) ((int) (mixedKey << j * 8 >>> 56));
                }

                keySpec = new DESKeySpec(keyBytes);
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
                // The Base64 text is decoded to bytes, decrypted with PKCS5 padding removed, and
                // turned into a String using the platform default charset.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }

            return decryptedStrings[index];
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged through rethrow.
            throw rethrow(thrown);
        }
    }


    // Fills the table of encrypted strings
    private static void initEncryptedStrings() {
        try {
            cipherKey = 1295971703518898718L;
            long mixedKey = cipherKey ^ 0xf0d1eb12d6b58e35L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mixedKey >>> 56));

            int j;
            DESKeySpec keySpec;
            for (j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((int) (mixedKey << j * 8 >>> 56));
            }

            keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

            // With count fixed at 1, the loop body runs once with i equal to 0, so the case 0
            // assignments fill slots 0 to 11.
            for (int i = 0, count = 1; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "IdUGh3Us3sBl6y7ia3G6PQ==";
                        encryptedStrings[1] = "fuLI9g3UFkGHrnUvZ8dkErSj/gtEsS6A2KOSIhGlNTNZ9cEgeHRPYA==";
                        encryptedStrings[2] = "fuLI9g3UFkGHrnUvZ8dkErSj/gtEsS6A60913C85Lw0JDrdNHUAnpg==";
                        encryptedStrings[3] = "vWVlabcZpqcrkUlfw9FE9A==";
                        encryptedStrings[4] = "Klmoqp0D718qcZjs2QCluiHqNX9ZW9y4J06spc1fEnvBw1U2BArCBA==";
                        encryptedStrings[5] = "RBz48TYjFwI=";
                        encryptedStrings[6] = "R9NuqYcO7es=";
                        encryptedStrings[7] = "4HP6FwJsUsCBLM/wH0GAQOM4V+Kcch+6";
                        encryptedStrings[8] = "Zg7CwLe8U+g=";
                        encryptedStrings[9] = "o8Wox+xuWKU=";
                        encryptedStrings[10] = "w+1Pdm9tKxswD1iaRdSIWwgzZG4RTYNPn2Q3nmk9qxlzy382koU7CCHrbplcpFJx";
                        encryptedStrings[11] = "hUWAN9oAXX3//zlEHNX8yAgywnvhVBWMABHp9pHUEi/fu9jg4RKXQ29uqldBLBwGl0hLin8VDziRY6RrY8djjlCealYIlEi2";
                        break;
                    case 1:
                        encryptedStrings[0] = "IdUGh3Us3sD8ujNIy+3O27Jbr92vb+dC";
                        encryptedStrings[1] = "fuLI9g3UFkGHrnUvZ8dkErSj/gtEsS6A2KOSIhGlNTMVXOmQiSGLNA==";
                        encryptedStrings[2] = "fuLI9g3UFkGHrnUvZ8dkErSj/gtEsS6A60913C85Lw280hSTUcaklTOvO7WxtCCy";
                        encryptedStrings[3] = "vWVlabcZpqcNQZ+TEANc7g==";
                        encryptedStrings[4] = "Klmoqp0D718qcZjs2QCluiHqNX9ZW9y4J06spc1fEnvd4rA/MHIhng==";
                        encryptedStrings[5] = "imEM+F4fbC8=";
                        encryptedStrings[6] = "9eTSCHaEaOI=";
                        encryptedStrings[7] = "4HP6FwJsUsCBLM/wH0GAQHHjaM1S9a1N";
                        encryptedStrings[8] = "5V5g2I81YTk=";
                        encryptedStrings[9] = "KNgdzL5AlJo=";
                        encryptedStrings[10] = "w+1Pdm9tKxswD1iaRdSIWwgzZG4RTYNPn2Q3nmk9qxlzy382koU7CFoZIByFawF1";
                        encryptedStrings[11] = "hUWAN9oAXX3//zlEHNX8yAgywnvhVBWMABHp9pHUEi/fu9jg4RKXQ29uqldBLBwGl0hLin8VDziRY6RrY8djjsaaVKNOoR4i";
                        break;
                    case 2:
                        encryptedStrings[0] = "YDxS1EvJaMiJ/a8+Q3w4mQ==";
                        break;
                    case 4:
                        encryptedStrings[0] = "Zpz7/Iq9V2n1UVtxoD2dGg==";
                        break;
                }
            }

        } catch (Throwable thrown) {
            // An exception thrown here reaches the JVM during class initialization, and the JVM
            // wraps anything other than an Error in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }


    /**
     * Casts to the inferred T, which the compiler takes as RuntimeException at call sites, so
     * checked throwables escape without a throws clause. The RuntimeException return type lets
     * callers write throw rethrow(t), and the method itself never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns the text for the given slot through a call site cached in Linkage cell 0, linking it
     * on first use; the accessors below follow the same pattern with cells 2 to 12. A LinkageError
     * from linking is stored in the cell, so every later call throws that same error instead of
     * trying to link again. invokeExact needs the exact (int, long)String shape, which the
     * primitive arguments and the String cast supply.
     */
    private static String noEntriesMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-1505430668), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method once and caches it in cell 1, which every accessor
     * shares. A ReflectiveOperationException is converted to the matching LinkageError and stored,
     * so it is rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(Compiler.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, matching bootstrap's declared signature, which
     * findStatic requires exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String: the shape of decryptString and of each call site's target.
     */
    private static MethodType linkageType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Called with slot 7; its text follows the class name when an entry sets neither option. Uses
     * cell 2.
     */
    private static String skippedMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-2066725218), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 1 to get the metaobject class name used when an entry gives none. Uses cell
     * 3.
     */
    private static String defaultMetaobject(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(24815982), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 2 to get the class-metaobject class name used when an entry gives none.
     * Uses cell 4.
     */
    private static String defaultClassobject(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(185039244), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 3; its text precedes the class name when makeReflective returns false. Uses
     * cell 5.
     */
    private static String reflectiveFailurePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-999161134), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 4; its text follows the class name in the failure message. Uses cell 6.
     */
    private static String reflectiveFailureSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.store(6, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-446948170), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 5; its text sits between the class name and the metaobject name in the
     * processed line. Uses cell 7.
     */
    private static String processedMiddle(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.store(7, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-185086506), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 6; its text sits between the metaobject and class-metaobject names. Uses
     * cell 8.
     */
    private static String processedSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.store(8, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(1833582452), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 8 to get the option name whose value sets an entry's metaobject. Uses cell
     * 9.
     */
    private static String metaoptionName(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.store(9, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-1507857180), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 9 to get the option name whose value sets an entry's class-metaobject. Uses
     * cell 10.
     */
    private static String classoptionName(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.store(10, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(637002602), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 10 for the first help line. Uses cell 11.
     */
    private static String helpLine1(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.store(11, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-1740514265), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Called with slot 11 for the second help line. Uses cell 12.
     */
    private static String helpLine2(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.store(12, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), String.valueOf(-737704824), linkageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Holder for either a linked value or the LinkageError from trying to link it. cells has 13
     * entries: 0 and 2 to 12 hold the message call sites and 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int cell, Object value, LinkageError error) {
            // Only the first store into a cell wins; a racing caller gets the winner back from
            // cells.get, so all callers share one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error, so a failed link fails each later call instead of returning
         * null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
         * other Throwable, including the ClassCastException and WrongMethodTypeException thrown
         * here, becomes a BootstrapMethodError, a LinkageError the accessors store.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first of type Lookup. Its
         * result is passed through the identity handle for the class in arguments[2], which casts
         * or converts it to that type; otherwise it throws BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * fallback, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the
         * matching exception type. The cause is set to the original cause, or to the exception
         * itself when it has none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as Compiler.rethrow; the accessors use it so a Throwable from
         * invokeExact escapes unchanged.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
