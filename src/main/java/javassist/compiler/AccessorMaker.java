/*
 * Generates synthetic members in the class file of `clazz` and returns their descriptors, names or
 * `MethodInfo`s: a constructor that forwards to another constructor and takes one extra trailing
 * parameter, and static methods that call a method or read or write a field. Each request is
 * cached in `accessors` under a string key, so asking twice for the same target returns the member
 * made the first time instead of adding a duplicate. New method names come from
 * `findAccessorName`, which advances the per-instance `uniqueNumber` until the class file has no
 * method of that name. The string constants used for keys, descriptors and names come from the
 * `stringSite` methods. Each links lazily through a bootstrap to a decrypting method, which reads
 * a table that the static initializer fills in.
 */
package javassist.compiler;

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

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.ExceptionsAttribute;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.SyntheticAttribute;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/* Adds synthetic accessor methods and constructors to a class.
 */
public class AccessorMaker {
    /**
     * Target class; every generated member is added to its class file and resolved against its
     * class pool.
     */
    private CtClass clazz;
    /**
     * Suffix for the next candidate accessor name; starts at 1 and only grows, once per name
     * tried.
     */
    private int uniqueNumber;

    // values are either strings or MethodInfo objects.
    private Map<String, Object> accessors;

    /**
     * Each instance has its own counter starting at 1, so two makers on the same class rely on
     * findAccessorName's class-file check to avoid reusing a name.
     */
    public AccessorMaker(CtClass c) {
        clazz = c;
        uniqueNumber = initialUniqueNumber;
        accessors = new HashMap<String, Object>();
    }

    /**
     * Returns the descriptor of a synthetic constructor that calls
     * the constructor with the given descriptor.  The synthetic
     * constructor takes one extra parameter at the end.
     */
    public String getConstructor(CtClass c, String desc, MethodInfo orig)
        throws CompileError {
        // The cache key is a fixed prefix plus the original constructor descriptor, so overloads
        // with different descriptors get separate forwarders.
        String key = stringSite0(stringIndex0, stringKey0) + desc;
        // Only this method stores values under constructor keys, and they are always descriptor
        // strings.
        String consDesc = (String)accessors.get(key);
        if (consDesc != null)
            return consDesc;

        // The new descriptor is the original one with one parameter appended; its type comes from
        // decoded string slot 1 (index 1 & -1 is 1).
        consDesc = Descriptor.appendParameter(stringSite1(stringIndex1A & stringIndex1B, stringKey1), desc);
        // desc is  ... ) V.

        ClassFile cf = clazz.getClassFile();
        // Nothing is cached until generation succeeds, so a failure leaves `accessors` unchanged
        // and a later call tries again.
        try {
            ConstPool cp = cf.getConstPool();
            ClassPool pool = clazz.getClassPool();
            // The method name comes from decoded string slot 2 and the descriptor from consDesc,
            // so the JVM sees it as an overload of the original.
            MethodInfo minfo = new MethodInfo(cp, stringSite2(stringIndex2A & stringIndex2B, stringKey2), consDesc);
            // Flags 0 set no access bits, leaving the constructor with package access.
            minfo.setAccessFlags(constructorAccessFlags);
            minfo.addAttribute(new SyntheticAttribute(cp));

            // Copying the throws clause keeps the forwarder's declared exceptions the same as
            // those of the constructor it calls.
            ExceptionsAttribute ea = orig.getExceptionsAttribute();
            if (ea != null)
                minfo.addAttribute(ea.copy(cp, null));

            // Parameter types come from the original desc, not consDesc, so the appended parameter
            // is never loaded or passed on.
            CtClass[] params = Descriptor.getParameterTypes(desc, pool);
            Bytecode code = new Bytecode(cp);
            // Register 0 (Integer.reverse(0) is 0) holds the object under construction, which
            // invokespecial needs as its receiver.
            code.addAload(aloadRegister);
            // Parameters start in register 1; addLoad returns the slot width, 2 for long and
            // double and 1 otherwise, so regno tracks the next free slot.
            int regno = firstParamRegister;
            for (int i = paramStartIndex; i < params.length; i++)
                regno += code.addLoad(regno, params[i]);

            // For desc (IJ)V: regno goes 1, 2 after the int, 4 after the long; maxLocals is 4 + 1
            // = 5, the extra slot covering the appended parameter.
            code.setMaxLocals(regno + maxLocalsOffset);
            // The call target is the named constructor of clazz with the original descriptor, so
            // the extra argument is dropped here.
            code.addInvokespecial(clazz, stringSite3(stringIndex3, stringKey3), desc);
            // A null type gives a plain void return, matching the V return of a constructor
            // descriptor.
            code.addReturn(null);
            minfo.setCodeAttribute(code.toCodeAttribute());
            cf.addMethod(minfo);
        }
        catch (CannotCompileException e) {
            // Both Javassist failures are wrapped so callers only handle CompileError.
            throw new CompileError(e);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }

        accessors.put(key, consDesc);
        return consDesc;
    }

    /**
     * Returns the name of a static accessor method that calls the given method.
     */
    public String getMethodAccessor(String name, String desc,
                                    String accDesc, MethodInfo orig)
        throws CompileError {
        // The key joins the method name and descriptor with a decoded separator, so overloads with
        // the same name get separate accessors.
        String key = name + stringSite4(stringIndex4, stringKey4A ^ stringKey4B) + desc;
        String accName = (String)accessors.get(key);
        if (accName != null)
            return accName;

        ClassFile cf = clazz.getClassFile();
        // The name is reserved before the try, so uniqueNumber advances even if generation then
        // fails.
        accName = findAccessorName(cf);

        try {
            ConstPool cp = cf.getConstPool();
            ClassPool pool = clazz.getClassPool();
            MethodInfo minfo = new MethodInfo(cp, accName, accDesc);
            // Flag 8 is ACC_STATIC; the accessor has no receiver of its own.
            minfo.setAccessFlags(methodAccessFlags);
            minfo.addAttribute(new SyntheticAttribute(cp));

            ExceptionsAttribute ea = orig.getExceptionsAttribute();
            if (ea != null)
                minfo.addAttribute(ea.copy(cp, null));

            // Loading starts at register 0 because a static method has no this; every accessor
            // parameter, including any receiver, is pushed in order.
            CtClass[] params = Descriptor.getParameterTypes(accDesc, pool);
            int regno = methodRegNo;
            Bytecode code = new Bytecode(cp);
            for (int i = methodParamStart; i < params.length; i++)
                regno += code.addLoad(regno, params[i]);

            // regno now equals the total slot width of the parameters, which is exactly the locals
            // the body uses.
            code.setMaxLocals(regno);
            // This compares references: only when accDesc is the very same String object as desc
            // is invokestatic emitted; otherwise invokevirtual is used.
            if (desc == accDesc)
                code.addInvokestatic(clazz, name, desc);
            else
                code.addInvokevirtual(clazz, name, desc);

            // The return instruction is chosen from the return type of desc, so the target's
            // result is passed straight back.
            code.addReturn(Descriptor.getReturnType(desc, pool));
            minfo.setCodeAttribute(code.toCodeAttribute());
            cf.addMethod(minfo);
        }
        catch (CannotCompileException e) {
            throw new CompileError(e);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }

        accessors.put(key, accName);
        return accName;
    }

    static final String lastParamType = "javassist.runtime.Inner";

    /**
     * Returns the method_info structure of an accessor method
     * that reads the given field.
     */
    public MethodInfo getFieldGetter(FieldInfo finfo, boolean is_static)
        throws CompileError {
        String fieldName = finfo.getName();
        // Key is the field name plus a decoded suffix from slot 5 (5 & -1 is 5).
        String key = fieldName + stringSite5(stringIndex5A & stringIndex5B, stringKey5);
        Object res = accessors.get(key);
        if (res != null)
            return (MethodInfo)res;

        ClassFile cf = clazz.getClassFile();
        // As in getMethodAccessor, the name is taken before the try and the counter advances even
        // on failure.
        String accName = findAccessorName(cf);
        try {
            ConstPool cp = cf.getConstPool();
            ClassPool pool = clazz.getClassPool();

            String fieldType = finfo.getDescriptor();
            String accDesc;
            // A static getter takes no arguments; an instance getter takes one object of clazz,
            // whose descriptor sits between two decoded pieces, and both return fieldType.
            if (is_static)
                accDesc = stringSite6(stringIndex6, stringKey6A ^ stringKey6B) + fieldType;
            else
                accDesc = stringSite7(stringIndex7, stringKey7A ^ stringKey7B)
                           + Descriptor.of(clazz) + stringSite8(stringIndex8, stringKey8A ^ stringKey8B)
                           + fieldType;

            MethodInfo minfo = new MethodInfo(cp, accName, accDesc);
            minfo.setAccessFlags(getterAccessFlags);
            minfo.addAttribute(new SyntheticAttribute(cp));

            Bytecode code = new Bytecode(cp);
            // A static read needs no locals; no setMaxLocals call is made on this path.
            if (is_static)
                code.addGetstatic(Bytecode.THIS, fieldName, fieldType);
            else {
                // Register 0 is the accessor's only parameter, the instance to read from, hence
                // maxLocals 1.
                code.addAload(getterALoad);
                code.addGetfield(Bytecode.THIS, fieldName, fieldType);
                code.setMaxLocals(getterMaxLocals);
            }

            // The return opcode follows the field's type, e.g. a J field gives a long return.
            code.addReturn(Descriptor.toCtClass(fieldType, pool));
            minfo.setCodeAttribute(code.toCodeAttribute());
            cf.addMethod(minfo);
            // The cache holds the MethodInfo itself, so callers receive the same object on later
            // requests.
            accessors.put(key, minfo);
            return minfo;
        }
        catch (CannotCompileException e) {
            throw new CompileError(e);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /**
     * Returns the method_info structure of an accessor method
     * for the given field.  The accessor is used to assign a new
     * value to the field.
     *
     * <p>If the given field is an instance field, the value of that field
     * of the first parameter is updated.  Otherwise,
     * the value of the given field is updated.
     */
    public MethodInfo getFieldSetter(FieldInfo finfo, boolean is_static)
        throws CompileError {
        String fieldName = finfo.getName();
        // Key uses the field name plus a decoded suffix from slot 9, so getter and setter entries
        // for one field are stored apart.
        String key = fieldName + stringSite9(stringIndex9, stringKey9A ^ stringKey9B);
        Object res = accessors.get(key);
        if (res != null)
            return (MethodInfo)res;

        ClassFile cf = clazz.getClassFile();
        String accName = findAccessorName(cf);

        try {
            ConstPool cp = cf.getConstPool();
            ClassPool pool = clazz.getClassPool();

            String fieldType = finfo.getDescriptor();
            String accDesc;
            // A static setter takes just the new value; an instance setter takes the object of
            // clazz and then the value, and both descriptors end with a decoded suffix.
            if (is_static)
                accDesc = stringSite10(stringIndex10, stringKey10A ^ stringKey10B)
                           + fieldType + stringSite11(stringIndex11, stringKey11);
            else
                accDesc = stringSite12(stringIndex12, stringKey12A ^ stringKey12B)
                           + Descriptor.of(clazz) + fieldType
                           + stringSite13(stringIndex13, stringKey13A ^ stringKey13B);

            MethodInfo minfo = new MethodInfo(cp, accName, accDesc);
            minfo.setAccessFlags(setterAccessFlags);
            minfo.addAttribute(new SyntheticAttribute(cp));

            Bytecode code = new Bytecode(cp);
            int reg;
            if (is_static) {
                // The value is in register 0, and reg becomes its width: 1, or 2 for long and
                // double.
                reg = code.addLoad(staticSetterLoadReg, Descriptor.toCtClass(fieldType, pool));
                code.addPutstatic(Bytecode.THIS, fieldName, fieldType);
            }
            else {
                // Register 0 (1 ^ 1 is 0) is the target instance, pushed before the value as
                // putfield expects.
                code.addAload(instanceSetterALoad);
                // The value starts in register 1, so the slot count is its width plus 1; a long
                // field gives 2 + 1 = 3, covering slots 0 to 2.
                reg = code.addLoad(instanceSetterLoadReg, Descriptor.toCtClass(fieldType, pool))
                      + instanceSetterRegOffset;
                code.addPutfield(Bytecode.THIS, fieldName, fieldType);
            }

            // setMaxLocals comes after the return here, which is fine because only the final value
            // is read by toCodeAttribute.
            code.addReturn(null);
            code.setMaxLocals(reg);
            minfo.setCodeAttribute(code.toCodeAttribute());
            cf.addMethod(minfo);
            accessors.put(key, minfo);
            return minfo;
        }
        catch (CannotCompileException e) {
            throw new CompileError(e);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /**
     * Candidate names are a decoded prefix plus the counter, e.g. prefix + 1, prefix + 2 and so
     * on. A name already present in cf is skipped and the counter still moves past it. The
     * returned name is absent from cf at the time of the call.
     */
    private String findAccessorName(ClassFile cf) {
        String accName;
        do {
            accName = stringSite14(stringIndex14A & stringIndex14B, stringKey14) + uniqueNumber;
            uniqueNumber += uniqueNumberStep;
        } while (cf.getMethod(accName) != null);
        return accName;
    }

    // Bootstrap for the string call sites; binds them to the decrypting method.
    private static Object _914092716(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // The site targets _2116215225, adapted with asType to the type the caller supplied; any
        // lookup failure becomes a RuntimeException naming the class, site name and type.
        try {
            return new MutableCallSite(
                       lookup.findStatic(
                           AccessorMaker.class, "_2116215225",
                           MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                                                                 AccessorMaker.class.getClassLoader())).
                       asType(methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException("javassist/compiler/AccessorMaker:" + methodName + ":" + methodType.toString(), ex);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String _2116215225(int index, long key) {
        try {
            // The per-call key is mixed with two fixed values to form the 64-bit key; the mixing
            // is applied again on every call, but only the first call per index uses the result.
            long keyBits = key ^ 0x67L ^ 0x7579571ceed755e6L;
            // Each slot is decrypted at most once per cached success; concurrent first calls may
            // both decrypt, and each then writes the result of the same decryption.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;

                try {
                    // If the JCE lacks DES in CBC mode with PKCS5 padding, the failure surfaces as
                    // a RuntimeException naming this class.
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/compiler/AccessorMaker");
                }

                byte[] keyBytes = new byte[8];

                // keyBytes is the key in big-endian order; this takes the top 8 bits.
                keyBytes[0] = (byte) (keyBits >>> 56);

                for (int i = 1; i < 8; i++) {
                    // Shifting left by 8*i moves byte i (counted from the top) into the top
                    // position, and >>> 56 brings it down; for i = 3 the shift is 24.
                    keyBytes[i] = (byte) ((keyBits << (i << 3)) >>> 56);
                }

                // CBC with an all-zero IV, so each stored value decrypts on its own without shared
                // state.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

                // The stored text is Base64, decoded before decryption; the plaintext bytes become
                // a String with the platform default charset.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }

            return decryptedStrings[index];
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged without being declared.
            throw rethrow(thrown);
        }
    }

    private static void initEncryptedStrings() {
        try {
            // The static key is set before any decryption can run.
            cipherKey = -2608780623611047059L;

            long keyBits = cipherKey ^ 0x7579571ceed755e6L;

            // If DES is unavailable, the exception escapes the static initializer and the class
            // fails to initialize.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (keyBits >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyBits << (i << 3)) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With rounds set to 1 the switch runs once, for case 0, which fills every one of the
            // 15 slots.
            int rounds = 1;

            for (int round = 0; round < rounds; round++) {
                switch (round) {
                case 0:
                    // Slots are numbered by the index that each stringSite caller passes; several
                    // slots hold identical ciphertext.
                    encryptedStrings[3] = "gnf226P7NSc=";
                    encryptedStrings[2] = "gnf226P7NSc=";
                    encryptedStrings[1] = "KNkX/afbRYbB+3NqEkx7leH5UHX9YY5E";
                    encryptedStrings[0] = "ifPF9le21XQ=";
                    encryptedStrings[4] = "nITti6D6Vnk=";
                    encryptedStrings[5] = "ALzyBU++AoY=";
                    encryptedStrings[6] = "hFBTGRmhSCs=";
                    encryptedStrings[7] = "Ynex7rSmqkI=";
                    encryptedStrings[8] = "US0dE/xXEiY=";
                    encryptedStrings[9] = "yMio4LYJAAg=";
                    encryptedStrings[10] = "Ynex7rSmqkI=";
                    encryptedStrings[11] = "akHqTV7AIcc=";
                    encryptedStrings[12] = "Ynex7rSmqkI=";
                    encryptedStrings[13] = "akHqTV7AIcc=";
                    encryptedStrings[14] = "jFHK4bQV7do=";
                    break;
                case 1:
                    encryptedStrings[3] = "V8T8soi5Dgpf6+yk3LgJ9Q==";
                    encryptedStrings[2] = "geGxOrfStmUGg9XCF1VYIg==";
                    encryptedStrings[1] = "KNkX/afbRYbB+3NqEkx7lRNF6FpeXtKh9RBv3rnic0o=";
                    encryptedStrings[0] = "k017iF0/ysruOFAlgW8Fyw==";
                    encryptedStrings[4] = "gXaPm17nwNo=";
                    encryptedStrings[5] = "s99Nd52Ttn/Aoyi375oq9A==";
                    encryptedStrings[6] = "i61bwtCYU5M=";
                    encryptedStrings[7] = "R2mq7krB1A4=";
                    encryptedStrings[8] = "hG61q2MkiE0=";
                    encryptedStrings[9] = "tUcFWz70UiY6tfM0VYTp8Q==";
                    encryptedStrings[10] = "4EW8DrVaAjw=";
                    encryptedStrings[11] = "oIZG+7wJpHM=";
                    encryptedStrings[12] = "7qM/2MmkQV0=";
                    encryptedStrings[13] = "eslGFE4E+7M=";
                    encryptedStrings[14] = "vNPT/jjCvExDO+pimGdcXA==";
                    break;
                case 2:
                    encryptedStrings[0] = "roQjusjfDBToB5mwNcgI8dC/oLinC148";
                    break;
                case 4:
                    encryptedStrings[0] = "MRWH/BSbZaStoCyokrIrjw==";
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The type variable lets any Throwable be thrown without a throws clause; the RuntimeException
     * return type lets callers write throw rethrow(...), though the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of linking one call site, either a value or the LinkageError raised while
     * linking, so a failure is replayed rather than retried.
     */
    private static final class Linkage {
        /**
         * Cell 0 and cells 2 to 15 hold the fifteen string sites, and cell 1 holds the bootstrap
         * handle; all 16 slots are in use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(16);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first writer win; re-reading the slot returns the
         * winner, so racing threads share one Linkage.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown again on every use, so a site that failed to link fails the
         * same way each time.
         */
        Object get() {
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Same unchecked rethrow trick as rethrow, used to pass invocation failures through
         * untouched.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is cast through identity on the Class in args[2], so a result of
         * the wrong type raises ClassCastException. Errors pass through and other throwables
         * become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>)args[2]).
                           invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the expected MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();

                // For string sites args[2] is (int,long)String, and the bootstrap's asType makes
                // its target match this exactly.
                if (!((CallSite)value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Converts a reflective failure into the LinkageError the JVM would raise; a cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError)error.getCause();

            // IncompatibleClassChangeError is the default; the three exception types below are
            // disjoint, so at most one replaces it.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                linkage = new IllegalAccessError(error.getMessage());

            if (error instanceof NoSuchMethodException)
                linkage = new NoSuchMethodError(error.getMessage());

            if (error instanceof NoSuchFieldException)
                linkage = new NoSuchFieldError(error.getMessage());

            // The cause is the underlying cause when present, else the reflective exception
            // itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }
    }

    /**
     * Integer.reverse of Integer.MIN_VALUE moves the sign bit to bit 0, giving 1.
     */
    private static final int initialUniqueNumber = Integer.reverse(-2147483647 - 1);

    /**
     * Links cell 0 on first use and then invokes its target with the index and key. The site name
     * string appears only in error messages from the bootstrap.
     */
    private static String stringSite0(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError while linking is cached in the same cell, so later calls rethrow
                // it rather than link again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-76596060", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to equal the target type exactly; the
            // (String) cast and the int and long arguments give (int,long)String, and changing
            // either would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves _914092716 once, caches it in cell 1, and shares it among all string sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // bootstrapType must match _914092716's declared parameters, or findStatic fails
                // with NoSuchMethodException.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AccessorMaker.class, "_914092716", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are cached as the matching LinkageError, e.g.
                // NoSuchMethodException becomes NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the signature of the bootstrap method above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int,long)String shape shared by every string site and by the decrypting method.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as stringSite0, using cell 2.
     */
    private static String stringSite1(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1053593636", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 3.
     */
    private static String stringSite2(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1469672579", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 4.
     */
    private static String stringSite3(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "710601332", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 5.
     */
    private static String stringSite4(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-199526496", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 6.
     */
    private static String stringSite5(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-509962575", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 7.
     */
    private static String stringSite6(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "188661090", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 8.
     */
    private static String stringSite7(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1472213987", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 9.
     */
    private static String stringSite8(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-350958614", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 10.
     */
    private static String stringSite9(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "402124318", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 11.
     */
    private static String stringSite10(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1191008859", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 12.
     */
    private static String stringSite11(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1512138113", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 13.
     */
    private static String stringSite12(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1165820018", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 14.
     */
    private static String stringSite13(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1097543156", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 15, the last slot of the 16-cell array.
     */
    private static String stringSite14(int methodHandleNumberA, long methodHandleNumberB) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "518069995", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodHandleNumberA, methodHandleNumberB);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Each index and key pair is passed to one stringSite call; the index picks the table slot and
     * the key feeds the decryption key.
     */
    private static final int stringIndex0 = 0;

    private static final long stringKey0 = Long.reverse(5821954760063701979L);

    /**
     * Combined at the call as 1 & -1, which is 1.
     */
    private static final int stringIndex1A = 1;

    private static final int stringIndex1B = -1;

    private static final long stringKey1 = Long.reverse(5821954760063701979L);

    private static final int stringIndex2A = 2;

    private static final int stringIndex2B = -1;

    private static final long stringKey2 = Long.reverse(5821954760063701979L);

    private static final int constructorAccessFlags = 0;

    /**
     * Integer.reverse(0) is 0, the register holding the receiver.
     */
    private static final int aloadRegister = Integer.reverse(0);

    private static final int firstParamRegister = 1;

    private static final int paramStartIndex = 0;

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, the slot reserved for the appended constructor
     * parameter.
     */
    private static final int maxLocalsOffset = Integer.reverse(-2147483647 - 1);

    private static final int stringIndex3 = 3;

    private static final long stringKey3 = Long.reverse(5821954760063701979L);

    private static final int stringIndex4 = 4;

    /**
     * The A and B keys are XORed together at the call site to form the key argument.
     */
    private static final long stringKey4A = Long.reverse(-5274914721777200165L);

    private static final long stringKey4B = Long.reverse(-1873497444986126336L);

    /**
     * 8 is the JVM ACC_STATIC flag; the getter and setter flags below use the same value.
     */
    private static final int methodAccessFlags = 8;

    private static final int methodRegNo = Integer.reverse(0);

    private static final int methodParamStart = Integer.reverse(0);

    private static final int stringIndex5A = 5;

    private static final int stringIndex5B = -1;

    private static final long stringKey5 = Long.reverse(5821954760063701979L);

    private static final int stringIndex6 = 6;

    private static final long stringKey6A = Long.reverse(-5274914721777200165L);

    private static final long stringKey6B = Long.reverse(-1873497444986126336L);

    private static final int stringIndex7 = 7;

    private static final long stringKey7A = Long.reverse(-5274914721777200165L);

    private static final long stringKey7B = Long.reverse(-1873497444986126336L);

    private static final int stringIndex8 = 8;

    private static final long stringKey8A = Long.reverse(-5274914721777200165L);

    private static final long stringKey8B = Long.reverse(-1873497444986126336L);

    private static final int getterAccessFlags = 8;

    private static final int getterALoad = Integer.reverse(0);

    private static final int getterMaxLocals = 1;

    private static final int stringIndex9 = 9;

    private static final long stringKey9A = Long.reverse(-5274914721777200165L);

    private static final long stringKey9B = Long.reverse(-1873497444986126336L);

    private static final int stringIndex10 = 10;

    private static final long stringKey10A = Long.reverse(-5274914721777200165L);

    private static final long stringKey10B = Long.reverse(-1873497444986126336L);

    private static final int stringIndex11 = 11;

    private static final long stringKey11 = Long.reverse(5821954760063701979L);

    private static final int stringIndex12 = 12;

    private static final long stringKey12A = Long.reverse(-5274914721777200165L);

    private static final long stringKey12B = Long.reverse(-1873497444986126336L);

    private static final int stringIndex13 = 13;

    private static final long stringKey13A = Long.reverse(-5274914721777200165L);

    private static final long stringKey13B = Long.reverse(-1873497444986126336L);

    private static final int setterAccessFlags = 8;

    private static final int staticSetterLoadReg = Integer.reverse(0);

    /**
     * Both operands are 1, so the XOR gives 0, the register holding the target instance.
     */
    private static final int instanceSetterALoad = Integer.reverse(-2147483647 - 1) ^ Integer.reverse(-2147483647 - 1);

    /**
     * Evaluates to 1, the register of the new value in an instance setter.
     */
    private static final int instanceSetterLoadReg = Integer.reverse(-2147483647 - 1);

    private static final int instanceSetterRegOffset = 1;

    private static final int stringIndex14A = 14;

    private static final int stringIndex14B = -1;

    private static final long stringKey14 = Long.reverse(5821954760063701979L);

    private static final int uniqueNumberStep = 1;

    /**
     * Decrypted values, filled lazily by index; null means not yet decrypted.
     */
    private static final String[] decryptedStrings = new String[15];

    /**
     * Integer.reverse(0xF0000000) sets the low four bits, giving length 15, the same as
     * decryptedStrings.
     */
    private static final String[] encryptedStrings = new String[Integer.reverse(-268435456)];

    private static long cipherKey;

    static {

        // Static fields initialize in textual order, so both arrays exist before this runs;
        // decryption needs this table filled before the first stringSite call.
        initEncryptedStrings();

    }
}
