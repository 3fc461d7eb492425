/*
 * A binary syntax-tree node holding a left and a right subtree, which hands itself to a visitor
 * through atPair and exposes both children through getters and setters. Its text form is assembled
 * from literal pieces fetched at run time: each link helper builds a call site once through
 * bootstrapHandle and createCallSite, whose target is decrypt, and decrypt DES-decrypts one Base64
 * entry of encryptedTable and caches the plain text. The static initializer must size both tables
 * and fill the encrypted entries before the first decrypt call. Linkage cells keep each link
 * result or its error atomically so later calls reuse it.
 */
package javassist.compiler.ast;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.Base64;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Pair extends ASTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Either child may be null; toString then prints a looked-up filler piece in its place instead
	 * of calling toString on it.
	 */
	protected ASTree left, right;

	public Pair(ASTree _left, ASTree _right) {
		left = _left;
		right = _right;
	}

	@Override
	public void accept(Visitor v) throws CompileError {
		v.atPair(this);
	}

	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		// The text is a prefix piece, the left text, a middle piece, the right text and a closing
		// char. Each piece's table index and key come from the static fields below, some combined
		// by XOR or AND, so editing any of them changes which entry is read or which key decrypts
		// it.
		sbuf.append(linkPrefix(tagIndex, tagSalt));
		sbuf.append(left == null ? linkLeft(leftIndex, leftSaltA ^ leftSaltB) : left.toString());
		sbuf.append(linkMiddle(midIndex, midSaltA ^ midSaltB));
		sbuf.append(right == null ? linkRight(rightIndexA & rightIndexB, rightSalt) : right.toString());
		// The closing character is cast straight from the static int rather than looked up.
		sbuf.append((char) closeChar);
		return sbuf.toString();
	}

	@Override
	public ASTree getLeft() {
		return left;
	}

	@Override
	public ASTree getRight() {
		return right;
	}

	@Override
	public void setLeft(ASTree _left) {
		left = _left;
	}

	@Override
	public void setRight(ASTree _right) {
		right = _right;
	}

	/**
	 * Cache of the decoded strings, filled in on the first request of each.
	 */
	private static String[] decryptedTable;

	/**
	 * Base64 of the DES-encrypted strings.
	 */
	private static String[] encryptedTable;

	private static long cipherKey;

	/**
	 * These values are computed once during class initialisation by bit reversals and rotations;
	 * each index must stay within the length of both tables or decrypt fails with an array index
	 * error.
	 */
	private static int tagIndex = Integer.reverse(0);

	private static long tagSalt = Long.reverse(-5608931195975552530L);
	private static int leftIndex = 128 >>> 7 | 128 << -7;

	private static long leftSaltA = Long.reverse(-8779465333644381714L);
	private static long leftSaltB = Long.reverse(3746994889972252672L);
	private static int midIndex = Integer.reverse(1073741824);

	private static long midSaltA = Long.reverse(-8779465333644381714L);
	private static long midSaltB = Long.reverse(3746994889972252672L);
	private static int rightIndexA = 196608 >>> 16 | 196608 << ~16 + 1;

	private static int rightIndexB = Integer.reverse(-1);
	private static long rightSalt = Long.reverse(-5608931195975552530L);
	private static int closeChar = Integer.reverse(-1811939328);
	private static int decryptedTableSize = 16777216 >>> 22 | 16777216 << -22;
	private static int encryptedTableSize = Integer.reverse(536870912);
	static {
		// Both arrays must exist before initTables writes into encryptedTable, and before any
		// decrypt call, which reads both.
		decryptedTable = new String[decryptedTableSize];
		encryptedTable = new String[encryptedTableSize];
		initTables();
	}

	/**
	 * Call site factory method for decryption methods.
	 */
	@SuppressWarnings("unused")
	private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		try {
			// Finds decrypt as an (int, long) to String method, adapts it with asType to the
			// requested type and wraps it in a MutableCallSite; any lookup failure becomes a
			// RuntimeException naming this class, the site name and its type.
			return new MutableCallSite(lookup
					.findStatic(Pair.class, "decrypt",
							MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Pair.class.getClassLoader()))
					.asType(methodType));
		} catch (Exception e) {
			throw new RuntimeException("javassist/compiler/ast/Pair:" + methodName + ":" + methodType.toString(), e);
		}
	}

	@SuppressWarnings("unused")
	private static String decrypt(int index, long key) {
		try {
			// Callers pass a salted value, not the DES key itself; two constants are XORed in here
			// to recover it.
			key = key ^ 0x2cL ^ 0x3f959491b0475b30L;
			// Only the first request for an index decrypts; later calls return the cached String
			// from decryptedTable.
			if (decryptedTable[index] == null) {
				Cipher c;
				SecretKeyFactory skf;
				try {
					c = Cipher.getInstance("DES/CBC/PKCS5Padding");
					skf = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/compiler/ast/Pair");
				}
				byte[] keyRaw = new byte[8];
				// The key is split big-endian: for a key of 0x0102030405060708 the bytes come out
				// 01, 02 and so on up to 08, since each step shifts left by ki*8 to drop the
				// higher bytes and >>>56 keeps the new top byte.
				keyRaw[0] = (byte) (key >>> 56);
				for (int ki = 1; ki < 8; ki++) {
					keyRaw[ki] = (byte) (key << ki * 8 >>> 56);
				}
				// CBC mode with an IV of eight zero bytes and PKCS5 padding; doFinal throws if the
				// key or padding does not match, and that error leaves through rethrow unchanged.
				c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyRaw)), new IvParameterSpec(new byte[8]));
				decryptedTable[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedTable[index])));
			}
			return decryptedTable[index];
		} catch (Throwable t) {
			// rethrow lets checked exceptions such as a bad key or padding out unwrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Fills the table of encrypted strings.
	 */
	private static void initTables() {
		try {
			cipherKey = 8614438818487506017L;
			// Derives a DES key the same way decrypt does and initialises a cipher, then stores
			// Base64 texts into encryptedTable. The loop runs with encryptedEntry 0, so the case 0
			// texts fill indices 0 to 3.
			long key = cipherKey ^ 0x3f959491b0475b30L;
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyRaw = new byte[8];
			keyRaw[0] = (byte) (key >>> 56);
			for (int ki = 1; ki < 8; ki++) {
				keyRaw[ki] = (byte) (key << ki * 8 >>> 56);
			}
			c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyRaw)), new IvParameterSpec(new byte[8]));
			for (int encryptedEntry = 0; encryptedEntry < 1; encryptedEntry++) {
				switch (encryptedEntry) {
				case 0:
					encryptedTable[0] = "n4xyym81OavAbhMVMXdZZg==";
					encryptedTable[1] = "sAeMQv24XpU=";
					encryptedTable[2] = "aXQx7eMs1PU=";
					encryptedTable[3] = "sAeMQv24XpU=";
					break;
				case 1:
					encryptedTable[0] = "n4xyym81OatUlJxvKJKGpQ==";
					encryptedTable[1] = "anyMUJru39XaV0gycF92nw==";
					encryptedTable[2] = "oJZEHGChzCA=";
					encryptedTable[3] = "TntmT/nQyJq4H7GmLsu77Q==";
					break;
				case 2:
					encryptedTable[0] = "lUaO/8UTmJfDSdSoaeBjNg==";
					break;
				case 4:
					encryptedTable[0] = "VxtUHa2DHTYAHxlmha9Mgw==";
					break;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The cast to the type parameter is unchecked, so T is inferred as RuntimeException at the
	 * call site and any Throwable is thrown as it is; the return type lets callers write throw
	 * rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
private static String linkPrefix(int a0,long a1) {
 // Cell 0 caches the call site. On the first call it is bootstrapped with a name string and
 // siteType, and keep records either the site or the LinkageError; later calls reuse it.
 // invokeExact needs the exact (int, long) to String type, which site has already checked.
 Linkage link = Linkage.cells.get(0);
 if (link == null) {
  try {
   link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1501109348", siteType()), null);
  } catch (LinkageError e) {
   link = Linkage.keep(0, null, e);
  }
 }
 try {
  return (java.lang.String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(a0,a1);
 } catch (Throwable t) {
  throw Linkage.pass(t);
 }
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
 // Cell 1 caches the handle to createCallSite; reflective failures are turned into a LinkageError
 // by failure so they take the same caching path as other link errors.
 Linkage link = Linkage.cells.get(1);
 if (link == null) {
  try {
   link = Linkage.keep(1, MethodHandles.lookup().findStatic(Pair.class, "createCallSite", bootstrapType()), null);
  } catch (ReflectiveOperationException e) {
   link = Linkage.keep(1, null, Linkage.failure(e));
  } catch (LinkageError e) {
   link = Linkage.keep(1, null, e);
  }
 }
 return (java.lang.invoke.MethodHandle) link.get();
}

 @SuppressWarnings("unused")
private static java.lang.invoke.MethodType bootstrapType() {
 // Must match createCallSite's signature, (Lookup, String, MethodType) returning Object, because
 // findStatic requires an exact match.
 java.lang.Class[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class  };
 return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
}
 
 @SuppressWarnings("unused")
 private static java.lang.invoke.MethodType siteType() {
  // The (int, long) to String type shared by the link helpers and decrypt; site compares the built
  // target against it.
  java.lang.Class[] parameters = { java.lang.Integer.TYPE, java.lang.Long.TYPE };
  return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
 }

private static String linkLeft(int a0,long a1) {
 // Same pattern as linkPrefix, using cell 2.
 Linkage link = Linkage.cells.get(2);
 if (link == null) {
  try {
   link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2121670153", siteType()), null);
  } catch (LinkageError e) {
   link = Linkage.keep(2, null, e);
  }
 }
 try {
  return (java.lang.String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(a0,a1);
 } catch (Throwable t) {
  throw Linkage.pass(t);
 }
}

private static String linkMiddle(int a0,long a1) {
 // Same pattern, using cell 3.
 Linkage link = Linkage.cells.get(3);
 if (link == null) {
  try {
   link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "678646148", siteType()), null);
  } catch (LinkageError e) {
   link = Linkage.keep(3, null, e);
  }
 }
 try {
  return (java.lang.String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(a0,a1);
 } catch (Throwable t) {
  throw Linkage.pass(t);
 }
}

private static String linkRight(int a0,long a1) {
 // Same pattern, using cell 4.
 Linkage link = Linkage.cells.get(4);
 if (link == null) {
  try {
   link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-706378622", siteType()), null);
  } catch (LinkageError e) {
   link = Linkage.keep(4, null, e);
  }
 }
 try {
  return (java.lang.String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(a0,a1);
 } catch (Throwable t) {
  throw Linkage.pass(t);
 }
}

private static final class Linkage {
 /**
  * One slot per cached link: cells 0, 2, 3 and 4 hold call sites and cell 1 holds the bootstrap
  * handle, so the length of 5 must cover the highest index used.
  */
 static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
   new java.util.concurrent.atomic.AtomicReferenceArray(5);
 final Object value; final LinkageError error;
 Linkage(Object value, LinkageError error) {
  this.value = value;
  this.error = error;
 }
 static Linkage keep(int cell, Object value, LinkageError error) {
  // compareAndSet keeps the first stored result; a racing thread's result is dropped and the
  // stored one is returned, so every caller shares one site.
  cells.compareAndSet(cell, null, new Linkage(value, error));
  return cells.get(cell);
 }
 Object get() {
  if (error != null) {
   // A recorded error is rethrown on every use, so a failed link fails the same way each time
   // without retrying.
   throw error;
  }
  return value;
 }
 static Object site(java.lang.invoke.MethodHandle bootstrap,
    Object... arguments) {
  try {
   // Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target type
   // equals arguments[2], otherwise ClassCastException or WrongMethodTypeException is thrown.
   // Errors pass through and other throwables are wrapped in BootstrapMethodError.
   Object site = bootstrap.invokeWithArguments(arguments);
   if (!(site instanceof java.lang.invoke.CallSite)) {
    throw new ClassCastException();
   }
   if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
    throw new java.lang.invoke.WrongMethodTypeException();
   }
   return site;
  } catch (Error e) {
   throw e;
  } catch (Throwable t) {
   throw new java.lang.BootstrapMethodError(t);
  }
 }


 static Object constant(java.lang.invoke.MethodHandle bootstrap,
    Object... arguments) {
  try {
   // Requires a bootstrap whose first of at least two parameters is a Lookup, then runs it and
   // passes the result through an identity handle for the class in arguments[2], which casts it to
   // that class.
   if (bootstrap.type().parameterCount() < 2 ||
     bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
    throw new java.lang.BootstrapMethodError();
   }
   return java.lang.invoke.MethodHandles.identity((Class) arguments[2])
     .invoke(bootstrap.invokeWithArguments(arguments));
  } catch (Error e) {
   throw e;
  } catch (Throwable t) {
   throw new java.lang.BootstrapMethodError(t);
  }
 }
 static LinkageError failure(ReflectiveOperationException error) {
  // Reuses a LinkageError cause if there is one. Otherwise IllegalAccessException becomes
  // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
  // becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, with the
  // original's cause, or the original itself, as the cause.
  if (error.getCause() instanceof LinkageError) {
   return (LinkageError) error.getCause();
  }
  LinkageError LE = new java.lang.IncompatibleClassChangeError(error.getMessage());
  if (error instanceof java.lang.IllegalAccessException) {
   LE = new java.lang.IllegalAccessError(error.getMessage());
  }
  if (error instanceof java.lang.NoSuchMethodException) {
   LE = new java.lang.NoSuchMethodError(error.getMessage());
  }
  if (error instanceof java.lang.NoSuchFieldException) {
   LE = new java.lang.NoSuchFieldError(error.getMessage());
  }
  LE.initCause(error.getCause() == null ? (Throwable) error : error.getCause());
  return LE;
 }


 /**
  * The same unchecked-cast throw as rethrow, used by the link helpers.
  */
 static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
  throw (T) t;
 }
}

}
