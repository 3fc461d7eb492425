/*
 * Models an object or array creation node as a linked list. The head is the class name (null for
 * primitive arrays), the next cell wraps the arguments or array sizes, and an optional third cell
 * holds an array initializer. The flags newArray and arrayType are set from static constants by
 * the constructors and by makeObjectArray. getTag picks one of two DES-encrypted, Base64 strings
 * according to newArray. Each string has its own lazily built call site (table slots 0 and 2).
 * Both call sites share the bootstrap handle in slot 1 and the decryptName cache. The static block
 * must run before any instance is built, because the flags and default array type are read from
 * it.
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
import javassist.compiler.TokenId;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Tree node for a creation expression, also exposing token constants through TokenId.
 */
public class NewExpr extends ASTList implements TokenId {
    private static final long serialVersionUID = 1L;
    /**
     * newArray is true if this expression creates an array.
     */
    protected boolean newArray;

    /**
     * arrayType is Javassist.compiler.TokenId.CHAR, Javassist.compiler.TokenId.INT ...
     * if the element type is a primitive type.
     */
    protected int arrayType;

    /**
     * head : ClassName tail.head : ASTList (arguments or array sizes)
     * tail.tail.head : ArrayInit
     */
    public NewExpr(ASTList className, ASTList args) {
        // Wrapping args in a one-element ASTList puts it at tail.head. newArray comes from
        // newArrayFlag (0, so false) and arrayType from defaultArrayType.
        super(className, new ASTList(args));
        newArray = newArrayFlag != 0;
        arrayType = defaultArrayType;
    }

    /**
     * Primitive-array form: arrayCtorFlag is 1, so newArray is true. The element kind is taken
     * from type.
     */
    public NewExpr(int type, ASTList arraySize, ArrayInit init) {
        super(null, new ASTList(arraySize));
        newArray = arrayCtorFlag != 0;
        arrayType = type;
        if (init != null)
            ASTList.append(this, init); // this.tail.tail.head = init
    }

    /**
     * Reuses the object constructor, then sets newArray from objectArrayFlag (1, so true).
     * arrayType keeps the default value assigned by that constructor.
     */
    public static NewExpr makeObjectArray(ASTList className, ASTList arraySize, ArrayInit init) {
        NewExpr e = new NewExpr(className, arraySize);
        e.newArray = objectArrayFlag != 0;
        if (init != null)
            ASTList.append(e, init); // e.tail.tail.head = init
        return e;
    }

    public boolean isArray() {
        return newArray;
    }

    public int getArrayType() {
        return arrayType;
    }

    public ASTList getClassName() {
        return (ASTList) getLeft();
    }

    public ASTList getArguments() {
        // getRight is the second cell, and its left is the wrapped argument list.
        return (ASTList) getRight().getLeft();
    }

    public ASTList getArraySize() {
        // The same cell serves as the size list for array forms.
        return getArguments();
    }

    public ArrayInit getInitializer() {
        // The third cell exists only when an initializer was appended, so null means there is
        // none.
        ASTree t = getRight().getRight();
        if (t == null)
            return null;
        else
            return (ArrayInit) t.getLeft();
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atNewExpr(this);
    }

    @Override
    protected String getTag() {
		// Array nodes decrypt slot 0 through resolveArrayTag and other nodes decrypt slot 1
		// through resolveObjectTag. Both key pairs are set to the same values, so both calls pass
		// the same combined key.
		return newArray ? resolveArrayTag(arrayTagIndex, arrayTagKeyA ^ arrayTagKeyB) : resolveObjectTag(objectTagIndex, objectTagKeyA ^ objectTagKeyB);
    }

    // bootstrap: binds a call site to decryptName
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Same bootstrap as in MethodDecl, bound to this class's decryptName.
		try {
			return new MutableCallSite(
					lookup.findStatic(NewExpr.class, "decryptName", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NewExpr.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException("javassist/compiler/ast/NewExpr:" + name + ":" + type.toString(), e);
		}
	}

	static {
		newArrayFlag = 0;
		// Used as the arrayType of object creation and of makeObjectArray results.
		defaultArrayType = 307;
		arrayCtorFlag = 1;
		objectArrayFlag = 1;
		arrayTagIndex = 0;
		arrayTagKeyA = Long.reverse(7665735969828943845L);
		arrayTagKeyB = Long.reverse(-4611686018427387904L);
		objectTagIndex = 1;
		objectTagKeyA = Long.reverse(7665735969828943845L);
		objectTagKeyB = Long.reverse(-4611686018427387904L);
		// Two entries, matching arrayTagIndex 0 and objectTagIndex 1.
		decryptedNames = new String[2];
		encryptedNames = new String[2];
		initEncryptedNames();
	}

	// decrypts the string at index once and caches it
	private static String decryptName(int index, long key) {
		try {
			// Same derivation as in MethodDecl, with this class's own pair of constants.
			long decryptKey = key ^ 3L ^ 0xf6a460fd59f2d4c0L;
			if (decryptedNames[index] == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/compiler/ast/NewExpr");
				}
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte)(decryptKey >>> 56);
				for (int i = 1; i < 8; i++)
					keyBytes[i] = (byte)(decryptKey << i * 8 >>> 56);
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
				// Base64-decodes, decrypts with DES-CBC and strips padding. The result is cached
				// per index, so each tag is decrypted at most once per successful call.
				decryptedNames[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedNames[index])));
			}
			return decryptedNames[index];
		} catch (Throwable thrown) {
			// Crypto failures reach the caller undeclared.
			throw rethrow(thrown);
		}
	}

	/**
	 * The loop runs once with i equal to 0, so the case 0 pair fills both slots.
	 */
	private static void initEncryptedNames() {
		try {
			cipherKey = -6346299786083940778L;
			long decryptKey = cipherKey ^ 0xf6a460fd59f2d4c0L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(decryptKey >>> 56);
			for (int i = 1; i < 8; i++)
				keyBytes[i] = (byte)(decryptKey << i * 8 >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			for (int i = 0; i < 1; i++) {
				switch (i) {
				case 0:
					encryptedNames[0] = "IGGXtkKLLYA=";
					encryptedNames[1] = "SekSv5F0Gm4=";
					break;
				case 1:
					encryptedNames[0] = "ZKSgbU+ETUw5IGhZ7rmdzA==";
					encryptedNames[1] = "0jLk5umBgEA=";
					break;
				case 2:
					encryptedNames[0] = "bC53o+P9KMbseqSDwmf/TA==";
					break;
				case 4:
					encryptedNames[0] = "o9aXMk2tarE=";
					break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The erased cast lets checked exceptions escape without a throws clause.
		throw (T)thrown;
	}

	private static int newArrayFlag;

	private static int defaultArrayType;

	private static int arrayCtorFlag;

	private static int objectArrayFlag;

	private static int arrayTagIndex;

	private static long arrayTagKeyA, arrayTagKeyB;

	private static int objectTagIndex;

	private static long objectTagKeyA, objectTagKeyB;

	private static final class Linkage {
		/**
		 * Three slots: 0 for the array-tag call site, 1 for the bootstrap handle, 2 for the
		 * object-tag call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// The first stored entry wins and later attempts return it.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle handle, Object... args) {
			try {
				Object site = handle.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				// args[2] is the requested MethodType. A bootstrap returning a site of another
				// shape is rejected.
				if (!((CallSite)site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// The identity handle for class args[2] casts the bootstrap result to that class.
				return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			// Fallback error when the exception type matches none of the checks below.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// Keeps the underlying cause when there is one, so the original failure stays visible
			// in traces.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable raw) throws T {
			throw (T)raw;
		}
	}

	/**
	 * Table slot 0. A build failure is cached and rethrown on every later call.
	 */
	private static String resolveArrayTag(int callSiteIndex, long callSiteKey) {
		int tableIndex = 0;
		Linkage cell = Linkage.cells.get(tableIndex);
		if (cell == null) {
			try {
				// The name string passed to the bootstrap only appears in createCallSite's error
				// message.
				cell = Linkage.keep(tableIndex, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-110735580", callSiteType()), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(tableIndex, null, error);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteIndex, callSiteKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Table slot 1, shared by both tag resolvers, so the bootstrap lookup happens once.
	 */
	private static MethodHandle bootstrapHandle() {
		int tableIndex = 1;
		Linkage cell = Linkage.cells.get(tableIndex);
		if (cell == null) {
			try {
				cell = Linkage.keep(tableIndex, MethodHandles.lookup().findStatic(NewExpr.class, "createCallSite", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(tableIndex, null, Linkage.failure(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(tableIndex, null, error);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType callSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	}

	/**
	 * Plaintext cache; a null entry means not yet decrypted.
	 */
	private static String[] decryptedNames;

	private static String[] encryptedNames;

	/**
	 * Table slot 2. It has the same flow as resolveArrayTag but its own call site, so a failure
	 * here does not affect the array tag.
	 */
	private static String resolveObjectTag(int callSiteIndex, long callSiteKey) {
		int tableIndex = 2;
		Linkage cell = Linkage.cells.get(tableIndex);
		if (cell == null) {
			try {
				cell = Linkage.keep(tableIndex, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1357051734", callSiteType()), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(tableIndex, null, error);
			}
		}
		try {
			// The String cast and the (int, long) arguments must match callSiteType exactly for
			// invokeExact to succeed.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteIndex, callSiteKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static long cipherKey;
}
