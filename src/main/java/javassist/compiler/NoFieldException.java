/*
 * Builds the compile error raised when a source program uses an undeclared field, keeping the
 * field name and its expression node for callers. The message prefix is stored as Base64 DES
 * ciphertext. The static block sizes the tables and fills the encoded one. The constructor then
 * calls message(), which links a MutableCallSite through a bootstrap method once and invokes it to
 * decrypt and cache the text. Linkage cells shared by all instances record the first link outcome,
 * so later calls reuse it or rethrow the same error.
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

import javassist.compiler.ast.ASTree;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Thrown when an undeclared field is used in a source program.
 */
public class NoFieldException extends CompileError {
	private static final long serialVersionUID = 1L;
	private String field;
	private ASTree expr;
	/**
	 * Decrypted strings by index, filled lazily; a null slot means that index has not been
	 * decrypted yet.
	 */
	private static String[] decoded;
	/**
	 * Base64 ciphertext by index, written once by initStrings during class initialization.
	 */
	private static String[] encoded;
	private static long seed;
	/**
	 * Both shifts of 0 give 0, so messageIndex is 0, the slot holding the message prefix.
	 */
	private static int messageIndex = (0 >>> 56 | 0 << -56) & ~0;
	/**
	 * Only messageKeyA ^ messageKeyB is passed to the decrypter; neither half is used alone.
	 */
	private static long messageKeyA = Long.reverse(8412833185214477021L);
	private static long messageKeyB = Long.reverse(-8358680908399640576L);
	/**
	 * Integer.reverse moves the sign bit to bit 0, so decodedCount is 1.
	 */
	private static int decodedCount = Integer.reverse(Integer.MIN_VALUE);
	/**
	 * Shift distances are taken mod 32. 204 becomes 12, so 4096 >>> 12 is 1, and -204 becomes 20,
	 * so 4096 << 20 overflows to 0. encodedCount is therefore 1.
	 */
	private static int encodedCount = (4096 >>> 204 | 4096 << ~204 + 1) & ~0;
	static {
		decoded = new String[decodedCount];
		encoded = new String[encodedCount];
		// initStrings must run after both arrays exist, because it writes into encoded and the
		// decrypter later reads both.
		initStrings();
	}
	public NoFieldException(final String name, final ASTree e) {
		// The message is the decrypted prefix followed by the field name; a link or decrypt
		// failure propagates out of the constructor.
		super(message(messageIndex, messageKeyA ^ messageKeyB) + name);
		this.field = name;
		this.expr = e;
	}
	public String getField() {
		return this.field;
	}
	public ASTree getExpr() {
		return this.expr;
	}
	// Bootstrap method; looked up by name in bootstrapHandle().
	private static Object _1101697388(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			// Resolves the decrypt method by its (int, long) to String descriptor, adapts it to
			// the requested type with asType and wraps it in a MutableCallSite; name is only used
			// in the error text.
			return (new MutableCallSite(lookup.findStatic(NoFieldException.class, "_668186469",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
							NoFieldException.class.getClassLoader())).asType(type)));
		} catch (final Exception e) {
			// Any lookup or adaptation failure becomes an unchecked exception naming this class,
			// the call name and the type.
			throw (new RuntimeException("javassist/compiler/NoFieldException:" + name + ":" + type.toString(), e));
		}
	}
	// Decrypts the string at the given index once and caches it.
	private static String _668186469(final int index, final long key) {
		try {
			// The caller's key is mixed with two constants to form the DES key material;
			// initStrings mixes its seed with the same second constant.
			final long keyBits = key ^ 0x31L ^ 0x5678227cbfa01cbfL;
			// Decryption happens only on the first request for an index; later calls return the
			// cached string.
			if (decoded[index] == null) {
				final byte[] keyBytes;
				final Cipher cipher;
				final SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (final Exception e) {
					throw (new RuntimeException("javassist/compiler/NoFieldException"));
				}

				keyBytes = new byte[8];
				keyBytes[0] = (byte) ((keyBits >>> 56));
				for (int i = 1; i < 8; ++i) {
					// Shifting left by 8*i and then unsigned right by 56 isolates byte i from the
					// most significant end, so the key bytes are the long in big-endian order; for
					// example, i = 1 takes bits 55 to 48.
					keyBytes[i] = (byte) ((keyBits << i * 8 >>> 56));
				}

				// Mode 2 is Cipher.DECRYPT_MODE; CBC requires the eight-byte IV supplied here.
				cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
						new IvParameterSpec(new byte[8]));
				// The Base64 text is decoded to ciphertext, decrypted with PKCS5 padding removed,
				// and turned into a String with the platform default charset.
				decoded[index] = (new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index]))));
			}

			return decoded[index];
		} catch (final Throwable t) {
			// Passes the given throwable on unchanged, checked or not, instead of wrapping it.
			throw (rethrow(t));
		}
	}
	private static void initStrings() {
		try {
			seed = -4950077288960621778L;
			final long keyBits = seed ^ 0x5678227cbfa01cbfL;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) ((keyBits >>> 56));
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) ((keyBits << i * 8 >>> 56));
			}

			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// With count 1 the loop runs only step 0, which stores the ciphertext for index 0.
			int count = 1;

			for (int step = 0; step < count; ++step) {
				switch (step) {
					case 0 : {
						encoded[0] = ("yblr/aHc3hDuHKdq7pg0+Q==");
						break;
					}
					case 1 : {
						encoded[0] = ("yblr/aHc3hD6qf3li8nRYbfhpD1c8r2x");
						break;
					}
					case 2 : {
						encoded[0] = ("tD2XbQQFLxm2/yWoBplU9Ncd+2RFVNRu");
						break;
					}
					case 4 : {
						encoded[0] = ("/atUbKEew6JCMJoBfJ9N8A==");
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
	 * The cast to T is erased, so any Throwable is thrown as it is; the RuntimeException return
	 * type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	private static String message(final int index, final long key) {
		// Cell 0 caches the linked call site; null means no thread has linked it yet.
		Linkage lnk = Linkage.cells.get(0);
		if (lnk == null) {
			try {
				// Invokes the bootstrap with a lookup, a name and the (int, long) to String type;
				// site() then checks that the result is a CallSite of exactly that type.
				lnk = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "820439641",
						decryptType()), null);
			} catch (final LinkageError e) {
				// A link error is stored as well, so every later call rethrows that same error
				// instead of retrying.
				lnk = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the call's static types to be exactly (int, long) returning
			// String, matching decryptType; the String cast and argument types provide that.
			return ((String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key));
		} catch (final Throwable t) {
			throw (Linkage.pass(t));
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle, or the error from finding it.
		Linkage lnk = Linkage.cells.get(1);
		if (lnk == null) {
			try {
				lnk = Linkage.keep(1,
						MethodHandles.lookup().findStatic(NoFieldException.class, "_1101697388", bootstrapType()),
						null);
			} catch (final ReflectiveOperationException e) {
				// Reflective failures are turned into the matching LinkageError, so one stored
				// type covers every failure.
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
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		private Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(final int i, final Object value,
				final LinkageError error) {
			// When threads race, compareAndSet keeps the first stored outcome; the losing thread's
			// object is dropped and both return the winner from the cell.
			Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
			return Linkage.cells.get(i);
		}
		Object get() {
			// The stored error is thrown on each get, so a failed link fails every call the same
			// way.
			if (this.error != null) {
				throw (this.error);
			}
			return this.value;
		}
		static RuntimeException pass(final Throwable t) {
			throw (NoFieldException.rethrow(t));
		}
		static Object site(final MethodHandle boot, final Object... args) {
			try {
				// args are (lookup, name, type); the type at index 2 is compared with the target's
				// type below.
				final Object cs = boot.invokeWithArguments(args);
				if (!(cs instanceof CallSite)) {
					throw (new ClassCastException());
				}
				if (!((CallSite) cs).getTarget().type().equals(args[2])) {
					throw (new WrongMethodTypeException());
				}
				return (cs);
			} catch (final Error e) {
				// Errors pass through unchanged; any other throwable is wrapped in
				// BootstrapMethodError.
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
			// If the reflective exception already wraps a LinkageError, that error is reused
			// directly.
			if (e.getCause() instanceof LinkageError) {
				return ((LinkageError) e.getCause());
			}
			// Defaults to IncompatibleClassChangeError. The checks below replace it with the error
			// that matches the exception kind, and the cause becomes the underlying cause if there
			// is one, or else the exception itself.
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
