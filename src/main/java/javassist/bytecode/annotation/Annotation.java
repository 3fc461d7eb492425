/*
 * Models one annotation entry held against a class-file constant pool: the type is kept as a
 * constant-pool UTF-8 index, and members are kept in an insertion-ordered map from member name to
 * a pair of name index and MemberValue. An annotation is either built empty and filled through
 * addMemberValue, or derived from an annotation interface, where each declared method becomes a
 * fresh member value made by createMemberValue, which recurses for arrays and nested annotations.
 * write streams the type and the pairs into an AnnotationsWriter, and toAnnotationType turns the
 * structure into a runtime proxy. Text used in messages, type checks and toString comes from
 * lazily linked call sites that decrypt and cache table entries on first use.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>annotation</code> structure.
 *
 * @see MemberValue
 */
public class Annotation {
    /**
     * The constant pool that every index in this object refers to; addMemberValue(String, ...) and
     * the name-based constructors append entries to it.
     */
    ConstPool pool;
    /**
     * Index of the CONSTANT_Utf8 entry holding the type descriptor rather than the dotted class
     * name; getTypeName converts it on each call.
     */
    int typeIndex;
    /**
     * Stays null until the first member is added, so every reader must handle null. LinkedHashMap
     * keeps insertion order, which fixes the order of toString and write output. Keys are member
     * names, so adding the same name twice replaces the earlier pair.
     */
    Map<String,Pair> members;
    
    /**
     * One member_value_pair: name is a constant-pool UTF-8 index, and value is the member's value.
     */
    static class Pair {
        int name;
        MemberValue value;
    }

    /**
     * Constructs an empty annotation.
     *
     * @param type      type name (the index to the <code>CONSTANT_Utf8</code> entry)
     * @param cp        constant_pool table
     */
    public Annotation(int type, ConstPool cp) {
        pool = cp;
        typeIndex = type;
        // No map is allocated here; the first addMemberValue call creates it.
        members = null;
    }

    /**
     * Constructs an empty annotation.
     *
     * @param typeName      type name
     */
    public Annotation(String typeName, ConstPool cp) {
        // Descriptor.of turns a dotted name into a descriptor, for example java.lang.Deprecated
        // into Ljava/lang/Deprecated;, and the pool index returned by addUtf8Info is what the main
        // constructor stores.
        this(cp.addUtf8Info(Descriptor.of(typeName)), cp);
    }

    /**
     * Constructs an annotation including all the members specified
     * by the <code>CtClass</code> object.
     */
    public Annotation(ConstPool cp, CtClass clazz)
        throws NotFoundException
    {
        // Same descriptor step as the String constructor, applied to the class's name.
        this(cp.addUtf8Info(Descriptor.of(clazz.getName())), cp);
        // Only interfaces are accepted; any other class raises a RuntimeException, with a message
        // obtained through linkedString0, before any member is added.
        if (!clazz.isInterface())
            throw new RuntimeException(linkedString0(interfaceMsgIndex, interfaceMsgKeyA ^ interfaceMsgKeyB));

        // Each declared method of the annotation interface becomes one member named after that
        // method.
        CtMethod[] methods = clazz.getDeclaredMethods();
        // The map is created only when there are methods, so an interface with no methods leaves
        // members null and getMemberNames returns null.
        if (methods.length > 0)
            members = new LinkedHashMap<String,Pair>();

        // Values come from createMemberValue on each return type, which can throw
        // NotFoundException for an unresolvable type; members are added in the order
        // getDeclaredMethods returns them.
        for (CtMethod m:methods)
            addMemberValue(m.getName(),
                           createMemberValue(cp, m.getReturnType()));
    }

    /**
     * Constructs a member_value structure.
     *
     * @param type the type of the member value
     */
    public static MemberValue createMemberValue(ConstPool cp, CtClass type)
        throws NotFoundException
    {
        // Primitive types are matched by identity against the CtClass singletons. After those
        // checks, the type name is compared with two strings from linkedString1 and linkedString2
        // to choose ClassMemberValue or StringMemberValue, and only then are arrays, interfaces
        // and the remaining types handled.
        if (type == CtClass.booleanType)
            return new BooleanMemberValue(cp);
        else if (type == CtClass.byteType)
            return new ByteMemberValue(cp);
        else if (type == CtClass.charType)
            return new CharMemberValue(cp);
        else if (type == CtClass.shortType)
            return new ShortMemberValue(cp);
        else if (type == CtClass.intType)
            return new IntegerMemberValue(cp);
        else if (type == CtClass.longType)
            return new LongMemberValue(cp);
        else if (type == CtClass.floatType)
            return new FloatMemberValue(cp);
        else if (type == CtClass.doubleType)
            return new DoubleMemberValue(cp);
        else if (type.getName().equals(linkedString1(classTypeIdx & classTypeKeyA, classTypeKeyB)))
            return new ClassMemberValue(cp);
        else if (type.getName().equals(linkedString2(stringTypeIdx, stringTypeKeyA ^ stringTypeKeyB)))
            return new StringMemberValue(cp);
        else if (type.isArray()) {
            // Arrays recurse on the component type, so an int[][] return type yields an
            // ArrayMemberValue built around an ArrayMemberValue built around an
            // IntegerMemberValue.
            CtClass arrayType = type.getComponentType();
            MemberValue member = createMemberValue(cp, arrayType);
            return new ArrayMemberValue(member, cp);
        }
        else if (type.isInterface()) {
            // A nested annotation type is expanded through the interface constructor, which builds
            // a member value for each of its methods in turn.
            Annotation info = new Annotation(cp, type);
            return new AnnotationMemberValue(info, cp);
        }
        else {
            // Any type not matched above is treated as an enum; only its type name is recorded,
            // and no constant is chosen.
            EnumMemberValue emv = new EnumMemberValue(cp);
            emv.setType(type.getName());
            return emv;
        }
    }

    /**
     * Adds a new member.
     * @param nameIndex the index of <code>CONSTANT_Utf8_info</code>
     *                  structure representing the member name.
     */
    public void addMemberValue(int nameIndex, MemberValue value) {
        // Wraps an existing name index; the private overload reads the name text back from the
        // pool to use as the map key.
        Pair p = new Pair();
        p.name = nameIndex;
        p.value = value;
        addMemberValue(p);
    }
    
    /**
     * Adds a new member.
     */
    public void addMemberValue(String name, MemberValue value) {
        Pair p = new Pair();
        // Unlike the index overload, this one adds the name to the pool first and uses the given
        // string directly as the key.
        p.name = pool.addUtf8Info(name);
        p.value = value;
        if (members == null)
            members = new LinkedHashMap<String,Pair>();
        // Re-putting an existing name replaces its pair but keeps its original position, because
        // LinkedHashMap insertion order ignores re-insertion.
        members.put(name, p);
    }
    
    private void addMemberValue(Pair pair) {
        // The key is the UTF-8 text stored at pair.name, so the index must already refer to a
        // CONSTANT_Utf8 entry in this pool.
        String name = pool.getUtf8Info(pair.name);
        if (members == null)
            members = new LinkedHashMap<String,Pair>();
        members.put(name, pair);
    }

    @Override
    public String toString() {
        // The output starts with the text from linkedString3, followed by the dotted type name.
        StringBuffer buf = new StringBuffer(linkedString3(toStringPrefixIdx, toStringPrefixKey));
        buf.append(getTypeName());
        // When there are no members, only the prefix and the type name are produced.
        if (members != null) {
            buf.append(linkedString4(membersOpenIdx, membersOpenKey));
            Set<String> names = members.keySet();
            for (String name:names)
            {
                // Each member contributes its name, a separator from linkedString6, the value's
                // string form, and a terminator from linkedString5.
                buf.append(name).append(linkedString6(pairSepIdx & pairSepMaskIdx, pairSepKey))
                   .append(getMemberValue(name)).append(linkedString5(pairEndIdx & pairEndMaskIdx, pairEndKey));
            }

            // Drops trailingSepLen characters from the end of the buffer before the closing text
            // from linkedString7 is appended.
            buf.setLength(buf.length() - trailingSepLen);
            buf.append(linkedString7(closeIdx, closeKey));
        }

        return buf.toString();
    }

    /**
     * Returns the type name of the annotation.
     */
    public String getTypeName() {
        // Converts the stored descriptor back to a dotted name, for example Ljava/lang/Deprecated;
        // to java.lang.Deprecated.
        return Descriptor.toClassName(pool.getUtf8Info(typeIndex));
    }

    /**
     * Returns all the member names.
     *
     * @return null if no members are defined.
     */
    public Set<String> getMemberNames() {
        // Callers must tell null, meaning no map, apart from a set of names.
        if (members == null)
            return null;

        // Returns the map's live key-set view, so removing a name from it removes that member.
        return members.keySet();
    }

    /**
     * Returns the member value with the specified name.
     */
    public MemberValue getMemberValue(String name) {
        // Returns null when there is no map, no member of that name, or a pair stored with a null
        // value.
        if (members == null || members.get(name) == null)
            return null;

        return members.get(name).value;
    }

    /**
     * Returns an object of this annotation's type,
     * built as a proxy object.
     *
     * @param cl the class loader used for obtaining
     *          the proxy object.
     * @param cp the class pool used by the proxy object.
     */
    public Object toAnnotationType(ClassLoader cl, ClassPool cp)
        throws ClassNotFoundException, NoSuchClassError
    {
        // Loads the annotation class by its dotted name through the given loader; a
        // ClassNotFoundException from that step propagates as declared.
        Class<?> clazz = MemberValue.loadClass(cl, getTypeName());
        try {
            // Both IllegalArgumentException and IllegalAccessError from building the proxy are
            // reported as ClassNotFoundException naming the class, with the original kept as the
            // cause.
            return AnnotationImpl.make(cl, clazz, cp, this);
        }
        catch (IllegalArgumentException e) {
            throw new ClassNotFoundException(clazz.getName(), e);
        }
        catch (IllegalAccessError e) {
            throw new ClassNotFoundException(clazz.getName(), e);
        }
    }

    /**
     * Writes the annotation.
     */
    public void write(AnnotationsWriter writer) throws IOException {
        // The raw descriptor from the pool is written, not the dotted name.
        String typeName = pool.getUtf8Info(typeIndex);
        if (members == null) {
            // With no map, the writer receives the count held in zeroMembers and no pairs follow.
            writer.annotation(typeName, zeroMembers);
            return;
        }

        // The count written must match the number of pairs that follow. Pairs go out in insertion
        // order, each writing its name index and then delegating the value encoding to its
        // MemberValue.
        writer.annotation(typeName, members.size());
        for (Pair pair:members.values()) {
            writer.memberValuePair(pair.name);
            pair.value.write(writer);
        }
    }
    
    @Override
    public int hashCode() {
        // Combines the dotted type name's hash with the map's hash, or with nullMembersHash when
        // there is no map; a map's hash is the sum of its entry hashes.
        return getTypeName().hashCode()
                   + (members == null ? nullMembersHash : members.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // Each early exit returns the result of testing a constant against zero. The checks run in
        // order: same reference, null or non-Annotation argument, different type name, the same
        // map object, and the null-map cases. Only when all of these pass are both maps compared
        // with Map.equals.
        if (obj == this)
            return sameRef != 0;
        if (obj == null || obj instanceof Annotation == false)
            return notAnnotation != 0;

        Annotation other = (Annotation)obj;
        if (getTypeName().equals(other.getTypeName()) == false)
            return differentType != 0;
        Map<String,Pair> otherMembers = other.members;
        if (members == otherMembers)
            return sameMembers != 0;
        // When this map is null, the result depends on whether the other map is also null, testing
        // the low bit of bothNullMembers or oneNullMembers.
        if (members == null)
            return otherMembers == null ? (bothNullMembers & 1) != 0
                                        : (oneNullMembers & 1) != 0;
        if (otherMembers == null)
            return otherNullMembers != 0;

        return members.equals(otherMembers);
    }
    
    /**
     * Constants used as arguments to the linkedString helpers and as counts, flags and array sizes
     * elsewhere. Each is evaluated once at class initialization from shifts, bit reversals and
     * masks. Java int shifts use only the low five bits of the distance, so a distance of 141 or
     * -141 acts as a much smaller shift, for example 141 & 31 = 13.
     */
    private static final int interfaceMsgIndex = 0>>>141|0<<-141;
    private static final long interfaceMsgKeyA = Long.reverse(-5628750566436998938L), interfaceMsgKeyB = Long.reverse(8358680908399640576L);
    private static final int classTypeIdx = (16384>>>46|16384<<-46)&~0;
    private static final int classTypeKeyA = Integer.reverse(-1);
    private static final long classTypeKeyB = Long.reverse(-4187598685678440218L);
    private static final int stringTypeIdx = (16>>>131|16<<-131)&~0;
    private static final long stringTypeKeyA = Long.reverse(-5628750566436998938L), stringTypeKeyB = Long.reverse(8358680908399640576L);
    private static final int toStringPrefixIdx = (1610612736>>>125|1610612736<<-125)&~0;
    private static final long toStringPrefixKey = Long.reverse(-4187598685678440218L);
    private static final int membersOpenIdx = (8388608>>>53|8388608<<-53)&~0;
    private static final long membersOpenKey = Long.reverse(-4187598685678440218L);
    private static final int pairSepIdx = (1280>>>168|1280<<-168)&~0, pairSepMaskIdx = (-1>>>247|-1<<-247)&~0;
    private static final long pairSepKey = Long.reverse(-4187598685678440218L);
    private static final int pairEndIdx = Integer.reverse(1610612736), pairEndMaskIdx = -1>>>41|-1<<41;
    private static final long pairEndKey = Long.reverse(-4187598685678440218L);
    private static final int trailingSepLen = Integer.reverse(1073741824), closeIdx = Integer.reverse(-536870912);
    private static final long closeKey = Long.reverse(-4187598685678440218L);
    private static final int zeroMembers = 0>>>224|0<<-224;
    private static final int nullMembersHash = Integer.reverse(0);
    /**
     * Sizes the cache of decrypted strings, while encryptedCacheSize sizes the source table;
     * decryptString indexes both arrays with the same index.
     */
    private static final int decryptedCacheSize = Integer.reverse(268435456);
    private static final int sameRef = 1048576>>>180|1048576<<-180;
    private static final int differentType = 0>>>106|0<<-106;
    private static final int sameMembers = Integer.reverse(Integer.MIN_VALUE);
    private static final int bothNullMembers = (256>>>200|256<<-200)&~0;
    private static final int oneNullMembers = 0>>>165|0<<-165;
    private static final int otherNullMembers = Integer.reverse(0);
    private static final int notAnnotation = Integer.reverse(0);
    private static final int encryptedCacheSize = (131072>>>206|131072<<-206)&~0;

    /**
     * Holds one resolved outcome, either a value or a LinkageError, in one of nine shared cells.
     * Cell 1 holds the bootstrap method handle, and cells 0 and 2 to 8 hold the call sites for
     * linkedString0 through linkedString7.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet installs the outcome only while the cell is still empty, so when threads
         * race the first stored outcome wins and every caller reads that one back. A stored
         * failure stays in place and is rethrown on later calls instead of being retried.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Invokes the bootstrap with the lookup, name and type, and requires a CallSite whose
         * target type equals arguments[2], the requested type. Errors pass through unchanged; any
         * other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. It then passes the produced value through an identity handle for the class
         * in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * An existing LinkageError cause is returned unchanged. Otherwise the exception is mapped
         * by type: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError, each with its cause set.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        /**
         * The unchecked cast to T lets a checked throwable leave a method without a throws clause,
         * and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

    /**
     * Filled lazily, one slot per index, by decryptString.
     */
    private static String[] decryptedStrings = new String[decryptedCacheSize];
    private static String[] encryptedStrings = new String[encryptedCacheSize];

    static {
        // Any failure here propagates out of class initialization through rethrow.
        initEncryptedStrings();
    }

    // Fills the table of encrypted strings; only the first table is used.
    private static void initEncryptedStrings() {
        try {
            long decryptKey = 7426009610770007949L;
            long keySeed = decryptKey ^ 0x6b5f0ada08bb1c32L;
            Cipher decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                // Byte i takes the seed's bits from 63-8i down to 56-8i: shifting left by 8i drops
                // the higher bytes, and >>>56 keeps the next one, so keyBytes is the seed in
                // big-endian order.
                keyBytes[shift] = (byte) (keySeed << shift * 8 >>> 56);
            }
            decryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int tableCount = 1;
            for (int i = 0; i < tableCount; i++) {
                switch (i) {
                    case 0:
                        // Entries are Base64 text; decryptString decodes and decrypts one entry
                        // the first time its index is requested.
                        encryptedStrings[0] = "qe/tZiqeKI4G4h9k4V8vB5sTDaKwniWf1ae+t/5DoxyoJldoqqQamdgOCMrPLQKUnddFpj8mSxE=";
                        encryptedStrings[1] = "vxfwvwZaZZoLyKbG+RqrSw==";
                        encryptedStrings[2] = "vxfwvwZaZZq/pVcyf0um8+3g0a+pacTO";
                        encryptedStrings[3] = "mD05e9k1PzA=";
                        encryptedStrings[4] = "NmNGTPkLHCI=";
                        encryptedStrings[5] = "VM7RUnR/j3o=";
                        encryptedStrings[6] = "Lcm6udo7A/4=";
                        encryptedStrings[7] = "MicCDM01SW0=";
                        break;
                    case 1:
                        encryptedStrings[0] = "qe/tZiqeKI4G4h9k4V8vB5sTDaKwniWf1ae+t/5DoxyoJldoqqQamdgOCMrPLQKUUcF0kMM8gbM=";
                        encryptedStrings[1] = "vxfwvwZaZZqRG6ZnFAYOUPeskKv8AFCI";
                        encryptedStrings[2] = "vxfwvwZaZZq/pVcyf0um8+TfPOXASNTm";
                        encryptedStrings[3] = "qiXzG4zqgio=";
                        encryptedStrings[4] = "GfIu2SSUce8=";
                        encryptedStrings[5] = "Pnmo5ebhOGA=";
                        encryptedStrings[6] = "YwpuSXH1/70=";
                        encryptedStrings[7] = "U72wn1Opqu4=";
                        break;
                    case 2:
                        encryptedStrings[0] = "SFSlWitFTnJ/qKdiqkI/WQ==";
                        break;
                    case 4:
                        encryptedStrings[0] = "/zoNdFHJ2pc=";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * Uses the same unchecked-cast technique as Linkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On the first call, links cell 0 through the bootstrap handle and caches either the call site
     * or the failure. Each call then invokes the site's target with the int and long arguments and
     * returns the resulting string, rethrowing any throwable unchanged through pass.
     */
    private static String linkedString0(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(0);
        if (owned == null)
            try {
                // The name argument reaches the bootstrap, which uses it only in its error
                // message.
                owned = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "595570373", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(0, null, thrown);
            }
        try {
            // invokeExact requires the exact (int,long)String signature, which siteType fixes at
            // link time and the cast and argument types here match.
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1; reflective failures are turned into a LinkageError
     * through failure, so later calls rethrow that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage owned = Linkage.cells.get(1);
        if (owned == null)
            try {
                owned = Linkage.keep(1, MethodHandles.lookup().findStatic(Annotation.class, "_1569763710", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                owned = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                owned = Linkage.keep(1, null, thrown);
            }
        return (MethodHandle) owned.get();
    }

    private static MethodType bootstrapType() {
        // Gives the (Lookup, String, MethodType)Object shape that findStatic must match for the
        // bootstrap method.
        Class<?>[] parts = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parts);
    }

    private static MethodType siteType() {
        // Gives the (int, long)String type that every site's target must have and that site
        // checks.
        Class<?>[] parts = {int.class, long.class};
        return MethodType.methodType(String.class, parts);
    }

    /**
     * Follows the same link-once-then-invoke pattern as linkedString0, using cell 2.
     */
    private static String linkedString1(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(2);
        if (owned == null)
            try {
                owned = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "518290802", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(2, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using cell 3.
     */
    private static String linkedString2(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(3);
        if (owned == null)
            try {
                owned = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-973894010", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(3, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using cell 4.
     */
    private static String linkedString3(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(4);
        if (owned == null)
            try {
                owned = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "223050093", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(4, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using cell 5.
     */
    private static String linkedString4(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(5);
        if (owned == null)
            try {
                owned = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "934589838", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(5, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using cell 6.
     */
    private static String linkedString5(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(6);
        if (owned == null)
            try {
                owned = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "443604369", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(6, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using cell 7.
     */
    private static String linkedString6(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(7);
        if (owned == null)
            try {
                owned = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "450967957", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(7, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using cell 8.
     */
    private static String linkedString7(int arg0, long arg1) {
        Linkage owned = Linkage.cells.get(8);
        if (owned == null)
            try {
                owned = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "215941288", siteType()), null);
            } catch (LinkageError thrown) {
                owned = Linkage.keep(8, null, thrown);
            }
        try {
            return (String) ((CallSite) owned.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Bootstrap for every site: finds decryptString, adapts it with asType to the requested type,
     * and wraps it in a MutableCallSite. Lookup failures become a RuntimeException naming the
     * class, the site name and the type.
     */
    private static Object _1569763710(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(Annotation.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Annotation.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/annotation/Annotation:" + name + ":" + type.toString(), e);
        }
    }
    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int index, long fieldOffset) {
        try {
            // The long argument is mixed with fixed masks to form the key seed, while the int
            // picks the table slot and must be below both array sizes.
            long keySeed = fieldOffset ^ 0x2eL ^ 0x6b5f0ada08bb1c32L;
            // The first caller for an index fixes the cached value; later calls with that index
            // return it regardless of the long they pass. The check is not synchronized, so
            // concurrent first calls may each decrypt the entry.
            if (decryptedStrings[index] == null) {
                Cipher decryptCipher = null;
                SecretKeyFactory keyFactory = null;
                try {
                    decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A provider lookup failure becomes a RuntimeException that carries only the
                    // class path and drops the original cause.
                    throw new RuntimeException("javassist/bytecode/annotation/Annotation");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keySeed >>> 56);
                for (int shift = 1; shift < 8; shift++) {
                    keyBytes[shift] = (byte) (keySeed << shift * 8 >>> 56);
                }
                decryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // Base64-decodes the entry, decrypts it with DES in CBC mode with PKCS5 padding,
                // and builds the String with the platform default charset.
                decryptedStrings[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // Rethrows any failure, such as a bad key or padding, unchanged.
            throw rethrow(t);
        }
    }
}
