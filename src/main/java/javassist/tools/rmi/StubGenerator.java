/*
 * Turns a public class in a Javassist class pool into a stub class that keeps the original name
 * and superclass, holds a reference field and an int object id, and sends each public method
 * through one of two forwarding method bodies. start must run first, because it sets the pool, the
 * forwarding bodies, the constructor parameter types, the interfaces and the thrown exception
 * types that produceProxyClass and addMethods read. makeProxyClass is the entry point: it builds
 * each class at most once, records it in proxyClasses, then walks up the superclass chain and adds
 * missing no-argument constructors. Class and member names are not literals. Each linkedString
 * method links a call site once through the Linkage cache and a bootstrap method, and that call
 * site's target deciphers Base64 text from a static table with DES and caches the result.
 */
package javassist.tools.rmi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class file modifier for producing stub classes.
 */
public class StubGenerator implements javassist.Translator {
    private static final String fieldImporter            = "importer";
    private static final String fieldObjectId            = "objectId";
    private static final String accessorObjectId         = "_getObjectId";

    private static final String sampleClass = "javassist.tools.rmi.Sample";

    /**
     * Set by start and used for every class lookup and creation; it stays null until start has
     * run.
     */
    private ClassPool classPool;

    /**
     * Maps an original class name to the proxy CtClass built for it. isProxyClass and
     * makeProxyClass only test whether a key is present.
     */
    private Map<String, CtClass> proxyClasses = new Hashtable<String, CtClass>();

    /**
     * Bodies that addMethods copies into each wrapper: forwardMethod for instance methods and
     * forwardStaticMethod for static ones. Both are taken from one class looked up in start.
     */
    private CtMethod forwardMethod;
    private CtMethod forwardStaticMethod;

    /**
     * Parameter types of the extra constructor each proxy gets. The two private fields of the
     * proxy are initialized from parameters 0 and 1 of that constructor.
     */
    private CtClass[] proxyConstructorParamTypes;
    /**
     * Interfaces set on every proxy class.
     */
    private CtClass[] interfacesForProxy;
    /**
     * Exception types declared as thrown by every wrapper method that addMethods creates.
     */
    private CtClass[] exceptionForProxy;

    /**
     * Returns the string for an index. On first use it asks the bootstrap method for a call site
     * with the (int,long)String type and keeps it in Linkage slot 0. A LinkageError raised while
     * linking is kept in that slot, so every later call fails the same way.
     */
    private static String linkedString0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only into an empty slot, so threads that link at the same time all
                // continue with the Linkage that was stored first.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1272782809", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to match the target exactly. The (String)
            // cast and the int and long arguments form (int,long)String, which is the type site
            // checked; changing either makes the call throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves, once, a handle to the static bootstrap method _1195311967 and caches it in slot 1.
     * failure turns reflective exceptions into the matching LinkageError, and get throws a stored
     * error again on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StubGenerator.class, "_1195311967", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object. It must match the declared signature of _1195311967
     * exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type passed to the bootstrap method. site also requires the target of the returned call site
     * to have this exact type.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkedString0. Each linkedStringN uses slot N+1 and its own site name, so the
     * bootstrap handle and these fifteen methods fill all 16 cells of Linkage.cells; another such
     * method would need a larger array.
     */
    private static String linkedString1(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "177939990", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "543001148", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1556336801", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "305126809", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-827864245", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-959544424", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2057328409", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1061968940", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString9(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "886780803", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString10(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "241232342", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString11(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1854115743", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString12(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1295159611", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString13(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2059958204", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 15, the highest index the cells array holds.
     */
    private static String linkedString14(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-550938309", decoderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

        /**
         * Cache of deciphered strings, indexed in parallel with encodedStrings. Each entry stays
         * null until it is first requested. The static block allocates both arrays.
         */
        private static String[] decodedStrings;

        /**
         * Base64 text for each string index, written by initEncodedStrings.
         */
        private static String[] encodedStrings;

        /**
         * Set once at class initialization by initEncodedStrings.
         */
        private static long cipherKey;

        // Bootstrap for the string call sites: binds each site to the decoder below.
        private static Object _1195311967(MethodHandles.Lookup lookup, String s, MethodType type) {
            // findStatic needs the exact descriptor (IJ)Ljava/lang/String; of the decoder. asType
            // then adapts the handle to the type the caller asked for, and the result becomes the
            // target of a MutableCallSite.
            try {
                return new MutableCallSite(lookup.findStatic(StubGenerator.class, "_1546810264",
                        MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                        StubGenerator.class.getClassLoader())).asType(type));
            } catch (Exception e) {
                // The message carries the site name and requested type, so a failed link shows
                // which call site broke.
                throw new RuntimeException("javassist/tools/rmi/StubGenerator:" + s + ":" + type.toString(), e);
            }
        }

        /**
         * Writes the Base64 text for each index into encodedStrings. Any failure is passed on
         * unchanged by rethrow, escapes the static block and aborts class initialization.
         */
        private static void initEncodedStrings() {
            try {
                cipherKey = -8_476_295_698_278_456_443L;
                long seed = cipherKey ^ 0x12C4_AC70_8465_778EL;
                Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory instance1 = SecretKeyFactory.getInstance("DES");
                byte[] bs = new byte[8];
                bs[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++)
                    bs[i] = (byte) (seed << i * 8 >>> 56);
                instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                int count = 1;
                for (int caseIndex = 0; caseIndex < count; caseIndex++) {
                    switch (caseIndex) {
                    case 0:
                        encodedStrings[0] = "C/bKD7QgCi4F/ETmiFW7bXUFJkeV1X0vn9Y1pbOVhU8=";
                        encodedStrings[1] = "+CPvE3xjK+U=";
                        encodedStrings[2] = "P8gaIbg7ArxCL7PSLGzBWw==";
                        encodedStrings[3] = "C/bKD7QgCi4F/ETmiFW7bYJ2gVX3CSMVEFhPRO2Cu0T3F+2KxjjMwA==";
                        encodedStrings[4] = "d8aw0DVe4x8=";
                        encodedStrings[5] = "/8jFpSANUcoxyB7Ah+59CUAfRmIgFyRR";
                        encodedStrings[6] = "C/bKD7QgCi4F/ETmiFW7bVZKNSO12a70JadL6WNDfMU=";
                        encodedStrings[7] = "C/bKD7QgCi4F/ETmiFW7bWBjcpAYyzy6R+Rbz1ojTIs4dcSUIRVtUQ==";
                        encodedStrings[8] = "A39jwH3He0GLfxW75kHLOv1LNLC5mpeE28bcS/A1Nv6REC4dtGpwz+RyyIpaY8v0";
                        encodedStrings[9] = "C/bKD7QgCi4F/ETmiFW7bYJ2gVX3CSMVEFhPRO2Cu0T3F+2KxjjMwA==";
                        encodedStrings[10] = "xpAK6EI5EpwPZTLnY80feA==";
                        encodedStrings[11] = "tthni8TNcxIG+54eA96Qfw==";
                        encodedStrings[12] = "F1JlP2aUZ1Hamyoc66twBw==";
                        encodedStrings[13] = "UTm5wE1Qylw=";
                        encodedStrings[14] = "RYmyXt3qJnKxUiyJ1UIHBJJaeYiRx6ErGuZdPs5ehJt9UaYbjYrbRNqFJfulnm57Sk5w3dD8DTk=";
                        break;
                    case 1:
                        encodedStrings[0] = "C/bKD7QgCi4F/ETmiFW7bXUFJkeV1X0vaEnOTJv+C68=";
                        encodedStrings[1] = "EBYMKD9M7lUZo9Z0A79VIg==";
                        encodedStrings[2] = "P8gaIbg7ArwGNtaW9/Ah2Y/iKZAbAqD/";
                        encodedStrings[3] = "C/bKD7QgCi4F/ETmiFW7bYJ2gVX3CSMVEFhPRO2Cu0TAVjDEvMiVOw==";
                        encodedStrings[4] = "kmW8OaWmfaM=";
                        encodedStrings[5] = "/8jFpSANUcoxyB7Ah+59CamfLTTOB0JsRKI7aWOyoqc=";
                        encodedStrings[6] = "C/bKD7QgCi4F/ETmiFW7bVZKNSO12a703VV6LRO8JPQ=";
                        encodedStrings[7] = "C/bKD7QgCi4F/ETmiFW7bWBjcpAYyzy6R+Rbz1ojTIvDbG/GMycV9w==";
                        encodedStrings[8] = "A39jwH3He0GLfxW75kHLOv1LNLC5mpeE28bcS/A1Nv6REC4dtGpwz4fZd8cRT3ik57VqX3N8TNQ=";
                        encodedStrings[9] = "C/bKD7QgCi4F/ETmiFW7bYJ2gVX3CSMVEFhPRO2Cu0RVH9J4KJ6ODQ==";
                        encodedStrings[10] = "xpAK6EI5Epz/3YpzgMu5kA==";
                        encodedStrings[11] = "tthni8TNcxIu51h9Yq31PA==";
                        encodedStrings[12] = "F1JlP2aUZ1GOIejP8mtHdw==";
                        encodedStrings[13] = "k7nbzwPXSrU=";
                        encodedStrings[14] = "RYmyXt3qJnKxUiyJ1UIHBJJaeYiRx6ErGuZdPs5ehJt9UaYbjYrbRNqFJfulnm576MzsRfhfTgI=";
                        break;
                    case 2:
                        encodedStrings[0] = "sF0gTSLvzueXJMiDSSjepg==";
                        break;
                    case 4:
                        encodedStrings[0] = "nM1Lv/ziJRc=";
                        break;
                    }
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Decrypts the string at the given index once and caches the result.
        private static String _1546810264(int index, long seed) {
            try {
                // The DES key is the caller's seed XORed with two constants. Each caller supplies
                // the seed for its own string, and a different seed makes doFinal throw or return
                // other text.
                long key = seed ^ 0x26L ^ 0x12C4_AC70_8465_778EL;
                // Only the first request for an index deciphers anything. Later requests return
                // the cached string and ignore the seed.
                if (decodedStrings[index] == null) {
                    Cipher instance;
                    SecretKeyFactory instance1;
                    try {
                        instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        instance1 = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        // If the cipher cannot be obtained, the error carries only the class name
                        // and drops the cause.
                        throw new RuntimeException("javassist/tools/rmi/StubGenerator");
                    }
                    byte[] bs = new byte[8];
                    // Splits the key into eight bytes, most significant first: shifting left by
                    // 8·pos and then unsigned right by 56 isolates byte pos. For example,
                    // 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
                    bs[0] = (byte) (key >>> 56);
                    for (int pos = 1; pos < 8; pos++)
                        bs[pos] = (byte) (key << pos * 8 >>> 56);
                    // Mode 2 is Cipher.DECRYPT_MODE. The cipher is DES in CBC mode with PKCS5
                    // padding, applied to the Base64-decoded text.
                    instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                    // new String(byte[]) uses the platform default charset.
                    decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
                }
                return decodedStrings[index];
            } catch (Throwable thrown) {
                // Other failures pass through unchanged, including ArrayIndexOutOfBoundsException
                // when index is outside the arrays.
                throw rethrow(thrown);
            }
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is thrown without a throws
         * clause. The RuntimeException return type lets callers write throw rethrow(...) so the
         * compiler treats that path as ending. The method never returns.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    /**
     * These static ints and longs are computed once, in textual order, and used as indexes, seeds,
     * sizes, positions and flags below. (x >>> n) | (x << -n) rotates x right by n mod 32, like
     * Integer.rotateRight. For example, rotating 1 right by 1 gives 0 | (1 << 31) =
     * Integer.MIN_VALUE. ~n + 1 equals -n, & ~0 leaves a value unchanged, and Integer.reverse and
     * Long.reverse reverse the bit order.
     */
    private static int intArg1 = (0 >>> 152) | 0 << -152;

    private static int intArg2 = Integer.reverse(-1);

    /**
     * The long fields are seeds for the linkedString methods. At some call sites two of them are
     * XORed to form the seed.
     */
    private static long longArg3 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg4 = (128 >>> 39) | 128 << -39;

    private static int intArg5 = Integer.reverse(-1);

    private static long longArg6 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg7 = (2 >>> 0) | 2 << ~0 + 1;

    private static int intArg8 = (-1 >>> 250) | -1 << -250;

    private static long longArg9 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg10 = Integer.reverse(1073741824);

    private static int intArg11 = Integer.reverse(0);

    private static int intArg12 = Integer.reverse(-1073741824);

    private static long longArg13 = Long.reverse(-6789441269708588463L);

    private static long longArg14 = Long.reverse(7205759403792793600L);

    private static int intArg15 = ((131072 >>> 209) | 131072 << -209) & ~0;

    private static int intArg16 = (8388608 >>> 149) | 8388608 << -149;

    private static int intArg17 = (((-1 >>> 243) | -1 << -243) & ~0);

    private static long longArg18 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg19 = Integer.reverse(1073741824);

    private static int intArg20 = ((0 >>> 26) | 0 << ~26 + 1) & ~0;

    private static int intArg21 = Integer.reverse(-1610612736);

    private static long longArg22 = Long.reverse(-6789441269708588463L);

    private static long longArg23 = Long.reverse(7205759403792793600L);

    private static int intArg24 = (8 >>> 195) | 8 << -195;

    private static int intArg25 = Integer.reverse(1610612736);

    private static long longArg26 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg27 = (262144 >>> 178) | 262144 << -178;

    private static int intArg28 = Integer.reverse(0);

    private static int intArg29 = Integer.reverse(-536870912);

    private static int intArg30 = (-1 >>> 85) | -1 << ~85 + 1;

    private static long longArg31 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg32 = ((536870912 >>> 253) | 536870912 << ~253 + 1) & ~0;

    private static int intArg33 = Integer.reverse(0);

    private static int intArg34 = ((0 >>> 30) | 0 << ~30 + 1) & ~0;

    private static int intArg35 = Integer.reverse(Integer.MIN_VALUE);

    private static int intArg36 = (2097152 >>> 242) | 2097152 << -242;

    private static int intArg37 = Integer.reverse(-1);

    private static long longArg38 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg39 = (301989888 >>> 89) | 301989888 << ~89 + 1;

    private static long longArg40 = Long.reverse(-6789441269708588463L);

    private static long longArg41 = Long.reverse(7205759403792793600L);

    private static int intArg42 = ((-1610612736 >>> 28) | -1610612736 << ~28 + 1) & ~0;

    private static long longArg43 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg46 = (184549376 >>> 56) | 184549376 << ~56 + 1;

    private static long longArg47 = Long.reverse(-6789441269708588463L);

    private static long longArg48 = Long.reverse(7205759403792793600L);

    private static int intArg51 = Integer.reverse(805306368);

    private static long longArg52 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg53 = Integer.reverse(-1342177280);

    private static long longArg54 = Long.reverse(-6789441269708588463L);

    private static long longArg55 = Long.reverse(7205759403792793600L);

    private static int intArg56 = ((0 >>> 241) | 0 << ~241 + 1);

    private static int intArg57 = Integer.reverse(0);

    private static int intArg58 = Integer.reverse(0);

    private static int intArg59 = Integer.reverse(1879048192);

    private static long longArg60 = Long.reverse(-4_195_367_884_343_182_767L);

    private static int intArg61 = Integer.reverse(-268435456);

    private static int intArg62 = ((480 >>> 165) | 480 << ~165 + 1)&~0;

        static {
            // Static initializers run in textual order, so this block must stay below intArg61 and
            // intArg62; placed earlier, it would read them as 0. The arrays must exist before
            // initEncodedStrings writes to them and must be long enough for every index written
            // there or requested later.
            decodedStrings = new String[intArg61];
            encodedStrings = new String[intArg62];
            initEncodedStrings();
        }

    /**
     * Holds one linked result, either a value or the LinkageError raised while linking. cells has
     * 16 slots, each filled at most once.
     */
    private static final class Linkage {
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(16);
        final Object value;
        final LinkageError error;

        Linkage(Object use, LinkageError e) {
            value = use;
            error = e;
        }

        /**
         * compareAndSet fills the slot only while it is still empty. The method returns whatever
         * the slot then holds, so concurrent callers agree and a first failure stays recorded.
         */
        static Linkage keep(int key, Object use, LinkageError e) {
            cells.compareAndSet(key, null, new Linkage(use, e));
            return cells.get(key);
        }

        /**
         * Throws the recorded LinkageError on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * Calls a bootstrap handle with (lookup, name, type) and requires a CallSite whose target
         * type equals arguments[2]. Errors pass through as they are; any other Throwable becomes a
         * BootstrapMethodError with it as the cause.
         */
        static Object site(MethodHandle handle, Object...arguments) {
            Object use;
            try {
                use = handle.invokeWithArguments(arguments);
                if (!(use instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite)use).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return use;
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup. It invokes the
         * handle and passes the result through an identity handle for the class in arguments[2]. A
         * result that does not convert to that class raises an exception, which comes out wrapped
         * in BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object...arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the later checks
         * override the IncompatibleClassChangeError default: IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError and
         * NoSuchFieldException gives NoSuchFieldError. The cause is set to the exception's own
         * cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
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
         * Same erased-cast throw as rethrow: checked throwables leave without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    @Override
    public void start(ClassPool pool) throws NotFoundException {
        this.classPool = pool;
        // Each string is fetched with an index built by ANDing two static ints and a seed from a
        // static long.
        CtClass c = pool.get(linkedString0(intArg1 & intArg2, longArg3));
        this.forwardMethod = c.getDeclaredMethod(linkedString1(intArg4 & intArg5, longArg6));
        this.forwardStaticMethod = c.getDeclaredMethod(linkedString2(intArg7 & intArg8, longArg9));

        String[] ss = new String[intArg10];
        ss[intArg11] = linkedString3(intArg12, longArg13 ^ longArg14);
        ss[intArg15] = linkedString4(intArg16 & intArg17, longArg18);
        // pool.get(String[]) resolves the names in array order, so the slot positions in ss fix
        // the order of the constructor's parameter types.
        this.proxyConstructorParamTypes = pool.get(ss);
        String[] ss1 = new String[intArg19];
        ss1[intArg20] = linkedString5(intArg21, longArg22 ^ longArg23);
        ss1[intArg24] = linkedString6(intArg25, longArg26);
        this.interfacesForProxy = pool.get(ss1);
        CtClass[] ccs = new CtClass[intArg27];
        ccs[intArg28] = pool.get(linkedString7(intArg29 & intArg30, longArg31));
        this.exceptionForProxy = ccs;
    }

    @Override
    public void onLoad(ClassPool pool, String classname) {}

    /**
     * The true or false result comes from the low bit of intArg32 when the name is registered, or
     * of intArg33 when it is not.
     */
    public boolean isProxyClass(String name) { return this.proxyClasses.get(name) != null ? (intArg32 & 1) != 0 : (intArg33 & 1) != 0; }

    /**
     * Synchronized so that the test and the put on proxyClasses happen as one step. Otherwise two
     * threads could both build a proxy for the same class. The returned flag comes from intArg34
     * when the class was already done and from intArg35 when a proxy was just built.
     */
    public synchronized boolean makeProxyClass(Class<?> clazz) throws CannotCompileException, NotFoundException {
        String classname = clazz.getName();
        if (this.proxyClasses.get(classname) != null)
            return intArg34 != 0;
        else {
            // Build, then register, then fix superclasses. If produceProxyClass throws, nothing is
            // recorded and a later call tries again.
            CtClass ctclazz = produceProxyClass(this.classPool.get(classname), clazz);
            this.proxyClasses.put(classname, ctclazz);
            modifySuperclass(ctclazz);
            return intArg35 != 0;
        }
    }

    private CtClass produceProxyClass(CtClass orgclass, Class<?> orgRtClass) throws CannotCompileException, NotFoundException {
        int modify = orgclass.getModifiers();
        // Abstract, native or non-public classes are rejected. The message is the class name
        // followed by a fetched string.
        if (Modifier.isAbstract(modify) || Modifier.isNative(modify) || !Modifier.isPublic(modify))
            throw new CannotCompileException(orgclass.getName() + linkedString12(intArg36 & intArg37, longArg38));
        // ClassPool.makeClass with an existing name replaces that class in the pool. Later lookups
        // of the name through this pool return the proxy, which keeps the original superclass.
        CtClass proxy = this.classPool.makeClass(orgclass.getName(), orgclass.getSuperclass());
        proxy.setInterfaces(this.interfacesForProxy);
        CtField f = new CtField(this.classPool.get(linkedString8(intArg39, longArg40 ^ longArg41)),
                linkedString9(intArg42, longArg43), proxy);
        f.setModifiers(Modifier.PRIVATE);
        // byParameter(0) makes constructors that take parameters assign their parameter 0 to this
        // field. The int field below is filled from parameter 1 in the same way.
        proxy.addField(f, CtField.Initializer.byParameter(0));
        f = new CtField(CtClass.intType, linkedString10(intArg46, longArg47 ^ longArg48), proxy);
        f.setModifiers(Modifier.PRIVATE);
        proxy.addField(f, CtField.Initializer.byParameter(1));
        // Adds a getter for the int field, with a method name taken from linkedString11.
        proxy.addMethod(CtNewMethod.getter(linkedString11(intArg51, longArg52), f));
        // This constructor and the skeleton below both call super() with no arguments. That is why
        // makeProxyClass then walks up the superclass chain to add no-argument constructors where
        // they are missing.
        proxy.addConstructor(CtNewConstructor.defaultConstructor(proxy));
        // With a null body, the skeleton only calls super() and runs the field initializers, so
        // the two fields come straight from its arguments.
        CtConstructor cons = CtNewConstructor.skeleton(this.proxyConstructorParamTypes, null, proxy);
        proxy.addConstructor(cons);
        try {
            // getMethods includes inherited public methods. Each method's position in this array
            // becomes the constant passed to its forwarding body.
            addMethods(proxy, orgRtClass.getMethods());
        } catch (SecurityException e) {
            throw new CannotCompileException(e);
        }

        return proxy;
    }

    /**
     * Gives the pool name of a runtime class. For an array it appends a fetched suffix once per
     * dimension, then inserts the component class name at position intArg56. A two-dimensional
     * array, for example, gets the suffix twice after the element class name.
     */
    private CtClass toCtClass(Class<?> rtclass) throws NotFoundException {
        String name;
        if (!rtclass.isArray()) {
            name = rtclass.getName();
        }
        else {
            StringBuffer sbuf = new StringBuffer();
            do {
                sbuf.append(linkedString13(intArg53, longArg54 ^ longArg55));
                rtclass = rtclass.getComponentType();
            } while (rtclass.isArray());

            sbuf.insert(intArg56, rtclass.getName());
            name = sbuf.toString();
        }

        return this.classPool.get(name);
    }

    /**
     * Converts each element in order into an array of the same length; an empty input gives an
     * empty array. The first NotFoundException stops the loop and propagates.
     */
    private CtClass[] toCtClass(Class<?>[] rtclasses) throws NotFoundException {
        int n = rtclasses.length;
        CtClass[] ctclasses = new CtClass[n];
        for (int i = intArg57; i < n; i++)
            ctclasses[i] = toCtClass(rtclasses[i]);

        return ctclasses;
    }

    /**
     * Adds one wrapper to the proxy for each qualifying method. Methods declared by Object and
     * final methods are skipped without error.
     */
    private void addMethods(CtClass proxy, Method[] ms) throws CannotCompileException, NotFoundException {
        for (int i = intArg58; i < ms.length; i++) {
            Method m = ms[i];
            int mod = m.getModifiers();
            if (m.getDeclaringClass() != Object.class && !Modifier.isFinal(mod))
                if (Modifier.isPublic(mod)) {
                    CtMethod body;
                    if (Modifier.isStatic(mod))
                        body = this.forwardStaticMethod;
                    else
                        body = this.forwardMethod;

                    // The wrapper gets the original return type, name, parameter types and the
                    // shared exception list. Its body is copied from the chosen forwarding method,
                    // and CtMethod.ConstParameter.integer(i) hands it the index i as a constant,
                    // so the body can tell which method was called.
                    CtMethod wmethod = CtNewMethod.wrapped(toCtClass(m.getReturnType()), m.getName(),
                            toCtClass(m.getParameterTypes()), this.exceptionForProxy, body, CtMethod.ConstParameter.integer(i), proxy);
                    // Copies the original modifiers, including static, onto the wrapper; not
                    // native, as the wrapper has a body.
                    wmethod.setModifiers(mod & ~Modifier.NATIVE);
                    proxy.addMethod(wmethod);
                }
                else if (!Modifier.isProtected(mod) && !Modifier.isPrivate(mod))
                        throw new CannotCompileException(linkedString14(intArg59, longArg60));
        }
    }

    /**
     * Walks up from the proxy's superclass. It stops at the top of the hierarchy or at the first
     * superclass that already has a no-argument constructor, and adds a default constructor to
     * each one it passes that lacks one.
     */
    private void modifySuperclass(CtClass orgclass) throws CannotCompileException, NotFoundException {
        for (;;) {
            CtClass superclazz = orgclass.getSuperclass();
            if (superclazz == null)
                return;
            try {
                // Looks up the no-argument constructor. NotFoundException means it is missing, and
                // the exception is swallowed so one can be added.
                superclazz.getDeclaredConstructor(null);
                return;
            } catch (NotFoundException e) {}
            // The added default constructor itself calls its superclass's no-argument constructor,
            // so the loop has to continue one level up.
            superclazz.addConstructor(CtNewConstructor.defaultConstructor(superclazz));
            orgclass = superclazz;
        }
    }
}
