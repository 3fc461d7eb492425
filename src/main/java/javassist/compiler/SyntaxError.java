/*
 * Builds the parser's syntax error, whose message is a decrypted prefix, the lexer's text around
 * the failure point and a decrypted suffix, with the Lex passed on to CompileError. Both message
 * parts are stored as Base64 DES ciphertext, which the static block places in the encoded table.
 * prefix() and suffix() each link their own MutableCallSite once, through a shared bootstrap
 * handle, and invoke it to decrypt and cache a string by index. Linkage cells hold each first link
 * outcome, so later calls reuse it or rethrow the same error.
 */
package javassist.compiler;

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

/**
 * Syntax error found by the parser.
 */
public class SyntaxError extends CompileError {
	private static final long serialVersionUID = 1L;
	/**
	 * Decrypted strings by index, filled lazily; a null slot means that index has not been
	 * decrypted yet.
	 */
	private static String[] decoded;
	/**
	 * Base64 ciphertext by index: slot 0 for the prefix and slot 1 for the suffix.
	 */
	private static String[] encoded;
	private static long seed;
	/**
	 * Reversing 0 gives 0, so the prefix reads slot 0.
	 */
	private static int prefixIndex = Integer.reverse(0);
	/**
	 * The prefix and suffix use the same key pair, so both decrypt with the same XOR of A and B.
	 */
	private static long prefixKeyA = Long.reverse(4249785093325433983L);
	private static long prefixKeyB = Long.reverse(-4179340454199820288L);
	/**
	 * 1048576 is 2^20; >>> 20 gives 1 and << -20, that is << 12, overflows to 0, so suffixIndex is
	 * 1.
	 */
	private static int suffixIndex = (1048576 >>> 20 | 1048576 << -20);
	private static long suffixKeyA = Long.reverse(4249785093325433983L);
	private static long suffixKeyB = Long.reverse(-4179340454199820288L);
	/**
	 * 52 mod 32 is 20, so 2^21 >>> 20 is 2, while << -52, that is << 12, gives 2^33, which
	 * overflows to 0; decodedCount is 2.
	 */
	private static int decodedCount = (2097152 >>> 52 | 2097152 << -52);
	/**
	 * Reversing 2^30 sets only bit 1, so encodedCount is 2, one slot for each message part.
	 */
	private static int encodedCount = Integer.reverse(1073741824);
	static {
		decoded = new String[decodedCount];
		encoded = new String[encodedCount];
		// initStrings must run after both arrays exist, since it writes encoded and the decrypter
		// reads both.
		initStrings();
	}
	public SyntaxError(final Lex lex) {
		// The prefix and suffix surround lex.getTextAround(); a link or decrypt failure propagates
		// out of the constructor.
		super(prefix(prefixIndex, prefixKeyA ^ prefixKeyB) + lex.getTextAround()
				+ suffix(suffixIndex, suffixKeyA ^ suffixKeyB), lex);
	}
	// Bootstrap method; looked up by name in bootstrapHandle().
	private static Object _1792400407(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			// Resolves the decrypt method by its (int, long) to String descriptor, adapts it to
			// the requested type and wraps it in a MutableCallSite; name appears only in the error
			// text.
			return (new MutableCallSite(lookup.findStatic(SyntaxError.class, "_1214709897",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
							SyntaxError.class.getClassLoader())).asType(type)));
		} catch (final Exception e) {
			// Any lookup or adaptation failure becomes an unchecked exception naming this class,
			// the call name and the type.
			throw (new RuntimeException("javassist/compiler/SyntaxError:" + name + ":" + type.toString(), e));
		}
	}
	// Decrypts the string at the given index once and caches it.
	private static String _1214709897(final int index, final long key) {
		try {
			// The caller's key is mixed with two constants to form the DES key; initStrings mixes
			// its seed with the same second constant.
			final long keyBits = key ^ 0x63L ^ 0x36d28df9d006050bL;
			// Each index is decrypted on first use only; later calls return the cached string.
			if (decoded[index] == null) {
				final byte[] keyBytes;
				final Cipher cipher;
				final SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (final Exception e) {
					throw (new RuntimeException("javassist/compiler/SyntaxError"));
				}

				keyBytes = new byte[8];
				keyBytes[0] = (byte) ((keyBits >>> 56));
				for (int i = 1; i < 8; ++i) {
					// Shifting left by 8*i and then unsigned right by 56 takes byte i from the
					// most significant end, giving big-endian key bytes; for example, i = 2 takes
					// bits 47 to 40.
					keyBytes[i] = (byte) ((keyBits << i * 8 >>> 56));
				}

				// Mode 2 is Cipher.DECRYPT_MODE; CBC requires the eight-byte IV passed here.
				cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
						new IvParameterSpec(new byte[8]));
				// Base64 is decoded, decrypted with padding removed, and converted with the
				// platform default charset.
				decoded[index] = (new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index]))));
			}

			return decoded[index];
		} catch (final Throwable t) {
			// The given throwable is passed on unchanged, even if it is checked.
			throw (rethrow(t));
		}
	}
	private static void initStrings() {
		try {
			seed = -129031171116736676L;
			final long keyBits = seed ^ 0x36d28df9d006050bL;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) ((keyBits >>> 56));
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) ((keyBits << i * 8 >>> 56));
			}

			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// With count 1 only step 0 runs, which stores both ciphertexts.
			int count = 1;

			for (int step = 0; step < count; ++step) {
				switch (step) {
					case 0 : {
						encoded[0] = ("ox+389gK40C1ElSr+g6oe4pr8dLvh7RU");
						encoded[1] = ("FWX3RdjYP0g=");
						break;
					}
					case 1 : {
						encoded[0] = ("ox+389gK40C1ElSr+g6oe6Zfyb5RX3/R");
						encoded[1] = ("xtypwSxhBUc=");
						break;
					}
					case 2 : {
						encoded[0] = ("8+QOxhVoV3i2RVpkIOVzeg==");
						break;
					}
					case 4 : {
						encoded[0] = ("2VBR2KzFPElJlP8E80+nrw==");
						break;
					}
					default : {
						break;
					}
				}
			}
		} catch (final Throwable t) {
			throw (rethrow(t));
		}
	}
	/**
	 * The cast to T is erased, so any Throwable is thrown as it is; the return type only allows
	 * the form throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	private static String prefix(final int index, final long key) {
		// Cell 0 caches the prefix call site; null means it has not been linked yet.
		Linkage lnk = Linkage.cells.get(0);
		if (lnk == null) {
			try {
				// site() invokes the bootstrap with these arguments and rejects any result that is
				// not a CallSite of exactly the (int, long) to String type.
				lnk = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "923998541",
						decryptType()), null);
			} catch (final LinkageError e) {
				// A link error is cached as well, so later calls rethrow it instead of retrying.
				lnk = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs static types matching decryptType exactly, which the int and long
			// arguments and the String cast supply.
			return ((String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key));
		} catch (final Throwable t) {
			throw (Linkage.pass(t));
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Cell 1 holds the bootstrap handle, shared by prefix() and suffix().
		Linkage lnk = Linkage.cells.get(1);
		if (lnk == null) {
			try {
				lnk = Linkage.keep(1,
						MethodHandles.lookup().findStatic(SyntaxError.class, "_1792400407", bootstrapType()),
						null);
			} catch (final ReflectiveOperationException e) {
				// Reflective failures are converted into the matching LinkageError before being
				// stored.
				lnk = Linkage.keep(1, null, Linkage.failure(e));
			} catch (final LinkageError e) {
				lnk = Linkage.keep(1, null, e);
			}
		}
		return ((MethodHandle) lnk.get());
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}
	private static MethodType decryptType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	private static String suffix(final int index, final long key) {
		// Cell 2 caches a separate call site for the suffix, linked through the same bootstrap
		// handle in cell 1.
		Linkage lnk = Linkage.cells.get(2);
		if (lnk == null) {
			try {
				lnk = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1235927373",
						decryptType()), null);
			} catch (final LinkageError e) {
				lnk = Linkage.keep(2, null, e);
			}
		}
		try {
			// The same exact (int, long) to String signature as in prefix() is required here.
			return ((String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key));
		} catch (final Throwable t) {
			throw (Linkage.pass(t));
		}
	}
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		/**
		 * Three cells: 0 for the prefix call site, 1 for the bootstrap handle and 2 for the suffix
		 * call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		private Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(final int i, final Object value,
				final LinkageError error) {
			// compareAndSet keeps the first outcome when threads race, and every caller returns
			// whatever the cell then holds.
			Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
			return Linkage.cells.get(i);
		}
		Object get() {
			// A stored error is thrown on every get, so a failed link stays failed.
			if (this.error != null) {
				throw (this.error);
			}
			return this.value;
		}
		static RuntimeException pass(final Throwable t) {
			throw (SyntaxError.rethrow(t));
		}
		static Object site(final MethodHandle boot, final Object... args) {
			try {
				// args are (lookup, name, type); the type at index 2 is checked against the
				// target's type below.
				final Object cs = boot.invokeWithArguments(args);
				if (!(cs instanceof CallSite)) {
					throw (new ClassCastException());
				}
				if (!((CallSite) cs).getTarget().type().equals(args[2])) {
					throw (new WrongMethodTypeException());
				}
				return (cs);
			} catch (final Error e) {
				throw (e);
			} catch (final Throwable t) {
				throw (new BootstrapMethodError(t));
			}
		}
		static Object constant(final MethodHandle boot, final Object... args) {
			try {
				if ((boot.type().parameterCount() < 2)
						|| (boot.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw (new BootstrapMethodError());
				}
				return (MethodHandles.identity((java.lang.Class<?>) args[2])
						.invoke(boot.invokeWithArguments(args)));
			} catch (final Error e) {
				throw (e);
			} catch (final Throwable t) {
				throw (new BootstrapMethodError(t));
			}
		}
		static LinkageError failure(final ReflectiveOperationException e) {
			// A LinkageError that is already the cause is reused directly.
			if (e.getCause() instanceof LinkageError) {
				return ((LinkageError) e.getCause());
			}
			// Starts as IncompatibleClassChangeError and is replaced by the error matching the
			// exception kind; the cause is set to the underlying cause, or to the exception itself
			// if there is none.
			LinkageError res = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				res = (new IllegalAccessError(e.getMessage()));
			}
			if (e instanceof NoSuchMethodException) {
				res = (new NoSuchMethodError(e.getMessage()));
			}
			if (e instanceof NoSuchFieldException) {
				res = (new NoSuchFieldError(e.getMessage()));
			}
			res.initCause((e.getCause() == null) ? e : e.getCause());
			return res;
		}
	}
}
