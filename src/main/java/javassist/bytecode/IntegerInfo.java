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

class IntegerInfo extends ConstInfo {

    static final int tag = 3;

    int value;

    public IntegerInfo(int i, int index) {
        super(index);
        value = i;
    }

    public IntegerInfo(DataInputStream in, int index) throws IOException {
        super(index);
        value = in.readInt();
    }

    @Override
    public int hashCode() { return value; }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IntegerInfo) {
            return ((IntegerInfo)obj).value == value ? (equalTrueMask & 1) != 0 : (equalFalseMask & 1) != 0;
        }
        return (equalFalseMask & 1) != 0;
    }

    @Override
    public int getTag() { return tagCode; }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> map) {
        return dest.addIntegerInfo(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tagByte);
        out.writeInt(value);
    }

    @Override
    public void print(PrintWriter out) {
        out.print(invokeSite(printIndexA & printIndexB, printSeed));
        out.println(value);
    }

    // encrypted string tables
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long keySeed;

    // static fields
    private static int equalTrueMask = 256 >>> 200 | 256 << -200;
    private static int equalFalseMask = Integer.reverse(0);
    private static int tagCode = Integer.reverse(-1073741824);
    private static int tagByte = (6 >>> 161 | 6 << ~161 + 1) & ~0;
    private static int printIndexA = 0 >>> 246 | 0 << -246;
    private static int printIndexB = (-1 >>> 140 | -1 << ~140 + 1) & ~0;
    private static long printSeed = Long.reverse(5667783103541034524L);
    private static int decodedCount = Integer.reverse(-2147483648);
    private static int encodedCount = Integer.reverse(-2147483648);

    static {
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncoded();
    }

    // bootstrap that links a call site to the string decryption method
    private static Object _1333432447(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            final MethodHandle selectTarget = lookup.findStatic(IntegerInfo.class, "_1605295981", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", IntegerInfo.class.getClassLoader()));
            final MutableCallSite callSite = new MutableCallSite(selectTarget.asType(methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/IntegerInfo:" + name + ":" + methodType.toString(), e);
        }
    }

    // decrypts the string in the given cell once and caches it
    private static String _1605295981(int cellId, long callerKey) {
        try {
            final long masterKey = callerKey ^ 0x54L ^ 0xf74291ea3550a00aL;
            if (decodedStrings[cellId] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/IntegerInfo");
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
            keySeed = 4070235263299753254L;
            final long masterKey = keySeed ^ 0xf74291ea3550a00aL;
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
                        encodedStrings[0] = "+llVS3igOerPl5fjq3tb2g==";
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = "+llVS3igOeqooa468euOqQ==";
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = "Yg+YLUM4NrmfoqmsiRDN+g==";
                        break;
                    }
                    case 3: {
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = "hdVWvDMYQ5Rs2lKm2xpeNA==";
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
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1016528096", invokeType()), null);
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
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(IntegerInfo.class, "_1333432447", bootstrapType()), null);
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
