/*
 * Holds a keyword token as its integer id, which get returns and accept passes to the visitor's
 * keyword handler. toString puts a string in front of the id; the string comes from a call site
 * that is linked lazily and bound to decryptString. decryptString decodes a Base64 entry with DES
 * and caches the text the first time it is asked. The static initializer has to set the index and
 * key and fill the one-entry tables before any lookup. Linking results for the call site and for
 * the bootstrap handle are kept in a two-slot atomic array.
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

public class Keyword extends ASTree {
	private static final long serialVersionUID = 1L;

	/**
	 * The raw token code from the lexer, stored unchanged and shown as a decimal number by
	 * toString.
	 */
	protected int tokenId;

    public Keyword(int token) {
        tokenId = token;
    }

    public int get() {
        return tokenId;
    }

    @Override
	public String toString() {
        // index is 0 after static init, which selects the only table entry; the decimal token id
        // follows the text.
        return decryptSite(index, key) + tokenId;
    }

    @Override
    public void accept(Visitor v) throws CompileError { v.atKeyword(this); }

    private static long keyBits;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

	private static int index;
    private static long key;

	private static int cacheSize;
	private static int encryptedSize;

    static {
        // Rotating 0 by any count gives 0, so index is 0.
        index = (0 >>> 87 | 0 << -87);
        key = Long.reverse(6179374064341804072L);
	    // Integer.reverse(MIN_VALUE) is 1, so each table has one entry and only id 0 is valid; any
	    // other id fails with an array index error in decryptString.
	    decryptedStrings = new String[cacheSize = Integer.reverse(-2147483648)];
		encryptedStrings = new String[encryptedSize = Integer.reverse(-2147483648)];
		// Called last, because it writes into the array created just above.
		initEncryptedStrings();
	}

	// Bootstrap method that links a string call site to the decrypting method.
	private static Object _1594152895(MethodHandles.Lookup caller, String method, MethodType type) {
		try {
			// Binds decryptString, adapted to the requested (int, long) -> String type, as the
			// fixed target of a MutableCallSite.
			return new MutableCallSite(caller.findStatic(
				Keyword.class,
				"decryptString",
				MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
					Keyword.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException("javassist/compiler/ast/Keyword:" + method + ":" + type.toString(), e);
		}
	}

	private static String decryptString(int id, long key) {
		try {
			// The call argument is XORed with two constants; the second matches the one in
			// initEncryptedStrings.
			long realKey = key ^ 0x67L ^ 0x4538c37f57fe44f6L;
			// Only a null slot triggers decryption, so each id is decrypted at most once once its
			// text is stored.
			if (null == decryptedStrings[id]) {
				String clsName = "javassist/compiler/ast/Keyword";
				javax.crypto.Cipher cipher = null;
				javax.crypto.SecretKeyFactory sf = null;
				try {
					cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
					sf = javax.crypto.SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException(clsName);
				}

				// Byte i holds bits 63-8i down to 56-8i of the key, most significant byte first.
				byte[] realKeyBytes = new byte[8];
				realKeyBytes[0] = (byte) (realKey >>> 56);
				for (int i = 1; i < 8; i++) {
					realKeyBytes[i] = (byte) (realKey << i * 8 >>> 56);
				}

				cipher.init(cipher.DECRYPT_MODE,
					sf.generateSecret(new javax.crypto.spec.DESKeySpec(realKeyBytes)),
					new javax.crypto.spec.IvParameterSpec(new byte[8]));
				// Decodes the Base64 text, decrypts it with CBC and an all-zero IV, and builds a
				// String with the default charset.
				decryptedStrings[id] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[id])));
			}
			return decryptedStrings[id];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static void initEncryptedStrings() {
		try {
			// The key derivation matches decryptString's, so both produce the same DES key.
			keyBits = 1452229336388174797L;
			long key = keyBits ^ 0x4538c37f57fe44f6L;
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
					encryptedStrings[0] = "CTFMHr1LqzI=";
					break;
					case 1:
					encryptedStrings[0] = "GhB6iPRsglw=";
					break;
					case 2:
					encryptedStrings[0] = "k6j+XKyjqok=";
					break;
					case 4:
					encryptedStrings[0] = "SjQDQRu0oqZwjA7bF7BYushb7ydu8hMC";
					break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Throws t unchanged; the inferred unchecked type hides checked exceptions from the compiler.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

    /**
     * Slot 0 holds the linked CallSite. It is created on the first call, and a linking error
     * stored there is rethrown on every later call.
     */
    private static String decryptSite(int id, long key) {
		MethodType type = Keyword.decryptType();
		CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
		if (cache == null) {
			try {
				// The name slot is a decimal string; the bootstrap method uses it only in its
				// failure message.
				Object siteBoundValue = CallSiteLinkage.site(Keyword.bootstrapHandle(), MethodHandles.lookup(), "" + 514231483, type);
				cache = CallSiteLinkage.keep(0, siteBoundValue, null);
			} catch (LinkageError siteLinkFailure) {
				cache = CallSiteLinkage.keep(0, null, siteLinkFailure);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 holds the bootstrap handle, or the LinkageError made from a failed reflective lookup.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(1);
		if (cache == null) {
			try {
				MethodHandle mh =
					MethodHandles.lookup().findStatic(
						Keyword.class,
						"_1594152895",
						Keyword.bootstrapType());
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

	private static final class CallSiteLinkage {
		/**
		 * Two slots: 0 for the call site and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int id, Object value, LinkageError error) {
			// Only the first write per slot wins; the value read back may come from another
			// thread.
			cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
			return cells.get(id);
		}

		/**
		 * Returns the stored value, or throws the stored error on every call.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Rejects a result that is not a CallSite or whose target type differs from typeSlot.
		 * Non-Error failures become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object caller, Object nameSlot, Object typeSlot) {
			try {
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
		 * Chooses the LinkageError subclass that matches the reflective exception, and keeps the
		 * original cause when there is one.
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
			le.initCause((mhError.getCause() == null) ? mhError : mhError.getCause());
			return le;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
