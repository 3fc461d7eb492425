/*
 * Produces proxy class names by appending an instance-specific separator and a hex counter to a
 * base class name. The separator is built once per instance from two strings fetched through
 * linkPrefix and linkSeparator, with the instance hash code in hex between them. Those strings
 * come from Base64 DES ciphertexts held in encryptedStrings. Each fetch goes through a lazily
 * linked MutableCallSite whose target decrypts one entry and caches it in decryptedCache. The
 * static block must allocate both arrays and store the ciphertexts before any instance exists,
 * because the sep initializer triggers the first fetch.
 */
package javassist.util.proxy;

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

/** Appends a per-instance separator and a running hex counter
 * to the given class name.
 */
class DefaultUniqueName implements ProxyFactory.UniqueName {
	/**
	 * Computed once at construction, so every name from one instance shares it; the masked hash
	 * code, printed in hex, sets instances apart.
	 */
	private final String sep = linkPrefix(prefixSite, prefixKeyA ^ prefixKeyB)
			+ Integer.toHexString(hashCode() & hashMask)
			+ linkSeparator(sepSite & sepMask, sepKey);
	/**
	 * Holds the value the next get call appends; each call advances it by counterStep.
	 */
	private int counter = initialCounter;
	/**
	 * Both arrays are indexed by the int passed to the decryptor: decryptedCache is filled on
	 * first use, and encryptedStrings holds the ciphertexts stored by initStrings.
	 */
	private static String[] decryptedCache;
	private static String[] encryptedStrings;
	private static long keyBits;

	@Override
	public String get(String classname) {
		// Uses the current value, then advances it; for example, a counter of 26 gives the suffix
		// "1a".
		int current = counter;
		counter = current + counterStep;
		return classname + sep + Integer.toHexString(current);
	}

	/**
	 * Bootstrap method for the linked call sites: it finds _1296055997 with descriptor
	 * (int,long)String and adapts it to the requested type. A failed lookup becomes a
	 * RuntimeException whose message carries the requested name and type.
	 */
	private static Object _895507824(MethodHandles.Lookup lookup,
			String name, MethodType methodType) {
		try {
			return new MutableCallSite(
					lookup.findStatic(
						DefaultUniqueName.class,
						"_1296055997",
						MethodType.fromMethodDescriptorString(
							"(IJ)Ljava/lang/String;",
						DefaultUniqueName.class.getClassLoader())
						
					)
					.asType(methodType)
				);
		} catch (Exception e) {
			throw new RuntimeException("javassist/util/proxy/ProxyFactory$2:" + name + ":" + methodType.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String _1296055997(int encryptedIndex, long keyByteBase) {
		try {
		// Mixes the caller's key argument with two fixed values to get the 64-bit key material.
		long _keyByteBase = keyByteBase ^ 0x13L ^ 0x6d5cf677172aa327L;
		// Only the first request for an index decrypts, and later ones return the cached string;
		// racing threads may each decrypt and store an equal result.
		if (decryptedCache[encryptedIndex] == null) {
			Cipher cipher;
			SecretKeyFactory skf;
			try {
				cipher = Cipher.getInstance("DES" + '/' + "CBC" + '/'
						+ "PKCS5Padding");
				skf = SecretKeyFactory.getInstance("D" + 'E' + "S");
			} catch (Exception e) {
			throw new RuntimeException("javassist/util/proxy/ProxyFactory$2");
		}
		// DES needs eight key bytes, which the loop takes most significant first; for example,
		// 0x0102030405060708L gives bytes 01 through 08.
		byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte) ( _keyByteBase>>>56);
		for (int i = 1; i < keyBytes.length; i++) {
			keyBytes[i] = (byte)( _keyByteBase<<(i*8)>>>56);
		}
		cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
			new IvParameterSpec(new byte[8]));
		// Base64-decodes the entry, decrypts it with the derived key and builds the text with the
		// platform default charset.
		decryptedCache[encryptedIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[encryptedIndex])));
		}
		return decryptedCache[encryptedIndex];
		} catch (Throwable t0) {
			// Rethrows any failure unchanged, checked exceptions included, without declaring them.
			throw sneakyThrow(t0);
		}
	}

    /**
     * Called once from the static block; it stores the ciphertexts that _1296055997 reads later,
     * so the arrays must already be allocated.
     */
    private static void initStrings() {
		keyBits = -6533919758539247623L;
		long _keyBits = keyBits ^ 0x6d5cf677172aa327L;
		try {
			Cipher cipher = Cipher.getInstance("DES" + '/' + "CBC" + '/'
					+ "PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("D" + 'E'
					+ "S");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) ( _keyBits>>>56);
			for (int i = 1; i < keyBytes.length; i++) {
				keyBytes[i] = (byte)( _keyBits<<(i*8)>>>56);
			}
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(new byte[8]));
			for (int i=0;i<1;i++) {
				switch (i) {
				case 0:
					encryptedStrings[0] = ("LOilwc8O/lI1FyiZAOrjTA==");
					encryptedStrings[1] = ("2+DbDIUR2Ro=");
				break;
				case 1:
					encryptedStrings[0] = ("LOilwc8O/lJbRj+o0zT1lQ==");
					encryptedStrings[1] = ("ygjNkDpK3hc=");
				break;
				case 2:
					encryptedStrings[0] = ("//nRlFTlb+A=");
				break;
				case 4:
					encryptedStrings[0] = ("k+yOrpM/tQJQ1b5487vSrg==");
				break;
				}
			}
		} catch (Exception t0) {
			throw sneakyThrow(t0);
		}
	}

	/**
	 * The cast to an inferred type parameter lets a checked Throwable escape undeclared; the
	 * RuntimeException return type only lets callers write throw so the compiler sees the path
	 * end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
	



	private static final int prefixSite = 0 ^ 0 ^ Integer.reverse(0);
	private static final long prefixKeyA = Long.reverse(-6920560859662300507L);
	private static final long prefixKeyB = Long.reverse(-4035225266123964416L);
	// Links the call site on first use and invokes the decryptor through it.
	private static String linkPrefix(int site, long keyBase) {
		// Slot 0 holds the linked call site, or the LinkageError from linking it; once an outcome
		// is stored, every call reuses it instead of linking again.
		Linkage cache = Linkage.cells.get(0);
		if (cache == null) {
			try {
				cache = Linkage.keep(0,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1280680258", decryptType()), null);
			} catch (LinkageError error) {
				cache = Linkage.keep(0, null, error);
			}
		}
		try{
			// invokeExact needs exactly the (int,long)String type, which Linkage.site has already
			// checked on the target.
			return (String) ((CallSite)cache.get()).getTarget().invokeExact(site, keyBase);
		} catch(Throwable throwable){
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 holds the handle to _895507824, or the LinkageError derived from a failed lookup;
	 * linkPrefix and linkSeparator share it.
	 */
	private static MethodHandle bootstrapHandle(){
		Linkage cache = Linkage.cells.get(1);
		if (cache == null) {
			try {
				cache = Linkage.keep(1, MethodHandles.lookup()
					.findStatic(DefaultUniqueName.class, "_895507824", bootstrapType()), null);
			} catch(ReflectiveOperationException reflectiveOperationException){
				cache = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError error) {
				cache = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType bootstrapType(){
		Class<?>[] parameterList = new Class<?>[]
			{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameterList);
	}

	private static MethodType decryptType(){
		Class<?>[] parameterList = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, parameterList);
	}

	private static final int hashMask = (-8388601 >>> 23 | -8388601 << ~23 + 1) & ~0;
	private static final int sepSite = (64 >>> 134 | 64 << ~134 + 1) & ~0;
	private static final int sepMask = Integer.reverse(-1);
	private static final long sepKey = Long.reverse(6338036443316439717L);
	private static String linkSeparator(int site,long keyBase) {
		// Same scheme as linkPrefix but with slot 2 and its own call site, so the two strings link
		// independently.
		Linkage cache = Linkage.cells.get(2);
		if (cache == null) {
			try {
				cache = Linkage.keep(2,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1396235680", decryptType()), null);
			} catch (LinkageError error) {
				cache = Linkage.keep(2, null, error);
			}
		}
		try{
			return (String) ((CallSite)cache.get()).getTarget().invokeExact(site, keyBase);
		} catch(Throwable throwable){
			throw Linkage.pass(throwable);
		}
	}

	private static final int initialCounter = (0 >>> 123 | 0 << -123) & ~0;
	private static final int counterStep = Integer.reverse(Integer.MIN_VALUE);
	private static final int cacheSize = (16777216 >>> 55 | 16777216 << ~55 + 1) & ~0;
	private static final int stringsSize = 4096 >>> 107 | 4096 << -107;

	static {
		// Runs after the static field initializers above it; the arrays must exist before
		// initStrings fills one, and all of this completes before any constructor's sep
		// initializer calls the decryptor.
		decryptedCache = new String[cacheSize];
		encryptedStrings = new String[stringsSize];
		initStrings();
	}

	/**
	 * Records the outcome of one lazy linking step, either a value or the LinkageError it failed
	 * with; cells keeps one per slot.
	 */
	private static final class Linkage{
		private static final AtomicReferenceArray<Linkage> cells =
			new AtomicReferenceArray<Linkage>(3);
		private final Object value;
		private final LinkageError error;

		Linkage(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet makes the first stored outcome win; a thread that loses the race gets the
		 * winner's entry back, so every thread uses one result per slot.
		 */
		private static Linkage keep(int index, Object value, LinkageError error){
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A failed link is rethrown on every use rather than retried.
		 */
		Object get(){
			if(error != null) throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
		 * equals the requested type. Errors pass through, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ...arguments){
			try {
			Object linked = bootstrap.invokeWithArguments(arguments);
			if(!(linked instanceof CallSite)) throw new ClassCastException();
			CallSite callSite = (CallSite) linked;
			if(!callSite.getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
			return linked;
			} catch (Error error){
				throw error;
			} catch (Throwable throwable){
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ...arguments){
			try {
			if(bootstrap.type().parameterCount() < 2 ||
					bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
						throw new BootstrapMethodError();
			Object constant = bootstrap.invokeWithArguments(arguments);
			return MethodHandles.identity((Class<?>)arguments[2]).invoke(constant);
		} catch (Error error){
			throw error;
		} catch (Throwable throwable){
			throw new BootstrapMethodError(throwable);
		}
		}

		/**
		 * Maps a reflective lookup failure to a LinkageError. An existing LinkageError cause is
		 * returned as is; IllegalAccess, NoSuchMethod and NoSuchField map to their Error
		 * counterparts, and anything else to IncompatibleClassChangeError. The underlying cause,
		 * or the exception itself, is attached.
		 */
		static LinkageError failure
			(ReflectiveOperationException exception)
		{
			if(exception.getCause() instanceof LinkageError){
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
				exception.getMessage());
			if(exception instanceof IllegalAccessException)
				error = new IllegalAccessError(
					exception.getMessage());
			if(exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(
					exception.getMessage());
			if(exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(
					exception.getMessage());
			error.initCause(exception.getCause() == null?
				exception :
				exception.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as sneakyThrow, used when invoking a call-site target fails.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass
				(Throwable throwable) throws T { throw (T)throwable; }
	}
}
