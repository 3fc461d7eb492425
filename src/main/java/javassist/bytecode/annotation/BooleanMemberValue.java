/*
 * Holds a boolean annotation member value as the index of an integer entry in a constant pool,
 * reads it back as true for any nonzero entry, and writes it through an AnnotationsWriter. Its
 * text form comes from two strings kept encrypted in a static table. toString calls siteTrue or
 * siteFalse, which link a MutableCallSite once through the bootstrap method and cache it in
 * Linkage cells. The call site's target decrypts the string with DES and caches the plain text, so
 * the static initializer must fill the encrypted table before any toString call.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BooleanMemberValue extends MemberValue {
	
	/**
	 * Constant pool index of the integer entry holding the value; set directly by the index
	 * constructor or replaced by setValue.
	 */
	int valueIndex;

	/**
	 * Plain text per string index, filled lazily by _1737791546; a null slot means that index has
	 * not been decrypted yet.
	 */
	private static String[] decryptedStrings = new String[2];
	
	/**
	 * Base64 ciphertext per index, filled by initEncryptedStrings during class initialization.
	 */
	private static String[] encryptedStrings = new String[2];

	private static long keySeed;
	
	static {
		initEncryptedStrings();
	}
	
	/**
	 * The index must name an integer entry of cp, since getValue reads it with getIntegerInfo.
	 */
	public BooleanMemberValue(int index, ConstPool cp)
	{
		super('Z', cp);
		this.valueIndex = index;
	}
	
	public BooleanMemberValue(boolean b, ConstPool cp)
	{
		super('Z', cp);
		setValue(b);
	}
	
	public BooleanMemberValue(ConstPool cp)
	{
		super('Z', cp);
		setValue(false);
	}
	
	@Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
		return Boolean.valueOf(getValue());
	}
	
	@Override
    Class<?> getType(ClassLoader cl) {
		return boolean.class;
	}

	public boolean getValue() {
		// Any nonzero integer counts as true, so an entry holding 2 still reads as true.
		return cp.getIntegerInfo(this.valueIndex) != 0;
	}
	
	public void setValue(boolean newValue) {
		// Asks cp for an integer constant of 1 or 0 and repoints valueIndex to the index it
		// returns.
		this.valueIndex = cp.addIntegerInfo(newValue ? 1 : 0);
	}
	@Override
    public String toString() {
		// Index 0 selects the string for true and index 1 the one for false; each XOR pair yields
		// the long passed on as the offset that _1737791546 folds into its DES key.
		return this.getValue()
				? siteTrue(0, TRUE_SITE_KEY_A ^ TRUE_SITE_KEY_B)
				: siteFalse(1, FALSE_SITE_KEY_A ^ FALSE_SITE_KEY_B);
	}
	
	@Override
    public void write(AnnotationsWriter writer) throws IOException {
		writer.constValueIndex(this.getValue());
	}
	
	@Override
    public void accept(MemberValueVisitor visitor) {
		visitor.visitBooleanMemberValue(this);
	}


	// Bootstrap for the string call sites; looked up by name.
	private static Object _980058655(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// The call site's target is _1737791546 adapted to the requested type, so a requested
			// type of (int,long)String passes through unchanged; any failure is rethrown with the
			// class, name and type in its message.
			CallSite callSite = new MutableCallSite(lookup .findStatic(BooleanMemberValue.class, "_1737791546", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", BooleanMemberValue.class.getClassLoader())) .asType(type));
			return callSite;
		} catch (Exception exception) {
			throw new RuntimeException("javassist/bytecode/annotation/BooleanMemberValue" + ":" + name + ":"
					+ type.toString(), exception);
		}
	}

	// Decrypts and caches the string at the given index; looked up by name.
	private static String _1737791546(int index, long offset) {
		try {
			long key;
			// The caller's offset is XORed with two fixed constants, so each string decrypts
			// correctly only with the offset its caller passes.
			key = offset ^ 84L ^ 0xdba9ee7d9177c566L;
			// Decrypts only on the first request for an index; later calls return the cached text.
			if (decryptedStrings[index] == null) {
				Cipher cipher = null;
				SecretKeyFactory secretKeyFactory = null;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					secretKeyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception exception) {
					throw new RuntimeException("javassist/bytecode/annotation/BooleanMemberValue");
				}
				byte[] keyData = new byte[8];
				// Splits the long into 8 bytes, most significant first: key 0x0102030405060708
				// gives {1,2,3,4,5,6,7,8}, since shifting left by 8*i and then right by 56 leaves
				// byte i from the top.
				keyData[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyData[i] = (byte) ((key << i * 8) >>> 56);
				}
				DESKeySpec desKeySpec = new DESKeySpec(keyData);
				SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
				IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
				// Base64-decodes the stored text, decrypts it and builds the string with the
				// platform default charset.
				decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
			}
			return decryptedStrings[index];
		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
			throw rethrow(thrown);
		}
	}

	private static void initEncryptedStrings() {
		try {
			long key;
			keySeed = 4465325008242015372L;
			long offset = keySeed;
			key = offset ^ 0xdba9ee7d9177c566L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyData = new byte[8];
			keyData[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyData[i] = (byte) ((key << i * 8) >>> 56);
			}
			DESKeySpec desKeySpec = new DESKeySpec(keyData);
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

			// j takes only the value 0, so case 0 runs and loads the two entries that toString's
			// indices 0 and 1 select.
			for (int j = 0; j < 1; j++) {
				switch (j) {
				case 0:
					encryptedStrings[0] = ("Sf1duvgpoMM=");
					encryptedStrings[1] = ("vAiaCaphrqM=");
					break;
				case 1:
					encryptedStrings[0] = ("rhUUp0H2Wpk=");
					encryptedStrings[1] = ("tQYgZZjYsBI=");
					break;
				case 2:
					encryptedStrings[0] = ("MVRXYNSeFp7/I6lS3rCSuUwFINGcfWXV");
					break;
				case 4:
					encryptedStrings[0] = ("exnRsOPIFV6Wa5aHuGsnhQ==");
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
	 * The unchecked cast to T lets a checked throwable leave without a throws clause; nothing is
	 * ever returned, and the RuntimeException return type only lets callers write throw
	 * rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String siteTrue(int index, long key) {
		// Cell 0 caches the true call site; the first caller links it and later calls reuse the
		// cached result, including a cached LinkageError, which get rethrows.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The lookup comes from this class, so the bootstrap's findStatic can reach the
				// private target.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-173298725", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int,long)String shape, which Linkage.site has already
			// checked against callSiteType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle or the LinkageError its lookup produced, so a failed
		// lookup is not retried.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(BooleanMemberValue.class, "_980058655", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		MethodType methodType = MethodType.methodType(Object.class, parameters);
		return methodType;
	}

	private static MethodType callSiteType() {
		Class<?>[] parameters = new Class<?>[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return MethodType.methodType(String.class, parameters);
	}

	private final static class Linkage {

		/**
		 * Slot 0 holds the true call site, slot 1 the bootstrap handle and slot 2 the false call
		 * site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps whichever result was stored first, so two threads linking at
			// once both get the same winner back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * arguments follow the bootstrap order lookup, name, type, so arguments[2] is the
		 * MethodType the target must match.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap .invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type()
						.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and casts
		 * its result through an identity handle for the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((!(bootstrap.type().parameterCount() >= 2))
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				Object result = bootstrap .invokeWithArguments(arguments);
				result = MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception maps to its matching
		 * error, defaulting to IncompatibleClassChangeError, with the original cause chained, or
		 * the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error
					.initCause(thrown.getCause() == null
					? thrown
					: thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked-cast rethrow as rethrow, so callers can write throw Linkage.pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static String siteFalse(int index, long key) {
		// Mirrors siteTrue, but uses cell 2 and its own name, so the two strings link separately.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1662873835", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * The true and false pairs hold the same bit patterns, so toString passes the same offset for
	 * both strings.
	 */
	private static long TRUE_SITE_KEY_A = Long.reverse(3548686233894920124L);

	private static long TRUE_SITE_KEY_B = Long.reverse(3026418949592973312L);

	private static long FALSE_SITE_KEY_A = Long.reverse(3548686233894920124L);

	private static long FALSE_SITE_KEY_B = Long.reverse(3026418949592973312L);

}
