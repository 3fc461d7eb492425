/*
 * Represents the LocalVariableTypeTable attribute. It reuses LocalVariableAttribute's entry
 * layout, but renames the class names found inside generic signatures through SignatureAttribute
 * instead of treating them as plain descriptors. The attribute name given to the superclass is
 * produced at runtime. The static initializer stores Base64 ciphertexts, and each constructor gets
 * the plaintext through a lazily linked MutableCallSite whose target DES-decrypts the text and
 * caches it. Linkage keeps each linked call site, the bootstrap handle, or the LinkageError raised
 * while linking them in atomic cells, so the first stored result is reused by every later call.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The <code>LocalVariableTypeTable</code> attribute.
 */
public class LocalVariableTypeAttribute extends LocalVariableAttribute {
    /**
     * Holds the plaintext for each index and is filled lazily by _65518059; a null slot means that
     * index has not been decrypted yet. Both arrays have length 2, so only indexes 0 and 1 are
     * valid.
     */
    private static final java.lang.String[] decryptedCache;
    /**
     * Holds Base64 ciphertexts, filled by initStrings during class initialization, before any
     * constructor can ask for a decryption.
     */
    private static final java.lang.String[] encryptedStrings;
    /**
     * Assigned in initStrings; the DES key built there is keySeed XORed with a fixed mask.
     */
    private static long keySeed;
    static {
        decryptedCache = new java.lang.String[2];
        encryptedStrings = new java.lang.String[2];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initStrings();
    }

    /**
     * The tag name of the attribute.
     */
    public static final String tag = "LocalVariableTypeTable";

    /**
     * Constructs a <code>LocalVariableTypeTable</code> attribute.
     *
     * @param cp the constant pool table.
     */
    public LocalVariableTypeAttribute(ConstPool cp) {
        // The name passed to the superclass is the decrypted string at index 0, obtained through
        // lookupSite with the XOR of two bit-reversed constants as the key. The info array holds
        // only the 16-bit entry count.
        super(cp, lookupSite(0, Long.reverse(9022467845618465994L) ^ Long.reverse(4467570830351532032L)),
              new byte[2]);
        // Writes a zero entry count into the first two bytes, so a new attribute starts with an
        // empty table.
        ByteArray.write16bit(0, info, 0);
    }

    /**
     * Reads an existing attribute of length n from a class file stream; all parsing happens in the
     * superclass.
     */
    LocalVariableTypeAttribute(ConstPool cp, int n, DataInputStream in)
        throws IOException
    {
        super(cp, n, in);
    }

    private LocalVariableTypeAttribute(ConstPool cp, byte[] dest) {
        // Used by makeThisAttr when copying. The name is the decrypted string at index 1, fetched
        // through lookupSiteTwo, which links its own call site in cell 2. The dest array already
        // holds the copied table bytes.
        super(cp, lookupSiteTwo(1, Long.reverse(9022467845618465994L) ^ Long.reverse(4467570830351532032L)), dest);
    }

    /**
     * Entries here hold generic signatures rather than descriptors, so renaming goes through
     * SignatureAttribute so that class names nested in type arguments are rewritten as well.
     */
    @Override
    String renameEntry(String desc, String oldname, String newname) {
        return SignatureAttribute.renameClass(desc, oldname, newname);
    }

    /**
     * Same as the single-name version, but applies the old-to-new mappings in classnames in one
     * pass over the signature.
     */
    @Override
    String renameEntry(String desc, Map<String, String> classnames) {
        return SignatureAttribute.renameClass(desc, classnames);
    }

    /**
     * Factory hook, so the superclass's copy logic builds an instance of this subclass rather than
     * a plain LocalVariableAttribute.
     */
    @Override
    LocalVariableAttribute makeThisAttr(ConstPool cp, byte[] dest) {
        return new LocalVariableTypeAttribute(cp, dest);
    }

    // Bootstrap method that binds a call site to the string decryption method.
    private static Object createCallSite(MethodHandles.Lookup lookup,
                                         java.lang.String name,
                                         MethodType type) {
        try {
            // Resolves the decrypt method by its (int, long) -> String descriptor and adapts it
            // with asType to the type the call site asked for. A missing method or a type mismatch
            // becomes a RuntimeException naming the class, the site name and the type.
            return new MutableCallSite(
                lookup.findStatic(
                    LocalVariableTypeAttribute.class,
                    "_65518059",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                                                          LocalVariableTypeAttribute.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                "javassist/bytecode/LocalVariableTypeAttribute:" + name + ":" + type.toString(),
                e);
        }
    }

    // Decrypts the string at the given index with a DES key derived from the given value, caching the result.
    private static java.lang.String _65518059(int index, long key) {
        try {
            // Removes two fixed XOR masks from the incoming key; the 64-bit result supplies the
            // eight DES key bytes.
            key ^= 0x7CL;
            key ^= 0xd4c73a9ba297817L;
            // Decrypts only when the slot is still empty; afterwards the cached string is returned
            // without touching the cipher.
            if (decryptedCache[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/LocalVariableTypeAttribute");
                }

                byte[] keyBytes = new byte[8];
                // Bytes are taken most significant first. Byte i is isolated by shifting left 8*i
                // bits and then right 56; for example, i=1 yields bits 55..48.
                keyBytes[0] = (byte) (key >>> 56);

                for (int i = 1; i < 8; i += 1) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }

                // The cipher is CBC with a fixed 8-byte IV; doFinal strips the PKCS5 padding.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                          new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String using the platform default charset.
                decryptedCache[index] = new java.lang.String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }

            return decryptedCache[index];
        } catch (java.lang.Throwable thrown) {
            // Checked exceptions from the crypto API, such as a bad key or bad padding, escape
            // unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs once from the static initializer; it builds a cipher from keySeed and stores the
     * ciphertexts that _65518059 later decodes.
     */
    private static void initStrings() {
        try {
            keySeed = 5998547226794421438L;
            long key = keySeed;
            key ^= 0xd4c73a9ba297817L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                      new IvParameterSpec(new byte[8]));
            // With count set to 1, only step 0 runs, and it fills both slots of encryptedStrings.
            int count = 1;

            for (int step = 0; step < count; step += 1) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = "gKNZfMjCnHfpXIq5YeYAI04QdkYcnFb2";
                        encryptedStrings[1] = "gKNZfMjCnHfpXIq5YeYAI04QdkYcnFb2";
                        break;
                    case 1:
                        encryptedStrings[0]
                            = "gKNZfMjCnHfpXIq5YeYAI9cY8mDJwVtwybAi/Id8ECA=";
                        encryptedStrings[1]
                            = "gKNZfMjCnHfpXIq5YeYAIxlGJh80k2PAsX/gqBCdNIE=";
                        break;
                    case 2:
                        encryptedStrings[0] = "fsRgxKk9L4E1ye3Svpg9Zg==";
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = "17b8iav9B6xWbwtXtAFehAuXrynAoXh2";
                }
            }
        } catch (java.lang.Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uses an erased generic cast, so any Throwable, checked or not, propagates unchanged. The
     * declared RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site in cell 0 on first use and invokes it.
    private static java.lang.String lookupSite(int index, long key) {
        // Cell 0 caches the call site for this accessor; null means it has not been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same time, keep stores only the first Linkage, and
                // both threads continue with that one.
                linked = Linkage.keep(
                    0,
                    Linkage.site(bootstrapHandle(),
                                 MethodHandles.lookup(),
                                 "928206453",
                                 stringIntLongType()),
                    null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same
                // LinkageError without retrying.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) -> String type; Linkage.site has already
            // checked the target against that type.
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches a handle to createCallSite in cell 1, shared by both call-site accessors. A
     * reflective lookup failure is converted into the matching LinkageError and cached in its
     * place.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(
                            LocalVariableTypeAttribute.class,
                            "createCallSite",
                            bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Builds (Lookup, String, MethodType) -> Object, the signature findStatic needs to locate
        // createCallSite.
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        // Builds (int, long) -> String, the type every linked call site must carry.
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    // Links the call site in cell 2 on first use and invokes it.
    private static java.lang.String lookupSiteTwo(int index, long key) {
        // Works like lookupSite but uses cell 2, so this accessor gets its own call site and site
        // name.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2,
                    Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "945681569",
                        stringIntLongType()),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable pair of a linked value or the LinkageError raised while linking it. There are
     * three cells: 0 and 2 hold call sites, and 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null stores only the first Linkage; reading the cell again
            // returns that winner even when this caller's instance was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a cached failure on each access instead of returning the null value stored
         * beside it.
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
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         * The new error's cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(
                    thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((Error) error).initCause(
                    thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Uses the same erased-cast rethrow as the outer class, so the Throwable declared by
         * invokeExact can escape without being wrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(
            java.lang.Throwable thrown
        ) throws T {
            throw (T) thrown;
        }
    }
}
