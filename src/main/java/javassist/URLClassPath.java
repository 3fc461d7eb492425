/*
 * Finds and reads class files that a remote host serves over URL connections, acting as a
 * ClassPath entry. The constructor stores the host, port, directory and an optional package
 * prefix. openClassfile and find turn a class name into a file path under that directory and
 * connect through fetchClass0. The static fetchClass reads a whole file into a byte array. Text
 * pieces such as the URL protocol, the file suffix and the error messages come from decodeString,
 * reached through call sites that are linked lazily and kept in Linkage cells, so the static
 * initializer must fill encodedStrings before any of them is used.
 */
package javassist;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * {@link ClassPath} implemented using URL.
 */
public class URLClassPath implements ClassPath {
    protected String hostname;
    protected int port;
    protected String directory;
    /**
     * When null, every class name is looked up; otherwise only names that begin with this prefix
     * get past openClassfile0.
     */
    protected String packageName;

    /**
     * Holds decrypted text by index, filled on first use by decodeString; every int index passed
     * to decodeString must be below its length.
     */
    private static String[] decodedCache;

    /**
     * Holds Base64 ciphertexts, indexed like decodedCache and written once by initEncodedStrings
     * during class initialization.
     */
    private static String[] encodedStrings;

    /**
     * Assigned in initEncodedStrings, where it is mixed into the key that method builds.
     */
    private static long keySeed;

    /**
     * Each call site below combines these constants with AND or XOR; the int result selects the
     * decodedCache slot and the long result becomes decodeString's key input.
     */
    private static int tostringMaskA = Integer.reverse(0);

    private static int tostringMaskB = Integer.reverse(-1);

    private static long tostringSeed = Long.reverse(-7252369842901349368L);

    private static int openDotChar = Integer.reverse(1946157056);

    private static int openSlashChar = Integer.reverse(-201326592);

    private static int openSuffixA = Integer.reverse(Integer.MIN_VALUE);

    private static int openSuffixB = Integer.reverse(-1);

    private static long openSuffixSeed = Long.reverse(-7252369842901349368L);

    /**
     * Java masks int shift counts to their low five bits, so these shift pairs act with counts
     * taken modulo 32.
     */
    private static int fetchDotChar = -536870910 >>> 92 | -536870910 << ~92 + 1;

    private static int fetchSlashChar = (6016 >>> 7 | 6016 << ~7 + 1) & ~0;

    private static int fetchSuffixA = Integer.reverse(1073741824);

    private static long fetchSuffixSeedA = Long.reverse(-4802411645611799544L);

    private static long fetchSuffixSeedB = Long.reverse(2738188573441261568L);

    private static int zeroOffset = 0 >>> 154 | 0 << ~154 + 1;

    private static int errorA = Integer.reverse(-1073741824);

    private static long errorSeedA = Long.reverse(-4802411645611799544L);

    private static long errorSeedB = Long.reverse(2738188573441261568L);

    private static int urlProtoA = 64 >>> 36 | 64 << ~36 + 1;

    private static long urlProtoSeed = Long.reverse(-7252369842901349368L);

    private static int malformedA = Integer.reverse(-1610612736);

    private static int malformedB = -1 >>> 22 | -1 << -22;

    private static long malformedSeed = Long.reverse(-7252369842901349368L);

    /**
     * Worked value: 3 >>> 63 uses count 31 and gives 0, and 3 << -63 uses count 1 and gives 6, so
     * the size is 6; encodedSize reverses 0x60000000 and is also 6, which matches slots 0 to 5.
     */
    private static int decodedCacheSize = (3 >>> 63 | 3 << ~63 + 1) & ~0;

    private static int encodedSize = Integer.reverse(1610612736);

    static {
        // Both arrays must exist before initEncodedStrings writes into encodedStrings and before
        // any decodeString call reads either array.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
    }

    /**
     * Constructs an object for finding a class file from a host server.
     */
    public URLClassPath(String host, int port, String directory,
            String packageName) {
        hostname = host;
        this.port = port;
        this.directory = directory;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // The first call links call-site cell 0 and decrypts the text placed between the host and
        // the port.
        return hostname + decrypt0(tostringMaskA & tostringMaskB, tostringSeed) + port
                + directory;
    }

    @Override
    public InputStream openClassfile(String classname) {
        // An IOException from connecting or from opening the stream yields null, the same result
        // as a class that the package filter rejects.
        try {
            URLConnection con = openClassfile0(classname);
            if (con == null)
                return null;
            else
                return con.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    private URLConnection openClassfile0(String classname) throws IOException {
        // Example: with packageName "org.sample." the name "org.sample.Foo" goes on and
        // "com.x.Bar" returns null without any network access.
        if (packageName != null) // if not a wild card
            if (!classname.startsWith(packageName))
                return null;

        // Builds the path by replacing each openDotChar character with openSlashChar, putting the
        // directory in front and appending the decoded suffix.
        String jarname = directory
                + classname.replace((char) openDotChar, (char) openSlashChar) + classSuffix(openSuffixA & openSuffixB, openSuffixSeed);
        // fetchClass0 connects right away, so an unreachable host fails here as an IOException.
        return fetchClass0(hostname, port, jarname);
    }

    @Override
    public URL find(String classname) {
        try {
            URLConnection con = openClassfile0(classname);
            if (con == null)
                return null;
            // Opening the stream confirms the resource can be read; it is closed at once because
            // only the URL is returned.
            InputStream is = con.getInputStream();
            if (is == null)
                return null;
            else {
                is.close();
                return con.getURL();
            }
        } catch (IOException e) {
            // Connection and stream failures are reported as null, the same as a resource that is
            // not found.
            return null;
        }
    }

    public static byte[] fetchClass(String host, int port, String directory,
            String classname) throws IOException {
        // Builds the path the same way as openClassfile0 but uses its own constants and applies no
        // package filter.
        URLConnection con = fetchClass0(host, port, directory
                + classname.replace((char) fetchDotChar, (char) fetchSlashChar) + fetchSuffix(fetchSuffixA, fetchSuffixSeedA ^ fetchSuffixSeedB));

        // URLConnection reports -1 when the server gives no length.
        int size = con.getContentLength();
        byte[] b;
        InputStream s = con.getInputStream();
        try {
            // For an unknown or zero length, ClassPoolTail.readStream reads until the stream ends.
            if (size <= 0) {
                b = ClassPoolTail.readStream(s);
            } else {
                b = new byte[size];
                int len = zeroOffset;
                // Keeps reading into the remaining space; example: size 1000 with reads of 600 and
                // then 400 moves len from 0 to 600 and then to 1000, and the loop stops.
                do {
                    int n = s.read(b, len, size - len);
                    // A negative count means the stream ended before the declared length arrived,
                    // so the class name is appended to the decoded message.
                    if (n < 0)
                        throw new IOException(errorMessage(errorA, errorSeedA ^ errorSeedB) + classname);
                    else
                        len += n;
                } while (len < size);
            }
        } finally {
            // The finally block closes the stream on both read paths and when the IOException is
            // thrown.
            s.close();
        }

        return b;
    }

    private static URLConnection fetchClass0(String host, int port,
            String filename) throws IOException {
        URL url;
        try {
            // The first URL argument is the decoded protocol string, followed by the host, the
            // port and the file path.
            url = new URL(protocol(urlProtoA, urlProtoSeed), host, port, filename);
        } catch (MalformedURLException e) {
            // Converts MalformedURLException to a plain IOException, so callers only handle
            // IOException.
            throw new IOException(malformedMessage(malformedA & malformedB, malformedSeed));
        }

        URLConnection con = url.openConnection();
        // connect opens the link now, so connection errors surface in the caller instead of at a
        // later read.
        con.connect();
        return con;
    }

    /**
     * Bootstrap for cells 0 and 2 to 6: looks up decodeString as (int, long) String, adapts it to
     * the requested type and wraps it in a MutableCallSite; the name s appears only in the error
     * text.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String s,
            MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(URLClassPath.class, "decodeString",
                            MethodType
                                    .fromMethodDescriptorString(
                                            "(IJ)Ljava/lang/String;",
                                            URLClassPath.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            // Linkage.site wraps this non-Error exception in BootstrapMethodError, and the caller
            // then stores it in its cell.
            throw new RuntimeException("javassist/URLClassPath:" + s + ":"
                    + type.toString(), e);
        }
    }

    // Decrypts the string at index i once and caches it.
    private static String decodeString(int i, long l) {
        long a;
        byte[] k;

        try {
            // Derives the 64-bit key material from the caller's long by XOR with two fixed
            // constants.
            a = l ^ 0x64L
                    ^ 0xddef803f5c5f81a8L;
            // Decrypts only on the first request for slot i; later calls return the cached string.
            if (decodedCache[i] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e3) {
                    throw new RuntimeException("javassist/URLClassPath");
                }
                k = new byte[8];
                // Splits a into bytes from the most significant down; example: a =
                // 0x0102030405060708 gives k = {1, 2, 3, 4, 5, 6, 7, 8}.
                k[0] = (byte) (a >>> 56);
                for (int j = 1; j < 8; j += 1) {
                    k[j] = (byte) (a << j * 8 >>> 56);
                }
                // Uses DES in CBC mode with PKCS5 padding and an eight-byte IV of zeros, then
                // decrypts the Base64-decoded entry.
                cipher.init(Cipher.DECRYPT_MODE,
                        keyFactory.generateSecret(new DESKeySpec(k)),
                        new IvParameterSpec(new byte[8]));
                decodedCache[i] = new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encodedStrings[i])));
            }
            return decodedCache[i];
        } catch (Throwable t) {
            // Rethrows the original Throwable unchanged, including checked cipher exceptions,
            // without declaring them.
            throw rethrow(t);
        }
    }

    private static void initEncodedStrings() {
        long a;
        byte[] k;
        int j;

        try {
            // Sets keySeed and builds a DES cipher in the same way as decodeString.
            keySeed = 1166494351540771517L;
            a = keySeed
                    ^ 0xddef803f5c5f81a8L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            k = new byte[8];
            k[0] = (byte) (a >>> 56);
            for (j = 1; j < 8; j += 1) {
                k[j] = (byte) (a << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(k)),
                    new IvParameterSpec(new byte[8]));

            int strLen = 1;
            for (j = 0; j < strLen; j += 1) {
                switch (j) {
                case 0:
                    // Ciphertext at index n here is what decodeString decrypts when its int
                    // argument is n.
                    encodedStrings[0] = "Qffjw7zQDOo=";
                    encodedStrings[1] = "pCQ8gXYkkkQ=";
                    encodedStrings[2] = "pCQ8gXYkkkQ=";
                    encodedStrings[3] = "fWrGlCfih6PniEYBDscQo9TxqTeh7PjX";
                    encodedStrings[4] = "5BN3yPEFOeg=";
                    encodedStrings[5] = "sAdbIi+Jsyds50w7NUl2aw==";
                    break;

                case 1:
                    encodedStrings[0] = "qbKyfvUJfHM=";
                    encodedStrings[1] = "5Xbqw5MtQ/fbpaEDy/ifvA==";
                    encodedStrings[2] = "u7gmHLN6/wk53JZoJLsv9g==";
                    encodedStrings[3] = "fWrGlCfih6PniEYBDscQo7n6j1gfj7/FgRUCsHL8cGc=";
                    encodedStrings[4] = "A1hjUcZtb25SE7A4iKzn+A==";
                    encodedStrings[5] = "sAdbIi+JsydxMjgSwEn3og==";
                    break;

                case 2:
                    encodedStrings[0] = "4azadgQDPHSNhN5iJWhVGQ==";
                    break;

                case 4:
                    encodedStrings[0] = "j28gVwILn+a5h8Cizf0IYA==";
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
     * The unchecked cast lets a checked Throwable leave the method undeclared; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0: links the call site once, and after that every call invokes its target with
     * exactly (int, long); classSuffix and the other helpers below repeat this pattern with their
     * own cells.
     */
    private static String decrypt0(int index, long arg) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "857947304", stringType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call throws the same error
                // through cell.get().
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type (int, long) String to match the target exactly,
            // which bootstrap ensures with asType(stringType()).
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(
                    index, arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap so that all six string cells share one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(URLClassPath.class,
                                "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become LinkageError subtypes, so one cached error
                // path covers every failure.
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the signature bootstrap declares: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class, };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have; Linkage.site compares the target type against it.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class, };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 holds the suffix call site used by openClassfile0.
     */
    private static String classSuffix(int index, long arg) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "1112091705", stringType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(
                    index, arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 3 holds the suffix call site used by fetchClass.
     */
    private static String fetchSuffix(int index, long arg) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-1818257435", stringType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(
                    index, arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 4 holds the call site for the premature end-of-stream message.
     */
    private static String errorMessage(int index, long arg) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "1644329783", stringType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(
                    index, arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 5 holds the call site for the protocol passed to the URL constructor.
     */
    private static String protocol(int index, long arg) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "-683983372", stringType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(
                    index, arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 holds the call site for the text of the malformed-URL IOException.
     */
    private static String malformedMessage(int index, long arg) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "1134168914", stringType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(
                    index, arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites and method handles, one cached result per cell.
    private static final class Linkage {
        /**
         * Seven slots: 0 for decrypt0, 1 for the bootstrap handle, and 2 to 6 for the string
         * helpers in the order they appear.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
                7);

        /**
         * compareAndSet keeps whichever cell is stored first; when threads race, each one returns
         * that stored cell and drops its own.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2].
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) r).getTarget().type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                // Errors pass through unchanged; any other Throwable, including bootstrap's
                // RuntimeException, is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(
                            bsm.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as rethrow; it passes the target's own exceptions to the caller
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the exception type selects the
            // Error subtype, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when one exists, otherwise the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Exactly one of value and error is expected to be set; keep stores a null value whenever
         * it records an error.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }

}
