/*
 * Models the class file attribute that lists a nest's member classes. Its body is a u2 count
 * followed by one u2 constant pool index per member. It is built from a stream or from a prepared
 * byte array. copy rewrites every index for a new constant pool, and accessors read the count and
 * single entries by byte offset. The attribute name in the private constructor comes from
 * linkString. That lazily links a MutableCallSite to _1077223113, which decrypts entry 0 of
 * encodedStrings once and caches it. Linkage.cells is shared by the linking helpers.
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
 * <code>NestMembers_attribute</code>.
 * This is an attribute on a class file listing the member classes of a nest.
 */
public class NestMembersAttribute extends AttributeInfo {
    public static final String tag = "NestMembers";

/**
 * Decrypted strings by index, null until first requested; only index 0 exists.
 */
private static String[] decodedStrings;

/**
 * Base64 ciphertexts, which initEncodedStrings must set during class initialization before any
 * decryption.
 */
private static String[] encodedStrings;

private static long keySeed;

static {
	// Created before initEncodedStrings, which writes encodedStrings[0].
	decodedStrings = new String[1];
	encodedStrings = new String[1];
	initEncodedStrings();
}

	 NestMembersAttribute( ConstPool cp, int n, DataInputStream in) throws IOException {
		super(cp, n, in);
	}


	private NestMembersAttribute( ConstPool cp, byte[] newInfo) {
		// The seed is the XOR of two reversed constants, and the result of linkString becomes the
		// attribute name; newInfo is used as the body as given.
		super(cp,linkString(0,Long.reverse(6099060178225573658L)^Long.reverse(5908722711110090752L)),newInfo);
	}

    @Override
	public AttributeInfo copy(ConstPool newCp,Map<String,String> classnames) {
		// dest has the same length as src, so the copy keeps the layout: count first, then two
		// bytes per member.
		byte[] src = get(), dest = new byte[src.length];
		ConstPool cp = getConstPool();
		int n = ByteArray.readU16bit(src, 0);
		ByteArray.write16bit(n, dest, 0);
		// j counts entries and k is the byte offset; with n=2, indexes are read and rewritten at
		// offsets 2 and 4, and the loop stops when j reaches 2.
		int j = 0, k = 2;
		while (j < n) {
			int classindex = ByteArray.readU16bit(src, k);
			// ConstPool.copy places the class entry in newCp, passing classnames along, and
			// returns its index there.
			int newClassIndex = cp.copy(classindex, newCp, classnames);
			ByteArray.write16bit(newClassIndex, dest, k);
			++j;
			k += 2;
		}

		return new NestMembersAttribute(newCp, dest);
	}

	/**
	 * Returns <code>number_of_classes</code> of this attribute.
	 */
	public int numberOfClasses() {
		return ByteArray.readU16bit(info, 0);
	}

	/**
	 * Returns <code>class_info_index</code>
	 * of the <code>index</code>'th entry in <code>classes</code>.
	 * The entry indicates a member of the nest named by this class.
	 */
	public int memberClass(int index) {
		// Entry i starts after the two-byte count, so memberClass(0) reads offset 2 and
		// memberClass(3) reads offset 8; the index is not checked against numberOfClasses.
		return ByteArray.readU16bit(info, index * 2 + 2);
	}

/**
 * Bootstrap: finds _1077223113 as a static (int,long)String method, adapts it to type and wraps it
 * in a MutableCallSite; failures become a RuntimeException naming class, name and type.
 */
private static Object _76704415(MethodHandles.Lookup lookup, String name, MethodType type) {try { return new MutableCallSite(lookup.findStatic(NestMembersAttribute.class, "_1077223113", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
		NestMembersAttribute.class.getClassLoader())).asType(type));
 } catch (Exception e) { throw new RuntimeException("javassist/bytecode/NestMembersAttribute" + ":" + name + ":" + type.toString(), e); }};

// Decrypts the string at the given index once and caches it; the DES key is derived from the seed.
private static String _1077223113(int index, long seed) {try {
		// Key derivation depends on the seed passed by the caller, XORed with two fixed constants.
		long realKey = seed ^ 0x4aL ^ 0xc97a5af9a8a853d9L;

		// Decrypts only the first time an index is requested; an index other than 0 throws
		// ArrayIndexOutOfBoundsException, which propagates unchanged.
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory cf;
			try {
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cf = SecretKeyFactory.getInstance("DES");
			} catch (Exception e) {
				throw new RuntimeException("javassist/bytecode/NestMembersAttribute");
			}

			byte[] keyBytes = new byte[8];
			// Key bytes follow realKey from most to least significant: for i=2 the shift by 16
			// drops two top bytes and >>> 56 isolates the third.
			keyBytes[0] = (byte)(realKey >>> 56); 
			for (int i=1; i<8; i++) 
				keyBytes[i] = (byte)(realKey << i*8 >>> 56); 

			cipher.init
				(Cipher.DECRYPT_MODE, cf.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8])
			);
			// Decodes Base64, decrypts with DES-CBC using a zero IV, strips PKCS5 padding and
			// decodes the bytes with the default charset.
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
		}
		return decodedStrings[index];
	} catch (Throwable thrown) {
		throw rethrow(thrown);
	}};

private static void initEncodedStrings() {try {
		keySeed = 6410235662794761514L;
		long realKey = keySeed ^ 0xc97a5af9a8a853d9L;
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
					encodedStrings[0] = "liu3y17N/hpgEZO90umm+w==";
					break;
				case 1:
					encodedStrings[0] = "liu3y17N/hoEHsF/vT7I8w==";
					break;
				case 2:
					encodedStrings[0] = "HqJWs62UzsW6UEjQil/Qeg==";
					break;
				case 4:
					encodedStrings[0] = "duyqd3/8vpM=";
					break;
			}
		}
	} catch (Throwable thrown) {
		throw rethrow(thrown);
	}};

	/**
	 * The erased unchecked cast throws the given throwable unchanged, and the RuntimeException
	 * return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	// Links the decrypting method through its bootstrap once, then calls it.
	private static String linkString(int index, long seed) {
		// Slot 0 stores either the call site or the error from linking, so linking is attempted
		// once.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-469541856", decryptType()), null);
			} catch (LinkageError error) {
				// The error is cached, so every later call rethrows the same LinkageError instead
				// of trying again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact matches the (int,long)String type exactly; the String cast and primitive
			// arguments must stay as they are.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the bootstrap method handle or the error from looking it up.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NestMembersAttribute.class, "_76704415", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Converts the reflective exception into the corresponding LinkageError before
				// caching it.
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
		 * Shared cache: slot 0 for the call site, slot 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;
	
		Linkage(Object value,LinkageError error) {
			this.value = value;
			this.error = error;
		}
	
		static Linkage keep(int slot,Object value,LinkageError error) {
			// Only the first stored value wins a race, and returning the slot's content hands
			// every caller the winner.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}
	
		Object get() {
			// A cached failure is rethrown on every access.
			if (error != null) throw error;
			return value;
		}
	
		static Object site(MethodHandle bootstrap,Object ...arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				// The call site's target type must equal arguments[2], the MethodType requested by
				// the caller.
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
				// The bootstrap must take at least two parameters with a Lookup first; its result
				// is converted to the class in arguments[2] through an identity handle.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}
	
		static LinkageError failure(ReflectiveOperationException cause) {
			// Keeps a LinkageError cause as is; otherwise access, method and field lookups map to
			// their own errors, and IncompatibleClassChangeError is the fallback.
			if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() != null ? cause.getCause() : cause);
			return error;
		}
	
		/**
		 * Throws the given throwable unchanged through an unchecked cast to the erased T.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T)cause;
		}
	}
}
