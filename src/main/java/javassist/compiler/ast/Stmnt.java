/*
 * A statement node in the syntax tree: an ASTList whose head and tail hold operands, tagged with
 * an operator id and dispatched to a visitor through atStmnt. The make factories build two- or
 * three-operand lists. getTag prefixes the operator with a string fetched at run time: linkTagChar
 * or linkTagNumber build a call site once, targeting decryptString, which DES-decrypts a Base64
 * entry of encryptedTable and caches it. The static initializer must create and fill the tables
 * before the first lookup, and Linkage caches each call site or link error.
 */
package javassist.compiler.ast;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.Base64;

import javassist.compiler.CompileError;
import javassist.compiler.TokenId;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Stmnt extends ASTList implements TokenId {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the token code given by the caller; getTag prints it as a character below tagCharLimit
	 * and as a decimal number otherwise.
	 */
	protected int operatorId;

	public Stmnt(int op, ASTree _head, ASTList _tail) {
		super(_head, _tail);
		operatorId = op;
	}

	public Stmnt(int op, ASTree _head) {
		super(_head);
		operatorId = op;
	}

	public Stmnt(int op) {
		this(op, null);
	}

	public static Stmnt make(int op, ASTree oprand1, ASTree oprand2) {
		// Builds (oprand1 oprand2): the head is oprand1 and the tail is a one-element list holding
		// oprand2.
		return new Stmnt(op, oprand1, new ASTList(oprand2));
	}

	public static Stmnt make(int op, ASTree op1, ASTree op2, ASTree op3) {
		// Chains two list nodes so the operands follow in order: op1, then op2, then op3.
		return new Stmnt(op, op1, new ASTList(op2, new ASTList(op3)));
	}

	@Override
	public void accept(Visitor v) throws CompileError {
		v.atStmnt(this);
	}

	public int getOperator() {
		return operatorId;
	}

	@Override
	protected String getTag() {
		// If operatorId were 65 and below the limit, the tag would be the prefix followed by the
		// char 'A'; at or above the limit it would be a second prefix followed by "65".
		if (operatorId < tagCharLimit) {
			// The table index is the AND of tagCharIndex and tagCharMask, so both fields affect
			// which entry is read.
			return linkTagChar(tagCharIndex & tagCharMask, tagSalt) + (char) operatorId;
		} else {
			return linkTagNumber(tagNumberIndex, tagNumberSalt) + operatorId;
		}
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
	private static int tagCharLimit = Integer.reverse(0x1000000);
	private static int tagCharIndex = Integer.reverse(0);
	private static int tagCharMask = Integer.reverse(0xffffffff);

	private static long tagSalt = Long.reverse(2849158042645987979L);
	private static int tagNumberIndex = Integer.reverse(-2147483648);
	private static long tagNumberSalt = Long.reverse(2849158042645987979L);
	private static int decryptedTableSize = 4194304 >>> 213 | 4194304 << -213;
	private static int encryptedTableSize = 2 >>> 96 | 2 << ~96 + 1;
	static {
		// Both tables must exist before initTables fills encryptedTable and before getTag causes
		// decryptString to read them.
		decryptedTable = new String[decryptedTableSize];
		encryptedTable = new String[encryptedTableSize];
		/**
		 * Initiate the tables.
		 */
		initTables();
	}

	/**
	 * Call site factory method for decryption methods.
	 */
	@SuppressWarnings("unused")
	private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		try {
			// Resolves decryptString as (int, long) to String, adapts it to the requested type and
			// wraps it in a MutableCallSite; failures become a RuntimeException naming the class,
			// site name and type.
			return new MutableCallSite(lookup
					.findStatic(Stmnt.class, "decryptString",
							MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Stmnt.class.getClassLoader()))
					.asType(methodType));
		} catch (Exception e) {
			throw new RuntimeException("javassist/compiler/ast/Stmnt:" + methodName + ":" + methodType.toString(), e);
		}
	}

	@SuppressWarnings("unused")
	private static String decryptString(int decryptedIndex, long key) {
		try {
			// Callers pass a salted key; XOR with two constants yields the DES key actually used.
			key = key ^ 0x2bL ^ 0x32067154b2dc8064L;
			// Decrypts only on the first request for this index; after that the cached String is
			// returned.
			if (decryptedTable[decryptedIndex] == null) {
				Cipher cipher;
				SecretKeyFactory skf;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					skf = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/compiler/ast/Stmnt");
				}
				byte[] keyRaw = new byte[8];
				// Splits the long into eight key bytes, most significant first, the same way Pair
				// does.
				keyRaw[0] = (byte) (key >>> 56);
				for (int ki = 1; ki < 8; ki++) {
					keyRaw[ki] = (byte) (key << ki * 8 >>> 56);
				}
				cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyRaw)), new IvParameterSpec(new byte[8]));
				// The plain text is the PKCS5-unpadded CBC output, with an IV of eight zero bytes,
				// decoded with the platform default charset.
				decryptedTable[decryptedIndex] = new String(
						cipher.doFinal(Base64.getDecoder().decode(encryptedTable[decryptedIndex])));
			}
			return decryptedTable[decryptedIndex];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Fills the table of encrypted strings.
	 */
	private static void initTables() {
		try {
			// Prepares a DES cipher from cipherKey, then stores Base64 texts; the loop runs with
			// encryptedEntry 0, so the case 0 texts fill indices 0 and 1.
			cipherKey = -3368346110073744945L;
			long key = cipherKey ^ 0x32067154b2dc8064L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyRaw = new byte[8];
			keyRaw[0] = (byte) (key >>> 56);
			for (int ki = 1; ki < 8; ki++) {
				keyRaw[ki] = (byte) (key << ki * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyRaw)), new IvParameterSpec(new byte[8]));
			for (int encryptedEntry = 0; encryptedEntry < 1; encryptedEntry++) {
				switch (encryptedEntry) {
				case 0:
					encryptedTable[0] = "rDMwG37RAUM=";
					encryptedTable[1] = "rDMwG37RAUM=";
					break;
				case 1:
					encryptedTable[0] = "IDyWcnxxeeYEttq/BkvQig==";
					encryptedTable[1] = "HlnjXEymzMJO61whjOkXQA==";
					break;
				case 2:
					encryptedTable[0] = "qQIgJw18/j8RJN0wtj/wHIja7M3onUBU";
					break;
				case 4:
					encryptedTable[0] = "To1BzEnr1cgYGGVGy9eejA==";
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
	 * An unchecked cast lets any Throwable, checked or not, be thrown as it is from methods that
	 * declare none.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
private static String linkTagChar(int a0,long a1) {
 // Cell 0 caches this call site; the first call bootstraps it and keep records either the site or
 // its LinkageError for every later call.
 Linkage link = Linkage.cells.get(0);
 if (link == null) {
  try {
   link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1156087349", siteType()), null);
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
 // Cell 1 caches the handle to createCallSite; reflective failures become LinkageErrors through
 // failure.
 Linkage link = Linkage.cells.get(1);
 if (link == null) {
  try {
   link = Linkage.keep(1, MethodHandles.lookup().findStatic(Stmnt.class, "createCallSite", bootstrapType()), null);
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
 java.lang.Class[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class  };
 return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
}
 
 @SuppressWarnings("unused")
 private static java.lang.invoke.MethodType siteType() {
  java.lang.Class[] parameters = { java.lang.Integer.TYPE, java.lang.Long.TYPE };
  return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
 }

private static String linkTagNumber(int a0,long a1) {
 // Same as linkTagChar, but caches its site in cell 2.
 Linkage link = Linkage.cells.get(2);
 if (link == null) {
  try {
   link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "687097076", siteType()), null);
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

private static final class Linkage {
 /**
  * Three slots: call sites in cells 0 and 2, the bootstrap handle in cell 1.
  */
 static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
   new java.util.concurrent.atomic.AtomicReferenceArray(3);
 final Object value; final LinkageError error;
 Linkage(Object value, LinkageError error) {
  this.value = value;
  this.error = error;
 }
 static Linkage keep(int cell, Object value, LinkageError error) {
  // The first stored result wins; a later racing result is discarded and the stored one is
  // returned.
  cells.compareAndSet(cell, null, new Linkage(value, error));
  return cells.get(cell);
 }
 Object get() {
  if (error != null) {
   throw error;
  }
  return value;
 }
 static Object site(java.lang.invoke.MethodHandle bootstrap,
    Object... arguments) {
  try {
   // Checks that the bootstrap returned a CallSite whose target type matches arguments[2];
   // non-Error failures are wrapped in BootstrapMethodError.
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
   // Rejects a bootstrap that does not take a Lookup first with at least two parameters, and casts
   // its result to the class in arguments[2].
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
  // Maps each reflective failure to the matching LinkageError subtype, keeping an existing
  // LinkageError cause as it is.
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
  * Rethrows t unwrapped through the same unchecked-cast approach as rethrow.
  */
 static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
  throw (T) t;
 }
}

}
