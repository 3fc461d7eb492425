/*
 * Builds exception messages by appending text that is stored Base64-encoded and DES-encrypted in a
 * static table and decrypted when first needed. Each constructor calls a helper that links a
 * MutableCallSite once, through a cached bootstrap handle, and calls its target with a slot index
 * and a key. The target decrypts that slot and caches the plaintext. The static initializer sizes
 * the arrays and fills the encoded table before any constructor can run.
 */
package javassist.tools.rmi;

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

public class ObjectNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
    public ObjectNotFoundException(String msg) {
        // zeroIndex is 0, so this picks slot 0. keyPartA and keyPartB are bit-reversed at class
        // load and XORed here into the key the decrypting method expects.
        super(msg + suffixFor(zeroIndex, keyPartA ^ keyPartB));
    }
    public ObjectNotFoundException(String msg, Exception e) {
        // oneIndex is 1, so the cause's message gets slot 1. keyPartC and keyPartD hold the same
        // values as A and B, so both constructors pass the same key.
        super(msg + suffixForCause(oneIndex, keyPartC ^ keyPartD) + e.toString());
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object _612160721(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the (int, long) String method to the requested type, so Linkage.site's
            // check on the target type passes.
            return new MutableCallSite(lookup.findStatic(ObjectNotFoundException.class, "_959236096", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ObjectNotFoundException.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/tools/rmi/ObjectNotFoundException:" + name + ":" + type.toString(), e);
        }
    }

	// Decrypts the string at the given index once and caches it.
	private static String _959236096(int index, final long key) {
		try {
			// The caller's key is XORed with two constants to give the 64-bit DES key; any other
			// key gives a different cipher key.
			long cryptoKey = key ^ (0x6dL ^ (0xa0bb576016eeb999L));
			// A null entry means the slot is not yet decrypted, so each slot goes through the
			// cipher only until its text is stored.
			if (decryptedValues[index] == null) {
				final Cipher c;
				final SecretKeyFactory skf;
				try {
					c = Cipher.getInstance("DES/CBC/PKCS5Padding");
					skf = SecretKeyFactory.getInstance("DES");
				} catch (Exception ex) {
					throw new RuntimeException("javassist/tools/rmi/ObjectNotFoundException");
				}
				byte[] desName = new byte[8];
				// Bytes go most significant first: for 0x0102030405060708, byte 3 shifts left 24
				// bits, leaving 0x04 on top.
				desName[0] = (byte) (cryptoKey >>> 56);
				for (int i = 1; i < 8; i++) {
					byte b = (byte) (cryptoKey << (i * 8) >>> 56);
					desName[i] = b;
				}
				// Mode 2 is Cipher.DECRYPT_MODE. The CBC IV is eight zero bytes.
				c.init(2, skf.generateSecret(new DESKeySpec(desName)),
						new IvParameterSpec(new byte[8]));
				// The text is Base64-decoded first, then decrypted and unpadded, and the bytes
				// become a String in the default charset.
				decryptedValues[index] = new String(
						c.doFinal(Base64.getDecoder().decode(encryptedValues[index])));
			}
			return decryptedValues[index];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static String[] decryptedValues;
	private static String[] encryptedValues;
	private static long keyMaterial;

	private static void initEncryptedValues() {
		try {
			keyMaterial = -8853695174977252937l;
			long cryptoKey = keyMaterial ^ (0xa0bb576016eeb999L);
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] desName = new byte[8];
			desName[0] = (byte) (cryptoKey >>> 56);
			for (int i = 1; i < 8; i++) {
				byte b = (byte) (cryptoKey << (i * 8) >>> 56);
				desName[i] = b;
			}
			c.init(2, skf.generateSecret(new DESKeySpec(desName)), new IvParameterSpec(new byte[8]));
			// The loop runs once with i = 0, so case 0 fills slots 0 and 1.
			for (int i = 0; i < 1; i++) {
				switch (i) {
				case 0:
					encryptedValues[0] = "F7sYRcAGwW9w/qjP1DO7ytkz7HeGDOmZ";
					encryptedValues[1] = "xGYH+m5H+6GWOYgoktmPlQ==";
					continue;
				case 1:
					encryptedValues[0] = "F7sYRcAGwW9w/qjP1DO7yhWO6t/VaUdM";
					encryptedValues[1] = "xGYH+m5H+6GoPfp0ByKlQzjlbp7xN90f";
					continue;
				case 2:
					encryptedValues[0] = "zFFnNoJxR2k=";
					continue;
				case 4:
					encryptedValues[0] = "8zuKkEvdhKs=";
				default:
					continue;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static int zeroIndex = 0 >>> 29 | 0 << -29;
	private static long keyPartA = Long.reverse(-1330770200578325343L);
	private static long keyPartB = Long.reverse(-5332261958806667264L);
	/**
	 * Integer.reverse moves the sign bit of MIN_VALUE to bit 0, giving 1.
	 */
	private static int oneIndex = Integer.reverse(Integer.MIN_VALUE);
	private static long keyPartC = Long.reverse(-1330770200578325343L);
	private static long keyPartD = Long.reverse(-5332261958806667264L);
	/**
	 * Integer.reverse(0x40000000) is 2, so each array has two slots, one per constructor.
	 */
	private static int decryptedSize = Integer.reverse(0x40000000);
	private static int encryptedSize = Integer.reverse(0x40000000);

	static {
		// Static initializers run in source order, so the sizes above are already set when this
		// block allocates the arrays.
		decryptedValues = new String[decryptedSize];
		encryptedValues = new String[encryptedSize];
		initEncryptedValues();
	}

	/**
	 * Throws t unchanged. The unchecked cast lets checked throwables escape without a throws
	 * clause, and the return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Links the call site on first use, then invokes it.
	private static String suffixFor(final int index, final long key) {

		// Slot 0 caches the link result, whether a site or a LinkageError, so linking happens once
		// and a failure repeats on each later call.
		Linkage l0 = Linkage.cells.get(0x0);
		if (l0 == null) {

			try {
				// The name string reaches the bootstrap, which uses it only in its failure
				// message.
				l0 = Linkage.keep(0x0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1881636993",
						siteType()), null);
			} catch (LinkageError e) {
				l0 = Linkage.keep(0x0, null, e);
			}
		}

		try {
			MethodHandle target = ((CallSite) l0.get()).getTarget();
			// invokeExact needs the static types (int, long) and String to match the site's type
			// exactly.
			return (String) target.invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle, which both call sites share; a failed lookup is cached
	 * as a LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage l1 = Linkage.cells.get(0x1);
		if (l1 == null) {
			try {
				MethodHandle value = MethodHandles.lookup().findStatic(ObjectNotFoundException.class, "_612160721",
						bootstrapType());
				l1 = Linkage.keep(0x1, value, null);
			} catch (ReflectiveOperationException e) {
				l1 = Linkage.keep(0x1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				l1 = Linkage.keep(0x1, null, e);
			}
		}
		return ((MethodHandle) l1.get());
	}

	private static MethodType bootstrapType() {
		Class<?>[] cArr = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, cArr);
	}

	private static MethodType siteType() {
		Class<?>[] cArr = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, cArr);
	}

	private static String suffixForCause(final int index, final long key) {

		Linkage l2 = Linkage.cells.get(0x2);
		if (l2 == null) {

			try {
				l2 = Linkage.keep(0x2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-794564141",
						siteType()), null);
			} catch (LinkageError e) {
				l2 = Linkage.keep(0x2, null, e);
			}
		}

		try {
			MethodHandle target = ((CallSite) l2.get()).getTarget();
			return (String) target.invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static final class Linkage {
		/**
		 * Slot 0 holds the message site, slot 1 the bootstrap handle and slot 2 the cause site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first store into an empty slot wins, so racing threads all read back the
			// same Linkage.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with the lookup, name and type. It accepts only a CallSite whose
		 * target type equals args[2]. Errors pass through, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object obj = bootstrap.invokeWithArguments(args);
				if (!(obj instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) obj).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return obj;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError. Later checks override earlier
		 * ones, IncompatibleClassChangeError is the default, and the underlying cause, or else the
		 * exception itself, is attached.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException)
					error = new IllegalAccessError(e.getMessage());
				if (e instanceof NoSuchMethodException)
					error = new NoSuchMethodError(e.getMessage());
				if (e instanceof NoSuchFieldException)
					error = new NoSuchFieldError(e.getMessage());
				error.initCause(e.getCause() != null ? e.getCause() : e);
				return error;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	}
