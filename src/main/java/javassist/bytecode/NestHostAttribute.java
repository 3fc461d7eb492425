/*
 * Models the class file attribute that names a nest's host class. Its two-byte body holds one
 * constant pool index. It can be built from a stream or from a host index, and can be copied into
 * another constant pool by translating that index. The attribute name in the private constructor
 * comes from linkString. On first use, linkString builds a MutableCallSite through the bootstrap
 * method _304698690 and stores it in Linkage.cells. Its target, _1024106643, DES-decrypts entry 0
 * of encodedStrings and caches the result in decodedStrings. The static initializer must fill
 * encodedStrings before any decryption.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>NestHost_attribute</code>.
 * This is an attribute on a class file naming the host class of a nest.
 */
public class NestHostAttribute extends AttributeInfo {
    public static final String tag = "NestHost";

/**
 * Cache of decrypted strings by index; an entry stays null until _1024106643 first decrypts it,
 * and the length of 1 makes 0 the only valid index.
 */
private static String[] decodedStrings;

/**
 * Base64 ciphertexts, written by initEncodedStrings during class initialization and read by
 * _1024106643.
 */
private static String[] encodedStrings;

private static long keySeed;

static {
	// Both arrays must exist before initEncodedStrings writes slot 0; otherwise its
	// NullPointerException would fail class initialization.
	decodedStrings = new String[1];
	encodedStrings = new String[1];
	initEncodedStrings();
}

	 NestHostAttribute( ConstPool cp, int n, DataInputStream in) throws IOException {
		super(cp, n, in);
	}

	/**
	 * @param hostClass		a principal class in the new nest group.
	 */
	private NestHostAttribute( ConstPool cp, int hostClass) {
		// The name is decrypted string 0, keyed from the reversed seed, and the body is two bytes
		// sized for the single u2 host index.
		super(cp,linkString(0,Long.reverse(6466786836075172465L)),new byte[2]);
		ByteArray.write16bit(hostClass,get(),0);
	}

    @Override
	public AttributeInfo copy( ConstPool newCp, Map<String, String> classnames) {
		// Reads the old host index, has ConstPool.copy place that entry in newCp (passing
		// classnames along) and wraps the returned index in a fresh attribute.
		int h = ByteArray.readU16bit(get(), 0);
		int newH
			= getConstPool().copy(h, newCp, classnames);
		return new NestHostAttribute(newCp, newH);
	}

	/**
	 * Returns <code>host_class_index</code>, the constant pool index
	 * of the host class of the nest.
	 */
	public int hostClassIndex() {
		// Reads the same two-byte slot at offset 0 that the private constructor writes.
		return ByteArray.readU16bit( info, 0);
	}

/**
 * Bootstrap method: finds _1024106643 as a static (int,long)String method, adapts it to the
 * requested type t and wraps it in a MutableCallSite; any failure becomes a RuntimeException
 * naming the class, c and t.
 */
private static Object _304698690(MethodHandles.Lookup lookup, String c, MethodType t) {try { return new MutableCallSite(lookup.findStatic(NestHostAttribute.class, "_1024106643", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
		NestHostAttribute.class.getClassLoader())).asType(t));
 } catch (Exception e) { throw new RuntimeException("javassist/bytecode/NestHostAttribute" + ":" + c + ":" + t.toString(), e); }};

// Decrypts the string at the given index once and caches it; the DES key is derived from the seed.
private static String _1024106643(int index, long seed) {try {
		// The key is the caller's seed XORed with two fixed constants, so the seed given in the
		// constructor determines the key.
		long realKey = seed ^ 0x66L ^ 0xb525818691ca417cL;

		// Only the first request for an index decrypts; later calls return the cached string.
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory cf;
			try {
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cf = SecretKeyFactory.getInstance("DES");
			} catch (Exception e) {
				throw new RuntimeException("javassist/bytecode/NestHostAttribute");
			}

			byte[] keyBytes = new byte[8];
			// The key bytes are realKey in big-endian order: for i=1 the left shift by 8 drops the
			// top byte and >>> 56 keeps the next one, and for i=7 it keeps the lowest byte.
			keyBytes[0] = (byte)(realKey >>> 56); 
			for (int i=1; i<8; i++)
				keyBytes[i] = (byte)(realKey << i*8 >>> 56); 

			cipher.init
				(Cipher.DECRYPT_MODE, cf.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8])
			);
			// Base64-decodes, decrypts in CBC mode with a zero IV and PKCS5 padding removed, then
			// builds the String with the platform default charset.
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
		}
		return decodedStrings[index];
	} catch (Throwable thrown) {
		throw rethrow(thrown);
	}};

private static void initEncodedStrings() {try {
		keySeed = -8193324982208201220L;
		long realKey = keySeed ^ 0xb525818691ca417cL;
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		SecretKeyFactory cf = SecretKeyFactory.getInstance("DES");

		byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte)(realKey >>> 56); 
		for (int b=1; b<8; b++)
			keyBytes[b] = (byte)(realKey << b*8 >>> 56); 

		cipher.init
			(Cipher.DECRYPT_MODE, cf.generateSecret(new DESKeySpec(keyBytes)),
			new IvParameterSpec(new byte[8])
		);

		// Only the first case runs, so only encodedStrings[0] is filled.
		int count = 1;
		for (int k=0; k<count; k++) {
			switch(k) {
				case 0:
					encodedStrings[0] = "fJ6Vk6DvX/1ZdQyW+o+pIw==";
					break;
				case 1:
					encodedStrings[0] = "fJ6Vk6DvX/2nlEds8wYSYA==";
					break;
				case 2:
					encodedStrings[0] = "dKPwauWCPuo=";
					break;
				case 4:
					encodedStrings[0] = "BvT+8Wxsg4wkRmv3UvIpzQ==";
					break;
			}
		}
	} catch (Throwable thrown) {
		throw rethrow(thrown);
	}};

	/**
	 * The cast to the erased T is unchecked, so the original throwable leaves unchanged while
	 * callers can still write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	// Links the decrypting method through its bootstrap once, then calls it.
	private static String linkString(int index, long seed) {
		// Slot 0 holds either the linked call site or the error from linking, so linking happens
		// once and its outcome is reused.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// Passes the lookup, a name and the (int,long)String type to the bootstrap, as an
				// invokedynamic call site would receive them.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1343882267", decryptType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target's exact (int,long)String type; the int and long
			// arguments and the String cast provide it.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NestHostAttribute.class, "_304698690", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective exceptions become the matching LinkageError, so get() can rethrow
				// them like any other link failure.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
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
		/**
		 * Slot 0 caches the call site and slot 1 the bootstrap handle, each set at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;
	
		Linkage(Object value,LinkageError error) {
			this.value = value;
			this.error = error;
		}
	
		static Linkage keep(int slot,Object value,LinkageError error) {
			// compareAndSet keeps the first stored result when threads race, and returning the
			// slot's content gives every caller that same result.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}
	
		Object get() {
			if (error != null) throw error;
			return value;
		}
	
		static Object site(MethodHandle bootstrap,Object ...arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType, so the call site's target must have
				// exactly that type.
				if (! ((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}
	
		static Object constant(MethodHandle bootstrap,Object ...arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				// Requires a bootstrap taking a Lookup first and at least two parameters, then
				// passes its result through an identity handle of type arguments[2], which
				// converts it to that class.
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}
	
		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError cause is returned as is; otherwise the exception type picks the
			// error, and IncompatibleClassChangeError is the default.
			if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() != null ? cause.getCause() : cause);
			return error;
		}
	
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T)cause;
		}
	}
}
