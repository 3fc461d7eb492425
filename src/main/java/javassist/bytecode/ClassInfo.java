/*
 * A constant pool entry of class kind that stores only the index of a Utf8 entry holding the class
 * name. That index is both its hash and its equality key, so the rename methods take the entry out
 * of a caller's cache and put it back around any change to the index. copy resolves the name in
 * one pool, optionally maps it, and adds it to another pool. print gets its label text at run
 * time: decryptSite links a MutableCallSite once, through a bootstrap method, to a routine that
 * derives a DES key from a long argument, decrypts a Base64 entry that the static initializer put
 * in place, and caches the result.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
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

class ClassInfo extends ConstInfo {
    static final int tag = 7;
    /**
     * Index of the Utf8 constant holding the internal form of the class name.
     */
    int name;

    /**
     * Constructs a <code>CONSTANT_Class</code> constant pool entry.
     *
     * @param className     an index to Utf8 constant entry containing
     *                      the qualified name of the class.
     *                      Note that this specifies a name in the internal
     *                      form. For example, <code>java.lang.Object</code>
     *                      is represented by <code>java/lang/Object</code>.
     * @param index         the index of this constant pool item.
     */
    public ClassInfo(int className, int index) {
        super(index);
        name = className;
    }

    public ClassInfo(DataInputStream in, int index) throws IOException {
        super(index);
        // Reads an unsigned 16-bit index, in the range 0 to 65535.
        name = in.readUnsignedShort();
    }

    public int hashCode() {
        // Two entries that point at the same Utf8 index hash and compare alike, whatever pool they
        // sit in.
        return name;
    }

    public boolean equals(Object obj) {
        // The whole && decides the ternary. A match yields 1 & 1, which is true, and anything else
        // yields 1 & 0, which is false.
        return obj instanceof ClassInfo &&
               ((ClassInfo)obj).name == name ? (1 & EQUAL_FLAG) != 0 : (1 & UNEQUAL_FLAG) != 0;
    }

    public int getTag() {
        return TAG_CLASS;
    }

    public String getClassName(ConstPool cp) {
        return cp.getUtf8Info(name);
    }

    // use with care in multiple threads
    public void renameClass(ConstPool cp, String oldName, String newName,
                            Map<ConstInfo, ConstInfo> cache)
    {
        // An empty name makes the charAt(0) check below throw StringIndexOutOfBoundsException.
        String nameStr = cp.getUtf8Info(name);
        String newNameStr = null;
        if (nameStr.equals(oldName))
            newNameStr = newName;
        else if (nameStr.charAt(FIRST_CHAR_INDEX) == ARRAY_PREFIX) {
            String s = Descriptor.rename(nameStr, oldName, newName);
            if (nameStr != s)
                newNameStr = s;
        }

        if (newNameStr != null)
            if (cache == null)
                name = cp.addUtf8Info(newNameStr);
            else {
                // The hash depends on name, so the entry must leave the cache before name changes
                // and return after. Otherwise it would stay filed under the old hash.
                cache.remove(this);
                name = cp.addUtf8Info(newNameStr);
                cache.put(this, this);
            }
    }

    // use with care in multiple threads
    public void renameClass(ConstPool cp, Map<String,String> map,
                            Map<ConstInfo,ConstInfo> cache)
    {
        String oldName = cp.getUtf8Info(name);
        String newName = null;
        // Array names are remapped through the descriptor form. Any other name is looked up whole,
        // and a mapping onto itself is ignored, so the cache is left untouched.
        if (oldName.charAt(FIRST_CHAR_INDEX_MAP) == ARRAY_PREFIX_MAP) {
            String s = Descriptor.rename(oldName, map);
            if (oldName != s)
                newName = s;
        }
        else {
            String s = map.get(oldName);
            if (s != null && !s.equals(oldName))
                newName = s;
        }

        if (newName != null)
            if (cache == null)
                name = cp.addUtf8Info(newName);
            else {
                cache.remove(this);
                name = cp.addUtf8Info(newName);
                cache.put(this, this);
            }
    }

    public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
        // The name is looked up whole, and a null map keeps it unchanged. The return value is the
        // index of the entry in dest, not in src.
        String classname = src.getUtf8Info(name);
        if (map != null) {
            String newname = map.get(classname);
            if (newname != null)
                classname = newname;
        }

        return dest.addClassInfo(classname);
    }

    public void write(DataOutputStream out) throws IOException {
        // Emits three bytes: the one-byte tag followed by the two-byte name index.
        out.writeByte(TAG_BYTE);
        out.writeShort(name);
    }

    public void print(PrintWriter out) {
        // 0 & -1 gives index 0, the only entry in the string tables.
        out.print(decryptSite(PRINT_OFFSET & PRINT_MASK, PRINT_KEY));
        out.println(name);
    }

    // bootstrap method linking the string call site to the decryption method
    private static Object _1318677211(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        // The call site targets the (int,long)String decrypt routine, adapted to the requested
        // type. Any failure becomes a RuntimeException naming the class, the site name and the
        // type.
        try { return new MutableCallSite(lookup.findStatic(ClassInfo.class, "_866473343",
            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ClassInfo.class.getClassLoader()))
            .asType(type)); }
        catch(Exception ex) { throw new RuntimeException("javassist/bytecode/ClassInfo:"+name+":"+type.toString(),ex); }
    }

    // decrypts and caches the encoded string at the given index
    private static String _866473343(int index, long key)
    {
        try {
            // The DES key comes from the key argument mixed with two fixed values, so each
            // caller-supplied key gives a different DES key.
            long seed = key ^ 9L ^ 0xce4a915a6c6eb29fL;
            // Each index is decoded once and then served from the cache. There is no locking, so
            // threads racing on the first call may each decode and store the same string.
            if (DECODED_STRINGS[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                }
                catch(Exception e) {
                    throw new RuntimeException("javassist/bytecode/ClassInfo");
                }

                // The seed is split big-endian: for example, 0x0102030405060708 gives the bytes 01
                // through 08.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i)
                    keyBytes[i] = (byte)(seed << (i * 8) >>> 56);

                // Uses CBC with an all-zero 8-byte IV, and padding is stripped by the PKCS5
                // scheme.
                cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
                // The decrypted bytes become a String in the platform default charset.
                DECODED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[index])));
            }
            return DECODED_STRINGS[index];
        }
        catch(Throwable thrown) {
            // Propagates the original Throwable unchanged, whether checked or not.
            throw rethrow(thrown);
        }
    }

    private static void initTables()
    {
        try {
            KEY_SEED = -1856989522387072775L;
            long seed = KEY_SEED ^ 0xce4a915a6c6eb29fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte)(seed << (i * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

            // With count set to 1, only n = 0 runs, so slot 0 holds the text that print later
            // decodes.
            int count = 1;
            for (int n = 0; n < count; ++n) {
                switch (n) {
                case 0:
                    ENCODED_STRINGS[0] = "tSuN2dWpNWI=";
                    break;
                case 1:
                    ENCODED_STRINGS[0] = "+Vju08F+hhFnuxLdPgc5JQ==";
                    break;
                case 2:
                    ENCODED_STRINGS[0] = "2VHGyPmPXUfbG8qlRlK1GQ==";
                    break;
                case 4:
                    ENCODED_STRINGS[0] = "K7HlCecA7Q93c2mXPmFi/Q==";
                    break;
                default:
                    break;
                }
            }
        }
        catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable escapes without being declared. The
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T)thrown;
    }

    // resolves the string call site once, then invokes its target
    private static String decryptSite(int index, long key)
    {
        // Cell 0 holds the linked call site or its linking error. The first caller links it, and
        // the compareAndSet in keep makes racing callers share whichever result was stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1201185568", siteType()), null);
            }
            catch(LinkageError error) {
                // A linking failure is stored, so every later call rethrows the same error instead
                // of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the int and long arguments
            // and the cast to String supply.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 caches the bootstrap handle, or its error, in the same way as the call site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ClassInfo.class, "_1318677211", bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageError so they fit the cache.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Matches the (Lookup, String, MethodType)Object signature of the bootstrap method.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType()
    {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // holds a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Stores only into an empty slot and returns whatever is there, which may be another
            // thread's value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown on every call.
            if (error != null)
                throw error;

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals arguments[2], the
                // requested type. Errors pass through, and any other Throwable is wrapped in
                // BootstrapMethodError.
                if (!(made instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                // The handle must take at least two parameters with a Lookup first. Its result is
                // passed through identity on the class in arguments[2].
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise, IllegalAccess, NoSuchMethod and
            // NoSuchField map to their Error counterparts, and anything else maps to
            // IncompatibleClassChangeError, with the cause set to the original cause or the
            // exception itself.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());

            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static int EQUAL_FLAG = 1;
    private static int UNEQUAL_FLAG = 0;
    private static int TAG_CLASS = 7;
    private static int FIRST_CHAR_INDEX = 0;
    /**
     * A leading '[' marks an array descriptor rather than a plain class name.
     */
    private static int ARRAY_PREFIX = '[';
    private static int FIRST_CHAR_INDEX_MAP = 0;
    private static int ARRAY_PREFIX_MAP = '[';
    private static int TAG_BYTE = 7;
    private static int PRINT_OFFSET = 0;
    private static int PRINT_MASK = -1;
    /**
     * Passed unchanged as the key to decryptSite from print.
     */
    private static long PRINT_KEY = Long.reverse(1085647320800124007L);
    private static int DECODED_STRINGS_SIZE = 1;
    private static int ENCODED_STRINGS_SIZE = 1;
    private static String[] DECODED_STRINGS;
    private static String[] ENCODED_STRINGS;
    private static long KEY_SEED;
    static {
        // The arrays must exist before initTables writes ENCODED_STRINGS[0], or that store would
        // fail.
        DECODED_STRINGS = new String[DECODED_STRINGS_SIZE];
        ENCODED_STRINGS = new String[ENCODED_STRINGS_SIZE];
        initTables();
    }
}
