/*
 * Registers a package for a class name on a class loader by calling the loader's
 * package-definition method through one of three helpers, chosen once at class load from
 * ClassFile.MAJOR_VERSION. The public entry passes the name with every other package attribute
 * null, ignores IllegalArgumentException and wraps other exceptions in CannotCompileException.
 * Each helper keeps its own table of Base64 DES-encrypted strings, used as the method name and as
 * error texts, which its decode method decrypts lazily. Those lookups run through call sites built
 * by each helper's bootstrap and cached in the shared Linkage.cells array: JavaOther owns slots 0
 * to 4, Java7 slots 5 to 9 and Java9 slots 10 and 11.
 */
package javassist.util.proxy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.bytecode.ClassFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Helper for package registration in various Java versions.
 */
public class DefinePackageHelper {

	/**
	 * Set once in the static block below and shared by every call to definePackage.
	 */
	private final static Helper privileged;

	static {
		// Newest first: 9 or above takes Java9, from JAVA_7 up to below JAVA_9 takes Java7,
		// anything older JavaOther. Constructing Java7 or JavaOther runs their field initializers,
		// which look up the loader method, so a failure there fails initialization of this class.
		if (ClassFile.MAJOR_VERSION >= ClassFile.JAVA_9) {
			privileged = new Java9();
		} else if (ClassFile.MAJOR_VERSION >= ClassFile.JAVA_7) {
			privileged = new Java7();
		} else {
			privileged = new JavaOther();
		}
	}

	/**
	 * className goes in unchanged as the package name argument. IllegalArgumentException, which
	 * ClassLoader.definePackage throws for a package already defined, is swallowed, so repeated
	 * calls for one name do not fail. Any other Exception becomes CannotCompileException, while
	 * Errors pass through uncaught.
	 */
	public static void definePackage(String className, ClassLoader loader) throws CannotCompileException {
		try {
			privileged.definePackage(loader, className, null, null, null, null, null, null, null);
		} catch (IllegalArgumentException ignore) {
		} catch (Exception e) {
			throw new CannotCompileException(e);
		}
	}

	/**
	 * Only static members are used, so no instances are made.
	 */
	private DefinePackageHelper() {
	}

	/**
	 * The loader followed by the eight attributes of ClassLoader.definePackage; each subclass
	 * implements only this method.
	 */
	private static abstract class Helper {
		abstract Package definePackage(final ClassLoader classLoader, final String name, final String specTitle,
				final String specVersion, final String specVendor, final String implTitle, final String implVersion,
				final String implVendor, final URL sealBase) throws IllegalArgumentException;
	}

	/**
	 * This helper defines nothing: definePackage throws a RuntimeException whose text is decrypted
	 * from slot 0 of its one-entry table, and the entry point wraps it in CannotCompileException.
	 */
	private static class Java9 extends Helper {
		/**
		 * Integer.reverse(0) is 0, the only index of this class's one-slot tables.
		 */
		private static int messageIndex = Integer.reverse(0);
		/**
		 * Passed to decode, which XORs it with two more constants before turning it into DES key
		 * bytes.
		 */
		private static long messageKey = Long.reverse(-1296667295433675847L);

		@Override
		Package definePackage(ClassLoader classLoader, String name, String specTitle, String specVersion,
				String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) {
			// If building the message fails, the LinkageError cached in cell 10 is thrown instead,
			// and as an Error it escapes the entry point unwrapped.
			throw new RuntimeException(unsupportedMessage(messageIndex, messageKey));
		}

		/**
		 * Returns a MutableCallSite targeting this class's decode, adapted with asType to the
		 * requested type; callers pass decodeType(), so the target keeps the (int,long)String
		 * shape. The name argument only appears in the failure message.
		 */
		private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
			try {
				return new MutableCallSite(lookup.findStatic(Java9.class, "decode",
						MethodType
								.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Java9.class.getClassLoader()))
								.asType(type));

			} catch (Exception e) {
				throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java9:" + name + ":"
						+ type.toString(), e);
			}
		}

		// Decrypts the string at the given index once and caches it.
		private static String decode(int index, long key) {
			try {
				// Both XORs turn the caller's key into the DES key and run on every call, even
				// when the cached string is returned.
				key ^= 0x49L;
				key ^= 0x2eb219959ea97ec6L;
				// A null entry means not yet decrypted; otherwise the cached string is returned
				// without touching the cipher.
				if (decodedStrings[index] == null) {
					final Cipher cipher;
					final SecretKeyFactory keyFactory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						keyFactory = SecretKeyFactory.getInstance("DES");
					} catch (Exception e) {
						throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java9");
					}
					// Unpacks the long big-endian: byte 0 is the top 8 bits, and for i from 1 to 7
					// the left shift by 8*i followed by an unsigned right shift by 56 keeps byte
					// i. A key of 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
					final byte[] keyBytes = new byte[8];
					keyBytes[0] = (byte) (key >>> 8 * 7);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
					}
					// Decryption succeeds only when key, CBC mode, zero IV and PKCS5 padding match
					// those used to produce the entry; otherwise doFinal typically throws
					// BadPaddingException.
					cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(
							cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (Throwable t) {
				// rethrow passes the throwable out unchanged, including checked crypto exceptions,
				// without wrapping.
				throw rethrow(t);
			}
		}

		/**
		 * Declared before the static block so both arrays exist when initEncoded writes
		 * encodedStrings; declared below it, they would still be null at that point.
		 */
		private static String[] decodedStrings = new String[1];
		private static String[] encodedStrings = new String[1];
		private static long keySeed;

		static {
			initEncoded();
		}

		/**
		 * Runs from the static block at class initialization; any throwable is rethrown and so
		 * fails initialization of this class.
		 */
		private static void initEncoded() {
			try {
				keySeed = -7073760836271833026L;
				long key = keySeed;
				key ^= 0x2eb219959ea97ec6L;
				final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 8 * 7);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
				}
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
						new IvParameterSpec(new byte[8]));
				int len = 1;
				for (int i = 0; i < len; i++) {
					switch (i) {
					case 0: {
						encodedStrings[0] = "2LHe0PB7meLH+AmxMnXvn11gC1ZvZ7wo1yt3+h4amMtVo7OR+RaTf6JOoRcWRbXy";
						continue;
					}
					case 1: {
						encodedStrings[0] = "2LHe0PB7meLH+AmxMnXvn11gC1ZvZ7wo1yt3+h4amMtVo7OR+RaTfwk73Mj3aRKi";
						continue;
					}
					case 2: {
						encodedStrings[0] = "h8f/gvCL/hCQH8M2zE9XGQ==";
						continue;
					}
					case 4: {
						encodedStrings[0] = "DXWm0fvzEWo=";
						continue;
					}
					}
				}
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * The cast to T is erased, so the throwable leaves unchanged and unwrapped; the
		 * RuntimeException return type lets callers write throw rethrow(t) to end the method for
		 * the compiler.
		 */
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}

		/**
		 * Resolves cell 10 on first use: on success it holds the CallSite, on LinkageError the
		 * error itself, so later calls rethrow the same error without retrying. invokeExact needs
		 * exactly the (int,long)String shape of decodeType, which the String cast and the int and
		 * long arguments supply.
		 */
		private static String unsupportedMessage(int index, long key) {
			Linkage linked = Linkage.cells.get(10);
			if (linked == null) {
				try {
					// The string passed as name reaches bootstrap only for its error message.
					linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "526357661",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(10, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		/**
		 * Caches the handle to bootstrap in cell 11; a ReflectiveOperationException is turned into
		 * a LinkageError by Linkage.failure and cached too, so get() rethrows it on each later
		 * call.
		 */
		private static MethodHandle bootstrapHandle() {
			Linkage linked = Linkage.cells.get(11);
			if (linked == null) {
				try {
					linked = Linkage.keep(11,
							MethodHandles.lookup().findStatic(Java9.class, "bootstrap", bootstrapType()), null);
				} catch (ReflectiveOperationException error) {
					linked = Linkage.keep(11, null, Linkage.failure(error));
				} catch (LinkageError error) {
					linked = Linkage.keep(11, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		/**
		 * Matches bootstrap's parameter list exactly, as findStatic requires.
		 */
		private static MethodType bootstrapType() {
			return MethodType.methodType(Object.class,
					new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
		}

		/**
		 * The type every message call site is built with and invoked at.
		 */
		private static MethodType decodeType() {
			return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
		}
	}

	/**
	 * Resolves the loader's package-definition method as a MethodHandle once, when the instance is
	 * built, and invokes it; the method name and error texts come from this class's four-entry
	 * table.
	 */
	private static class Java7 extends Helper {
		/**
		 * Must stay above definePackage: field initializers run in textual order, and
		 * getDefinePackageMethodHandle reads stack.
		 */
		private final SecurityActions stack = SecurityActions.stack;

		/**
		 * Resolved during construction of the single instance in DefinePackageHelper's static
		 * block.
		 */
		private final MethodHandle definePackage = getDefinePackageMethodHandle();

		/**
		 * Index and key pairs for decode: the index selects a slot of encodedStrings, and the key,
		 * after Long.reverse here and any XOR at the call site, is decode's key input.
		 */
		private static int accessIndex = 0;
		private static long accessKey = Long.reverse(3230864655694556466L);
		private static int definePackageIndex = 1;
		private static long definePackageKeyA = Long.reverse(-4695470688477516494L);
		private static long definePackageKeyB = Long.reverse(-7926335344172072960L);
		private static int missingMethodIndex = 2;
		private static long missingMethodKey = Long.reverse(3230864655694556466L);
		private static int definePackageAccessIndex = 3;
		/**
		 * -1 has every bit set, so definePackageAccessIndex & definePackageAccessIndexMask is 3 &
		 * -1 = 3.
		 */
		private static int definePackageAccessIndexMask = -1;
		private static long definePackageAccessKey = Long.reverse(3230864655694556466L);

		private MethodHandle getDefinePackageMethodHandle() {
			// Throws IllegalAccessError unless stack.getCallerClass() returns this object's class.
			if (stack.getCallerClass() != getClass()) {
				throw new IllegalAccessError(handleAccessMessage(accessIndex, accessKey));
			}
			try {
				// The method name is decrypted from slot 1 with definePackageKeyA ^
				// definePackageKeyB; the eight parameter types are those of Helper.definePackage
				// without the loader. NoSuchMethodException becomes a RuntimeException, which
				// fails construction.
				return SecurityActions.getMethodHandle(ClassLoader.class, definePackageName(definePackageIndex,
						definePackageKeyA ^ definePackageKeyB), new Class[] { String.class, String.class,
								String.class, String.class, String.class, String.class, String.class, URL.class });
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(missingMethodMessage(missingMethodIndex, missingMethodKey), e);
			}
		}

		@Override
		Package definePackage(final ClassLoader classLoader, final String name, final String specTitle,
				final String specVersion, final String specVendor, final String implTitle, final String implVersion,
				final String implVendor, final URL sealBase) {
			// Same gate, here requiring DefinePackageHelper, the class whose entry point calls
			// this method.
			if (stack.getCallerClass() != DefinePackageHelper.class) {
				throw new IllegalAccessError(
						definePackageAccessMessage(definePackageAccessIndex & definePackageAccessIndexMask,
								definePackageAccessKey));
			}
			try {
				// Nine arguments: the loader first, then the eight values in the order of the
				// Class array used in the lookup.
				return (Package) definePackage.invokeWithArguments(new Object[] { classLoader, name, specTitle,
						specVersion, specVendor, implTitle, implVersion, implVendor, sealBase });
			} catch (Throwable e) {
				// IllegalArgumentException is rethrown so the entry point can ignore it, and other
				// unchecked exceptions propagate too; Errors and checked throwables end in a null
				// result, which the entry point discards.
				if (e instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) e;
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				return null;
			}
		}

		/**
		 * Same scheme as Java9.bootstrap, targeting Java7.decode.
		 */
		private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
			try {
				return new MutableCallSite(lookup.findStatic(Java7.class, "decode",
						MethodType
								.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Java7.class.getClassLoader()))
								.asType(type));

			} catch (Exception e) {
				throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java7:" + name + ":"
						+ type.toString(), e);
			}
		}

		// Decrypts the string at the given index once and caches it.
		private static String decode(int index, long key) {
			try {
				// Same algorithm as Java9.decode with this class's own second constant, so a key
				// only yields readable text against the table of its own class.
				key ^= 0x49L;
				key ^= 0x3f230929b2d3be74L;
				if (decodedStrings[index] == null) {
					final Cipher cipher;
					final SecretKeyFactory keyFactory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						keyFactory = SecretKeyFactory.getInstance("DES");
					} catch (Exception e) {
						throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java7");
					}
					final byte[] keyBytes = new byte[8];
					keyBytes[0] = (byte) (key >>> 8 * 7);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
					}
					cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(
							cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Four slots for indexes 0 to 3; declared before the static block for the same reason as
		 * in Java9.
		 */
		private static String[] decodedStrings = new String[4];
		private static String[] encodedStrings = new String[4];
		private static long keySeed;

		static {
			initEncoded();
		}

		/**
		 * Fills encodedStrings at class initialization, before any instance runs its lookups
		 * through decode.
		 */
		private static void initEncoded() {
			try {
				keySeed = 5528045511420570493L;
				long key = keySeed;
				key ^= 0x3f230929b2d3be74L;
				final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 8 * 7);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
				}
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
						new IvParameterSpec(new byte[8]));
				int len = 1;
				for (int i = 0; i < len; i++) {
					switch (i) {
					case 0: {
						encodedStrings[0] = "8s2Od/s+QzGZ5s16uMsAEGkA019o5lHs5qL+/mrHygA=";
						encodedStrings[1] = "Fvmu7zrislp4DepgbOCq0A==";
						encodedStrings[2] = "qzvtW6HEOlVejJryF+HnMeRTZaR5T4/b";
						encodedStrings[3] = "8s2Od/s+QzGZ5s16uMsAEGkA019o5lHs5qL+/mrHygA=";
						continue;
					}
					case 1: {
						encodedStrings[0] = "8s2Od/s+QzGZ5s16uMsAEGkA019o5lHsOolnF5T31EE=";
						encodedStrings[1] = "Fvmu7zrisloiUNKymdU+6Q==";
						encodedStrings[2] = "qzvtW6HEOlVejJryF+HnMdwpXOCcH2ZU";
						encodedStrings[3] = "8s2Od/s+QzGZ5s16uMsAEGkA019o5lHsdwGnwVCeM1M=";
						continue;
					}
					case 2: {
						encodedStrings[0] = "dXRIIUmffj3z5XJrkKeZwg==";
						continue;
					}
					case 4: {
						encodedStrings[0] = "9xgSlvhXlIkmaqdzcQj+bw==";
						continue;
					}
					}
				}
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Same unwrapped rethrow as in Java9.
		 */
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}

		private static String handleAccessMessage(int index, long key) {
			// Java7 uses cells 5 to 9: 5 here, 6 for bootstrapHandle, 7 for definePackageName, 8
			// and 9 for the other two messages.
			Linkage linked = Linkage.cells.get(5);
			if (linked == null) {
				try {
					linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-921608306",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(5, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		private static MethodHandle bootstrapHandle() {
			// Cell 6 is shared by all four call sites of this class, so bootstrap is looked up
			// only once.
			Linkage linked = Linkage.cells.get(6);
			if (linked == null) {
				try {
					linked = Linkage.keep(6,
							MethodHandles.lookup().findStatic(Java7.class, "bootstrap", bootstrapType()), null);
				} catch (ReflectiveOperationException error) {
					linked = Linkage.keep(6, null, Linkage.failure(error));
				} catch (LinkageError error) {
					linked = Linkage.keep(6, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType() {
			return MethodType.methodType(Object.class,
					new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
		}

		private static MethodType decodeType() {
			return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
		}

		private static String definePackageName(int index, long key) {
			// The decrypted text of slot 1 becomes the method name passed to
			// SecurityActions.getMethodHandle; after the first call decode serves it from
			// decodedStrings.
			Linkage linked = Linkage.cells.get(7);
			if (linked == null) {
				try {
					linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "126207461",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(7, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		private static String missingMethodMessage(int index, long key) {
			// Slot 2 text becomes the RuntimeException message when the method is missing.
			Linkage linked = Linkage.cells.get(8);
			if (linked == null) {
				try {
					linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1756802665",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(8, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		private static String definePackageAccessMessage(int index, long key) {
			// Slot 3 text becomes the IllegalAccessError message when definePackage is called from
			// any other class.
			Linkage linked = Linkage.cells.get(9);
			if (linked == null) {
				try {
					linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "752910029",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(9, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}
	}

	/**
	 * Uses core reflection instead of method handles and calls setAccessible before every invoke;
	 * its own table supplies the method name and error texts.
	 */
	private static class JavaOther extends Helper {
		/**
		 * Must stay above definePackage for the same initializer order reason as in Java7.
		 */
		private final SecurityActions stack = SecurityActions.stack;

		private final Method definePackage = getDefinePackageMethod();

		private static int accessIndex = 0;
		private static long accessKey = Long.reverse(-6062445245069964515L);
		private static int definePackageIndex = 1;
		private static long definePackageKey = Long.reverse(-6062445245069964515L);
		private static int missingMethodIndex = 2;
		private static long missingMethodKeyA = Long.reverse(-9088864194662937827L);
		private static long missingMethodKeyB = Long.reverse(3026418949592973312L);
		private static int definePackageAccessIndex = 3;
		private static long definePackageAccessKeyA = Long.reverse(-9088864194662937827L);
		private static long definePackageAccessKeyB = Long.reverse(3026418949592973312L);
		/**
		 * Non-zero, so setAccessible(true) is requested.
		 */
		private static int accessibleFlag = 1;

		private Method getDefinePackageMethod() {
			// Throws IllegalAccessError unless stack.getCallerClass() returns this object's class.
			if (stack.getCallerClass() != getClass()) {
				throw new IllegalAccessError(handleAccessMessage(accessIndex, accessKey));
			}
			try {
				// getDeclaredMethod finds the method on ClassLoader itself whatever its access;
				// the parameter types match those used by Java7.
				return SecurityActions.getDeclaredMethod(ClassLoader.class, definePackageName(definePackageIndex,
						definePackageKey), new Class[] { String.class, String.class, String.class,
								String.class, String.class, String.class, String.class, URL.class });
			} catch (NoSuchMethodException e) {
				// The message key is the XOR of the two reversed constants, the same pair used for
				// the access message in definePackage.
				throw new RuntimeException(
						missingMethodMessage(missingMethodIndex, missingMethodKeyA ^ missingMethodKeyB), e);
			}
		}

		@Override
		Package definePackage(final ClassLoader classLoader, final String name, final String specTitle,
				final String specVersion, final String specVendor, final String implTitle, final String implVersion,
				final String implVendor, final URL sealBase) {
			// Requires DefinePackageHelper as caller, as in Java7.
			if (stack.getCallerClass() != DefinePackageHelper.class) {
				throw new IllegalAccessError(definePackageAccessMessage(definePackageAccessIndex,
						definePackageAccessKeyA ^ definePackageAccessKeyB));
			}
			try {
				// setAccessible(true) lets invoke reach a non-public method; it is repeated on
				// each call.
				definePackage.setAccessible(accessibleFlag != 0);

				// Method.invoke takes the loader as receiver and the eight values as arguments.
				return (Package) definePackage.invoke(classLoader, new Object[] { name, specTitle, specVersion,
						specVendor, implTitle, implVersion, implVendor, sealBase });
			} catch (Throwable e) {
				// Reflection wraps exceptions thrown by the target in InvocationTargetException:
				// only a wrapped IllegalArgumentException is rethrown, and other wrapped causes
				// yield null. Unwrapped RuntimeExceptions, such as from setAccessible, propagate;
				// anything else also yields null.
				if (e instanceof InvocationTargetException) {
					Throwable t = ((InvocationTargetException) e).getTargetException();
					if (t instanceof IllegalArgumentException) {
						throw (IllegalArgumentException) t;
					}
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				return null;
			}
		}

		/**
		 * Same scheme as Java9.bootstrap, targeting JavaOther.decode.
		 */
		private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
			try {
				return new MutableCallSite(lookup.findStatic(JavaOther.class, "decode",
						MethodType
								.fromMethodDescriptorString("(IJ)Ljava/lang/String;", JavaOther.class.getClassLoader()))
								.asType(type));

			} catch (Exception e) {
				throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$JavaOther:" + name + ":"
						+ type.toString(), e);
			}
		}

		// Decrypts the string at the given index once and caches it.
		private static String decode(int index, long key) {
			try {
				// Same algorithm as the other decode methods with this class's own XOR constants.
				key ^= 0x54L;
				key ^= 0x89cd6675ec3cc9b7L;
				if (decodedStrings[index] == null) {
					final Cipher cipher;
					final SecretKeyFactory keyFactory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						keyFactory = SecretKeyFactory.getInstance("DES");
					} catch (Exception e) {
						throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$JavaOther");
					}
					final byte[] keyBytes = new byte[8];
					keyBytes[0] = (byte) (key >>> 8 * 7);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
					}
					cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(
							cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Four slots for indexes 0 to 3, declared before the static block so initEncoded finds
		 * them allocated.
		 */
		private static String[] decodedStrings = new String[4];
		private static String[] encodedStrings = new String[4];
		private static long keySeed;

		static {
			initEncoded();
		}

		/**
		 * Runs at class initialization; a throwable here fails initialization of JavaOther and so
		 * of DefinePackageHelper.
		 */
		private static void initEncoded() {
			try {
				keySeed = -5128867018661184639L;
				long key = keySeed;
				key ^= 0x89cd6675ec3cc9b7L;
				final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 8 * 7);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
				}
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
						new IvParameterSpec(new byte[8]));
				int len = 1;
				for (int i = 0; i < len; i++) {
					switch (i) {
					case 0: {
						encodedStrings[0] = "pQ1sxvW5irk+2jkk3mHhTGSYEDMyjDRCCpcFtJ7EMbE=";
						encodedStrings[1] = "X+DKJPCVN52NJxOnzJPa8Q==";
						encodedStrings[2] = "aNW9PORuwYf30PurFStX6/i85lGkLfQB";
						encodedStrings[3] = "pQ1sxvW5irk+2jkk3mHhTGSYEDMyjDRCCpcFtJ7EMbE=";
						continue;
					}
					case 1: {
						encodedStrings[0] = "pQ1sxvW5irk+2jkk3mHhTGSYEDMyjDRCjBmFMga7BGw=";
						encodedStrings[1] = "X+DKJPCVN52q+4ursNtRsD5mORw7h3f0";
						encodedStrings[2] = "aNW9PORuwYf30PurFStX6yiMyNH27Y0r";
						encodedStrings[3] = "pQ1sxvW5irk+2jkk3mHhTGSYEDMyjDRC4iKRkcmJfL0=";
						continue;
					}
					case 2: {
						encodedStrings[0] = "F2Akv+W/D5x9tmrOIzp9sT/lP9EkgY74";
						continue;
					}
					case 4: {
						encodedStrings[0] = "+UBh+Y48Gjh6XsuBu4S4tQ==";
						continue;
					}
					}
				}
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Same unwrapped rethrow as in the other helpers.
		 */
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}

		private static String handleAccessMessage(int index, long key) {
			// JavaOther uses cells 0 to 4: 0 here, 1 for bootstrapHandle, 2 for definePackageName,
			// 3 and 4 for the other two messages.
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-112755937",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(0, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		private static MethodHandle bootstrapHandle() {
			Linkage linked = Linkage.cells.get(1);
			if (linked == null) {
				try {
					linked = Linkage.keep(1,
							MethodHandles.lookup().findStatic(JavaOther.class, "bootstrap", bootstrapType()), null);
				} catch (ReflectiveOperationException error) {
					linked = Linkage.keep(1, null, Linkage.failure(error));
				} catch (LinkageError error) {
					linked = Linkage.keep(1, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType() {
			return MethodType.methodType(Object.class,
					new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
		}

		private static MethodType decodeType() {
			return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
		}

		private static String definePackageName(int index, long key) {
			// The decrypted text of slot 1 becomes the method name passed to
			// SecurityActions.getDeclaredMethod.
			Linkage linked = Linkage.cells.get(2);
			if (linked == null) {
				try {
					linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1210569927",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(2, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		private static String missingMethodMessage(int index, long key) {
			// Slot 2 text becomes the RuntimeException message when the method is missing.
			Linkage linked = Linkage.cells.get(3);
			if (linked == null) {
				try {
					linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-371173582",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(3, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}

		private static String definePackageAccessMessage(int index, long key) {
			// Slot 3 text becomes the IllegalAccessError message when definePackage is called from
			// any other class.
			Linkage linked = Linkage.cells.get(4);
			if (linked == null) {
				try {
					linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-260545401",
							decodeType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(4, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable t) {
				throw Linkage.pass(t);
			}
		}
	}

	/**
	 * Process-wide cache for the lazily built handles and call sites of all three helpers, one
	 * slot per lookup; a slot, once set, is never replaced.
	 */
	private static final class Linkage {
		/**
		 * Twelve slots, 0 to 11, one for each lookup of the three helpers.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);

		/**
		 * Callers always store either a value with a null error or a null value with an error; a
		 * non-null error marks a failed lookup.
		 */
		private final Object value;
		private final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first stored result wins; a thread that loses a race
		 * gets back the winner's Linkage, so all callers share one outcome per slot.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the cached error on every call instead of retrying the lookup.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
		 * type equals parameters[2]. Errors pass through as they are; any other throwable,
		 * including the ClassCastException and WrongMethodTypeException raised here, becomes a
		 * BootstrapMethodError, which callers catch as LinkageError and cache.
		 */
		static Object site(MethodHandle bootstrap, Object... parameters) {
			try {
				Object result = bootstrap.invokeWithArguments(parameters);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective failure into a LinkageError: a LinkageError cause is returned as
		 * is, otherwise the default IncompatibleClassChangeError is replaced by the matching
		 * specific error. A NoSuchMethodException with no cause yields a NoSuchMethodError whose
		 * cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				result = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(cause.getMessage());
			}
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}

		/**
		 * Same unchecked rethrow as each helper's rethrow, used after invokeExact so anything
		 * decode throws propagates unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
