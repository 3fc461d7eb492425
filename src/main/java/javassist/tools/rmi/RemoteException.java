/*
 * Builds a runtime exception whose Exception-taking constructor puts in front of the cause's text
 * a string stored Base64-encoded and DES-encrypted in a one-slot static table. That constructor
 * calls a helper that links a MutableCallSite once, through a cached bootstrap handle, and invokes
 * its target. The target decrypts slot 0 with the given key and caches the plaintext. The static
 * initializer sizes the arrays and stores the encoded text before any constructor runs; the String
 * constructor uses none of this.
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

public class RemoteException extends java.lang.RuntimeException {
	private static final long serialVersionUID = 1L;
    public RemoteException(String msg) { super(msg); }
    public RemoteException(Exception e) {
        // zeroIndex is 0 and mask is -1, so the index passed is 0. siteKey is bit-reversed once at
        // class load.
        super(suffixFor(zeroIndex & mask, siteKey) + e.toString());
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object _1197353661(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RemoteException.class, "_1279628396", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", RemoteException.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/tools/rmi/RemoteException:" + name + ":" + type.toString(), e);
        }
    }

	// Decrypts the string at the given index once and caches it.
	 private static String _1279628396(int index, final long key) {
		try {
			// The DES key is the caller's key XORed with two constants, so only the matching key
			// yields the cipher key used for the stored text.
			long cryptoKey = key ^ (86L ^ (0xa4b27d4d8b9c30b9L));
			// Index must be 0, the only slot; a null entry means the slot is not yet decrypted.
			if (decryptedValues[index] == null) {
				final Cipher c;
				final SecretKeyFactory skf;
				try {
					c = Cipher.getInstance("DES/CBC/PKCS5Padding");
					skf = SecretKeyFactory.getInstance("DES");
				} catch (Exception ex) {
					throw new RuntimeException("javassist/tools/rmi/RemoteException");
				}
				byte[] desName = new byte[8];
				// Byte i takes the top 8 bits after shifting left i*8, so cryptoKey
				// 0x0102030405060708 gives the bytes 01 through 08 in order.
				desName[0] = (byte) (cryptoKey >>> 56);
				for (int i = 1; i < 8; i++) {
					byte b = (byte) (cryptoKey << (i * 8) >>> 56);
					desName[i] = b;
				}
				c.init(2, skf.generateSecret(new DESKeySpec(desName)),
						new IvParameterSpec(new byte[8]));
				// Cipher mode 2 is decrypt and the IV is eight zero bytes. The unpadded bytes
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
			keyMaterial = 1318841816846355241l;
			long cryptoKey = keyMaterial ^ (0xa4b27d4d8b9c30b9L);
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] desName = new byte[8];
			desName[0] = (byte) (cryptoKey >>> 56);
			for (int i = 1; i < 8; i++) {
				byte b = (byte) (cryptoKey << (i * 8) >>> 56);
				desName[i] = b;
			}
			c.init(2, skf.generateSecret(new DESKeySpec(desName)), new IvParameterSpec(new byte[8]));
			// The loop runs once with i = 0, so case 0 stores the only slot.
			for (int i = 0; i < 1; i++) {
				switch (i) {
				case 0:
					encryptedValues[0] = "kcCyaVfnAos=";
					continue;
				case 1:
					encryptedValues[0] = "8N5dr3NduGQ=";
					continue;
				case 2:
					encryptedValues[0] = "xyhJUgBimFj3TJU64TQDfw==";
					continue;
				case 4:
					encryptedValues[0] = "Ecyj8UELQzwKPBgyjOfktaqMlGR4LDlr";
				default:
					continue;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static int zeroIndex = 0 >>> 39 | 0 << -39;
	/**
	 * Int shift counts use their low 5 bits, so 215 acts as 23 and -215 acts as 9. That makes (-1
	 * >>> 23) | (-1 << 9) equal 0x1FF | 0xFFFFFE00 = -1, and & ~0 keeps -1.
	 */
	private static int mask = (-1 >>> 215 | -1 << -215) & ~0;
	private static long siteKey = Long.reverse(-84600716824497592L);
	/**
	 * Integer.reverse(0x80000000) is 1, so each array has a single slot.
	 */
	private static int decryptedSize = Integer.reverse(0x80000000);
	private static int encryptedSize = Integer.reverse(0x80000000);

	static {
		// This must come after the size fields, since static initializers run in source order.
		decryptedValues = new String[decryptedSize];
		encryptedValues = new String[encryptedSize];
		initEncryptedValues();
	}

	/**
	 * Throws t as is; the cast lets checked throwables pass without being declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Links the call site on first use, then invokes it.
	private static String suffixFor(final int index, final long key) {

		// Slot 0 keeps the link result, or its LinkageError, so later calls skip linking and
		// repeat any failure.
		Linkage l0 = Linkage.cells.get(0x0);
		if (l0 == null) {

			try {
				l0 = Linkage.keep(0x0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1423045707",
						siteType()), null);
			} catch (LinkageError e) {
				l0 = Linkage.keep(0x0, null, e);
			}
		}

		try {
			MethodHandle target = ((CallSite) l0.get()).getTarget();
			// The argument types and the result type must be exactly (int, long) and String for
			// invokeExact.
			return (String) target.invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Finds the bootstrap once and stores either the handle or the mapped LinkageError in slot 1.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage l1 = Linkage.cells.get(0x1);
		if (l1 == null) {
			try {
				MethodHandle value = MethodHandles.lookup().findStatic(RemoteException.class, "_1197353661",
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

	private static final class Linkage {
		/**
		 * Slot 0 holds the call site and slot 1 the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null keeps the first stored result, and each caller gets whatever the
		 * slot then holds.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Errors from the bootstrap propagate. Other throwables become BootstrapMethodError, and a
		 * result that is not a CallSite, or whose target has another type, is rejected.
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
		 * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
		 * IllegalAccessError, NoSuchFieldException becomes NoSuchFieldError, and any other becomes
		 * IncompatibleClassChangeError, unless the cause is already a LinkageError.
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
