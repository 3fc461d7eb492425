/*
 * Models one field entry of a class file: access flags, constant-pool indexes for the name and
 * descriptor, and an optional attribute list. A FieldInfo is built either from a name and
 * descriptor, which are added to the given ConstPool, or by reading the u2 fields and attributes
 * from a stream, and write emits the same layout back. compact and prune move the field to another
 * ConstPool by re-adding the name and descriptor and copying attributes, and prune keeps only a
 * few named attributes plus the constant value. The attribute names used by prune and
 * getConstantValue, and the middle part of toString, come from static helpers that link one
 * MutableCallSite per slot on first use. Those call sites return strings that are DES-decrypted
 * once and cached in static arrays.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * field_info structure.  It represents a field.
 * A class file includes a list of field_info structures.
 *
 * @see ClassFile#getFields()
 */
public final class FieldInfo {
    /**
     * Pool that the name and descriptor indexes, and the attributes, refer to; compact and prune
     * replace it only after re-adding those entries to the new pool.
     */
    ConstPool constPool;
    /* name, descriptor, accessFlags: u2
     */
    int accessFlags, name, descriptor;

    /**
     * Filled lazily by getName and set directly by setName and the name-based constructor; the
     * stream constructor leaves it null, so the first getName reads the pool.
     */
    String cachedName;
    String cachedType;

    /**
     * Stays null until read, getAttributes or addAttribute creates a list; write emits an
     * attribute count of 0 for null.
     */
    List<AttributeInfo> attribute; // may be null

    /**
     * Shared base for both public paths: flags start at 0 and there are no attributes, while name
     * and descriptor stay at index 0 until the caller sets them.
     */
    private FieldInfo(final ConstPool cp) {
        constPool = cp;
        accessFlags = 0;
        attribute = null;
    }

    /**
     * Constructs an empty field with the specified name and descriptor.
     *
     * @param cp            the constant pool table used by this field.
     * @param fieldName     field name
     * @param desc          field descriptor
     * @see Descriptor
     * @see Descriptor#of(CtClass)
     * @see Descriptor#ofConstructor(CtClass[])
     * @see Descriptor#ofMethod(CtClass, CtClass[])
     */
    public FieldInfo(final ConstPool cp, final String fieldName, final String desc) {
        this(cp);
        // addUtf8Info returns the pool index of the entry; the text is cached so getName needs no
        // pool lookup afterwards.
        name = cp.addUtf8Info(fieldName);
        cachedName = fieldName;
        descriptor = cp.addUtf8Info(desc);
    }

    FieldInfo(final ConstPool cp, final DataInputStream in) throws IOException {
        this(cp);
        // read fills every structural field from the stream in class-file order, so nothing set by
        // this(cp) except constPool survives.
        read(in);
    }

    @Override
    public String toString() {
        // Joins the name, a string returned by the slot-0 call site for index 0 and key primaryKey
        // ^ keyMask, and the descriptor.
        return getName() + linkedString0(0, primaryKey ^ keyMask) + getDescriptor();
    }

    /**
     * getName and getDescriptor must run before constPool is replaced, because both may read the
     * old pool; copyAll then rebuilds each attribute against cp.
     */
    void compact(final ConstPool cp) {
        name = cp.addUtf8Info(getName());
        descriptor = cp.addUtf8Info(getDescriptor());
        attribute = AttributeInfo.copyAll(attribute, cp);
        constPool = cp;
    }

    /**
     * Rebuilds the attribute list for cp with at most four entries: copies of three attributes
     * looked up by name, then a ConstantAttribute. Every other attribute is dropped, and each
     * lookup that finds nothing adds nothing.
     */
    void prune(final ConstPool cp) {
        List<AttributeInfo> newAttributes = new ArrayList<>();
        AttributeInfo invisibleAnnotations = getAttribute(linkedString1(1, secondaryKey));
        if (invisibleAnnotations != null) {
            invisibleAnnotations = invisibleAnnotations.copy(cp, null);
            newAttributes.add(invisibleAnnotations);
        }

        AttributeInfo visibleAnnotations = getAttribute(linkedString2(2, primaryKey ^ keyMask));
        if (visibleAnnotations != null) {
            visibleAnnotations = visibleAnnotations.copy(cp, null);
            newAttributes.add(visibleAnnotations);
        }

        AttributeInfo signature = getAttribute(linkedString3(3, primaryKey ^ keyMask));
        if (signature != null) {
            signature = signature.copy(cp, null);
            newAttributes.add(signature);
        }

        // getConstantValue reads the old pool and returns 0 for a non-static field or one without
        // the attribute; a nonzero index is copied from the old pool into cp before being wrapped.
        int index = getConstantValue();
        if (index != 0) {
            index = constPool.copy(index, cp, null);
            newAttributes.add(new ConstantAttribute(cp, index));
        }

        attribute = newAttributes;
        // These run before constPool is switched, because getDescriptor, and getName when nothing
        // is cached, read the old pool.
        name = cp.addUtf8Info(getName());
        descriptor = cp.addUtf8Info(getDescriptor());
        constPool = cp;
    }

    /**
     * Returns the constant pool table used by this field.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns the field name.
     *
     * @see #setName(String)
     */
    public String getName() {
        // Only the first call, or the first after construction from a stream, reaches the pool;
        // later calls return the cached text.
        if (cachedName == null) {
            cachedName = constPool.getUtf8Info(name);
        }

        return cachedName;
    }

    /**
     * Sets the field name.
     */
    public void setName(final String newName) {
        // The old name entry is left in the pool; only the index and cache change.
        name = constPool.addUtf8Info(newName);
        cachedName = newName;
    }

    /**
     * Returns the access flags.
     *
     * @see javassist.bytecode.AccessFlag
     * @see #setAccessFlags(int)
     */
    public int getAccessFlags() {
        return accessFlags;
    }

    /**
     * Sets the access flags.
     *
     * @see AccessFlag
     * @see #getAccessFlags()
     */
    public void setAccessFlags(final int acc) {
        accessFlags = acc;
    }

    /**
     * Returns the field type.
     *
     * @see #setDescriptor(String)
     * @see javassist.CtField
     */
    public String getDescriptor() {
        // Not cached, so each call reads the current pool entry.
        return constPool.getUtf8Info(descriptor);
    }

    /**
     * Sets the field type. If the specified descriptor is the same as
     * the current one, then this method has no effect.
     *
     * @see javassist.CtField
     */
    public void setDescriptor(final String desc) {
        // The pool is left untouched when the text is unchanged; a null desc throws
        // NullPointerException at equals.
        if (!desc.equals(getDescriptor())) {
            descriptor = constPool.addUtf8Info(desc);
        }
    }

    /**
     * Returns the constant pool index held by the <code>ConstantValue</code>
     * attribute.
     *
     * @return     0 if the field is not static or a <code>ConstantValue</code>
     *             attribute is not specified.
     * @see ConstantAttribute
     */
    public int getConstantValue() {
        // only static fields (flag 0x0008) are looked up
        if ((accessFlags & 8) == 0) {
            return 0;
        }

        // The cast assumes that an attribute under this name is a ConstantAttribute; any other
        // type would throw ClassCastException here.
        final ConstantAttribute attr = (ConstantAttribute)
            getAttribute(linkedString4(4, secondaryKey));
        if (attr == null) {
            return 0;
        }

        return attr.getConstantValue();
    }

    /**
     * Returns a list of attributes. The elements of the list are
     * <code>AttributeInfo</code> objects.
     *
     * @see #addAttribute(AttributeInfo)
     * @see #getAttribute(String)
     * @see javassist.bytecode.AttributeInfo
     */
    public List<AttributeInfo> getAttributes() {
        // The returned list is this field's own list, so callers that add or remove through it
        // change what write emits.
        if (attribute == null) {
            attribute = new ArrayList<>();
        }

        return attribute;
    }

    /**
     * Returns the attribute with the specified name if it is directly
     * included in this field_info structure.  If it is not found or
     * inherited from a super class, null is returned.
     * If there are multiple attributes with the same name, only one
     * attribute among them is returned.
     *
     * @param name          attribute name
     * @see #getAttributes()
     */
    public AttributeInfo getAttribute(final String name) {
        return AttributeInfo.lookup(attribute, name);
    }

    /**
     * Removes an attribute from this field_info structure. If there are
     * multiple attributes with the same name, only one is removed.
     *
     * @param name          attribute name
     * @return              the removed attribute. null if it is not found.
     * @see #getAttributes()
     */
    public AttributeInfo removeAttribute(final String name) {
        return AttributeInfo.remove(attribute, name);
    }

    /**
     * Appends an attribute to this field_info. If there is already an
     * attribute with the same name, that attribute is removed first and
     * the specified attribute is inserted at the end of the attribute list.
     *
     * @see #getAttributes()
     * @see #getAttribute(String)
     */
    public void addAttribute(final AttributeInfo info) {
        if (attribute == null) {
            attribute = new ArrayList<>();
        }

        // Removing first keeps at most one attribute with this name, and the new one always goes
        // to the end of the list.
        AttributeInfo.remove(attribute, info.getName());
        attribute.add(info);
    }

    private void read(final DataInputStream in) throws IOException {
        // Layout: u2 access flags, u2 name index, u2 descriptor index, u2 attribute count, then
        // that many attributes parsed against constPool.
        accessFlags = in.readUnsignedShort();
        name = in.readUnsignedShort();
        descriptor = in.readUnsignedShort();
        final int n = in.readUnsignedShort();
        // A fresh list is created even for a count of 0, so a field read from a stream never has a
        // null list.
        attribute = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            attribute.add(AttributeInfo.read(constPool, in));
        }
    }

    /**
     * Mirrors read; writeShort keeps only the low 16 bits, so the indexes and the attribute count
     * must fit in u2.
     */
    void write(final DataOutputStream out) throws IOException {
        out.writeShort(accessFlags);
        out.writeShort(name);
        out.writeShort(descriptor);
        if (attribute == null) {
            out.writeShort(0);
        } else {
            out.writeShort(attribute.size());
            AttributeInfo.writeAll(attribute, out);
        }
    }


    /**
     * Bootstrap for the string call sites: it looks up the static decrypting method of type (int,
     * long)String, adapts it to the requested type and wraps it in a MutableCallSite. Any failure
     * becomes a RuntimeException naming the class, the site name and the type.
     */
    private static Object _1461564447(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle mh = caller.findStatic(FieldInfo.class, "_1592744887", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", FieldInfo.class.getClassLoader()));
            MutableCallSite callSite = new MutableCallSite(mh.asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/FieldInfo:" + name + ":" + type.toString(), e);
        }
    }

    /**
     * Both arrays have five slots; the static block fills the encrypted side, and the decrypted
     * side is filled slot by slot on demand.
     */
    private static String decryptedStrings[], encryptedStrings[];
    private static long stringSeed;

    // decrypts the string at the given index once and caches it
    private static String _1592744887(int key, long entry) {
        try {
 // The key is derived from the long argument and two constants; the int argument only selects the
 // array slot.
 long key1 = entry ^ 0x50L ^ 0x5a336bf851d0f2a2L;
          // Decryption runs only while the slot is still null; later calls with the same index
          // return the cached string.
          if (decryptedStrings[key] == null) {
            Cipher cipher = null;
            SecretKeyFactory factory = null;
            try {
              cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
              factory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
              throw new RuntimeException("javassist/bytecode/FieldInfo");
            }
            byte[] keyBytes = new byte[8];
            // Byte i of the key is byte i of key1 counted from the most significant end: for i =
            // 1, shifting left by 8 drops the top byte and the unsigned shift by 56 leaves bits 55
            // to 48 in the low byte.
            keyBytes[0] = (byte) (key1 >>> 56);
            for (int i = 1 ; i < 8 ; i++)
              keyBytes[i] = (byte) (key1 << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted and turned into a String with the platform
            // default charset.
            decryptedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])));
          }
          return decryptedStrings[key];
        } catch (Throwable t) {
          // Passes any failure on unchanged and unchecked, including checked exceptions from the
          // cipher.
          throw rethrow(t);
        }
      }

    /**
     * Because rounds is 1, only case 0 runs, and it assigns all five slots that the decrypting
     * method reads.
     */
    private static void loadEncryptedStrings() {
        try {
          stringSeed = -2179780888255042060L;
          long key1 = stringSeed ^ 0x5a336bf851d0f2a2L;
          Cipher cipher = null;
          SecretKeyFactory factory = null;
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          factory = SecretKeyFactory.getInstance("DES");
          byte[] keyBytes = new byte[8];
          keyBytes[0] = (byte) (key1 >>> 56);
          for (int i = 1 ; i < 8 ; i++)
            keyBytes[i] = (byte) (key1 << (i * 8) >>> 56);
          cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          final int rounds = 1;
          for (int round = 0 ; round < rounds ; round++)
            switch (round) {
              case 0: {
                encryptedStrings[0] = "4Rrt//mc1do=";
                encryptedStrings[1] = "vtYxmOLzYO8kRe6rHCjT94CE/ewDia7mikr0Ho+9ZvU=";
                encryptedStrings[2] = "J8miGov5/2nv4C6POcDiPX0OOACxtSm8Ncv0MxWyyI4=";
                encryptedStrings[3] = "cpg+HxB+2qKDL24NaRX2gg==";
                encryptedStrings[4] = "/29UfXK4rI0k5njzhrG9Ig==";
                break;
              }
              case 1: {
                encryptedStrings[0] = "Xed2jjP2uyU=";
                encryptedStrings[1] = "vtYxmOLzYO8kRe6rHCjT94CE/ewDia7myi3M/eZ7P0E=";
                encryptedStrings[2] = "J8miGov5/2nv4C6POcDiPX0OOACxtSm8y1NbyEOY7Ng=";
                encryptedStrings[3] = "cpg+HxB+2qLWuw5R/drjYA==";
                encryptedStrings[4] = "/29UfXK4rI0GMOC7+e/SLg==";
                break;
              }
              case 2: {
                encryptedStrings[0] = "HXAWVnOJ5rmlV9BOEMKe0g==";
                break;
              }
              case 4: {
                encryptedStrings[0] = "RIEG9WDapTicesCSWxT/qQ==";
                break;
              }
              default:
                break;
            }
        } catch (Throwable t) {
          throw rethrow(t);
        }
      }

    /**
     * The unchecked cast lets a checked Throwable be thrown without being declared; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
      }

    /**
     * Slot 0 caches either the linked call site or the LinkageError from linking, so a failed link
     * is rethrown on every later call rather than retried.
     */
    private static String linkedString0(final int arg0, final long arg1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "266516913", 
                        stringSiteType()),
                    null);
          } catch (LinkageError e) {
            // keep only stores into an empty slot, so if another thread linked first, its result
            // is used instead of this error.
            linked = Linkage.keep(0, null, e);
          }
        }
        
        try {
          CallSite site = (CallSite) linked.get();
          MethodHandle target = site.getTarget();
          // invokeExact needs the static types to match (int, long)String exactly, which the cast
          // and the parameter types provide.
          return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all five string helpers; reflective failures are
     * turned into LinkageErrors so they can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(
                            FieldInfo.class, 
                            "_1461564447", 
                            bootstrapType()),
                    null);
          } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
          } catch (LinkageError e) {
            linked = Linkage.keep(1, null, e);
          }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature of lookup, name and type returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, array);
    }

    /**
     * The type each call site target must have; Linkage.site rejects a site whose target type
     * differs.
     */
    private static MethodType stringSiteType() {
        Class<?>[] array = {int.class, long.class};
        return MethodType.methodType(String.class, array);
    }

    /**
     * Same as linkedString0 but cached in slot 2 under its own site name.
     */
    private static String linkedString1(final int arg0, final long arg1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(
                    2,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "1419509761", 
                        stringSiteType()),
                    null);
          } catch (LinkageError e) {
            linked = Linkage.keep(2, null, e);
          }
        }
        
        try {
          CallSite site = (CallSite) linked.get();
          MethodHandle target = site.getTarget();
          return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 3.
     */
    private static String linkedString2(final int arg0, final long arg1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "-952120377", 
                        stringSiteType()),
                    null);
          } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
          }
        }
        
        try {
          CallSite site = (CallSite) linked.get();
          MethodHandle target = site.getTarget();
          return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 4.
     */
    private static String linkedString3(final int arg0, final long arg1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(
                    4,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "-424834276", 
                        stringSiteType()),
                    null);
          } catch (LinkageError e) {
            linked = Linkage.keep(4, null, e);
          }
        }
        
        try {
          CallSite site = (CallSite) linked.get();
          MethodHandle target = site.getTarget();
          return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 5.
     */
    private static String linkedString4(final int arg0, final long arg1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(
                    5,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "334015113", 
                        stringSiteType()),
                    null);
          } catch (LinkageError e) {
            linked = Linkage.keep(5, null, e);
          }
        }
        
        try {
          CallSite site = (CallSite) linked.get();
          MethodHandle target = site.getTarget();
          return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    // keys passed along with each encrypted string index
    private static long primaryKey = Long.reverse(3438211081694870919L),
                keyMask = Long.reverse(720575940379279360L),
                secondaryKey = Long.reverse(2717635141315591559L);

    static {
        // The arrays must exist before loadEncryptedStrings writes into them.
        decryptedStrings = new String[5];
        encryptedStrings = new String[5];
        loadEncryptedStrings();
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per slot: slot 1 holds
     * the bootstrap handle and slots 0 and 2 to 5 hold the call sites.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }

        static Linkage keep(int index, Object o, LinkageError e) {
          // compareAndSet keeps the first stored result, and the slot is re-read so that racing
          // threads all use the same Linkage.
          cells.compareAndSet(index, null, new Linkage(o, e));
          return cells.get(index);
        }

        Object get() {
          // A stored error is thrown again on every access.
          if (error != null) {
            throw error;
          }
          return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, requires a CallSite whose target type
         * equals args[2], lets Errors through unchanged and wraps other failures in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
          try {
            Object object = bootstrap.invokeWithArguments(args);
            if (!(object instanceof CallSite)) {
              throw new ClassCastException();
            }
            CallSite site = (CallSite) object;
            if (!site.getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
            }
            return object;
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters, treats
         * args[2] as the expected Class, and passes the result through an identity handle of that
         * type so it is converted or rejected.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
          try {
            if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            Class<?> constantType = (Class<?>) args[2];
            Object produced = bootstrap.invokeWithArguments(args);
            return MethodHandles.identity(constantType).invoke(produced);
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error, so
         * NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException becomes
         * IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
          if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
          }
          // Used for any other ReflectiveOperationException, such as ClassNotFoundException.
          LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
            failure = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
            failure = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
            failure = new NoSuchFieldError(e.getMessage());
          }
          // The new error's cause is the original cause when there is one, otherwise the exception
          // itself.
          failure.initCause(e.getCause() == null ? e : e.getCause());
          return failure;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the string helpers to pass
         * call failures on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
          throw (T) t;
        }
      }
}
