package javassist.util.proxy;

import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class SerializedProxy
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Stored as fully qualified names, not Class objects, and resolved again by loadClass during
     * readResolve.
     */
    private String superClass;
    private String[] interfaces;
    /**
     * Passed unchanged to ProxyFactory.createClass when the proxy class is rebuilt.
     */
    private byte[] filterSignature;
    /**
     * Written with this object and set on the new instance by readResolve.
     */
    private MethodHandler handler;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long keyBits;

    /**
     * Copies the superclass name and the proxy's interface names, skipping ProxyObject and Proxy;
     * a skipped slot keeps null.
     */
    SerializedProxy(Class<?> proxy, byte[] sig, MethodHandler h) {
	filterSignature = sig;
	handler = h;
	Class<?> superClazz = proxy.getSuperclass();
	superClass = superClazz.getName();
	Class<?>[] infs = proxy.getInterfaces();
	int n = infs.length;
	interfaces = new String[ n -proxyInterfaceOffset];
	String setterName = ProxyObject.class.getName();
	String handlerName = Proxy.class.getName();
	for (int i = firstIndex; i < n; i++) {
		String name = infs[i].getName();
		if (!name.equals(setterName)
		    && !name.equals(handlerName))
		    interfaces[i] = name;
	}
    }

    /**
     * Resolves a name with the current thread's context class loader inside doPrivileged; the
     * initialize flag decides whether static initializers run on loading.
     */
    protected Class<?> loadClass(final String classname)
	throws ClassNotFoundException
    {
	try {
	    return AccessController.doPrivileged(new PrivilegedExceptionAction<Class<?>>(){
	    	private static int initialize = Integer.reverse(0-0-Integer.MIN_VALUE);
	        @Override
	        public Class<?> run() throws Exception {
		        ClassLoader cl = Thread.currentThread().getContextClassLoader();
		        return Class.forName(classname, initialize!=0, cl);
		    }
		});
	}
	catch (PrivilegedActionException pae) {
		// A failure inside run arrives wrapped; its exception becomes the cause, and the message
		// is a decrypted prefix followed by the class name.
		throw new RuntimeException(linkPrefix(prefixSite, keyA ^ keyB) + classname, pae.getException());
	}
    }

    /**
     * Serialization calls this and substitutes the returned proxy for this object. Each reflective
     * failure becomes an ObjectStreamException subtype, keeping only its message:
     * InvalidObjectException for instantiation failures, InvalidClassException otherwise.
     */
    Object readResolve() throws ObjectStreamException {
	try {
	    int n = interfaces.length;
	    Class<?>[] infs = new Class[n];
	    // Loads the interfaces in recorded order so that infs lines up index by index with
	    // interfaces.
	    for (int i = startIndex; i < n; i++)
		infs[i] = loadClass(interfaces[i]);

		ProxyFactory f = new ProxyFactory();
	    f.setSuperclass(loadClass(superClass));
	    f.setInterfaces(infs);
		// The constructor lookup and call take arrays sized noArgCount and zero; a missing
		// constructor surfaces as NoSuchMethodException and one that throws surfaces as
		// InvocationTargetException.
		Proxy proxy = (Proxy)f.createClass(filterSignature).getConstructor(new Class[noArgCount])
		    .newInstance(new Object[zero]);
	    // Reattaches the deserialized handler to the new instance before it is returned.
	    proxy.setHandler(handler);

	    return proxy;
	}
	catch (NoSuchMethodException e) {
	    throw new InvalidClassException(e.getMessage());
	}
	catch (InvocationTargetException e) {
	    throw new InvalidClassException(e.getMessage());
	}
	catch (ClassNotFoundException e) {
	    throw new InvalidClassException(e.getMessage());
	}
	catch (InstantiationException e) {
	    throw new InvalidObjectException(e.getMessage());
	}
	catch (IllegalAccessException e) {
	    throw new InvalidClassException(e.getMessage());
	}
    }

	/**
	 * Bootstrap for the call site: it resolves _1133077830 with descriptor (int,long)String and
	 * adapts it to the requested type. Failures become a RuntimeException carrying the requested
	 * name and type.
	 */
	private static Object _1893719117(MethodHandles.Lookup lookup,
			String name, MethodType methodType) {
		try {
			return new MutableCallSite(
					lookup.findStatic(
						SerializedProxy.class,
						"_1133077830",
						MethodType.fromMethodDescriptorString(
							"(IJ)Ljava/lang/String;",
						SerializedProxy.class.getClassLoader())
						
					)
					.asType(methodType)
				);
		} catch (Exception e) {
			throw new RuntimeException("javassist/util/proxy/SerializedProxy:" + name + ":" + methodType.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String _1133077830(int encryptedIndex, long keyByteBase) {
		try {
		// Derives the 64-bit key material from the argument and two fixed values.
		long _keyByteBase = keyByteBase ^ 0x54L ^ 0x5a6f719364322c51L;
		// Decrypts only on the first request for an index; racing threads may each decrypt and
		// store an equal string.
		if (decryptedCache[encryptedIndex] == null) {
			Cipher cipher;
			SecretKeyFactory skf;
			try {
				cipher = Cipher.getInstance("DES" + '/' + "CBC" + '/'
						+ "PKCS5Padding");
				skf = SecretKeyFactory.getInstance("D" + 'E' + "S");
			} catch (Exception e) {
			throw new RuntimeException("javassist/util/proxy/SerializedProxy");
		}
		// Eight DES key bytes, most significant first: shifting left by i*8 then unsigned right by
		// 56 isolates byte i; for example, 0xAB00000000000000L puts AB in keyBytes[0].
		byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte) ( _keyByteBase>>>56);
		for (int i = 1; i < keyBytes.length; i++) {
			keyBytes[i] = (byte)( _keyByteBase<<(i*8)>>>56);
		}
		cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
			new IvParameterSpec(new byte[8]));
		// Base64-decodes, decrypts under CBC with PKCS5 padding, and caches the text decoded with
		// the platform default charset.
		decryptedCache[encryptedIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[encryptedIndex])));
		}
		return decryptedCache[encryptedIndex];
		} catch (Throwable t0) {
			throw sneakyThrow(t0);
		}
	}

    /**
     * Runs once from the static block and stores the ciphertexts before any decryption reads them.
     */
    private static void initStrings() {
		keyBits = -8340975232613110974L;
		long _keyBits = keyBits ^ 0x5a6f719364322c51L;
		try{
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
					encryptedStrings[0] = ("Nuu9s/aMgrIDqnC/4nGV+oG7WaNEKMbZ");
				break;
				case 1:
					encryptedStrings[0] = ("Nuu9s/aMgrIDqnC/4nGV+sf7CH1aIxlnmig9dZ/M/Rc=");
				break;
				case 2:
					encryptedStrings[0] = ("ddJnok7Igqza7YUz60oGwg==");
				break;
				case 4:
					encryptedStrings[0] = ("j0KiqbXWiJ9Q19bg8WSeuhaPRGpvmk1R");
				break;
				}
			}
		} catch (Exception t0) {
			throw sneakyThrow(t0);
		}
	}

	/**
	 * Throws its argument as an inferred unchecked type, so checked exceptions pass undeclared;
	 * callers write throw before it so the compiler sees the path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
	



	private static final int proxyInterfaceOffset = Integer.reverse(Integer.MIN_VALUE);
	private static final int firstIndex = Integer.reverse(0 << 2 - 2);
	private static final int prefixSite = (0 >>> 28 | 0 << ~28 + 1) & ~0;
	private static final long keyA = Long.reverse(4815970639983115313L);
	private static final long keyB = Long.reverse(3026418949592973312L);
	// Links the call site on first use and invokes the decryptor through it.
	private static String linkPrefix(int site, long keyBase) {
		// Slot 0 holds the linked call site or its linking error; after the first stored outcome,
		// later calls reuse it.
		Linkage cache = Linkage.cells.get(0);
		if (cache == null) {
			try {
				cache = Linkage.keep(0,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1820223299", decryptType()), null);
			} catch (LinkageError error) {
				cache = Linkage.keep(0, null, error);
			}
		}
		try{
			// The exact (int,long)String type required here was verified on the target by
			// Linkage.site.
			return (String) ((CallSite)cache.get()).getTarget().invokeExact(site, keyBase);
		} catch(Throwable throwable){
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 holds the handle to _893719117's bootstrap, _1893719117, or the LinkageError from a
	 * failed lookup, converted by Linkage.failure.
	 */
	private static MethodHandle bootstrapHandle(){
		Linkage cache = Linkage.cells.get(1);
		if (cache == null) {
			try {
				cache = Linkage.keep(1, MethodHandles.lookup()
					.findStatic(SerializedProxy.class, "_1893719117", bootstrapType()), null);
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

	private static final int startIndex = (0 >>> 37 | 0 << ~37 + 1) & ~0;
	private static final int noArgCount = Integer.reverse(0);
	private static final int zero = (0 >>> 62 | 0 << -62) & ~0;
	private static final int cacheSize = 32768 >>> 143 | 32768 << -143;
	private static final int stringsSize = Integer.reverse(Integer.MIN_VALUE);

	static {
		// Allocation must come before initStrings writes into encryptedStrings, and both finish
		// before loadClass can ask for a message.
		decryptedCache = new String[cacheSize];
		encryptedStrings = new String[stringsSize];
		initStrings();
	}

	/**
	 * Keeps one linking outcome per slot, either a value or the LinkageError it failed with; there
	 * are two slots, the call site and the bootstrap handle.
	 */
	private static final class Linkage{
		private static final AtomicReferenceArray<Linkage> cells =
			new AtomicReferenceArray<Linkage>(2);
		private final Object value;
		private final LinkageError error;

		Linkage(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}

		/**
		 * The first outcome stored wins; a losing thread receives the winner's entry, so all
		 * threads share one result.
		 */
		private static Linkage keep(int index, Object value, LinkageError error){
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored failure is thrown again on each use and never retried.
		 */
		Object get(){
			if(error != null) throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
		 * type matches the requested type. Errors propagate as is, and other throwables are
		 * wrapped in BootstrapMethodError.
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
		 * Turns a reflective failure into the matching LinkageError: a LinkageError cause is
		 * returned directly, the three named exception kinds map to their Error forms, and
		 * anything else maps to IncompatibleClassChangeError. The original cause, or the exception
		 * itself, is attached.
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
		 * Rethrows any Throwable unchecked after a call-site invocation fails.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass
				(Throwable throwable) throws T { throw (T)throwable; }
	}
}
