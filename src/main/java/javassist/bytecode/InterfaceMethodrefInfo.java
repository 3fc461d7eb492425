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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class InterfaceMethodrefInfo extends MemberrefInfo {

    static final int tag = 11;

    public InterfaceMethodrefInfo(int cindex, int ntindex, int thisIndex) {
        super(cindex, ntindex, thisIndex);
    }

    public InterfaceMethodrefInfo(DataInputStream in, int thisIndex) throws IOException {
        super(in, thisIndex);
    }

    @Override
    public int getTag() { return tagCode; }

    @Override
    public String getTagName() { return invokeSite(nameIndex, nameSeed); }

    @Override
    protected int copy2(ConstPool dest, int cindex, int ntindex) {
        return dest.addInterfaceMethodrefInfo(cindex, ntindex);
    }

    // encrypted string tables
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long keySeed;

    // static fields
    private static int tagCode = Integer.reverse(-805306368);
    private static int nameIndex = Integer.reverse(0);
    private static long nameSeed = Long.reverse(296219416671546284L);
    private static int decodedCount = 2 >>> 33 | 2 << ~33 + 1;
    private static int encodedCount = (16384 >>> 174 | 16384 << ~174 + 1) & ~0;

    static {
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncoded();
    }

    // bootstrap that links a call site to the string decryption method
    private static Object _534284003(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            final MethodHandle selectTarget = lookup.findStatic(InterfaceMethodrefInfo.class, "_884201943", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", InterfaceMethodrefInfo.class.getClassLoader()));
            final MutableCallSite callSite = new MutableCallSite(selectTarget.asType(methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/InterfaceMethodrefInfo:" + name + ":" + methodType.toString(), e);
        }
    }

    // decrypts the string in the given cell once and caches it
    private static String _884201943(int cellId, long callerKey) {
        try {
            final long masterKey = callerKey ^ 0x11L ^ 0xac48760214af9dc0L;
            if (decodedStrings[cellId] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/InterfaceMethodrefInfo");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (masterKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((masterKey << (i * 8)) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                decodedStrings[cellId] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[cellId])));
            }
            return decodedStrings[cellId];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    private static void initEncoded() {
        try {
            keySeed = 3879818431851542577L;
            final long masterKey = keySeed ^ 0xac48760214af9dc0L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (masterKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((masterKey << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int __index = 0;

            int encodedCt = 1;
            while (__index < encodedCt) {
                switch (__index) {
                    case 0: {
                        encodedStrings[0] = "FG/95MK7wK+apQ1gtDUz8w==";
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = "FG/95MK7wK90GIppYdv+MA==";
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = "opLWlKIpeQMybKoyMuAjRCSsuOw860CE";
                        break;
                    }
                    case 3: {
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = "48IWOwO8BJSvTis0j89MDA==";
                        break;
                    }
                }
                __index += 1;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeSite(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1901846291", invokeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) p0, (long) p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InterfaceMethodrefInfo.class, "_534284003", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType invokeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells;

        static {
            cells = new AtomicReferenceArray<>(2);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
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

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bsm.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
