/*
 * Models a constructor call found in bytecode, reusing MethodCall for the rest and overriding
 * getMethodName, getMethod, getConstructor and isSuper. The method name and the exception message
 * are not stored as text: each is read through a lazily linked call site whose target DES-decrypts
 * a Base64 entry of encryptedStrings and caches it in decryptedStrings. The static block fills
 * those arrays before any lookup can run. The Linkage cells hold each call site, or the
 * LinkageError from linking it, so every later call reuses the first result.
 */
package javassist.expr;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.MethodInfo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Expression for a constructor call.
 */
public class ConstructorCall extends MethodCall {

	protected ConstructorCall(int pos, CodeIterator i, CtClass decl,
			MethodInfo m) {
		// All position, iterator and method state is kept by MethodCall; nothing extra is stored
		// here.
		super(pos, i, decl, m);
	}

	@Override
	public String getMethodName() {
		// The isSuper result picks which call-site cell is used (0 or 2) and which index is
		// passed; both cells end in the same decrypter.
		return isSuper() ? siteSuperName(zeroIndex&superMask, superSeed)
				: siteName(nameIndex, nameSeed);
	}

	/**
	 * These values are built with Integer.reverse and Long.reverse at class initialization;
	 * expressions of the form x>>>n | x<<-n rotate x right by n modulo 32.
	 */
	private final static int  zeroIndex=Integer.reverse(0x0);
	private final static int  superMask=-1>>>118|-1<<-118;
	private final static long superSeed=Long.reverse(-749274583055440391L);

	@Override
	public CtMethod getMethod() throws NotFoundException {
		// The message text is fetched through cell 3; a failure to decrypt or link escapes as that
		// error instead of NotFoundException.
		throw new NotFoundException(siteException(exceptionIndex&exceptionMask, exceptionSeed));
	}

	private static String[] decryptedStrings;

	private final static int  nameIndex=0x80000>>>243|0x80000<<-243;
	private final static long nameSeed=Long.reverse(-749274583055440391L);

	private final static int  exceptionIndex=(0x20000000>>>60|0x20000000<<-60)&~(0x0);
	private final static int  exceptionMask=Integer.reverse(0xFFFFFFFF);
    private final static long exceptionSeed=Long.reverse(-749274583055440391L);

	/**
	 * Returns the called constructor.
	 */
	public CtConstructor getConstructor() throws NotFoundException {
		// Looks up the constructor by this call's signature in the class returned by getCtClass.
		return getCtClass().getConstructor(getSignature());
	}

	/**
	 * Returns true if the called constructor is the super constructor.
	 */
	@Override
	public boolean isSuper() { return super.isSuper(); }

	private static String[] encryptedStrings;

    /**
     * These must be initialized before the static block below runs; declared after it, they would
     * still be 0 and the arrays would be empty.
     */
    private final static int  decryptedSize=Integer.reverse(0xC0000000);
    private final static int  encryptedSize=Integer.reverse(0xC0000000);
	private static long keySeed;

	static {
		decryptedStrings = new String[decryptedSize];
		encryptedStrings = new String[encryptedSize];
		initEncryptedStrings();
	}

	// Bootstrap method: links a call site to the string decrypter below.
	private static Object _152675776(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// findStatic resolves the decrypter as (int,long)String; asType adapts it to the type
			// the caller requested, and a MutableCallSite wraps it.
			return new MutableCallSite(lookup.findStatic(ConstructorCall.class, "_588272317",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
					ConstructorCall.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// Any lookup failure is rethrown unchecked, naming the call-site name and type.
			throw new RuntimeException("javassist/expr/ConstructorCall:" + name + ":" + type.toString(), e);
		}
	}

	// Decrypts the string at the given index once, with a DES key derived from the seed, and caches it.
    private static String _588272317(int index, long seed) {
		try {
			// The DES key comes from XORing the seed with two constants; the 64-bit result is then
			// split into eight bytes.
			long key=seed^0x60L^0x83e22e2eda004519L;

			// Decryption runs only on the first request for an index; later calls return the
			// cached string.
			if (decryptedStrings[index] == null) {
		        Cipher decrypter = null;
		        SecretKeyFactory skf = null;

		        try {
		        	decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding");
		        	skf = SecretKeyFactory.getInstance("DES");
		        } catch (Exception e) {
		        	// The original cause is dropped; only the class name is reported.
		        	throw new RuntimeException("javassist/expr/ConstructorCall");
		        }

		        byte[] keyAsBytes = new byte[8];

		        // Bytes are taken most significant first: for i = 1, shifting left by 8 and then
		        // right by 56 yields bits 55 to 48.
		        keyAsBytes[0] = (byte) (key >>> 56);
		        for (int i = 1; i < 8; ++i) {
		        	keyAsBytes[i] = (byte) ((key << (8 * i)) >>> 56);
		        }

		        Key keySpec = skf.generateSecret(new DESKeySpec(keyAsBytes));

				AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);

				decrypter.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);

				// The decrypted bytes are turned into text with the platform default charset,
				// since no charset is passed.
				decryptedStrings[index] = new String(decrypter.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
			}
	        return decryptedStrings[index];
		} catch (Throwable throwable) {
			// Checked exceptions from the cipher leave this method unwrapped.
			throw rethrow(throwable);
		}
    }

	private static void initEncryptedStrings() {
		try {
			keySeed = -6942857715772270129L;
			long key=keySeed^0x83e22e2eda004519L;
	        Cipher decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding");
	        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	        byte[] keyAsBytes = new byte[8];
	        keyAsBytes[0] = (byte) (key >>> 56);
	        for (int i = 1; i < 8; ++i) {
	        	keyAsBytes[i] = (byte) ((key << (8 * i)) >>> 56);
	        }
	        Key keySpec = skf.generateSecret(new DESKeySpec(keyAsBytes));
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
			decrypter.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
	        // The loop runs only for j = 0, so only the case 0 branch assigns entries, filling
	        // slots 0 to 2.
	        for (int j = 0; j < 1; ++j) {
		        switch (j) {
		        case 0x0:
		        	encryptedStrings[0]="ob84O/mHAE0=";
		        	encryptedStrings[1]="HwPVcO84OC0=";
		        	encryptedStrings[2]="4IlYXhRoxqYFdIfCeUb3a5s9OmoDaqDabyxcCufegb0oryBqvLtTeCesfTKvvutxR5e8i04ub88=";
		        	break;

		        case 0x2:
		        	encryptedStrings[0]="xjsMBXGz/g0=";
		        	break;

		        case 0x1:
		        	encryptedStrings[0]="oGskMQtE3z9am/9AbpiEQg==";
		        	encryptedStrings[1]="hcIYsxdFA1Y=";
		        	encryptedStrings[2]="4IlYXhRoxqYFdIfCeUb3a5s9OmoDaqDabyxcCufegb0oryBqvLtTeCesfTKvvutxw+ZnrDhxYGY=";
		        	break;

		        case 0x4:
		        	encryptedStrings[0]="RqLF/ZKDiQ/kIvbM5RpZWbG9nqPP9jtC";
		        	break;

		        default:break;
		        }
	        }
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		// The cast is erased at runtime, so the original throwable is thrown unchanged, even if it
		// is checked; the return type lets callers write throw rethrow(...).
		throw (T) throwable;
	}

	private static String siteSuperName(int index, long seed) {
		// On first use this links cell 0 through the handle cached in cell 1; invokeExact needs
		// the (int,long)String type that decryptType supplies.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1425463456", decryptType()),
						null);
			} catch (LinkageError error) {
				// A linkage failure is stored in the cell, so every later call rethrows the same
				// error instead of retrying.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(ConstructorCall.class, "_152675776", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective exceptions are converted to the matching LinkageError before being
				// stored.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType decryptType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String siteName(int index, long seed) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "705952155", decryptType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteException(int index, long seed) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "557488438", decryptType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
	private static final class Linkage {
		/**
		 * Cell 0 holds the super-name call site, cell 1 the bootstrap handle, cell 2 the name call
		 * site and cell 3 the exception-message call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first writer wins; a thread that loses the race returns the value already
			// stored, so all threads share one result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must return a CallSite whose target type equals the MethodType at
				// arguments[2], the third argument passed in.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				// Errors pass through unchanged, and anything else is wrapped as
				// BootstrapMethodError.
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap needs at least two parameters, the first a Lookup; its result is
				// then passed through an identity handle of the class at arguments[2], which casts
				// it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise, for example,
			// NoSuchMethodException becomes NoSuchMethodError, and any unmatched type becomes
			// IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The new error's cause is the exception's own cause when present, else the exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// This works the same way as rethrow, so a Throwable from invokeExact leaves the site
			// methods unwrapped.
			throw (T) thrown;
		}
	}
}
