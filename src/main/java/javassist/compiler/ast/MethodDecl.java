/*
 * Models a method declaration as a linked list of cells: modifiers, the declarator with name and
 * return type, parameters, throws list and body. The accessors read cells at fixed positions that
 * are set in the static initializer. isConstructor compares the declarator's name with a string.
 * That string is Base64 DES ciphertext, decrypted on first use by decryptName and reached through
 * a lazily built MutableCallSite. The Linkage table stores the bootstrap handle and the call site,
 * or the LinkageError from building them, so each is built once. The static block must finish
 * before any accessor runs, because the indexes, flags and keys are assigned only there.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

// method declaration
public class MethodDecl extends ASTList {
    private static final long serialVersionUID = 1L;
    /*
     * head : ASTList (modifier list) tail.head : Declarator (method name,
     * return type) tail.tail.head : ASTList (parameters)
     * tail.tail.tail.head : ASTList (throws) tail.tail.tail.tail.head : Stmnt (body)
     */

    public static final String initName = "<init>";
    /**
     * Plaintext cache indexed like encryptedNames. An entry stays null until decryptName first
     * fills it.
     */
    private static String[] decryptedNames;
    /**
     * Base64 ciphertexts, filled by initEncryptedNames. Slot 0 is the one read through
     * returnNameIndex.
     */
    private static String[] encryptedNames;

    /**
     * The head holds the modifier list and the tail carries the remaining cells in the order given
     * in the layout comment above.
     */
    public MethodDecl(ASTree _head, ASTList _tail) {
        super(_head, _tail);
    }

    public boolean isConstructor() {
		Symbol sym = getReturn().getVariable();
		// A null symbol short-circuits to defaultFlag (0, so false) without decrypting anything.
		// Otherwise a name equal to the decrypted string gives bit 0 of constructorFlag (1, so
		// true). The two key halves are XORed here and then XORed again inside decryptName.
		return sym != null && resolveName(returnNameIndex, returnNameKeyA ^ returnNameKeyB).equals(sym.get()) ? (constructorFlag & 1) != 0 : (defaultFlag & 1) != 0;
    }

    public ASTList getModifiers() {
        return (ASTList) getLeft();
    }

    public Declarator getReturn() {
        return (Declarator) tail().head();
    }

    public ASTList getParams() {
        // paramsIndex is 2, matching the tail.tail.head position in the layout comment.
        // throwsIndex (3) and bodyIndex (4) follow the same pattern.
        return (ASTList) sublist(paramsIndex).head();
    }

    public ASTList getThrows() {
        return (ASTList) sublist(throwsIndex).head();
    }

    public Stmnt getBody() {
        return (Stmnt) sublist(bodyIndex).head();
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        // Double dispatch: the visitor's atMethodDecl receives this node.
        v.atMethodDecl(this);
    }

    // bootstrap: binds a call site to decryptName
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Bootstrap target: finds the static decryptName with type (int, long) -> String and
		// adapts it to the requested type. Any lookup failure becomes a RuntimeException naming
		// this class, the call-site name and the type.
		try {
			return new MutableCallSite(
					lookup.findStatic(MethodDecl.class, "decryptName", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodDecl.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException("javassist/compiler/ast/MethodDecl:" + name + ":" + type.toString(), e);
		}
	}

	static {
		// Every position, flag and key is assigned before initEncryptedNames runs, and that call
		// comes last because it fills the arrays allocated just above it.
		returnNameIndex = 0;
		// Long.reverse flips the bit order of each constant. The two results are combined with XOR
		// only at the call in isConstructor.
		returnNameKeyA = Long.reverse(7083724951798476414L);
		returnNameKeyB = Long.reverse(-6629298651489370112L);
		constructorFlag = 1;
		defaultFlag = 0;
		paramsIndex = 2;
		throwsIndex = 3;
		bodyIndex = 4;
		decryptedNames = new String[1];
		encryptedNames = new String[1];
		initEncryptedNames();
	}

	// decrypts the string at index once and caches it
	private static String decryptName(int index, long key) {
		try {
			// Derives the DES key material by XORing the passed key with two fixed constants.
			long decryptKey = key ^ 0x25L ^ 0xfc0299f9d1f9309aL;
			// Decryption happens only while the cache slot is empty. Later calls return the stored
			// string.
			if (decryptedNames[index] == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/compiler/ast/MethodDecl");
				}
				// Splits decryptKey into 8 big-endian bytes. For example, 0x0102030405060708 gives
				// bytes 01, 02 and so on through 08; byte i is taken by shifting left 8*i bits and
				// keeping the top 8.
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte)(decryptKey >>> 56);
				for (int i = 1; i < 8; i++)
					keyBytes[i] = (byte)(decryptKey << i * 8 >>> 56);
				// CBC with an all-zero IV of 8 bytes, which DES requires.
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
				// Base64-decodes the stored text, decrypts it, and strips PKCS5 padding. The bytes
				// are turned into a String with the platform default charset.
				decryptedNames[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedNames[index])));
			}
			return decryptedNames[index];
		} catch (Throwable thrown) {
			// Passes any failure, including checked crypto exceptions, to the caller unchanged and
			// undeclared.
			throw rethrow(thrown);
		}
	}

	/**
	 * Builds and initializes a cipher from cipherKey, then stores the ciphertext strings.
	 */
	private static void initEncryptedNames() {
		try {
			cipherKey = 9112789204417278534L;
			long decryptKey = cipherKey ^ 0xfc0299f9d1f9309aL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(decryptKey >>> 56);
			for (int i = 1; i < 8; i++)
				keyBytes[i] = (byte)(decryptKey << i * 8 >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The loop runs once with i equal to 0, so the case 0 string is the one stored in slot
			// 0.
			for (int i = 0; i < 1; i++) {
				switch (i) {
				case 0:
					encryptedNames[0] = "tHdsvf12FWs=";
					break;
				case 1:
					encryptedNames[0] = "9tVfEGeM8ktfB//oTprgtQ==";
					break;
				case 2:
					encryptedNames[0] = "AX2srB7IwjZBS8Rx81zFAw==";
					break;
				case 4:
					encryptedNames[0] = "Fo8GC1fJ6bDyDC79bLht4w==";
					break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	private static int returnNameIndex;

	private static long returnNameKeyA, returnNameKeyB;

	private static int constructorFlag;

	/**
	 * Table slot 0 holds the call site. On the first call it is built through the bootstrap handle
	 * with a lookup, a name string and callSiteType. A LinkageError is stored instead, so every
	 * later call rethrows that same error rather than retrying.
	 */
	private static String resolveName(int callSiteIndex, long callSiteKey) {
		int tableIndex = 0;
		Linkage cell = Linkage.cells.get(tableIndex);
		if (cell == null) {
			try {
				cell = Linkage.keep(tableIndex, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-597768046", callSiteType()), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(tableIndex, null, error);
			}
		}
		try {
			// invokeExact needs the call's symbolic type to be exactly (int, long) -> String. The
			// String cast and the primitive arguments provide that; any other shape throws
			// WrongMethodTypeException.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteIndex, callSiteKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Table slot 1 caches the handle to createCallSite. A ReflectiveOperationException is
	 * converted into a LinkageError by failure before it is stored.
	 */
	private static MethodHandle bootstrapHandle() {
		int tableIndex = 1;
		Linkage cell = Linkage.cells.get(tableIndex);
		if (cell == null) {
			try {
				cell = Linkage.keep(tableIndex, MethodHandles.lookup().findStatic(MethodDecl.class, "createCallSite", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(tableIndex, null, Linkage.failure(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(tableIndex, null, error);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() {
		// Mirrors createCallSite's signature (Lookup, String, MethodType) -> Object so findStatic
		// can match it.
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType callSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	}

	private static int defaultFlag;

	private static int paramsIndex;

	private static int throwsIndex;

	private static int bodyIndex;

	/**
	 * One table entry: either a value or the LinkageError raised while producing it, never
	 * replaced once stored.
	 */
	private static final class Linkage {
		/**
		 * Two slots: 0 for the call site, 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// Stores only into an empty slot and then re-reads it. Threads that race therefore all
			// use the first stored entry.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Runs the bootstrap and checks that it returned a CallSite whose target type equals
		 * args[2], the requested type. Errors pass through and other throwables become
		 * BootstrapMethodError, which is a LinkageError that resolveName caches.
		 */
		static Object site(MethodHandle handle, Object... args) {
			try {
				Object site = handle.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a handle whose first of at least two parameters is a Lookup. The bootstrap
		 * result is passed through an identity handle for class args[2].
		 */
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
		 * for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
		 * cause is that exception. Any type not listed falls back to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable raw) throws T {
			throw (T)raw;
		}
	}

	private static long cipherKey;
}
