/*
 * Computes a default serialVersionUID for a Javassist class and adds it as a static long field
 * when the class is serializable and lacks one. setSerialVersionUID checks for an existing field,
 * asks isSerializable, then builds the initializer from calculateDefault. calculateDefault writes
 * the class name, modifiers, sorted interfaces, fields, static initializer, constructors and
 * methods into one byte stream, digests it and folds leading digest bytes into a long. Every
 * string those steps need comes from a literalN method, which links through Linkage to _1177829027
 * and returns a decrypted entry of encryptedStrings, cached per index in decryptedStrings.
 */
package javassist;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.bytecode.ClassFile;
import javassist.bytecode.Descriptor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Support for calculating a default <code>serialVersionUID</code> and adding it to a class.
 */

@SuppressWarnings("all")
public class SerialVersionUID {
    
    /**
     * Cache of decrypted text, indexed by the same int passed to _1177829027; a slot stays null
     * until its first lookup.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
	
    /**
     * Set by initStrings and XORed there with a fixed constant to form the DES key bytes.
     */
    private static long keySeed;

    /**
     * The idiom x >>> n | x << (~n + 1) is a right rotation by n, since ~n + 1 equals -n; a zero
     * operand rotates to zero, so this index is 0.
     */
    private static int svuidFieldNameIndex = 0 >>> 24 | 0 << ~24 + 1;
    /**
     * Each key for literal0, literal1 and literal7 is split over two fields, and the call site
     * XORs them to form the long handed to _1177829027.
     */
    private static long svuidFieldNameKey1 = Long.reverse(2577698949065572904L);
    private static long svuidFieldNameKey2 = Long.reverse(8358680908399640576L);
    private static int newFieldNameIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long newFieldNameKey1 = Long.reverse(2577698949065572904L);
    private static long newFieldNameKey2 = Long.reverse(8358680908399640576L);
    private static int newFieldModifiers = Integer.reverse(1476395008);
    /**
     * For int operands Java uses only the low five bits of a shift distance, so >>> 179 acts as
     * >>> 19 (179 & 31 = 19); the trailing & ~0 leaves the value unchanged.
     */
    private static int initializerSuffixIndex = (1048576 >>> 179 | 1048576 << ~179 + 1) & ~0;
    private static int initializerSuffixMask = (-1 >>> 22 | -1 << -22) & ~0;
    private static long initializerSuffixKey = Long.reverse(6324693839037825576L);
    private static int serializableNameIndex = (6291456 >>> 181 | 6291456 << -181) & ~0;
    private static long serializableNameKey = Long.reverse(6324693839037825576L);
    private static int interfaceFlag = Integer.reverse(4194304);
    private static int abstractFlag = Integer.reverse(2097152);
    private static int notAbstractMask = -2 >>> 54 | -2 << -54;
    private static int interfaceLoopStart = 0 >>> 183 | 0 << -183;
    private static int interfaceWriteStart = 0 >>> 215 | 0 << ~215 + 1;
    private static int fieldLoopStart = (0 >>> 47 | 0 << ~47 + 1) & ~0;
    private static int fieldPrivateFlag = (65536 >>> 15 | 65536 << ~15 + 1) & ~0;
    private static int fieldStaticTransientFlags = Integer.reverse(285212672);
    private static int clinitNameIndex = Integer.reverse(536870912);
    private static long clinitNameKey = Long.reverse(6324693839037825576L);
    private static int clinitModifiers = (536870912 >>> 250 | 536870912 << -250) & ~0;
    private static int clinitDescriptorIndex = Integer.reverse(-1610612736);
    private static int clinitDescriptorMask = (-1 >>> 46 | -1 << -46) & ~0;
    private static long clinitDescriptorKey = Long.reverse(6324693839037825576L);
    private static int constructorLoopStart = (0 >>> 125 | 0 << -125) & ~0;
    private static int constructorPrivateFlag = Integer.reverse(1073741824);
    private static int constructorNameIndex = 3 >>> 95 | 3 << -95;
    private static long constructorNameKey = Long.reverse(6324693839037825576L);
    private static int constructorSlash = Integer.reverse(-201326592);
    private static int constructorDot = Integer.reverse(1946157056);
    private static int methodLoopStart = Integer.reverse(0);
    private static int methodModifierMask = (13889536 >>> 44 | 13889536 << -44) & ~0;
    private static int methodPrivateFlag = (16777216 >>> 87 | 16777216 << -87) & ~0;
    private static int methodSlash = (188 >>> 66 | 188 << ~66 + 1) & ~0;
    private static int methodDot = Integer.reverse(1946157056);
    private static int digestNameIndex = Integer.reverse(-536870912);
    private static long digestNameKey1 = Long.reverse(2577698949065572904L);
    private static long digestNameKey2 = Long.reverse(8358680908399640576L);
    private static int hashByteCount = Integer.reverse(268435456);
    private static int hashIndexOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int hashByteShift = Integer.reverse(268435456);
    private static int byteMask = Integer.reverse(-16777216);
    private static int decryptedCacheSize = (134217728 >>> 24 | 134217728 << -24) & ~0;
    private static int encryptedTableSize = Integer.reverse(268435456);
    
    static {
        // Static field initializers run in textual order, so both size fields above are already
        // set when these arrays are created; moving this block above them would size both arrays
        // at 0.
        decryptedStrings = new String[decryptedCacheSize];		// Decrypted strings cache
        encryptedStrings = new String[encryptedTableSize];		// Encrypted strings
        initStrings();
    }
                                                       
    /**
     * Returns the string for index i0 by linking once through Linkage cell 0 and then calling the
     * call site's target, which is _1177829027. The while loop runs its body once, since every
     * path returns or throws. If linking fails with a LinkageError, that error is stored in the
     * cell and rethrown by L.get() on this and every later call.
     */
    private static String literal0(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(0);
            if (L == null)
                try {
                    // The numeric name string reaches the bootstrap method only as methodName,
                    // which it uses just in its error message.
                    L = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1708921216", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(0, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                // invokeExact needs the exact type (int, long)String, matching stringCallType; the
                // cast to String and the int and long arguments keep the call to that type.
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                // Linkage.pass rethrows the throwable unchanged, checked or not; the throw keyword
                // only satisfies the compiler.
                throw Linkage.pass(throwable);
            } 
        } 
    }

    /**
     * Same scheme as literal0 but bound to Linkage cell 2, so its call site is linked and cached
     * on its own.
     */
    private static String literal1(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(2);
            if (L == null)
                try {
                    L = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "447059156", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(2, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    public static void setSerialVersionUID(CtClass clazz)
    throws CannotCompileException, NotFoundException {
    	try {
			// A declared field found under the looked-up name means nothing is added; only
			// NotFoundException leads to creating one.
			clazz.getDeclaredField(literal0(svuidFieldNameIndex, svuidFieldNameKey1 ^ svuidFieldNameKey2));
			return;
    	} catch (NotFoundException nf) {
        	// no serialVersionUID, then if class is serializable, create it
        	if (!isSerializable(clazz)) return;
        	// The new field is a long owned by clazz; its name comes from literal1 with the same
        	// key pair as the lookup above.
        	CtField field = new CtField(CtClass.longType, literal1(newFieldNameIndex, newFieldNameKey1 ^ newFieldNameKey2), clazz);
        	field.setModifiers(newFieldModifiers);
        	// calculateDefault runs as an argument, before addField, so the field being added
        	// never enters the hash; the long becomes its decimal text, such as 42 followed by the
        	// literal2 suffix, to form the initializer source.
        	clazz.addField(field, calculateDefault(clazz) + literal2(initializerSuffixIndex & initializerSuffixMask, initializerSuffixKey));
        	return;
        }
    }
    
    /**
     * This method will decide whether the current class is serializable or not because if it is not then we don't need serialVersionUID.
     * @param clazz Current class we are working with.
     * @return Indicator if current class is serializable.
     * @throws NotFoundException if the class pool lookup fails.
     */
    private static boolean isSerializable(CtClass clazz) throws NotFoundException {
    	ClassPool cp = clazz.getClassPool();
       // ClassPool.get throws NotFoundException if the named type is not in the pool; because this
       // runs inside setSerialVersionUID's catch block, that exception leaves setSerialVersionUID.
       return clazz.subtypeOf(cp.get(literal3(serializableNameIndex, serializableNameKey)));
    }
   
    /**
     * Calculates the default value for serialVersionUID from the structure of the class.
     * @param clazz Current class we are working with
     * @return The default serialVersionUID
     * @throws CannotCompileException if the hash cannot be computed
     */
	public static long calculateDefault(CtClass clazz) throws CannotCompileException {
		try {
			// Everything is written through dout into bout, and the order of writes below fixes
			// the hashed bytes, so reordering any section changes every computed value.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            
            ClassFile classFile = clazz.getClassFile();	// the Javassist view of the class file
            
            String name = javaName(clazz);		// class name
            dout.writeUTF(name);	// written first
            
            // This array is fetched early for the interface check below and later sorted in place
            // and reused for the methods section.
            CtMethod [] methods = clazz.getDeclaredMethods();
            
            // - classes
            // An interface is treated as abstract only if it declares methods. Only the public,
            // final, interface and abstract bits count (a nested class's static bit does not).
            int modifiers = clazz.getModifiers()
                & (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);
            // The method count decides between setting the abstractFlag bit and clearing bits with
            // notAbstractMask; classes without the interfaceFlag bit keep their masked modifiers
            // unchanged.
            if ((modifiers & interfaceFlag) != 0) {
            	if (methods.length > 0) {
                    modifiers |= abstractFlag;
                } else {
                	modifiers &= notAbstractMask;
                }
            }
            dout.writeInt(modifiers);

            // - interfaces
            // Sort interface names alphabetically.
            String[] interfaces = classFile.getInterfaces();
            // Names from the class file are rewritten in place, so the array returned by
            // getInterfaces is modified directly and then sorted.
            for (int i = interfaceLoopStart; i<interfaces.length; i++)
            	interfaces[i] = javaName(interfaces[i]);
            // String natural order compares UTF-16 code units, so uppercase letters sort before
            // lowercase ones.
            Arrays.sort(interfaces);
            for (int i = interfaceWriteStart; i<interfaces.length; i++)
            	dout.writeUTF(interfaces[i]);
            
            // - fields
            // fields are sorted lexicographically on their names
            CtField[] fields = clazz.getDeclaredFields();
            // Arrays.sort on objects is stable, so fields with equal names keep their declared
            // order.
            Arrays.sort(fields, new Comparator<CtField>() {
            	public int compare(CtField f1, CtField f2) {
            		return f1.getName().compareTo(f2.getName());	// use default natural sorting
            	}
            });
            for (int i = fieldLoopStart; i<fields.length; i++) {
            	CtField field = fields[i];
            	// Class-file-only bits (synthetic, enum) are masked off, as for methods below.
            	modifiers = field.getModifiers() & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED
            	    | Modifier.STATIC | Modifier.FINAL | Modifier.VOLATILE | Modifier.TRANSIENT);
            	// A field is skipped only when it has both the fieldPrivateFlag bit and some
            	// fieldStaticTransientFlags bit; otherwise its name, masked modifiers and
            	// descriptor are written.
            	if (((modifiers & fieldPrivateFlag) == 0) || ((modifiers & fieldStaticTransientFlags) == 0)) {
                    dout.writeUTF(field.getName());
                    dout.writeInt(modifiers);
                    // The descriptor is written as stored, with no character replacement, unlike
                    // the constructor and method descriptors below.
                    dout.writeUTF(field.getFieldInfo2().getDescriptor());
                }
            }

    		// - static initializer/Class Initialization Methods
            if (classFile.getStaticInitializer() != null) {
				// The entry for a static initializer is written only when the class file has one;
				// its name, modifiers and descriptor are all fixed values, not read from the
				// method.
				dout.writeUTF(literal4(clinitNameIndex, clinitNameKey));
				dout.writeInt(clinitModifiers);
				dout.writeUTF(literal5(clinitDescriptorIndex & clinitDescriptorMask, clinitDescriptorKey));
			}
            
            // - constructors
            // Constructors are sorted by descriptor
            CtConstructor [] constructors = clazz.getDeclaredConstructors();
            // Sorting by the raw descriptor string orders constructors by their parameter lists,
            // since they all share one name.
            Arrays.sort(constructors, new Comparator<CtConstructor>() {
            	public int compare(CtConstructor c1, CtConstructor c2) {
            		return c1.getMethodInfo2().getDescriptor().compareTo(c2.getMethodInfo2().getDescriptor());
            	}
            });
            for (int i = constructorLoopStart; i<constructors.length; i++) {	// constructors
            	CtConstructor ctor = constructors[i];
            	modifiers = ctor.getModifiers() & methodModifierMask;	// drops varargs and synthetic
            	// Constructors whose masked modifiers include constructorPrivateFlag are skipped;
            	// the name written for the others is the same literal6 value for every
            	// constructor.
            	if ((modifiers & constructorPrivateFlag) == 0) {
                    dout.writeUTF(literal6(constructorNameIndex, constructorNameKey));
                    dout.writeInt(modifiers);
                    // Every occurrence of the constructorSlash character in the descriptor is
                    // replaced with the constructorDot character before it is written.
                    dout.writeUTF(ctor.getMethodInfo2().getDescriptor().replace((char) constructorSlash, (char) constructorDot));
                }
            }

            // - methods
            // Methods are sorted lexicographically by name
            // If two or more methods have the same name, then they are sorted by descriptor.
            Arrays.sort(methods, new Comparator<CtMethod>() {
            	// Name decides first; the descriptor breaks ties between overloads, so the order
            	// does not depend on declaration order.
            	public int compare(CtMethod m1, CtMethod m2) {
            		int val = m1.getName().compareTo(m2.getName());
            		if (val == 0)
            			val = m1.getMethodInfo2().getDescriptor().compareTo(m2.getMethodInfo2().getDescriptor());
            		return val;
            	}
            });
            for (int i = methodLoopStart; i<methods.length; i++) {
                CtMethod meth = methods[i];
                modifiers = meth.getModifiers() & methodModifierMask;
                // Methods with the methodPrivateFlag bit are left out; static and instance methods
                // are otherwise treated alike.
                if ((modifiers & methodPrivateFlag) == 0) {
                    dout.writeUTF(meth.getName());
                    dout.writeInt(modifiers);
                    dout.writeUTF(meth.getMethodInfo2().getDescriptor().replace((char) methodSlash, (char) methodDot));
                }
            }
            
            // Flushing before bout.toByteArray() ensures any bytes still held by dout reach the
            // array that gets hashed.
            dout.flush();

            // Create the hash from the output
            MessageDigest md = MessageDigest.getInstance(literal7(digestNameIndex, digestNameKey1 ^ digestNameKey2));
            // The digest algorithm name comes from literal7; an unknown name throws
            // NoSuchAlgorithmException, wrapped below.
            byte[] digest = md.digest(bout.toByteArray());

            // finally we get the hash
            long result = 0;
            // We're only interested in the first 8 bytes...
            int len = Math.min(digest.length, hashByteCount) - hashIndexOffset;
            // Bytes are folded from index len down to 0, so len + 1 bytes enter the result and
            // digest[0], folded last, lands in the lowest-order position; a digest shorter than
            // hashByteCount folds fewer bytes.
            for (int i = len; i >= 0; i--)
            	result = result << hashByteShift | (digest[i] & byteMask);
            return result;
            
		} catch (IOException ioe) {
			// Both failures are wrapped in CannotCompileException, the only checked exception
			// calculateDefault declares.
			throw new CannotCompileException(ioe);
		} catch (NoSuchAlgorithmException nsae) {
			throw new CannotCompileException(nsae);			
		}
	}

	/**
	 * Returns the name of the class as Java understands it.
	 * @param clazz Current class we are working on
	 * @return Class name
	 */
	private static String javaName(CtClass clazz) {
		// Converts to JVM form and back to Java form, so a class and a string name pass through
		// the same normalization before writeUTF.
		return Descriptor.toJavaName(Descriptor.toJvmName(clazz));
	}
	private static String javaName(String name) {
		return Descriptor.toJavaName(Descriptor.toJvmName(name));
	}

    /**
     * literal2 through literal7 follow literal0's pattern, bound to Linkage cells 3 to 8 in turn,
     * each with its own numeric name string.
     */
    private static String literal2(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(3);
            if (L == null)
                try {
                    L = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "896572874", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(3, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    private static String literal3(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(4);
            if (L == null)
                try {
                    L = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-207568213", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(4, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    private static String literal4(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(5);
            if (L == null)
                try {
                    L = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-368332998", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(5, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    private static String literal5(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(6);
            if (L == null)
                try {
                    L = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1776283277", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(6, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    private static String literal6(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(7);
            if (L == null)
                try {
                    L = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-555412972", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(7, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    private static String literal7(int i0, long l0) {
        while (true) {
            Linkage L = Linkage.cells.get(8);
            if (L == null)
                try {
                    L = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2086026940", stringCallType()), null);
                } catch (java.lang.LinkageError linkageError) {
                    L = Linkage.keep(8, null, linkageError);
                }
            try {
                CallSite callSite = (CallSite)L.get();
                return (String)callSite.getTarget().invokeExact(i0, l0);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            } 
        } 
    }

    // Bootstrap method, looked up by name
    private static Object _2135020094(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            // Looks up the static decrypt method with type (int, long)String, adapts it with
            // asType to the requested type and wraps it in a MutableCallSite; Linkage.site then
            // checks that the target type equals that requested type.
            MethodHandle mhs = lookup.findStatic(SerialVersionUID.class, "_1177829027", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", SerialVersionUID.class.getClassLoader()));
            return new MutableCallSite(mhs.asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message joins the class path,
            // the call-site name and the type, which tells apart which literal method failed.
            throw new RuntimeException("javassist/SerialVersionUID" + ":" + methodName + ":" + type.toString(), e);
        } 
    }

    // Decrypts and caches the string at the given index
    private static String _1177829027(int i0, long l0) {
        try {
            // The key argument is XORed with a fixed constant before use; initStrings applies the
            // same constant to keySeed.
            l0 ^= 0x2EL ^ 0xDCE3E52D0878476DL;
            // The cache is keyed by index only: once slot i0 is filled, later calls return it
            // without using l0, even when l0 differs.
            if (decryptedStrings[i0] == null) {
                Cipher cipher;
                SecretKeyFactory f;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    f = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                     throw new RuntimeException("javassist/SerialVersionUID");
                }
                // Key bytes are taken most significant first: l0 = 0x0102030405060708 gives kb =
                // {1, 2, 3, 4, 5, 6, 7, 8}, because each shift left by i * 8 then right by 56
                // isolates byte i.
                byte[] kb = new byte[8];
                kb[0] = (byte)(l0 >>> 56);
                for (int i = 1; i < 8; i++) {
                    kb[i] = (byte)(l0 << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(kb);
                SecretKey key = f.generateSecret(keySpec);
                IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                // The Base64 text is decoded and decrypted with DES in CBC mode with PKCS5
                // padding, and the bytes become a String in the platform default charset.
                decryptedStrings[i0] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i0])));
            }
            return decryptedStrings[i0];
        } catch (Throwable throwable) {
            // rethrow sends checked cipher exceptions out unwrapped, even though this method
            // declares none.
            throw rethrow(throwable);
        } 
    }

    /**
     * Runs once from the static block and fills the encryptedStrings table that _1177829027 reads;
     * any failure escapes the static initializer and surfaces as ExceptionInInitializerError when
     * the class first initializes.
     */
    private static void initStrings() {
        try {
            keySeed = 1459675553166238660L;
            long l0 = keySeed ^ 0xDCE3E52D0878476DL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
            byte[] kb = new byte[8];
            kb[0] = (byte)(l0 >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte)(l0 << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(kb);
            SecretKey key = f.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // With count set to 1 the loop makes one pass, and its first branch stores Base64
            // texts into slots 0 through 7.
            int count = 1;
            for (int part = 0; part < count; part++) {
                switch(part) {
                    case 0:
                        encryptedStrings[0] = "kvL78vOXTGONT0f1upopx2IbYrhUXzzx";
                        encryptedStrings[1] = "kvL78vOXTGONT0f1upopx2IbYrhUXzzx";
                        encryptedStrings[2] = "YmdxrUrVhX0=";
                        encryptedStrings[3] = "EKp8twPxvO/A0EgXp+92+V38QV5fZ5HA";
                        encryptedStrings[4] = "Ew0kQaVL/RVY3ZDTH3Q9Ow==";
                        encryptedStrings[5] = "YRoU1g0KSj0=";
                        encryptedStrings[6] = "y4L1VxLzJWc=";
                        encryptedStrings[7] = "cVJh75xR2CA=";
                        break;
                    case 1:
                        encryptedStrings[0] = "kvL78vOXTGONT0f1upopx9DFqS+fhE/G";
                        encryptedStrings[1] = "kvL78vOXTGONT0f1upopx7ZL9pcl6aZK";
                        encryptedStrings[2] = "3yHGDa99CXY=";
                        encryptedStrings[3] = "EKp8twPxvO/A0EgXp+92+Uuhz5UHpsvz";
                        encryptedStrings[4] = "Ew0kQaVL/RXHOlu7S69M1g==";
                        encryptedStrings[5] = "LCFVC/C32N8=";
                        encryptedStrings[6] = "SU4h/LDAzMhFrm0/p/bgvw==";
                        encryptedStrings[7] = "Ywyxe4yMeI0=";
                        break;
                    case 2:
                        encryptedStrings[0] = "I9arQsoxIGKP9OfPUJj2BFsO99slpsCK";
                        break;
                    case 4:
                        encryptedStrings[0] = "x6iK3jRDeRYGOlCAS/pmcg==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Caches the handle to the bootstrap method in Linkage cell 1; a ReflectiveOperationException
     * is turned into a LinkageError by Linkage.failure and cached, so every later call rethrows
     * that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage L = Linkage.cells.get(1);
        if (L == null)
            try {
                L = Linkage.keep(1, MethodHandles.lookup().findStatic(SerialVersionUID.class, "_2135020094", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                L = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (java.lang.LinkageError linkageError) {
                L = Linkage.keep(1, null, linkageError);
            }  
        return (MethodHandle)L.get();
    }


    /**
     * The type parameter T is inferred as RuntimeException at each call site, which lets a checked
     * throwable be thrown without a declaration; the RuntimeException return type lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
    }

    /**
     * Must match the bootstrap method's parameters (Lookup, String, MethodType) and Object return,
     * or findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    /**
     * The type every literal call site must have; Linkage.site compares the call site target's
     * type against it.
     */
    private static MethodType stringCallType() {
        Class<?>[] arrayOfClass = { int.class, long.class };
        return MethodType.methodType(String.class, arrayOfClass);
    }
    
    /**
     * Holds one linked value or one linkage error per numbered cell, shared by all threads through
     * an AtomicReferenceArray.
     */
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 through 8 for the literal methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race the first Linkage
            // wins and every caller gets that stored Linkage, not necessarily the one it built.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holding an error throws it on every access, so a failed link stays failed for the
         * life of the class.
         */
        Object get() {
            if (this.error != null)
                throw this.error; 
            return this.value;
        }

        /**
         * Calls the bootstrap method with (lookup, name, type) and accepts only a CallSite whose
         * target type equals arguments[2]; Errors pass through unchanged and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object o = bootstrap.invokeWithArguments(arguments);
                if (!(o instanceof CallSite))
                    throw new ClassCastException(); 
                if (!(((CallSite)o).getTarget().type().equals(arguments[2])))
                    throw new WrongMethodTypeException(); 
                return o;
            } catch (Error b) {
                throw b;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            } 
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError(); 
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error b) {
                throw b;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            } 
        }
        /**
         * Returns the cause directly when it already is a LinkageError; otherwise the if checks
         * run in order and each match replaces the default IncompatibleClassChangeError with a
         * more specific error type.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError)
                return (LinkageError)roe.getCause(); 
            LinkageError linkageError = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(roe.getMessage());
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself, so the stack trace shows where the lookup failed.
            linkageError.initCause((roe.getCause() == null) ? roe : roe.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow above, used by the literal methods for failures of
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T)th;
        }
    }
}
