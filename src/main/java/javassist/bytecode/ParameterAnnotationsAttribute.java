/*
 * Holds the raw bytes of a parameter annotations attribute, whose first byte is the parameter
 * count, and hands parsing, copying and class renaming to the helper classes nested in
 * AnnotationsAttribute, while setAnnotations rebuilds the bytes through AnnotationsWriter.
 * toString joins the parsed annotations using four strings that are produced at run time by
 * DES-decrypting stored Base64 text. Those strings are reached through method-handle call sites
 * that are linked lazily and cached once per slot in Linkage, so the first toString call pays the
 * linking and decryption cost and later calls reuse it.
 */
package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationsWriter;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>RuntimeVisibleParameterAnnotations_attribute</code>
 * and <code>RuntimeInvisibleParameterAnnotations_attribute</code> structures.
 *
 * @see AnnotationsAttribute
 */
public class ParameterAnnotationsAttribute extends AttributeInfo {
    /**
     * The <code>RuntimeVisibleParameterAnnotations</code> attribute.
     */
    public static final String visibleTag = "RuntimeVisibleParameterAnnotations";

    /**
     * The <code>RuntimeInvisibleParameterAnnotations</code> attribute.
     */
    public static final String invisibleTag = "RuntimeInvisibleParameterAnnotations";
    /**
     * Cache of decrypted strings indexed by kind; a null entry means that kind has not been
     * decrypted yet, and the first request fills it in.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts indexed by the same kind numbers that toString passes; filled by
     * initEncryptedStrings during class initialization.
     */
    private static String[] encryptedStrings;
    /**
     * Assigned by initEncryptedStrings before it derives its own DES key from this value.
     */
    private static long key;
    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1: the empty attribute holds a
     * single count byte.
     */
    private static int infoLength = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroIndex = Integer.reverse(0);
    private static int zeroByte = (0 >>> 40) | (0 << -40);
    private static int numParamsIndex = Integer.reverse(0);
    /**
     * Integer.reverse of 0xFF000000 is 0xFF, so numParameters reads the first byte as unsigned,
     * for example a stored byte 0x83 gives 131 rather than -125.
     */
    private static int byteMask = Integer.reverse(-16777216);
    private static int paramStart = (0 >>> 73) | (0 << -73);
    private static int annotationStart = Integer.reverse(0);
    private static int toStringParamStart = ((0 >>> 118) | (0 << -118)) & ~0;
    private static int toStringAnnotationStart = (0 >>> 216) | (0 << -216);
    private static int separatorKind = ((0 >>> 83) | (0 << -83)) & ~0;
    /**
     * Rotating -1 by any distance leaves every bit set, so masking separatorKind with it leaves
     * the kind at 0.
     */
    private static int allBits = ((-1 >>> 160) | (-1 << -160)) & ~0;
    private static long separatorKey = Long.reverse(6269617989747496445L);
    /**
     * Rotation distances use only their low five bits, so 36 acts as 4: 16 >>> 4 is 1 and 16 << 28
     * overflows to 0, giving kind 1.
     */
    private static int lineKind = ((16 >>> 36) | (16 << -36)) & ~0;
    private static long lineKey = Long.reverse(6269617989747496445L);
    /**
     * Reversing bit 30 lands on bit 1, so the pattern kind is 2; the replacement kind below
     * rotates by 128, which is 0 mod 32, and stays 3.
     */
    private static int patternKind = Integer.reverse(1073741824);
    private static long patternKeyA = Long.reverse(2090277535547676157L);
    private static long patternKeyB = Long.reverse(5332261958806667264L);
    private static int replacementKind = ((3 >>> 128) | (3 << -128)) & ~0;
    private static long replacementKeyA = Long.reverse(2090277535547676157L);
    private static long replacementKeyB = Long.reverse(5332261958806667264L);
    /**
     * 99 mod 32 is 3, so 32 >>> 3 gives 4 slots, one for each kind 0 to 3; the encrypted count
     * below works out to 4 the same way (2^22 >>> 20).
     */
    private static int decryptedCount = (32 >>> 99) | (32 << -99);
    private static int encryptedCount = (4194304 >>> 180) | (4194304 << -180);

    static {
        // The arrays must exist before initEncryptedStrings writes into encryptedStrings, and
        // decryptedStrings must exist before the first lookup.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Constructs an parameter annotations attribute.
     *
     * @param cp    constant pool table
     * @param attrname  attribute name (<code>visibleTag</code> or
     *                                 <code>invisibleTag</code>).
     * @param info  the contents of this attribute. It does not
     *              include <code>attribute_name_index</code> or
     *              <code>attribute_length</code>.
     */
    public ParameterAnnotationsAttribute(ConstPool cp, String attrname,
                                         byte[] info) {
        super(cp, attrname, info);
    }

    /**
     * Constructs an empty parameter annotations attribute.
     *
     * @param cp    constant pool table
     * @param attrname  attribute name (<code>visibleTag</code> or
     *                                 <code>invisibleTag</code>).
     */
    public ParameterAnnotationsAttribute(ConstPool cp, String attrname) {
        // Starts from a one-byte body whose count is zero, so numParameters is 0 and
        // getAnnotations returns an empty array until setAnnotations is called.
        this(cp, attrname, createInfo());
    }

    ParameterAnnotationsAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        super(cp, n, in);
    }

    /**
     * Builds the minimal body: infoLength is 1, and index 0 holds the zero parameter count.
     */
    private static byte[] createInfo() {
        byte[] bs = new byte[infoLength];
        bs[zeroIndex] = (byte) zeroByte; // numParameters = 0
        return bs;
    }

    /**
     * Returns <code>num_parameters</code>.
     */
    public int numParameters() {
        return info[numParamsIndex] & byteMask;
    }

    /**
     * Makes a copy. Class names are replaced according to the
     * given <code>Map</code> object.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        // The Copier walks the existing bytes against the old pool and writes matching bytes whose
        // constant pool references point into newCp, applying the class name map as it goes.
        AnnotationsAttribute.Copier copier = new AnnotationsAttribute.Copier(info, constPool, newCp, classnames);
        try {
            // parameters must run before close, because close returns only what the walk has
            // written.
            copier.parameters();
            return new ParameterAnnotationsAttribute(newCp, getName(), copier.close());
        } catch (Exception e) {
            // Only the exception text is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Parses the annotations and returns a data structure representing
     * the parsed annotations.
     *
     * @return <code>Annotation</code> objects, one array for each parameter.
     */
    public Annotation[][] getAnnotations() {
        try {
            // Returns one array per parameter in declaration order; malformed bytes surface as a
            // RuntimeException that carries only the message text.
            return new AnnotationsAttribute.Parser(info, constPool).parseParameters();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Sets parameter annotations.
     *
     * @see javassist.bytecode.annotation.AnnotationsWriter
     */
    public void setAnnotations(Annotation[][] params) {
        // The output is built in a separate buffer and installed with set only after writing
        // succeeds, so a failure partway leaves the previous bytes in place.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AnnotationsWriter writer = new AnnotationsWriter(output, constPool);
        try {
            // The layout is the parameter count, then for each parameter its annotation count
            // followed by those annotations. An empty params array produces just a zero count, and
            // a null entry fails with a NullPointerException before anything is installed.
            writer.numParameters(params.length);
            Annotation[][] aannotation = params;
            int j = aannotation.length;
            for (int k = paramStart; k < j; k++) {
                Annotation[] anns = aannotation[k];
                writer.numAnnotations(anns.length);
                for (int i = annotationStart; i < anns.length; i++) {
                    anns[i].write(writer);
                }
            }
            // close flushes the writer so that toByteArray sees every byte written.
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        set(output.toByteArray());
    }

    @Override
    void renameClass(String oldname, String newname) {
        // Wraps the single rename in a one-entry map so both overloads share the Renamer path.
        Map<String, String> map = new HashMap<>();
        map.put(oldname, newname);
        renameClass(map);
    }

    @Override
    void renameClass(Map<String, String> classnames) {
        // The Renamer walks the parameter annotations using getConstPool and the map; any parse
        // failure is rethrown with the cause attached.
        AnnotationsAttribute.Renamer renamer = new AnnotationsAttribute.Renamer(info, getConstPool(),
                classnames);
        try {
            renamer.parameters();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    void getRefClasses(Map<String, String> classnames) {
        // Passes the caller's map straight to the Renamer walk.
        renameClass(classnames);
    }

    @Override
    public String toString() {
        // Parses the bytes again on every call, so toString fails in the same way getAnnotations
        // does on malformed data.
        Annotation[][] aannotation = getAnnotations();
        StringBuilder sbuf = new StringBuilder();
        Annotation[][] aannotation1 = aannotation;
        int i = aannotation1.length;
        for (int j = toStringParamStart; j < i; j++) {
            Annotation[] ann = aannotation1[j];
            Annotation[] aannotation2 = ann;
            int k = aannotation2.length;
            for (int l = toStringAnnotationStart; l < k; l++) {
                Annotation a = aannotation2[l];
                // Appends the kind-0 string after every annotation, including the last one of each
                // parameter; the regex replacement at the end runs over the whole result.
                sbuf.append(a.toString()).append(separator(separatorKind & allBits, separatorKey));
            }

            // Appends the kind-1 string once per parameter, even when that parameter has no
            // annotations.
            sbuf.append(lineSeparator(lineKind, lineKey));
        }

        // String.replaceAll treats the kind-2 string as a regular expression and the kind-3 string
        // as a replacement, in which dollar signs and backslashes are special.
        return sbuf.toString().replaceAll(patternSite(patternKind, patternKeyA ^ patternKeyB), replacementSite(replacementKind, replacementKeyA ^ replacementKeyB));
    }

    /**
     * Bootstrap for the string call sites: it binds a MutableCallSite to _1710410958, adapting the
     * handle with asType to the requested type. name is used only in the error message.
     */
    private static Object _362765529(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ParameterAnnotationsAttribute.class, "_1710410958", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ParameterAnnotationsAttribute.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/ParameterAnnotationsAttribute" + ":" + name + ":" + type.toString(), e);
        }
    }

    /**
     * Returns the string for index, decrypting it on first use. The long is XORed with two
     * constants to get the DES key, and the eight key bytes are taken most significant first.
     */
    private static String _1710410958(int index, long key) {
        try {
            key ^= 0x52L;
            key ^= 0x14dfd7f711b79f8bL;
            // The check and the store are not synchronized, so two threads may both decrypt the
            // same index; each stores an equal String, so the cached value stays consistent.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/ParameterAnnotationsAttribute");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    // Shifting left by 8*i and then right by 56 isolates byte i counting from the
                    // top, for example i = 1 yields bits 55 to 48.
                    keyBytes[i] = (byte) (key << (8 * i) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = factory.generateSecret(keySpec);
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // Base64-decodes the stored text, decrypts it, and builds the String with the
                // platform default charset.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // Rethrows whatever was caught, checked or not, without wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * Runs from the static initializer and fills the ciphertext table. count is 1, so only the
     * first switch case executes.
     */
    private static void initEncryptedStrings() {
        try {
            key = -4635837752966627144L;
            long keyValue = key ^ 0x14dfd7f711b79f8bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << (8 * i) >>> 56);
            }
            DESKeySpec dkey = new DESKeySpec(keyBytes);
            SecretKey desKey = keyFactory.generateSecret(dkey);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "R6FM2m+0FxI=";
                        encryptedStrings[1] = "4ilYUEwGErI=";
                        encryptedStrings[2] = "E9ARTmZzkHiNZiiVw+iysw==";
                        encryptedStrings[3] = "m+P3pcxdNbw=";
                        break;
                    case 1:
                        encryptedStrings[0] = "O3MH5swI4JY=";
                        encryptedStrings[1] = "oOnhYdkMnwY=";
                        encryptedStrings[2] = "E9ARTmZzkHiRYuJuLF4tPA==";
                        encryptedStrings[3] = "4MjZk6Gdl/0=";
                        break;
                    case 2:
                        encryptedStrings[0] = "jKuBuv+0EIxGudMAwZ/5CqIh4oUBBFq1";
                        break;
                    case 4:
                        encryptedStrings[0] = "Ucz080XNIDikrJ27QlR4BA==";
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 holds the call site for the separator string. The first caller links it, and later
     * callers reuse it.
     */
    private static String separator(int kind, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap with a lookup, a name and the (int, long) String type, as
                // invokedynamic linking would.
                linked = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "1650869977", stringSiteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached in the slot, so every later call throws the same
                // error instead of retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match exactly: an int and a long in, cast to
            // String out.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method that the four string sites share. A lookup
     * failure is converted once and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ParameterAnnotationsAttribute.class, "_362765529", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.linkageFailure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) Object signature of _362765529, which
        // findStatic requires exactly.
        Class<?>[] parameterTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType stringSiteType() {
        // The type every string site exposes; Linkage.callSite rejects a site whose target differs
        // from it.
        Class<?>[] parameterTypes = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same lazy linking as separator, using slot 2 for the line string.
     */
    private static String lineSeparator(int kind, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "1665335232", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }

    /**
     * Same lazy linking, using slot 3 for the regex pattern passed to replaceAll.
     */
    private static String patternSite(int kind, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "-1262045286", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }

    /**
     * Same lazy linking, using slot 4 for the replacement text.
     */
    private static String replacementSite(int kind, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "1624882677", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. The five slots are 0
     * separator, 1 bootstrap handle, 2 line, 3 pattern and 4 replacement.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first store win, and the method returns whatever the slot
         * holds. Threads that race therefore all use the same cached entry, even if their own
         * attempt differed.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the cached error on every access, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType. A non-CallSite result or a target of any other
         * type is wrapped in a BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object callSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constantValue(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a LinkageError cause if there is one; otherwise it maps the reflective exception
         * to the matching Error subclass, defaulting to IncompatibleClassChangeError, and keeps
         * the underlying cause.
         */
        static LinkageError linkageFailure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
