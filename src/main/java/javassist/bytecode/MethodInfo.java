/*
 * Represents one method entry of a class file: access flags, name and descriptor held as indexes
 * into a constant pool, plus a list of attributes. An entry can be parsed from a stream, built
 * from a name and descriptor, or copied from another entry with class names renamed. It can be
 * moved to another pool by compact or prune, and written back in the same layout it was read in.
 * The attribute names it looks up come from a table of 16 encrypted strings; a static initializer
 * fills the table before first use. Each string is decrypted on first request through a lazily
 * linked call site and then cached.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.stackmap.MapMaker;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>method_info</code> structure.
 */
public class MethodInfo {
    /**
     * The pool that name, descriptor and the attribute contents index into; compact and prune
     * replace it, so any index kept from before such a call refers to the old pool.
     */
    ConstPool constPool;
    /**
     * Raw access flag bits, written back unchanged as an unsigned 16-bit value.
     */
    int accessFlags;
    /**
     * Index of the Utf8 entry that holds the method name; getName reads it only while cachedName
     * is still null.
     */
    int name;
    /**
     * Filled lazily by getName, and set directly by setName and the name-taking constructors; it
     * stays null after a stream read until the first getName call.
     */
    String cachedName;
    /**
     * Index of the Utf8 descriptor entry; unlike the name it is not cached, so getDescriptor reads
     * the pool on every call.
     */
    int descriptor;
    /**
     * Stays null for an entry built from a name and descriptor until getAttributes, addAttribute
     * or one of the set methods creates the list; write then emits a count of zero.
     */
    List<AttributeInfo> attribute; // may be null

    /**
     * If true, {@link #rebuildStackMapIf6(ClassPool, ClassFile)} also rebuilds
     * the stack map for J2ME.
     *
     * <p>
     * The default value is <code>false</code>.
     *
     * @see #rebuildStackMapForME(ClassPool)
     */
    public static boolean doPreverify = false;

    /**
     * The name of <code>&lt;init&gt;</code>, the method name of a constructor.
     */
    public static final String nameInit = "<init>";

    /**
     * The name of <code>&lt;clinit&gt;</code>, the method name of a static
     * initializer.
     */
    public static final String nameClinit = "<clinit>";

    /**
     * Flags given to a method built from a name and descriptor: no access bits set.
     */
    private static final int defaultAccessFlags = 0;
    /**
     * Major class-file version from which rebuildStackMapIf6 regenerates the stack map table; for
     * example 49 skips it and 50 or 52 rebuild it.
     */
    private static final int minStackMapMajorVersion = 50;
    /**
     * Returned by getLineNumber when the method has no code attribute.
     */
    private static final int missingLineNumber = -1;
    /**
     * Returned by getLineNumber when the code attribute has no line-number attribute; it equals
     * missingLineNumber, so callers cannot tell the two cases apart.
     */
    private static final int noLineNumberEntry = -1;
    /**
     * Distance from the call opcode to its 16-bit method reference operand, used when reading it
     * in setSuperclass.
     */
    private static final int superclassMethodrefOffset = 1;
    /**
     * The same one-byte offset, used when writing the new reference over the old operand.
     */
    private static final int superclassWriteOffset = 1;
    private static final int initialAttributeIndex = 0;
    private static final int emptyAttributeCount = 0;
    /**
     * Size of the decrypted-string cache; valid string indexes run from 0 to 15.
     */
    private static final int decodedStringCount = 16;
    /**
     * Size of the encoded-string table; it must match decodedStringCount because both are indexed
     * by the same number.
     */
    private static final int encodedStringCount = 16;

    /**
     * Each slot is filled on its first lookup and then reused, so each string is decrypted at most
     * once per slot.
     */
    private static final String[] decodedStrings = new String[decodedStringCount];
    /**
     * Filled by initEncodedStrings during class initialization, before any lookup reads it.
     */
    private static final String[] encodedStrings = new String[encodedStringCount];

    /**
     * XORed with the per-call key and the pad to form the DES key for string lookups, and with
     * cipherSeed in initEncodedStrings.
     */
    private static final long cipherKey = 0xea2f5767720aeb8cL;
    private static final long cipherPad = 0x7cL;
    private static final long cipherSeed = -5898658446514286245L;

    // per-string keys handed to the string call sites
    private static final long stringKeyA = Long.reverse(-1979028379247852427L);
    /**
     * Derived from two bit-reversed constants that are XORed together.
     */
    private static final long stringKeyB = Long.reverse(-2699604319627131787L)
            ^ Long.reverse(4467570830351532032L);

    static {
        // Must run before any string lookup, because _1148642216 decodes from encodedStrings and a
        // null slot there would make Base64 decoding fail.
        initEncodedStrings();
    }

    /**
     * Bootstrap for the string call sites: it finds _1148642216 (int, long) returning String,
     * adapts it to the requested type, and wraps it in a MutableCallSite. The name argument is
     * used only in the error message; any lookup or adaptation failure becomes a RuntimeException
     * that carries the class, the name and the type.
     */
    private static Object _680366200(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(MethodInfo.class, "_1148642216", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodInfo.class.getClassLoader())).asType(type));
        } catch (Exception bootex) {
            throw new RuntimeException("javassist/bytecode/MethodInfo:" + name + ":" + type.toString(), bootex);
        }
    }

    /**
     * Returns string number index. On the first request it XORs the given key with cipherPad and
     * cipherKey, splits the 64-bit result into eight key bytes from most significant to least,
     * Base64-decodes the stored text and decrypts it with DES in CBC mode. The cache is keyed by
     * index only, so later calls get the first result whatever key they pass. Any failure, checked
     * or not, is rethrown as it is.
     */
    private static String _1148642216(int index, long xorKey) {
        try {
            long key = xorKey ^ MethodInfo.cipherPad ^ MethodInfo.cipherKey;
            if (decodedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    // The cipher and key factory are created on every cache miss, not shared, so
                    // no cipher state is kept between lookups.
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/MethodInfo");
                }

                // Big-endian split: for a key of 0x0102030405060708, byte 0 is the top byte 0x01;
                // shifting left by 8*i and then right by 56 isolates byte i, giving 0x02 through
                // 0x08.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }

                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String using the platform default charset.
                decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
            }
            return decodedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Fills the table of encoded strings.
     */
    private static void initEncodedStrings() {
        try {
            // Builds a cipher from the seed in the same way as _1148642216; failures from the
            // cipher provider are rethrown unwrapped by the surrounding catch.
            long seed = cipherSeed ^ cipherKey;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With rounds set to 1, the loop body runs once, for round 0.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                case 0:
                    // Every slot from 0 to 15 is set here; several slots share the same text but
                    // are read with different keys by their call sites.
                    encodedStrings[0] = "9Gco9mq2AQo=";
                    encodedStrings[1] = "FMypmESdDittlvnGZSdMOVwXxxmjTswNlBUXKVoHi3Y=";
                    encodedStrings[2] = "nbuRzA9FCdxdn1DEA0GQceQsrNVWhibcG+Bf8Hz+kzc=";
                    encodedStrings[3] = "FMypmESdDittlvnGZSdMOYVSKfsp4BSw9HA94HTN5mGonO5/UUMn3w==";
                    encodedStrings[4] = "nbuRzA9FCdx2cPDVexqAAVLoPb1rtFrnZ0GBQGuBsksp1YyrMThanw==";
                    encodedStrings[5] = "HvGoWa9LXAG0CbAfMLjX27HwD27fXENl";
                    encodedStrings[6] = "usRxgRJ2/HjWaEMydkYoKA==";
                    encodedStrings[7] = "5oupuZYEMi0=";
                    encodedStrings[8] = "PxPB+Qa76xzZje2oetuvjQ==";
                    encodedStrings[9] = "5oupuZYEMi0=";
                    encodedStrings[10] = "PxPB+Qa76xzZje2oetuvjQ==";
                    encodedStrings[11] = "o3OIp04l0r4x/YgtXXkz8g==";
                    encodedStrings[12] = "jN9NhXMuAuM=";
                    encodedStrings[13] = "o3OIp04l0r4x/YgtXXkz8g==";
                    encodedStrings[14] = "jN9NhXMuAuM=";
                    encodedStrings[15] = "+MavNUzRIykDWgPkqFMECQ==";
                    break;
                case 1:
                    encodedStrings[0] = "6brEl6mY59w=";
                    encodedStrings[1] = "FMypmESdDittlvnGZSdMOVwXxxmjTswNZ6CJFQU0cZI=";
                    encodedStrings[2] = "nbuRzA9FCdxdn1DEA0GQceQsrNVWhibc/RsCYX52T28=";
                    encodedStrings[3] = "FMypmESdDittlvnGZSdMOYVSKfsp4BSw9HA94HTN5mEOeIYspeshwQ==";
                    encodedStrings[4] = "nbuRzA9FCdx2cPDVexqAAVLoPb1rtFrnZ0GBQGuBsktX2oaYatTpPw==";
                    encodedStrings[5] = "HvGoWa9LXAG0CbAfMLjX2+Rd0IGEH2EB";
                    encodedStrings[6] = "usRxgRJ2/HjlQxZ7/9fDow==";
                    encodedStrings[7] = "55ZeLhuztLp8rf/Cau0WMA==";
                    encodedStrings[8] = "PxPB+Qa76xzUX9JtcwUyHQ==";
                    encodedStrings[9] = "b1Ui0kptprQKIo7oWYZulg==";
                    encodedStrings[10] = "PxPB+Qa76xxy1/pXsGNr4g==";
                    encodedStrings[11] = "o3OIp04l0r5ZxSeWZhbt7Q==";
                    encodedStrings[12] = "6a0NofdPrZ8=";
                    encodedStrings[13] = "o3OIp04l0r46gwr3mY/ZaA==";
                    encodedStrings[14] = "t8w1mXgpQtCUpqQZYNceBg==";
                    encodedStrings[15] = "+MavNUzRIyl+QHni8VBL6bm/fTAcJFeT";
                    break;
                case 2:
                    encodedStrings[0] = "wBZoHNKKsIq0QvPYtdlSRQ==";
                    break;
                case 4:
                    encodedStrings[0] = "wE8nldXFeN7JMRO7ZUuFtw==";
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // A failure here escapes from the static initializer, so the class would fail to
            // initialize.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument unchanged. The type variable is inferred as an unchecked type, so
     * checked exceptions pass without being declared or wrapped. The RuntimeException return type
     * only lets callers write "throw rethrow(x)"; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Fetches string index through the call site cached in Linkage slot 0, linking it on the first
     * call through bootstrapHandle. Both a linked site and a linkage error are cached, so a failed
     * link fails again on every later call without retrying. Exceptions thrown by the target pass
     * through unwrapped.
     */
    private static String siteString0(int index, long key) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // The name passed to the bootstrap appears only in its error messages; the site
                // type (int, long) returning String must match the invokeExact call below exactly.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1719828510", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the cast to String and the exact argument types int and long; any
            // mismatch with the site type throws WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Looks up the bootstrap method once and caches it in Linkage slot 1, shared by all sixteen
     * string call sites. A reflective failure is turned into the matching LinkageError by
     * Linkage.failure and cached, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);

        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                MethodHandle bootstrap = lookup.findStatic(MethodInfo.class, "_680366200", type);

                cell = Linkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException refex) {
                cell = Linkage.keep(1, null, Linkage.failure(refex));
            } catch (LinkageError err) {
                cell = Linkage.keep(1, null, err);
            }
        }

        // get either returns the cached handle or throws the cached error.
        return (MethodHandle) cell.get();
    }

    /**
     * The bootstrap signature (Lookup, String, MethodType) returning Object; it must match
     * _680366200 for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };

        return MethodType.methodType(Object.class, params);
    }

    /**
     * The call-site type (int, long) returning String, which is also the signature of _1148642216.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[] { Integer.TYPE, Long.TYPE };

        return MethodType.methodType(String.class, params);
    }

    /**
     * The same lazy linking as siteString0, but the site is cached in Linkage slot 2; from here
     * on, siteStringN uses slot N+1, because slot 1 holds the bootstrap handle.
     */
    private static String siteString1(int index, long key) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-80511004", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(2, null, err);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Linked once and cached in slot 3; the string it fetches is one of the attribute names that
     * prune keeps.
     */
    private static String siteString2(int index, long key) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1072772436", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 4.
     */
    private static String siteString3(int index, long key) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-333375792", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 5.
     */
    private static String siteString4(int index, long key) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1425371644", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 6; its string is the attribute name that prune casts to
     * AnnotationDefaultAttribute.
     */
    private static String siteString5(int index, long key) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1620520426", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 7.
     */
    private static String siteString6(int index, long key) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1089499089", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 8; it supplies the string that isMethod compares against.
     */
    private static String siteString7(int index, long key) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1301577960", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 9; it supplies the string that isMethod compares against.
     */
    private static String siteString8(int index, long key) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "542077050", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 10; its string decides isConstructor.
     */
    private static String siteString9(int index, long key) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "879834845", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(10, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 11; its string decides isStaticInitializer.
     */
    private static String siteString10(int index, long key) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1530309735", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 12; its string is the name that getExceptionsAttribute looks up.
     */
    private static String siteString11(int index, long key) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1666879175", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(12, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 13; its string is the name that getCodeAttribute looks up.
     */
    private static String siteString12(int index, long key) {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) {
            try {
                cell = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1473620818", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(13, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 14; its string is the name that removeExceptionsAttribute removes.
     */
    private static String siteString13(int index, long key) {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) {
            try {
                cell = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-636767648", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(14, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 15; its string is the name that removeCodeAttribute removes.
     */
    private static String siteString14(int index, long key) {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) {
            try {
                cell = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1579041626", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(15, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Cached in slot 16, the last of the 17 slots; its string is the attribute name that
     * getLineNumber looks up inside the code attribute.
     */
    private static String siteString15(int index, long key) {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) {
            try {
                cell = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1914191725", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(16, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable exc) {
            throw Linkage.pass(exc);
        }
    }

    /**
     * Caches the outcome of linking each call site so it is linked only once.
     */
    private static final class Linkage {
        /**
         * Slot 0 and slots 2 to 16 hold the sixteen string call sites, and slot 1 holds the
         * bootstrap handle. Each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        /**
         * The linked object, either a CallSite or a MethodHandle; it is null when linking failed.
         */
        final Object value;
        /**
         * The failure recorded for this slot; when it is set, get throws it instead of returning
         * the value.
         */
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new cell only if the slot is still empty, then returns whatever the slot holds.
         * When threads race, the loser's result is dropped and every caller gets the single cell
         * that won.
         */
        static Linkage keep(int index, Object value, LinkageError err) {
            cells.compareAndSet(index, null, new Linkage(value, err));

            return cells.get(index);
        }

        /**
         * Rethrows the same stored error object on every call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals the requested type in args[2]. Errors pass through as they are;
         * any other throwable, including the two checks here, is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable exc) {
                throw new BootstrapMethodError(exc);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                MethodType bootType = boot.type();
                if (bootType.parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                Class<?> lookup = bootType.parameterType(0);

                if (lookup != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> valueType = (Class<?>) args[2];
                MethodHandle cast = MethodHandles.identity(valueType);

                return cast.invoke(boot.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable exc) {
                throw new BootstrapMethodError(exc);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: a cause that is already a
         * LinkageError is returned as it is. Otherwise the later instanceof checks replace the
         * default IncompatibleClassChangeError, so a NoSuchMethodException becomes a
         * NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException refex) {
            if (refex.getCause() instanceof LinkageError) {
                return (LinkageError) refex.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(refex.getMessage());
            if (refex instanceof IllegalAccessException) {
                err = new IllegalAccessError(refex.getMessage());
            }
            if (refex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(refex.getMessage());
            }
            if (refex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(refex.getMessage());
            }

            // The cause is the exception's own cause if it has one, and otherwise the exception
            // itself, so the reflective failure stays visible in the stack trace.
            err.initCause(refex.getCause() == null ? refex : refex.getCause());

            return err;
        }
        /**
         * Same unchecked rethrow as the outer rethrow method, used for exceptions that come from
         * call-site targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exc) throws T { throw (T) exc; }
    }

    /**
     * Constructs a method_info structure with no attributes that uses the
     * given constant pool.
     *
     * @param cp
     *            constant pool
     */
    private MethodInfo(ConstPool cp) {
        // A null list means no attributes; the public entry points create the list on demand.
        constPool = cp;
        attribute = null;
    }

    /**
     * Constructs a method_info structure representing an empty method_info.
     *
     * @param cp
     *            constant pool
     * @param methodname
     *            method name
     * @param desc
     *            method descriptor
     */
    public MethodInfo(ConstPool cp, String methodname, String desc) {
        // The delegating constructor sets constPool to cp first, so adding the descriptor through
        // constPool adds it to the same pool as the name.
        this(cp);
        accessFlags = defaultAccessFlags;
        // addUtf8Info returns the index of the entry; the name is also cached so getName needs no
        // pool read.
        name = cp.addUtf8Info(methodname);
        cachedName = methodname;
        descriptor = constPool.addUtf8Info(desc);
    }

    /**
     * Parses the entry from its stream position; attributes are read against cp, so cp must be the
     * pool of the class file being read.
     */
    MethodInfo(ConstPool cp, DataInputStream in) throws IOException {
        this(cp);
        read(in);
    }

    /**
     * Constructs a method_info by copying another method_info object.
     *
     * @param cp
     *            the constant pool of the object
     * @param methodname
     *            the name of a new method
     * @param src
     *            the source method_info
     * @param classnameMap
     *            the hash map used to replace old class names with new class
     *            names. <code>null</code> if not needed.
     */
    public MethodInfo(ConstPool cp, String methodname, MethodInfo src, Map<String, String> classnameMap) throws BadBytecode {
        // Copies from src into cp under the new name; see read(MethodInfo, String, Map) for what
        // is kept.
        this(cp);
        read(src, methodname, classnameMap);
    }

    /**
     * Obtains a string representation of this object.
     */
    @Override
    public String toString() {
        // Joins the name, the string from slot 0 and the descriptor.
        return getName() + siteString0(0, stringKeyA) + getDescriptor();
    }

    /**
     * Moves this entry into pool cp, carrying along all attributes. The name and descriptor are
     * read before constPool is replaced, because getDescriptor and an uncached getName read from
     * the current pool; switching constPool first would read from the wrong pool.
     */
    void compact(ConstPool cp) {
        name = cp.addUtf8Info(getName());
        descriptor = cp.addUtf8Info(getDescriptor());
        // copyAll yields attributes whose pool indexes refer to cp.
        attribute = AttributeInfo.copyAll(attribute, cp);
        constPool = cp;
    }

    /**
     * Keeps only a few of the attributes and moves the name, the descriptor
     * and the kept attributes to the given constant pool.
     */
    void prune(ConstPool cp) {
        // The new list holds copies made for cp, in a fixed order: the six looked-up attributes
        // and the exceptions attribute, each only if present. All other attributes, the code
        // attribute among them, are dropped.
        List<AttributeInfo> newAttributes = new ArrayList<AttributeInfo>();
        AttributeInfo invisibleAnnotations = getAttribute(siteString1(1, stringKeyB));
        if (invisibleAnnotations != null) {
            invisibleAnnotations = invisibleAnnotations.copy(cp, null);
            newAttributes.add(invisibleAnnotations);
        }

        AttributeInfo visibleAnnotations = getAttribute(siteString2(2, stringKeyB));
        if (visibleAnnotations != null) {
            visibleAnnotations = visibleAnnotations.copy(cp, null);
            newAttributes.add(visibleAnnotations);
        }

        AttributeInfo parameterInvisibleAnnotations = getAttribute(siteString3(3, stringKeyA));
        if (parameterInvisibleAnnotations != null) {
            parameterInvisibleAnnotations = parameterInvisibleAnnotations.copy(cp, null);
            newAttributes.add(parameterInvisibleAnnotations);
        }

        AttributeInfo parameterVisibleAnnotations = getAttribute(siteString4(4, stringKeyB));
        if (parameterVisibleAnnotations != null) {
            parameterVisibleAnnotations = parameterVisibleAnnotations.copy(cp, null);
            newAttributes.add(parameterVisibleAnnotations);
        }

        // The cast throws ClassCastException if the attribute found under this name is not an
        // AnnotationDefaultAttribute.
        AnnotationDefaultAttribute defaultAttribute = (AnnotationDefaultAttribute) getAttribute(siteString5(5, stringKeyB));
        if (defaultAttribute != null) {
            newAttributes.add(defaultAttribute.copy(cp, null));
        }

        ExceptionsAttribute ea = getExceptionsAttribute();
        if (ea != null) {
            newAttributes.add(ea.copy(cp, null));
        }

        AttributeInfo signature = getAttribute(siteString6(6, stringKeyA));
        if (signature != null) {
            signature = signature.copy(cp, null);
            newAttributes.add(signature);
        }

        // As in compact, the name and descriptor are read from the old pool before constPool
        // switches to cp.
        this.attribute = newAttributes;
        this.name = cp.addUtf8Info(getName());
        this.descriptor = cp.addUtf8Info(getDescriptor());
        this.constPool = cp;
    }

    /**
     * Returns the method name.
     */
    public String getName() {
        // The pool read happens once; setName and the constructors keep the cache in step with
        // name.
        if (cachedName == null) {
            cachedName = constPool.getUtf8Info(name);
        }
        return cachedName;
    }

    /**
     * Sets the method name.
     */
    public void setName(String newName) {
        // Adds the new name to the pool and points name at it; the old entry stays in the pool.
        name = constPool.addUtf8Info(newName);
        cachedName = newName;
    }

    /**
     * Returns <code>true</code> if this is not a constructor or a class
     * initializer (static initializer).
     */
    public boolean isMethod() {
        String n = getName();
        // False when the name equals either of the strings from slots 7 and 8; any other name,
        // including an empty one, gives true.
        return !n.equals(siteString7(7, stringKeyB)) && !n.equals(siteString8(8, stringKeyA));
    }

    /**
     * Returns the constant pool table used by this method_info.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns true if the method is a constructor.
     */
    public boolean isConstructor() {
        // The name is compared exactly with the string from slot 9, case included.
        return getName().equals(siteString9(9, stringKeyA));
    }

    /**
     * Returns true if the method is a static initializer.
     */
    public boolean isStaticInitializer() {
        // The name is compared exactly with the string from slot 10.
        return getName().equals(siteString10(10, stringKeyA));
    }

    /**
     * Returns access flags.
     *
     * @see AccessFlag
     */
    public int getAccessFlags() {
        return accessFlags;
    }

    /**
     * Sets access flags.
     *
     * @see AccessFlag
     */
    public void setAccessFlags(int acc) {
        accessFlags = acc;
    }

    /**
     * Returns the method descriptor.
     */
    public String getDescriptor() {
        return constPool.getUtf8Info(descriptor);
    }

    /**
     * Sets the method descriptor.
     */
    public void setDescriptor(String desc) {
        // Skips adding a pool entry when the descriptor is unchanged, so setting the same value
        // twice does not grow the pool.
        if (!desc.equals(getDescriptor())) {
            descriptor = constPool.addUtf8Info(desc);
        }
    }

    /**
     * Returns all the attributes of the method. The returned <code>List</code>
     * object is <code>java.util.List&lt;{@link AttributeInfo}&gt;</code>.
     */
    public List<AttributeInfo> getAttributes() {
        // The created list is stored in the field, so callers can add to the returned list and
        // those changes are written out later.
        if (attribute == null) {
            attribute = new ArrayList<AttributeInfo>();
        }
        return attribute;
    }

    /**
     * Returns the attribute with the specified name. If it is not found, then
     * this method returns null.
     *
     * @param name
     *            attribute name
     * @see AnnotationsAttribute
     */
    public AttributeInfo getAttribute(String name) {
        return AttributeInfo.lookup(attribute, name);
    }

    /**
     * Removes an attribute from the list <code>attributes</code> the return
     * value of {@link #getAttributes()}.
     *
     * @return the removed attribute or null.
     */
    public AttributeInfo removeAttribute(String name) {
        return AttributeInfo.remove(attribute, name);
    }

    /**
     * Appends an attribute. If there is already an attribute with the same
     * name, the new one substitutes for it.
     */
    public void addAttribute(AttributeInfo info) {
        // Removing by name first keeps one entry per name for attributes added here; the
        // replacement goes to the end of the list, not to the old position.
        if (attribute == null) {
            attribute = new ArrayList<AttributeInfo>();
        }

        AttributeInfo.remove(attribute, info.getName());
        attribute.add(info);
    }

    /**
     * @return the <code>Exceptions_attribute</code> of this method.
     * @return null if this method does not have this attribute.
     * @see ExceptionsAttribute
     */
    public ExceptionsAttribute getExceptionsAttribute() {
        AttributeInfo info = AttributeInfo.lookup(attribute, siteString11(11, stringKeyA));
        // The cast throws ClassCastException if an attribute with this name is not an
        // ExceptionsAttribute.
        return (ExceptionsAttribute) info;
    }

    /**
     * @return the <code>Code_attribute</code> of this method.
     * @return null if this method does not have this attribute. For example, if
     *         the method is an abstract method, this method returns null.
     * @see #rebuildStackMap(ClassPool)
     * @see #rebuildStackMapForME(ClassPool)
     * @see #rebuildStackMapIf6(ClassPool, ClassFile)
     * @see CodeAttribute
     */
    public CodeAttribute getCodeAttribute() {
        AttributeInfo info = AttributeInfo.lookup(attribute, siteString12(12, stringKeyA));
        // The cast throws ClassCastException if an attribute with this name is not a
        // CodeAttribute.
        return (CodeAttribute) info;
    }

    /**
     * Removes the <code>Exceptions_attribute</code> attribute.
     */
    public void removeExceptionsAttribute() {
        AttributeInfo.remove(attribute, siteString13(13, stringKeyB));
    }

    /**
     * Sets the <code>Exceptions_attribute</code> attribute of this method.
     *
     * @see #removeExceptionsAttribute()
     */
    public void setExceptionsAttribute(ExceptionsAttribute cattr) {
        // The old attribute is removed before the list is created, and the new one is appended at
        // the end.
        removeExceptionsAttribute();
        if (attribute == null) {
            attribute = new ArrayList<AttributeInfo>();
        }
        attribute.add(cattr);
    }

    /**
     * Removes <code>Code_attribute</code> from this <code>method_info</code>
     * structure.
     */
    public void removeCodeAttribute() {
        AttributeInfo.remove(attribute, siteString14(14, stringKeyA));
    }

    /**
     * Sets the <code>Code_attribute</code> attribute of this method.
     *
     * @see #removeCodeAttribute()
     */
    public void setCodeAttribute(CodeAttribute cattr) {
        // Same pattern as setExceptionsAttribute: remove any existing one, create the list if it
        // is missing, then append.
        removeCodeAttribute();
        if (attribute == null) {
            attribute = new ArrayList<AttributeInfo>();
        }
        attribute.add(cattr);
    }

    /**
     * Rebuilds the stack map table if the class file has major version 50
     * (JDK 6) or later, and additionally the J2ME stack map if
     * {@link #doPreverify} is true.
     *
     * @param pool
     *            class pool for obtaining super classes (required for checking
     *            subclass types).
     */
    public void rebuildStackMapIf6(ClassPool pool, ClassFile cf) throws BadBytecode {
        // The version check applies only to the standard stack map; the J2ME map below depends
        // only on doPreverify.
        if (cf.getMajorVersion() >= MethodInfo.minStackMapMajorVersion) {
            rebuildStackMap(pool);
        }

        // This runs for any class-file version when the static flag is set, after the standard map
        // has been rebuilt.
        if (doPreverify) {
            rebuildStackMapForME(pool);
        }
    }

    /**
     * Rebuilds the stack map table for J2SE 6 if this method includes a
     * <code>Code_attribute</code>. Unlike <code>rebuildStackMapIf6()</code>,
     * it does not check the <code>major_version</code> of the class file.
     *
     * @see #rebuildStackMapIf6(ClassPool, ClassFile)
     * @see #rebuildStackMapForME(ClassPool)
     */
    public void rebuildStackMap(ClassPool pool) throws BadBytecode {
        // Methods without code, such as abstract ones, are left unchanged.
        CodeAttribute ca = getCodeAttribute();
        if (ca != null) {
            // MapMaker analyses this method's code using the class pool for type checks; the new
            // table is then set on the code attribute.
            StackMapTable smt = MapMaker.make(pool, this);
            ca.setAttribute(smt);
        }
    }

    /**
     * Rebuilds the stack map for CLDC (J2ME) if this method includes a
     * <code>Code_attribute</code>.
     *
     * @see #rebuildStackMapIf6(ClassPool, ClassFile)
     * @see #rebuildStackMap(ClassPool)
     * @see #doPreverify
     */
    public void rebuildStackMapForME(ClassPool pool) throws BadBytecode {
        CodeAttribute ca = getCodeAttribute();
        if (ca != null) {
            // make2 builds the J2ME form of the map, which is set on the code attribute instead of
            // a StackMapTable.
            StackMap sm = MapMaker.make2(pool, this);
            ca.setAttribute(sm);
        }
    }

    /**
     * Returns the source line number corresponding to the given code position.
     *
     * @param pos
     *            the position in the code array of the
     *            <code>Code_attribute</code>.
     *
     * @return -1 if the line number is unknown.
     */
    public int getLineNumber(int pos) {
        // Both early exits return -1; otherwise the lookup is delegated to the line-number
        // attribute with the same code position.
        CodeAttribute ca = getCodeAttribute();
        if (ca == null) {
            return MethodInfo.missingLineNumber;
        }
        // The lookup goes through the code attribute's own nested attributes, not this method's
        // list.
        LineNumberAttribute ainfo = (LineNumberAttribute) ca.getAttribute(siteString15(15, stringKeyA));
        if (ainfo == null) {
            return MethodInfo.noLineNumberEntry;
        } else {
            return ainfo.toLineNumber(pos);
        }
    }

    /**
     * Changes the super constructor called in this constructor by pointing
     * the call to a new method reference on the given class. Does nothing if
     * this is not a constructor.
     *
     * @param superclass
     *            the super class.
     */
    public void setSuperclass(String superclass) throws BadBytecode {
        // Non-constructors return at once, so calling this on any method is allowed.
        if (!isConstructor()) {
            return;
        }

        // A constructor is expected to have a code attribute; getCode is called on it without a
        // null check.
        CodeAttribute ca = getCodeAttribute();
        byte[] code = ca.getCode();
        CodeIterator iterator = ca.iterator();
        // A negative position means no super constructor call was found, and the bytecode is left
        // as it is.
        int pos = iterator.skipSuperConstructor();
        if (pos >= 0) {
            ConstPool cp = constPool;
            // Reads the 16-bit method reference operand just after the call opcode; with pos 10 it
            // reads bytes 11 and 12, and the new index is written to the same two bytes.
            int mref = ByteArray.readU16bit(code, pos + MethodInfo.superclassMethodrefOffset);
            // Keeps the name-and-type of the old reference, so the constructor name and descriptor
            // stay the same and only the target class changes.
            int nt = cp.getMethodrefNameAndType(mref);
            int sc = cp.addClassInfo(superclass);
            int mref2 = cp.addMethodrefInfo(sc, nt);
            ByteArray.write16bit(mref2, code, pos + MethodInfo.superclassWriteOffset);
        }
    }

    /**
     * Copies the flags, renames the descriptor through the class-name map and copies only the
     * exceptions and code attributes, in that order. Every other attribute of src is left out. The
     * name is taken from methodname, not from src.
     */
    private void read(MethodInfo src, String methodname, Map<String, String> classnames) {
        ConstPool destCp = constPool;

        accessFlags = src.accessFlags;
        name = destCp.addUtf8Info(methodname);
        cachedName = methodname;
        ConstPool srcCp = src.constPool;
        // The descriptor text must be read from the source pool, because src.descriptor is an
        // index into that pool, not into destCp.
        String desc = srcCp.getUtf8Info(src.descriptor);
        String desc2 = Descriptor.rename(desc, classnames);
        descriptor = destCp.addUtf8Info(desc2);
        attribute = new ArrayList<AttributeInfo>();
        ExceptionsAttribute eattr = src.getExceptionsAttribute();
        if (eattr != null) {
            attribute.add(eattr.copy(destCp, classnames));
        }

        CodeAttribute cattr = src.getCodeAttribute();
        if (cattr != null) {
            attribute.add(cattr.copy(destCp, classnames));
        }
    }

    /**
     * Reads the class-file layout: three unsigned 16-bit values for the flags, name index and
     * descriptor index, then an attribute count and that many attributes. cachedName stays null,
     * so the name is read from the pool on first use.
     */
    private void read(DataInputStream in) throws IOException {
        accessFlags = in.readUnsignedShort();
        name = in.readUnsignedShort();
        descriptor = in.readUnsignedShort();
        int n = in.readUnsignedShort();
        attribute = new ArrayList<AttributeInfo>();
        // An attribute count of zero leaves an empty but non-null list.
        for (int i = MethodInfo.initialAttributeIndex; i < n; i++) {
            attribute.add(AttributeInfo.read(constPool, in));
        }

    }

    /**
     * Mirrors the stream read: flags, name index, descriptor index, attribute count and
     * attributes. A null list is written as a count of zero, so an entry written and read back has
     * an empty list. writeShort keeps the low 16 bits of each value.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeShort(accessFlags);
        out.writeShort(name);
        out.writeShort(descriptor);
        if (attribute == null) {
            out.writeShort(MethodInfo.emptyAttributeCount);
        } else {
            out.writeShort(attribute.size());
            AttributeInfo.writeAll(attribute, out);
        }

    }
}
