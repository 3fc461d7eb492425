/*
 * Rewrites bytecode that creates instances of classname so that the constructor call becomes a
 * static call to trapMethod of trapClass. transform looks at one instruction per call. When the
 * opcode at pos is NEW_OPCODE naming classname and followed by DUP_OPCODE, it overwrites those
 * bytes with the NOP_* values and raises nested. A later constructor call on classname, seen while
 * nested is positive, becomes an invokestatic and lowers nested. initialize resets nested for each
 * code attribute. Exception text and attribute names are stored encrypted and fetched through
 * lazily linked call sites cached in Linkage.
 */
package javassist.convert;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.StackMap;
import javassist.bytecode.StackMapTable;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class TransformNew extends Transformer {
    /**
     * Allocations of classname already overwritten whose constructor call has not yet been
     * rewritten; initialize resets it to initialNested.
     */
    private int nested;
    private String classname;
    private String trapClass;
    private String trapMethod;
    /**
     * Decrypted strings, indexed like encryptedStrings; a null slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keySeed;
    private static int initialNested = 0 >>> 45 | 0 << -45;
    private static int NEW_OPCODE = 6127616 >>> 79 | 6127616 << (~79 + 1);
    private static int NEW_INDEX_OFFSET = 134217728 >>> 219 | 134217728 << -219;
    private static int DUP_OFFSET = (1536 >>> 105 | 1536 << -105) & -1;
    private static int DUP_OPCODE = (746586112 >>> 247 | 746586112 << -247) & -1;
    private static int NULL_INDEX = Integer.reverse(0);
    private static long seed = Long.reverse(-7319156645912881817L);
    private static int NOP_OPCODE = (0 >>> 232 | 0 << -232) & -1;
    private static int NOP_OPCODE_1 = Integer.reverse(0);
    private static int NOP_OFFSET_1 = Integer.reverse(Integer.MIN_VALUE);
    private static int NOP_OPCODE_2 = 0 >>> 20 | 0 << -20;
    private static int NOP_OFFSET_2 = (536870912 >>> 92 | 536870912 << (~92 + 1)) & -1;
    private static int NOP_OPCODE_3 = 0 >>> 37 | 0 << -37;
    private static int NOP_OFFSET_3 = Integer.reverse(-1073741824);
    private static int NESTED_INCREMENT = (1048576 >>> 52 | 1048576 << -52) & -1;
    private static int STACK_MAP_KEY = Integer.reverse(Integer.MIN_VALUE);
    private static int STACK_MAP_SEED = -1 >>> 79 | -1 << -79;
    private static long stackMapTableSeed = Long.reverse(-7319156645912881817L);
    private static int STACK_MAP_INDEX = 2 >>> 192 | 2 << (~192 + 1);
    private static long stackMapSeed = Long.reverse(-7319156645912881817L);
    private static int INVOKESPECIAL_OPCODE = Integer.reverse(-318767104);
    private static int INDEX_OFFSET = 32768 >>> 111 | 32768 << (~111 + 1);
    private static int INVOKESTATIC_OPCODE = -1207959552 >>> 88 | -1207959552 << (~88 + 1);
    private static int METHODREF_OFFSET = Integer.reverse(Integer.MIN_VALUE);
    private static int NESTED_DECREMENT = Integer.reverse(Integer.MIN_VALUE);
    private static int DECRYPTED_SIZE = 6144 >>> 139 | 6144 << -139;
    private static int ENCRYPTED_SIZE = Integer.reverse(-1073741824);

    static {
        // Both arrays must exist before initStrings writes into encryptedStrings.
        String[] strArr = new String[DECRYPTED_SIZE];
        decryptedStrings = strArr;
        encryptedStrings = new String[ENCRYPTED_SIZE];
        initStrings();
    }

    public TransformNew(Transformer next, String classname, String trapClass, String trapMethod) {
        super(next);
        this.classname = classname;
        this.trapClass = trapClass;
        this.trapMethod = trapMethod;
    }

    @Override
    public void initialize(ConstPool cp, CodeAttribute attr) {
        this.nested = initialNested;
    }

    @Override
    public int transform(CtClass clazz, int pos, CodeIterator iterator, ConstPool cp) throws CannotCompileException {
        int c = iterator.byteAt(pos);
        if (c == NEW_OPCODE) {
            int index = iterator.u16bitAt(pos + NEW_INDEX_OFFSET);
            if (cp.getClassInfo(index).equals(this.classname)) {
                // A DUP_OPCODE must sit at DUP_OFFSET; otherwise the transformation stops with a
                // CannotCompileException carrying a decrypted message.
                int cpos = pos + DUP_OFFSET;
                if (iterator.byteAt(cpos) != DUP_OPCODE) {
                    throw new CannotCompileException(invokeDecrypt(NULL_INDEX, seed));
                }
                // Bytes are overwritten in place, so code length and later offsets stay the same
                // and returning pos is enough.
                iterator.writeByte(NOP_OPCODE, pos);
                iterator.writeByte(NOP_OPCODE_1, pos + NOP_OFFSET_1);
                iterator.writeByte(NOP_OPCODE_2, pos + NOP_OFFSET_2);
                iterator.writeByte(NOP_OPCODE_3, pos + NOP_OFFSET_3);
                // Each overwritten allocation lets one later constructor call on classname be
                // rewritten.
                this.nested += NESTED_INCREMENT;
                // Whichever stack map attributes are present drop their record of the allocation
                // at pos. The attribute names come from the decrypted strings.
                StackMapTable smt = (StackMapTable) iterator.get().getAttribute(invokeDecrypt1(STACK_MAP_KEY & STACK_MAP_SEED, stackMapTableSeed));
                if (smt != null) {
                    smt.removeNew(pos);
                }
                StackMap sm = (StackMap) iterator.get().getAttribute(invokeDecrypt2(STACK_MAP_INDEX, stackMapSeed));
                if (sm != null) {
                    sm.removeNew(pos);
                }
            }
        } else if (c == INVOKESPECIAL_OPCODE) {
            // cp.isConstructor gives the descriptor index when the operand is a constructor of
            // classname, otherwise 0. Calls seen while nested is 0 keep their invokespecial.
            int index2 = iterator.u16bitAt(pos + INDEX_OFFSET);
            int typedesc = cp.isConstructor(this.classname, index2);
            if (typedesc != 0 && this.nested > 0) {
                int methodref = computeMethodref(typedesc, cp);
                // Opcode and operand are replaced in place by a call to the trap methodref built
                // below.
                iterator.writeByte(INVOKESTATIC_OPCODE, pos);
                iterator.write16bit(methodref, pos + METHODREF_OFFSET);
                this.nested -= NESTED_DECREMENT;
            }
        }
        return pos;
    }

    private int computeMethodref(int typedesc, ConstPool cp) {
        // The trap descriptor keeps the constructor's parameters but returns classname. For
        // descriptor (I)V and classname p.Q, Descriptor.changeReturnType gives (I)Lp/Q;.
        int classIndex = cp.addClassInfo(this.trapClass);
        int mnameIndex = cp.addUtf8Info(this.trapMethod);
        int mi = cp.addUtf8Info(Descriptor.changeReturnType(this.classname, cp.getUtf8Info(typedesc)));
        return cp.addMethodrefInfo(classIndex, cp.addNameAndTypeInfo(mnameIndex, mi));
    }

    // Bootstrap for the string lookup call sites; looked up by name in bootstrapHandle().
    private static Object _1268381290(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Bootstrap whose MutableCallSite targets _1210374221, adapted to the requested type. The
        // site name appears only in the error message, which also carries the type.
        try {
            return new MutableCallSite(lookup.findStatic(TransformNew.class, "_1210374221", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", TransformNew.class.getClassLoader())).asType(type));
        } catch (Exception exc) {
            throw new RuntimeException("javassist/convert/TransformNew:" + name + ":" + type.toString(), exc);
        }
    }

    // Decrypts and caches the string at the given index.
    private static String _1210374221(int i, long encodedKey) {
        try {
            // The DES key is split into eight bytes, most significant first. raw[0] is bits 63 to
            // 56, and raw[i3] is (key << 8*i3) >>> 56, so raw[1] holds bits 55 to 48.
            long key = encodedKey ^ 0x2cL ^ 0x95e6c87401f1f160L;
            if (decryptedStrings[i] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // Failure to obtain the cipher or key factory becomes a RuntimeException that
                    // names only the class.
                    throw new RuntimeException("javassist/convert/TransformNew");
                }
                byte[] raw = new byte[8];
                raw[0] = (byte) ((int) (key >>> 56));
                int i3 = 1;
                while (i3 < 8) {
                    raw[i3] = (byte) ((int) ((key << (i3 << 3)) >>> 56));
                    i3++;
                }
                // Mode 2 is Cipher.DECRYPT_MODE. The ciphertext is Base64-decoded, then decrypted
                // and stored, so later calls for the same index return the cached string.
                cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
                decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedStrings[i];
        } catch (Throwable th) {
            // Any other failure, checked or not, is rethrown unchanged.
            throw rethrow(th);
        }
    }

    private static void initStrings() {
        // Stores the Base64 ciphertexts that _1210374221 later reads. A failure is rethrown here
        // and so makes the class fail to initialize.
        try {
            keySeed = -1825586204540357003L;
            long key = keySeed ^ 0x95e6c87401f1f160L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] raw = new byte[8];
            raw[0] = (byte) ((int) (key >>> 56));
            int i2 = 1;
            while (i2 < 8) {
                raw[i2] = (byte) ((int) ((key << (i2 << 3)) >>> 56));
                i2++;
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "EQlCvFekzalyCynudiQgyvKNeOPzUiM6ITz1SQRaMNnserkgfpr78A==";
                        encryptedStrings[1] = "NbW0PZtTJxPJcRjtBRwc3Q==";
                        encryptedStrings[2] = "NbW0PZtTJxNErXu8fQJLcA==";
                        break;
                    case 1:
                        encryptedStrings[0] = "EQlCvFekzalyCynudiQgyvKNeOPzUiM6ITz1SQRaMNnhooHSmWtQBw==";
                        encryptedStrings[1] = "NbW0PZtTJxOqfQ1lvyECvObwUw2ifo9a";
                        encryptedStrings[2] = "NbW0PZtTJxOUK3NLr6juQQ==";
                        break;
                    case 2:
                        encryptedStrings[0] = "Ldint0qlCSBE2UsOWK7Lhw==";
                        break;
                    case 4:
                        encryptedStrings[0] = "EwY+iPmJjjEpATeTJxdgCmKXAfeJ15LS";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Throws ex unchanged but declares RuntimeException as its result. Callers can write throw
     * rethrow(th), and checked exceptions pass without wrapping or being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String invokeDecrypt(int n1, long n2) {
        CallSite cb;
        // Cell 0 is linked on first use through the bootstrap handle. The call site, or the
        // LinkageError raised while linking, is cached, so a failed link rethrows that same error
        // on every later call.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                cb = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1063523820", decryptType());
                link = Linkage.keep(0, cb, null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // Linkage.site checked against decryptType. Throwables from the target pass out
            // unwrapped.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to _1268381290, shared by all three call sites. A reflective
        // failure is turned by Linkage.failure into the matching LinkageError and cached.
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(TransformNew.class, "_1268381290", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                link = Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String invokeDecrypt1(int n1, long n2) {
        CallSite cb;
        // Same lazy linking as invokeDecrypt, using cell 2 and its own site name.
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                cb = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "374326666", decryptType());
                link = Linkage.keep(2, cb, null);
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String invokeDecrypt2(int n1, long n2) {
        CallSite cb;
        // Same lazy linking again, using cell 3.
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                cb = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1493314208", decryptType());
                link = Linkage.keep(3, cb, null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Result of one linking attempt, holding either the linked value or the error it raised. Cells
     * 0, 2 and 3 hold call sites, and cell 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        static Linkage keep(int n, Object value2, LinkageError error2) {
            // compareAndSet keeps whichever result was stored first. Returning cells.get(n) makes
            // racing threads use that stored result rather than their own.
            cells.compareAndSet(n, null, new Linkage(value2, error2));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and type. Only a CallSite whose target type equals args[2]
                // is accepted. A mismatch or a non-CallSite throws an exception that, like any
                // non-Error throwable, is wrapped in BootstrapMethodError, while Errors pass
                // through.
                Object cs = bootstrap.invokeWithArguments(args);
                if (cs instanceof CallSite) {
                    CallSite site = (CallSite) cs;
                    if (site.getTarget().type().equals(args[2])) {
                        return cs;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Needs a bootstrap taking a Lookup first and at least two parameters. Its result
                // is passed through MethodHandles.identity of the class in args[2], which checks
                // the value against that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            // A LinkageError already present as the cause is returned as is. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError, each with the original message.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            } else {
                error = incompatibleClassChangeError;
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used for failures of the linked targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
