/*
 * Represents an instanceof node in the expression tree, reusing the cast node's type name, array
 * dimension and operand, and sending visitors to their instanceof handler. getTag builds its text
 * at run time: it joins two strings with the cast type and the dimension. Each string is fetched
 * through a call site that is linked lazily and bound to decryptString, which decodes a Base64
 * entry with DES once per id and caches it. The static initializer must finish first, because it
 * sets the index, mask and key fields and fills the cipher-text table. Linking results, and
 * linking failures, are stored once per slot in an atomic array.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

/**
 * Operand storage comes from CastExpr; only the tag text and the visitor dispatch differ here.
 */
public class InstanceOfExpr extends CastExpr {
	private static final long serialVersionUID = 1L;

	/**
     * Constructs an instanceof expression.
     *
     * @param className the right operand (type name).
     * @param dim       the number of array dimensions.
     * @param expr      the left operand.
     */
    public InstanceOfExpr(ASTList className, int dim, ASTree expr) {
        super(className, dim, expr);
    }

    /**
     * Used when the right operand is a primitive type token rather than a name list.
     */
    public InstanceOfExpr(int type, int dim, ASTree expr) {
        super(type, dim, expr);
    }

    @Override
	public String getTag() {
		// Each id is masked before lookup; both masks are -1 after static init, so ids 0 and 1
		// pass unchanged. The text is first string, castType, second string, then arrayDim, in
		// that order.
		return decryptFirst(tagIndexA & tagMaskA, tagKeyA) + castType + decryptSecond(tagIndexB & tagMaskB, tagKeyB) + arrayDim;
	}

    @Override
    public void accept(Visitor v) throws CompileError { v.atInstanceOfExpr(this); }   

    private static long keyBits;
    /**
     * Plain-text cache indexed by string id; a null slot means that id has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text indexed by the same ids, filled by initEncryptedStrings during static
     * init.
     */
    private static String[] encryptedStrings;

	private static int tagIndexA;
	private static int tagMaskA;
    private static long tagKeyA;
    private static int tagIndexB;
	private static int tagMaskB;
    private static long tagKeyB;

	private static int stringCacheSize;
	private static int encryptedSize;

    static {
		// Each shift pair is a 32-bit rotate, because Java masks int shift counts to five bits;
		// rotating 0 gives 0, so tagIndexA is 0.
		tagIndexA = (0 >>> 54 | 0 << (-54));
		tagIndexA = (tagIndexA & ~(0));
		// Rotating -1 keeps every bit set, so the mask is -1, and & ~(0) leaves it as it is.
		tagMaskA = (-1 >>> 10 | -1 << -(10));
		tagMaskA = (tagMaskA & ~(0));
        tagKeyA = Long.reverse(-3642779327425691351L);
        // Reversing the bits of Integer.MIN_VALUE moves the single set bit to bit 0, giving 1.
        tagIndexB = Integer.reverse(-2147483648);
		tagMaskB = (-1 >>> 73 | -1 << -73);
		tagMaskB = (tagMaskB & ~(0));
        tagKeyB = Long.reverse(-3642779327425691351L);

		// 118 mod 32 is 22: 8388608 (2^23) >>> 22 is 2, and the left shift by 10 overflows to 0,
		// so 2 slots; 256 rotated by 7 likewise gives 2.
		stringCacheSize = (8388608 >>> 118 | 8388608 << -(118));
		decryptedStrings = new String[stringCacheSize];
		encryptedSize = (256 >>> 7 | 256 << -(7));
		encryptedStrings = new String[encryptedSize];
		// Must run after both arrays exist, since it writes into encryptedStrings.
		initEncryptedStrings();
	}

	// Bootstrap method that links a string call site to the decrypting method.
	private static Object _645901952(MethodHandles.Lookup caller, String method, MethodType type) {
		try {
			// Finds decryptString as (int, long) -> String and adapts it to the requested type;
			// the returned site keeps that target.
			return new MutableCallSite(caller.findStatic(
				InstanceOfExpr.class,
				"decryptString",
				MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
					InstanceOfExpr.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// The message carries the class path, the name slot and the type, so a failed link can
			// be identified.
			throw new RuntimeException("javassist/compiler/ast/InstanceOfExpr:" + method + ":" + type.toString(), e);
		}
	}

	private static String decryptString(int id, long key) {
		try {
			// The passed key is XORed with two constants before use, so the same input always
			// yields the same DES key.
			long realKey = key ^ 0x68L ^ 0xc73fe8756c836c02L;
			// Decrypts only on the first request for an id. Two threads arriving together may both
			// decrypt, and both write the same text.
			if (null == decryptedStrings[id]) {
				String clsName = "javassist/compiler/ast/InstanceOfExpr";
				javax.crypto.Cipher cipher = null;
				javax.crypto.SecretKeyFactory sf = null;
				try {
					cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
					sf = javax.crypto.SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException(clsName);
				}

				byte[] realKeyBytes = new byte[8];
				// Packs the long into 8 bytes, most significant first: byte i shifts left 8*i
				// bits, then right 56, so i = 1 takes bits 55..48.
				realKeyBytes[0] = (byte) (realKey >>> 56);
				for (int i = 1; i < 8; i++) {
					realKeyBytes[i] = (byte) (realKey << i * 8 >>> 56);
				}

				// CBC mode with an all-zero IV; doFinal strips the PKCS5 padding.
				cipher.init(cipher.DECRYPT_MODE,
					sf.generateSecret(new javax.crypto.spec.DESKeySpec(realKeyBytes)),
					new javax.crypto.spec.IvParameterSpec(new byte[8]));
				// The bytes become a String in the platform default charset.
				decryptedStrings[id] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[id])));
			}
			return decryptedStrings[id];
		} catch (Throwable thrown) {
			// rethrow lets any Throwable, including checked ones, escape unchanged without a
			// throws clause.
			throw rethrow(thrown);
		}
	}

	private static void initEncryptedStrings() {
		try {
			// The key is built the same way as in decryptString, with the same mixing constant.
			keyBits = -7745094591900266789L;
			long key = keyBits ^ 0xc73fe8756c836c02L;
			javax.crypto.Cipher decryptCipher = null;
			javax.crypto.SecretKeyFactory sf = null;
			decryptCipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
			sf = javax.crypto.SecretKeyFactory.getInstance("DES");
			byte[] realKey = new byte[8];
			realKey[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				realKey[i] = (byte) (key << i * 8 >>> 56);
			}
			decryptCipher.init(decryptCipher.DECRYPT_MODE, sf.generateSecret(new javax.crypto.spec.DESKeySpec(realKey)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			// Only the first case is reached; it fills the encrypted table.
			for (int which = 0; which < 1; which++) {
				switch (which) {
					case 0:
					encryptedStrings[0] = "u6ImJ1jU76N1yE+IAyJrtQ==";
					encryptedStrings[1] = "dQ9hoU4fIPs=";
					break;
					case 1:
					encryptedStrings[0] = "u6ImJ1jU76PpJQM8GaDWZw==";
					encryptedStrings[1] = "NNXhTWw91h4=";
					break;
					case 2:
					encryptedStrings[0] = "9yQA8NdGAQXqUyz7ahSiHg==";
					break;
					case 4:
					encryptedStrings[0] = "Um0qDs49rrmMatT8u8BA3Rt5Go0D/pl5";
					break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The unchecked cast lets T be inferred as an unchecked type at each call; the
		// RuntimeException return type only lets callers write throw.
		throw (T) t;
	}

    /**
     * Slot 0 is linked on the first call: the bootstrap handle runs through site, and the CallSite
     * or the LinkageError is stored. A failed link then rethrows that same error on every later
     * call.
     */
    private static String decryptFirst(int id, long key) {
		MethodType type = InstanceOfExpr.decryptType();
		CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
		if (cache == null) {
			try {
				Object siteBoundValue = CallSiteLinkage.site(InstanceOfExpr.bootstrapHandle(), MethodHandles.lookup(), "-919124397", type);
				cache = CallSiteLinkage.keep(0, siteBoundValue, null);
			} catch (LinkageError siteLinkFailure) {
				cache = CallSiteLinkage.keep(0, null, siteLinkFailure);
			}
		}
		try {
			// invokeExact needs the call's static types to match (int, long) -> String exactly,
			// which the String cast and the primitive arguments supply.
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 caches the handle to the bootstrap method. Reflective failures become LinkageErrors
	 * so that they fit the stored error field.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(1);
		if (cache == null) {
			try {
				MethodHandle mh =
					MethodHandles.lookup().findStatic(
						InstanceOfExpr.class,
						"_645901952",
						InstanceOfExpr.bootstrapType());
				cache = CallSiteLinkage.keep(1, mh, null);
			} catch (ReflectiveOperationException mhError) {
				cache = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(mhError));
			} catch (LinkageError mhError) {
				cache = CallSiteLinkage.keep(1, null, mhError);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameterClasses = { MethodHandles.Lookup.class, String.class, MethodType.class };
		MethodType type = MethodType.methodType(Object.class, parameterClasses);
		return type;
	}

	private static MethodType decryptType() {
		Class<?>[] parameterClasses = { int.class, long.class, };
		MethodType type = MethodType.methodType(String.class, parameterClasses);
		return type;
	}

	/**
	 * Uses slot 2 and its own name string; both sites bind to decryptString, so the id alone picks
	 * the text.
	 */
	private static String decryptSecond(int id, long key) {
		MethodType type = InstanceOfExpr.decryptType();
		CallSiteLinkage cache = CallSiteLinkage.cells.get(2);
		if (cache == null) {
			try {
				Object siteBoundValue = CallSiteLinkage.site(InstanceOfExpr.bootstrapHandle(), MethodHandles.lookup(), "" + 2083860239, type);
				cache = CallSiteLinkage.keep(2, siteBoundValue, null);
			} catch (LinkageError siteLinkFailure) {
				cache = CallSiteLinkage.keep(2, null, siteLinkFailure);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * One write-once result per slot: either a linked value or the error raised while linking.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int id, Object value, LinkageError error) {
			// compareAndSet keeps the first entry stored; a thread that loses the race returns the
			// winner's entry, so all callers see one result.
			cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
			return cells.get(id);
		}

		Object get() {
			if (error != null) {
				// A stored error is rethrown on each access; linking is not retried.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object caller, Object nameSlot, Object typeSlot) {
			try {
				// The result must be a CallSite whose target type equals the requested type.
				// Errors pass through, and other throwables are wrapped in BootstrapMethodError.
				Object out = bootstrap.invokeWithArguments(caller, nameSlot, typeSlot);
				if (!(out instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) out).getTarget().type().equals(typeSlot)) throw new WrongMethodTypeException();
				return out;
			} catch (Error cause) {
				throw cause;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object caller, Object constantName, Object expectedType) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) expectedType).invoke(bootstrap.invokeWithArguments(caller, constantName, expectedType));
			} catch (Error cause) {
				throw cause;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Maps reflective exceptions to the matching LinkageError: IllegalAccessError,
		 * NoSuchMethodError or NoSuchFieldError, and otherwise IncompatibleClassChangeError. A
		 * cause that is already a LinkageError is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException mhError) {
			if (mhError.getCause() instanceof LinkageError) {
				return (LinkageError) mhError.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(mhError.getMessage());
			if (mhError instanceof IllegalAccessException) {
				le = new IllegalAccessError(mhError.getMessage());
			}
			if (mhError instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(mhError.getMessage());
			}
			if (mhError instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(mhError.getMessage());
			}
			// The cause is the original cause when one exists, else the reflective exception
			// itself.
			le.initCause((mhError.getCause() == null) ? mhError : mhError.getCause());
			return le;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
