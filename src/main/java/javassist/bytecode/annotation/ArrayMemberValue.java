/*
 * Represents an annotation array member value: an optional element-type template plus an array of
 * element values. getValue turns the elements into a real Java array through reflection, getType
 * reports the array class, write serializes the count and then each element, and accept dispatches
 * to a visitor. Every text used in messages and toString comes from a per-site helper that lazily
 * links a call site through a bootstrap method to decodeString. decodeString DES-decrypts a Base64
 * entry from a static table and caches the result. The static initializer must allocate and fill
 * those tables before any helper runs, and link results are shared per slot in Linkage.cells.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The <code>array</code> member_value structure.
 */
public class ArrayMemberValue extends MemberValue {
    /**
     * Element-type template. The untyped constructor leaves it null, and setValue with a non-empty
     * array replaces it with the first element; getType(ClassLoader) fails while it is null.
     */
    MemberValue type;
    /**
     * Element values, null until setValue. A null array makes getValue throw, makes write emit a
     * count of zero, and makes toString print only the opening and closing text.
     */
    MemberValue[] values;
    /**
     * Per-slot memo of decoded texts, allocated with cacheSize entries and filled lazily by
     * decodeString.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertexts indexed by the same slot numbers as decodedCache; initStrings fills it
     * during static initialization.
     */
    private static String[] encodedValues;

    @SuppressWarnings("all")
    private static long keyConstant;

    /**
     * Tag passed to the superclass by the untyped constructor; its counterpart for the typed
     * constructor follows.
     */
    private static int tagArray = 1490944 >>> 78 | 1490944 << ~78 + 1;
    private static int tagArrayTyped = Integer.reverse(-637534208);
    /**
     * Each site helper below receives a slot index and a key; where two longs are XORed at the
     * call, only the combined value reaches decodeString.
     */
    private static int missingValuesIndex = 0 >>> 48 | 0 << ~48 + 1;
    private static long missingValuesKey = Long.reverse(-195634841269593705L);
    private static int noComponentIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long noComponentKeyA = Long.reverse(-3798514543165990505L);
    private static long noComponentKeyB = Long.reverse(3891110078048108544L);
    /**
     * Start index for the element conversion loop in getValue.
     */
    private static int getValueStart = 0 >>> 118 | 0 << -118;
    private static int nullTypeIndex = (2048 >>> 170 | 2048 << ~170 + 1) & (0 ^ (-1));
    private static long nullTypeKeyA = Long.reverse(-3798514543165990505L);
    private static long nullTypeKeyB = Long.reverse(3891110078048108544L);
    /**
     * Length of the probe array in getType, which only needs the array's class.
     */
    private static int emptyLength = Integer.reverse(0);
    private static int firstIndex = 0 >>> 39 | 0 << -39;
    private static int openIndex = 96 >>> 165 | 96 << ~165 + 1;
    private static long openKey = Long.reverse(-195634841269593705L);
    private static int toStringStart = (0 >>> 179 | 0 << ~179 + 1) & (0 ^ (-1));
    private static int nextOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int commaIndex = (32 >>> 131 | 32 << -131) & (0 ^ (-1));
    private static long commaKey = Long.reverse(-195634841269593705L);
    private static int closeIndex = (10 >>> 33 | 10 << ~33 + 1) & (0 ^ (-1));
    private static long closeKeyA = Long.reverse(-3798514543165990505L);
    private static long closeKeyB = Long.reverse(3891110078048108544L);
    private static int emptyCount = Integer.reverse(0);
    private static int writeStart = (0 >>> 161 | 0 << ~161 + 1) & (0 ^ (-1));
    /**
     * Sizes of the two string tables, read by the static initializer before initStrings runs.
     */
    private static int cacheSize = (1536 >>> 136 | 1536 << ~136 + 1) & (0 ^ (-1));
    private static int encodedSize = Integer.reverse(1610612736);

    /**
     * Untyped form: getType fails until setValue supplies at least one element, which then becomes
     * the template.
     */
    public ArrayMemberValue(ConstPool cp) {
        super((char) tagArray, cp);
        this.type = null;
        this.values = null;
    }

    /**
     * Typed form: t is the element template used by both getType and getValue.
     */
    public ArrayMemberValue(MemberValue t, ConstPool cp) {
        super((char) tagArrayTyped, cp);
        this.type = t;
        this.values = null;
    }

    @Override // javassist.bytecode.annotation.MemberValue
    Object getValue(ClassLoader cl, ClassPool cp, Method method) throws ClassNotFoundException {
        if (this.values == null) {
            throw new ClassNotFoundException(siteValuesMissing(missingValuesIndex, missingValuesKey) + method.getName());
        }
        int size = this.values.length;
        Class<?> arrayType = null;
        // Without a template, the element class comes from the annotation method's array return
        // type. Only an empty value list passes: a method returning String[] with zero values
        // yields new String[0], while a non-array return type or any element throws.
        if (this.type == null) {
            Class<?> componentType = method.getReturnType().getComponentType();
            arrayType = componentType;
            if (componentType == null || size > 0) {
                throw new ClassNotFoundException(siteNoComponent(noComponentIndex, noComponentKeyA ^ noComponentKeyB) + method.getName());
            }
        } else {
            // The template's getType gives the element class, so the array built next has that
            // component type.
            arrayType = this.type.getType(cl);
        }
        // Array.newInstance also accepts primitive classes, and Array.set then unboxes each
        // converted value.
        Object a2 = Array.newInstance(arrayType, size);
        for (int i2 = getValueStart; i2 < size; i2++) {
            Array.set(a2, i2, this.values[i2].getValue(cl, cp, method));
        }
        return a2;
    }

    @Override // javassist.bytecode.annotation.MemberValue
    Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
        if (this.type == null) {
            throw new ClassNotFoundException(siteNullType(nullTypeIndex, nullTypeKeyA ^ nullTypeKeyB));
        }
        Object a = Array.newInstance(this.type.getType(cl), emptyLength);
        return a.getClass();
    }

    /**
     * May be null for an untyped value that has not yet received elements.
     */
    public MemberValue getType() {
        return this.type;
    }

    /**
     * Returns the stored array itself, so changes to it by a caller show up in this value.
     */
    public MemberValue[] getValue() {
        return this.values;
    }

    /**
     * Keeps the caller's array reference. A null or empty array leaves the previous template in
     * place.
     */
    public void setValue(MemberValue[] elements) {
        this.values = elements;
        if (elements != null && elements.length > 0) {
            this.type = elements[firstIndex];
        }
    }

    /**
     * Writes the opening text, then each element's toString with a separator between neighbours,
     * then the closing text.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(siteToStringOpen(openIndex, openKey));
        if (this.values != null) {
            for (int i2 = toStringStart; i2 < this.values.length; i2++) {
                buf.append(this.values[i2].toString());
                // The separator is appended only when another element follows. With nextOffset at
                // 1, three elements get two separators and no trailing one.
                if (i2 + nextOffset < this.values.length) {
                    buf.append(siteToStringComma(commaIndex, commaKey));
                }
            }
        }
        buf.append(siteToStringClose(closeIndex, closeKeyA ^ closeKeyB));
        return buf.toString();
    }

    @Override // javassist.bytecode.annotation.MemberValue
    public void write(AnnotationsWriter writer) throws IOException {
        int num = this.values == null ? emptyCount : this.values.length;
        writer.arrayValue(num);
        for (int i2 = writeStart; i2 < num; i2++) {
            this.values[i2].write(writer);
        }
    }

    @Override // javassist.bytecode.annotation.MemberValue
    public void accept(MemberValueVisitor visitor) {
        visitor.visitArrayMemberValue(this);
    }

    /**
     * Bootstrap for the string call sites: it binds the static method decodeString, of shape
     * (int, long) to String and adapts it to the requested call-site type.
     */
    @SuppressWarnings("all")
    private static Object _1326790716(MethodHandles.Lookup lookup, String name, MethodType handlerMethodType) {
        try {
            // Binds decodeString and adapts it with asType to the requested site type; a lookup
            // failure becomes a RuntimeException naming the class, site name and type.
            return new MutableCallSite(lookup.findStatic(ArrayMemberValue.class, "decodeString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ArrayMemberValue.class.getClassLoader())).asType(handlerMethodType));
        } catch (Exception e2) {
            throw new RuntimeException("javassist/bytecode/annotation/ArrayMemberValue:" + name + ":" + handlerMethodType.toString(), e2);
        }
    }

    // Decrypts the encoded string in the given slot once and caches the result.
    @SuppressWarnings("all")
    private static String decodeString(int handle, long globalKey) {
        try {
            // Mixes the caller's key with two constants; the same key2 always produces the same
            // DES key, so a cached slot can be reused.
            long key2 = globalKey ^ 108 ^ 0x6863b17466b93629L;
            if (decodedCache[handle] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e2) {
                    throw new RuntimeException("javassist/bytecode/annotation/ArrayMemberValue");
                }
                // Spreads key2 big-endian into eight bytes. For a key2 of 0x0102030405060708, raw
                // becomes 1, 2, 3, 4, 5, 6, 7, 8.
                byte[] raw = new byte[8];
                raw[0] = (byte) (key2 >>> 56);
                for (int i2 = 1; i2 < 8; i2++) {
                    raw[i2] = (byte) ((key2 << (i2 * 8)) >>> 56);
                }
                // Mode 2 is Cipher.DECRYPT_MODE, used with a fixed eight-byte IV.
                cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
                // Base64-decodes the slot's entry, decrypts it, and builds the String with the
                // platform default charset.
                decodedCache[handle] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedValues[handle])));
            }
            return decodedCache[handle];
        } catch (Throwable th) {
            // Rethrows any failure unchanged, including checked crypto exceptions, without
            // wrapping.
            throw rethrow(th);
        }
    }

    /**
     * Fills encodedValues slots zero to five on the first pass of the round loop; rounds is 1, so
     * the loop makes a single pass with round 0.
     */
    @SuppressWarnings("all")
    private static final void initStrings() {
        try {
            keyConstant = -1613988238225108269L;
            long key = keyConstant ^ 0x6863b17466b93629L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                raw[i2] = (byte) ((key << (i2 * 8)) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedValues[0] = "J2+07XlEwZLVa2ERH/zyDyQccC0s4YiGmmaqaxMIQPA=";
                        encodedValues[1] = "Pd9D6rZoRqPyrJkjY788rBhWfOK8OxQz";
                        encodedValues[2] = "J2+07XlEwZKtKGG07poaY6xyo8sVbweD";
                        encodedValues[3] = "6e9s0Kn/+is=";
                        encodedValues[4] = "iXodKyZsNH8=";
                        encodedValues[5] = "QTOEJXSNgFs=";
                        break;
                    case 1:
                        encodedValues[0] = "J2+07XlEwZLVa2ERH/zyDyQccC0s4YiGnggYWazLFV4=";
                        encodedValues[1] = "Pd9D6rZoRqPyrJkjY788rPoHDepGoyrb";
                        encodedValues[2] = "J2+07XlEwZKtKGG07poaY3gme8jxj4o4NCiow4XMQeE=";
                        encodedValues[3] = "KUWlke9q3bM=";
                        encodedValues[4] = "4bW4qHhYI98=";
                        encodedValues[5] = "O+fbXkQ8J0g=";
                        break;
                    case 2:
                        encodedValues[0] = "gNjkIUNXbXaGS5JyMuChoA==";
                        break;
                    case 4:
                        encodedValues[0] = "MZT+8CKzGIFF33uDqAr9xw==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    static {
        // Order matters: both arrays must exist before initStrings writes into encodedValues, and
        // decodedCache must exist before any site helper calls decodeString.
        decodedCache = new String[cacheSize];
        encodedValues = new String[encodedSize];
        initStrings();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Site helper for the getValue message when the values array is null; it uses cell 0. On first
     * use it links the call site and caches either the site or the LinkageError, so later calls
     * reuse the site or rethrow the same error.
     */
    private static String siteValuesMissing(int stringID, long optionsID) {
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = callSiteType();
                // keep publishes with compare-and-set, so concurrent first calls all end up using
                // whichever linkage was stored first.
                linkage = Linkage.keep(0, Linkage.linkSite(bootstrapHandle, lookup, "724277235", methodType), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle target = callSite.getTarget();
            // invokeExact requires the static types (int, long) to String, which linkSite has
            // already checked against the target type.
            return (String) target.invokeExact(stringID, optionsID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once, caching it in cell 1. A
     * ReflectiveOperationException is converted into the matching LinkageError so that it can be
     * cached and rethrown like other link failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ArrayMemberValue.class, "_1326790716", bootstrapType());
                linkage = Linkage.keep(1, mh, null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the bootstrap method's parameters: lookup, site name and requested type, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Site type (int, long) to String, which matches both decodeString's descriptor and the
     * invokeExact calls.
     */
    private static MethodType callSiteType() {
        Class<?>[] ptypes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same linking pattern using cell 2, supplying the getValue message for a missing or unusable
     * component type.
     */
    private static String siteNoComponent(int stringID, long optionsID) {
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = callSiteType();
                linkage = Linkage.keep(2, Linkage.linkSite(bootstrapHandle, lookup, "-897471972", methodType), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(stringID, optionsID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern using cell 3, supplying the getType message when no template is set.
     */
    private static String siteNullType(int stringID, long optionsID) {
        Linkage linkage = (Linkage) Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = callSiteType();
                linkage = Linkage.keep(3, Linkage.linkSite(bootstrapHandle, lookup, "1263730360", methodType), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(stringID, optionsID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern using cell 4, supplying toString's opening text.
     */
    private static String siteToStringOpen(int stringID, long optionsID) {
        Linkage linkage = (Linkage) Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = callSiteType();
                linkage = Linkage.keep(4, Linkage.linkSite(bootstrapHandle, lookup, "1598339351", methodType), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(stringID, optionsID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern using cell 5, supplying the separator placed between elements.
     */
    private static String siteToStringComma(int stringID, long optionsID) {
        Linkage linkage = (Linkage) Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = callSiteType();
                linkage = Linkage.keep(5, Linkage.linkSite(bootstrapHandle, lookup, "-164634294", methodType), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(stringID, optionsID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern using cell 6, supplying toString's closing text.
     */
    private static String siteToStringClose(int stringID, long optionsID) {
        Linkage linkage = (Linkage) Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = callSiteType();
                linkage = Linkage.keep(6, Linkage.linkSite(bootstrapHandle, lookup, "-974672606", methodType), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(stringID, optionsID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable result of one link attempt, holding either the linked object or the error it
     * failed with.
     */
    private static final class Linkage {
        /**
         * Seven slots: index 1 holds the bootstrap handle, and indexes 0 and 2 to 6 hold one call
         * site each.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A thread that loses the compare-and-set discards its own result and returns the stored
         * one.
         */
        static Linkage keep(int handle, Object value, LinkageError error) {
            Linkage fresh = new Linkage(value, error);
            cells.compareAndSet(handle, null, fresh);
            return cells.get(handle);
        }

        /**
         * Rethrows a stored link error on every call, so a failed site fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args holds the lookup, site name and requested type, so args[2] is the type the target
         * must match. Errors pass through unchanged, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object result = bootstrapHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e2) {
                throw e2;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then converts
         * its result through an identity handle on the class in args[2].
         */
        static Object linkConstant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e2) {
                throw e2;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception kind picks the error,
         * with later checks overriding the default: NoSuchMethodException becomes
         * NoSuchMethodError, with the exception itself as cause when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e2) {
            if (e2.getCause() instanceof LinkageError) {
                return (LinkageError) e2.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e2.getMessage());
            if (e2 instanceof IllegalAccessException) {
                result = new IllegalAccessError(e2.getMessage());
            }
            if (e2 instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e2.getMessage());
            }
            if (e2 instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e2.getMessage());
            }
            result.initCause(e2.getCause() == null ? e2 : e2.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e2) throws T {
            throw (T) e2;
        }
    }
}
