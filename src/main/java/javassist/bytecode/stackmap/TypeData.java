/*
 * Models the types a stack-map builder tracks for locals and stack slots: fixed basic types, named
 * classes, the null type, not-yet-constructed objects, and type variables whose class is settled
 * later. Variables gather lower bounds through merge and upper-bound class names through setType.
 * ArrayType and ArrayElement are views over one variable, shifted by a dimension, so an array and
 * its element constrain the same underlying TypeVar. TypeVar.dfs numbers the variables and groups
 * them into strongly connected components over their lowers, in Tarjan style; fixTypes then gives
 * each component one type, using commonSuperClassEx over the lower-bound names and fixByUppers to
 * narrow a root-class result. Message and name fragments come from lazily linked call sites that
 * decrypt per-class Base64 tables and cache the results, with each site's linkage held in a shared
 * Linkage table.
 */
package javassist.bytecode.stackmap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Abstract root of every verification type in this file; subclasses answer the tag, pool-data,
 * naming and bound queries, and the static helpers compute common superclasses and array-store
 * constraints.
 */
public abstract class TypeData {
	/**
	 * Per-class cache of decrypted strings, indexed like encodedStrings; a null entry means
	 * decodeString has not yet handled that index.
	 */
	private static String[] decodedStrings;

	/**
	 * Base64 ciphertext table filled by initKeys; decodeString reads the entry with the same
	 * index.
	 */
	private static String[] encodedStrings;

	/**
	 * Seed value assigned at the start of initKeys.
	 */
	private static long keySeed;

	/**
	 * These static int and long constants feed flags, loop starts, table sizes and the index and
	 * seed arguments of the linkedString calls; static initializers run in textual order, so all
	 * of them hold their values before the static block below uses them.
	 */
	private static int intConst1 = Integer.reverse(0);

	private static int intConst2 = Integer.reverse(0);

	private static int intConst3 = (0 >>> 103 | 0 << ~103 + 1) & ~0;

	private static int intConst4 = Integer.reverse(0);

	/**
	 * Long constants are often XORed in pairs at the call site, and the result becomes the seed
	 * argument passed through to decodeString.
	 */
	private static long longConst1 = Long.reverse(-3778686407578602617L);

	private static long longConst2 = Long.reverse(1008806316530991104L);

	private static int intConst5 = Integer.reverse(Integer.MIN_VALUE);

	private static long longConst3 = Long.reverse(-3778686407578602617L);

	private static long longConst4 = Long.reverse(1008806316530991104L);

	private static int intConst6 = Integer.reverse(1073741824);

	private static int intConst7 = -1 >>> 131 | -1 << ~131 + 1;

	private static long longConst5 = Long.reverse(-4211031971806170233L);

	private static int intConst8 = 12 >>> 194 | 12 << -194;

	private static long longConst6 = Long.reverse(-3778686407578602617L);

	private static long longConst7 = Long.reverse(1008806316530991104L);

	private static int intConst9 = (2097152 >>> 243 | 2097152 << ~243 + 1)
			& ~0;

	private static long longConst8 = Long.reverse(-3778686407578602617L);

	private static long longConst9 = Long.reverse(1008806316530991104L);

	private static int intConst10 = Integer.reverse(Integer.MIN_VALUE);

	private static int intConst11 = Integer.reverse(0);

	private static int intConst12 = 320 >>> 70 | 320 << -70;

	private static long longConst10 = Long.reverse(-3778686407578602617L);

	private static long longConst11 = Long.reverse(1008806316530991104L);

	private static int intConst13 = Integer.reverse(1610612736);

	private static int intConst14 = 24576 >>> 108 | 24576 << ~108 + 1;

	static {
		// Both tables must exist before initKeys writes into encodedStrings, so allocation comes
		// first in the static block.
		decodedStrings = new String[intConst13];
		encodedStrings = new String[intConst14];
		// Fills the ciphertext table; any failure inside is rethrown unchanged and aborts class
		// initialization.
		initKeys();
	}

	/**
	 * Builds a fresh frame slot array of the given length with every slot from the starting index
	 * set to the shared TypeTag.TOP instance; a size of zero gives an empty array and a negative
	 * size makes the array allocation throw NegativeArraySizeException.
	 */
	public static TypeData[] make(int size) {
		TypeData[] array = new TypeData[size];
		for (int i = intConst1; i < size; i++)
			array[i] = TypeTag.TOP;
		return array;
	}

	protected TypeData() {
	}

	/**
	 * Static wrapper around the virtual setType, so the subclass rule applies: ClassName ignores
	 * the name, BasicType always throws BadBytecode, and TypeVar records an upper bound.
	 */
	private static void setType(TypeData td, String className, ClassPool cp)
			throws BadBytecode {
		td.setType(className, cp);
	}

	public abstract int getTypeTag();

	public abstract int getTypeData(ConstPool p0);

	/**
	 * Default join wraps this type in a new TypeVar whose first lower bound is this object;
	 * BasicType, UninitData and UninitTypeVar override it.
	 */
	public TypeData join() {
		return new TypeVar(this);
	}

	public abstract BasicType isBasicType();

	public abstract boolean is2WordType();

	/**
	 * Base answer taken from a static constant; NullType and TypeVar override it with their own
	 * rule.
	 */
	public boolean isNullType() {
		return intConst2 != 0;
	}

	/**
	 * Base answer from a constant; UninitData, UninitTypeVar and TypeVar override it.
	 */
	public boolean isUninit() {
		return intConst3 != 0;
	}

	public abstract boolean eq(TypeData p0);

	public abstract String getName();

	public abstract void setType(String p0, ClassPool p1) throws BadBytecode;

	public abstract TypeData getArrayType(int p0) throws NotFoundException;

	/**
	 * Non-variable types are leaves of the variable graph, so the default adds nothing to the
	 * order list and returns the running index unchanged.
	 */
	public int dfs(List<TypeData> order, int index, ClassPool cp)
			throws NotFoundException {
		return index;
	}

	/**
	 * A null result tells TypeVar.dfs that this lower bound is not a variable and has no children
	 * to visit.
	 */
	protected TypeVar toTypeVar(int dimension) {
		return null;
	}

	/**
	 * Most types ignore constructor calls; UninitData and the wrappers that forward to it react
	 * when the offset matches.
	 */
	public void constructorCalled(int offset) {
	}

	public String toString() {
		// Combines Object.toString identity text with decrypted fragments around toString2; the
		// fresh HashSet lets TypeVar.toString2 stop when a chain of lower bounds loops back.
		return super.toString() + linkedString0(intConst4,
				longConst1 ^ longConst2) + toString2(new HashSet<TypeData>())
				+ linkedString1(intConst5, longConst3 ^ longConst4);
	}

	/**
	 * Subclasses return their own readable form; the set carries the TypeVars already printed so
	 * cycles end.
	 */
	abstract String toString2(Set<TypeData> paramSet);

	/**
	 * Finds a common supertype of two classes, treating arrays and primitives before falling back
	 * to the plain superclass walk; it returns null when either side is primitive and the two
	 * differ.
	 */
	public static CtClass commonSuperClassEx(CtClass one, CtClass two)
			throws NotFoundException {
		// Identical objects are their own common supertype, which also covers two equal primitive
		// classes.
		if (one == two)
			return one;
		// For two arrays the common component type is found recursively; for example two arrays
		// whose components share a superclass S produce an array of S.
		if (one.isArray() && two.isArray()) {
			CtClass ele1 = one.getComponentType();
			CtClass ele2 = two.getComponentType();
			CtClass element = commonSuperClassEx(ele1, ele2);
			// When the common component is one of the two components, the matching array class is
			// returned as is, avoiding a pool lookup by name.
			if (element == ele1)
				return one;
			if (element == ele2)
				return two;
			// A null component result, meaning primitive components that differ, selects a fixed
			// decrypted name; otherwise the name is the component name plus a decrypted suffix,
			// and the pool get throws NotFoundException if no such class exists.
			return one.getClassPool().get(
					element == null ? linkedString2(
							intConst6 & intConst7, longConst5)
							: element.getName() + linkedString3(
									intConst8, longConst6 ^ longConst7));
		}
		// Reached only for non-identical inputs where at most one is an array, so any primitive
		// here has no common supertype with the other class.
		if (one.isPrimitive() || two.isPrimitive())
			return null;
		// An array paired with a non-array maps to one fixed class looked up by a decrypted name.
		if (one.isArray() || two.isArray())
			return one.getClassPool().get(
					linkedString4(intConst9,
							longConst8 ^ longConst9));
		// Both inputs are non-array reference classes, so the superclass chains decide.
		return commonSuperClass(one, two);
	}

	/**
	 * Finds the nearest common superclass by aligning depths: it first walks both chains up
	 * together to learn which is deeper, then advances a copy of the deeper start by the depth
	 * difference and walks both up until the names match. Example: for C extends B extends A and D
	 * extends A, the lockstep walk ends when D's side runs out, the deeper start C is advanced one
	 * step to B, and stepping B and D together meets at A.
	 */
	public static CtClass commonSuperClass(CtClass one, CtClass two)
			throws NotFoundException {
		CtClass deep = one;
		CtClass shallow = two;
		CtClass backupShallow = shallow;
		CtClass backupDeep = deep;
		while (true) {
			while (true) {
				// A match is returned early only while the matched class still has a superclass;
				// two chains that first meet at the root are resolved by the alignment walk below.
				if (eq(deep, shallow) && deep.getSuperclass() != null)
					return deep;
				CtClass deepSuper = deep.getSuperclass();
				CtClass shallowSuper = shallow.getSuperclass();
				// The second chain reached the top first, so it is no deeper; it is reset to its
				// start and the first chain's current position drives the depth count.
				if (shallowSuper == null) {
					shallow = backupShallow;
					break;
				}
				// The first chain is shallower, so the roles swap: deep continues from the second
				// chain's current position, backupDeep becomes the second start, and shallow
				// becomes the first start.
				if (deepSuper == null) {
					deep = backupDeep;
					backupDeep = backupShallow;
					backupShallow = deep;
					deep = shallow;
					shallow = backupShallow;
					break;
				}
				// Both chains still have parents, so each steps up one level and the comparison
				// repeats.
				deep = deepSuper;
				shallow = shallowSuper;
			}
			// Every step deep can still take up the chain moves backupDeep up one level too, so
			// when deep runs out backupDeep sits as far below the root as the shallower start.
			for (;;) {
				deep = deep.getSuperclass();
				// Depths are now aligned, so stepping both chains together reaches the common
				// class at the same iteration.
				if (deep == null) {
					deep = backupDeep;
					// The walk relies on a shared ancestor existing; if the chains never matched,
					// a getSuperclass on a null reference would throw.
					while (!eq(deep, shallow)) {
						deep = deep.getSuperclass();
						shallow = shallow.getSuperclass();
					}
					return deep;
				}
				// Keeps backupDeep moving in step with deep so the depth difference is consumed
				// exactly.
				backupDeep = backupDeep.getSuperclass();
			}
		}
	}

	/**
	 * Compares classes by reference or, when both are non-null with the same name, by the low bit
	 * of one constant, falling back to the low bit of another; comparing names lets distinct
	 * CtClass objects for one class match.
	 */
	static boolean eq(CtClass one, CtClass two) {
		return (one == two) || ((one != null) && (two != null)
				&& (one.getName().equals(two.getName())) ? (intConst10 & 1) != 0
				: (intConst11 & 1) != 0);
	}

	/**
	 * Records the constraints implied by storing value into array: a variable array learns it is
	 * at least an array of the value's type, and a variable value learns the element type of a
	 * named array as an upper bound.
	 */
	public static void aastore(TypeData array, TypeData value, ClassPool cp)
			throws BadBytecode {
		// Storing null adds no constraint, because the null type fits any reference element.
		if (array instanceof AbsTypeVar)
			if (!value.isNullType())
				((AbsTypeVar) array).merge(ArrayType.make(value));
		// The else below pairs with the inner checks, so BadBytecode is thrown only when the value
		// is a variable and the array is neither a variable nor a ClassName, for instance a basic
		// type; the message ends with the array's toString.
		if (value instanceof AbsTypeVar)
			if (array instanceof AbsTypeVar)
				ArrayElement.make(array);
			else if (array instanceof ClassName) {
				// A null array reference gives no element type to record.
				if (!array.isNullType()) {
					// Converts the array's name to its element name, which becomes the value's
					// upper bound through setType.
					String type = ArrayElement.typeName(array.getName());
					value.setType(type, cp);
				}
			} else
				throw new BadBytecode(linkedString5(
						intConst12, longConst10 ^ longConst11)
						+ array);
	}

	// Bootstrap that binds a call site to this class's string decoder.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name,
			MethodType type) {
		// The call site's target is decodeString adapted to the requested type, so invoking the
		// site with an index and seed returns that decrypted string.
		try {
			return new MutableCallSite(lookup.findStatic(TypeData.class,
					"decodeString",
					MethodType.fromMethodDescriptorString(
							"(IJ)Ljava/lang/String;",
							TypeData.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// Wraps any lookup or adaptation failure with the class, site name and requested type;
			// Linkage.site then turns it into a BootstrapMethodError.
			throw new RuntimeException("javassist/bytecode/stackmap/TypeData:"
					+ name + ":"
					+ type.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String decodeString(int index, long seed) {
		try {
			// The key depends on the seed passed by the caller and two fixed values, so the same
			// index decrypts correctly only with the matching seed.
			final long key = seed ^ 0x70L ^ 0xacd65ad0d3481a6cL;
			// Decrypts an index only once; later calls return the cached string.
			if (decodedStrings[index] == null) {
				Cipher cipher;
				SecretKeyFactory factory;
				try {
					// Cipher and key factory lookups are done per decryption; a provider lacking
					// DES gives a RuntimeException naming only the class.
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					factory = SecretKeyFactory.getInstance("DES");
				} catch (final Exception e) {
					throw new RuntimeException(
							"javassist/bytecode/stackmap/TypeData");
				}
				// Spreads the long key into eight bytes, most significant first; for example a key
				// of 0x0102030405060708 gives the bytes 01 through 08.
				byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					// Shifting left by 8*i then unsigned right by 56 isolates byte i, counting
					// from the top.
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				// Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV for CBC.
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				// Base64 decoding and PKCS5 unpadding run before the bytes become a String in the
				// platform default charset; a bad index throws ArrayIndexOutOfBoundsException.
				decodedStrings[index] = new String(cipher.doFinal(Base64
						.getDecoder().decode(encodedStrings[index])));
			}
			return decodedStrings[index];
		} catch (final Throwable t) {
			// Any failure, checked or not, leaves unchanged through rethrow rather than wrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Sets the seed and prepares a cipher the same way decodeString does, then fills the
	 * ciphertext table.
	 */
	private static void initKeys() {
		try {
			keySeed = -2176235388025769517L;
			final long key = keySeed ^ 0xacd65ad0d3481a6cL;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory factory = SecretKeyFactory
					.getInstance("DES");
			final byte keyBytes[] = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			final SecretKey secretKey = factory.generateSecret(desKeySpec);
			cipher.init(2, secretKey,
					new IvParameterSpec(new byte[8]));
			// The loop bound allows one pass with i equal to 0, so the first case supplies the
			// table entries.
			for (int i = 0, length = 1; i < length; i++) {
				switch (i) {
				case 0:
					// Each entry is decrypted lazily by decodeString under the same index; entries
					// may repeat when the same text is needed at two sites.
					encodedStrings[0] = "deKtsPFgXTg=";
					encodedStrings[1] = "mrsTxjAePE4=";
					encodedStrings[2] = "/mX23/HQrZrDRha/zmOquoO0Y56cQlSJ";
					encodedStrings[3] = "YzZRUg1bO9g=";
					encodedStrings[4] = "/mX23/HQrZrDRha/zmOquoO0Y56cQlSJ";
					encodedStrings[5] = "ouaA14jM2bMrwa3QePR/8w==";
					break;
				case 1:
					encodedStrings[0] = "BWc5WqaC01I=";
					encodedStrings[1] = "47m6cjHRPI8=";
					encodedStrings[2] = "/mX23/HQrZrDRha/zmOquuz8mgVlq6O2";
					encodedStrings[3] = "q66Ku8+oJYE=";
					encodedStrings[4] = "/mX23/HQrZrDRha/zmOqulCgL173HIop";
					encodedStrings[5] = "ouaA14jM2bNDqmRE5PnS2XhW1Zcero7h";
					break;
				case 2:
					encodedStrings[0] = "kzknK6RV/TFE7jwXIN6/WA==";
					break;
				case 4:
					encodedStrings[0] = "UXj2Z0HrFoqYXS+jsXaVkw==";
					break;
				}
			}
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Throws the given throwable as an unchecked type through generic inference, so checked
	 * exceptions escape without a throws clause; callers write throw rethrow(t) only to satisfy
	 * flow analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable paramThrowable) throws T {
		throw (T) paramThrowable;
	}

	/**
	 * Returns decrypted text for the given table index and seed through the site kept in cell 0,
	 * linking it on first use; the string name passed to bootstrap appears only in its error
	 * message.
	 */
	private static String linkedString0(int p0, long p1) {
		// A null cell means this site has not been linked yet; concurrent first callers may all
		// link, but keep stores only one result.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try {
				// The bootstrap handle comes from linkHandle0, and the requested (int,long)String
				// type must match the target exactly or Linkage.site fails.
				linkage = Linkage.keep(0, Linkage.site(linkHandle0(),
						MethodHandles.lookup(),
						"1535486900",
						linkType1()), null);
			} catch (LinkageError e) {
				// A linkage failure is stored in the cell, so every later call rethrows the same
				// error without retrying.
				linkage = Linkage.keep(0, null, e);
			}
		try {
			// invokeExact needs the static call type to be exactly (int,long)String, which the
			// cast and primitive arguments supply.
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable p) {
			throw Linkage.pass(p);
		}
	}

	/**
	 * Resolves and caches in cell 1 the handle to this class's bootstrap method, shared by all of
	 * this class's call sites.
	 */
	private static MethodHandle linkHandle0() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
						TypeData.class,
						"bootstrap", linkType0()),
						null);
			} catch (final ReflectiveOperationException e) {
				// Reflective lookup failures are converted into the matching LinkageError so the
				// cell can store them.
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (final LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		// Throws the cached LinkageError if the lookup failed.
		return (MethodHandle) linkage.get();
	}

	/**
	 * Describes bootstrap's own signature; a mismatch makes findStatic throw
	 * NoSuchMethodException, which becomes a cached NoSuchMethodError.
	 */
	private static MethodType linkType0() {
		Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(Object.class, paramClass);
	}

	/**
	 * Call site type that every linkedString site requests and invokes with.
	 */
	private static MethodType linkType1() {
		Class<?> paramClass[] = { int.class, long.class };
		return MethodType.methodType(String.class, paramClass);
	}

	/**
	 * Same scheme as linkedString0, using cell 2 for its own call site.
	 */
	private static String linkedString1(int p0, long p1) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = Linkage.keep(2, Linkage.site(linkHandle0(),
						MethodHandles.lookup(),
						"847466978",
						linkType1()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable p) {
			throw Linkage.pass(p);
		}
	}

	/**
	 * Call site kept in cell 3; used by commonSuperClassEx when component types have no common
	 * class.
	 */
	private static String linkedString2(int p0, long p1) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
			try {
				linkage = Linkage.keep(3, Linkage.site(linkHandle0(),
						MethodHandles.lookup(),
						"-1697505748",
						linkType1()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable p) {
			throw Linkage.pass(p);
		}
	}

	/**
	 * Call site kept in cell 4; supplies the suffix joined to a component name when building an
	 * array class name.
	 */
	private static String linkedString3(int p0, long p1) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
			try {
				linkage = Linkage.keep(4, Linkage.site(linkHandle0(),
						MethodHandles.lookup(),
						"-1471937920",
						linkType1()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable p) {
			throw Linkage.pass(p);
		}
	}

	/**
	 * Call site kept in cell 5; supplies the class name used when an array meets a non-array.
	 */
	private static String linkedString4(int p0, long p1) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null)
			try {
				linkage = Linkage.keep(5, Linkage.site(linkHandle0(),
						MethodHandles.lookup(),
						"222581956",
						linkType1()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(5, null, e);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable p) {
			throw Linkage.pass(p);
		}
	}

	/**
	 * Call site kept in cell 6; supplies the prefix of the BadBytecode message in aastore.
	 */
	private static String linkedString5(int p0, long p1) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
			try {
				linkage = Linkage.keep(6, Linkage.site(linkHandle0(),
						MethodHandles.lookup(),
						"2103939472",
						linkType1()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(6, null, e);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable p) {
			throw Linkage.pass(p);
		}
	}

	/**
	 * Uninitialized-object type whose offset comes from a fixed constant rather than an
	 * instruction position, with its own tag and pool data.
	 */
	public static class UninitThis extends UninitData {
		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		/**
		 * Constant passed as the offset to UninitData in the constructor.
		 */
		private static int intConst1 = (-1 >>> 86 | -1 << -86) & ~0;

		private static int intConst2 = Integer.reverse(1610612736);

		private static int intConst3 = 0 >>> 72 | 0 << ~72 + 1;

		private static int intConst4 = (0 >>> 96 | 0 << ~96 + 1) & ~0;

		private static long longConst1 = Long.reverse(9058722354157751364L);

		private static long longConst2 = Long.reverse(-432345564227567616L);

		private static int intConst5 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst6 = Integer.reverse(Integer.MIN_VALUE);

		static {
			// Each nested class keeps its own string tables, sized from its own constants and
			// filled by its own initKeys.
			decodedStrings = new String[intConst5];
			encodedStrings = new String[intConst6];
			initKeys();
		}

		/**
		 * Every instance shares the same constant offset, so two of them with the same name
		 * compare equal through UninitData.eq.
		 */
		UninitThis(String name) {
			super(intConst1, name);
		}

		/**
		 * Builds a new object with the same name; the constructor resets the initialized flag
		 * rather than copying it.
		 */
		public UninitData copy() {
			return new UninitThis(getName());
		}

		/**
		 * Tag comes from a constant, overriding the one UninitData returns.
		 */
		public int getTypeTag() {
			return intConst2;
		}

		/**
		 * Pool data is a constant instead of the stored offset.
		 */
		public int getTypeData(ConstPool cp) {
			return intConst3;
		}

		/**
		 * Text is decrypted from this class's table rather than built from the name.
		 */
		String toString2(Set<TypeData> set) {
			return linkedString6(intConst4,
					longConst1 ^ longConst2);
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			// Links call sites of this class to its own decodeString, so indexes refer to this
			// class's tables.
			try {
				return new MutableCallSite(lookup.findStatic(
						UninitThis.class,
						"decodeString",
						MethodType
								.fromMethodDescriptorString(
										"(IJ)Ljava/lang/String;",
										UninitThis.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$UninitThis:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Same decryption scheme as the outer class, with this class's own key mixing values and
		 * cache.
		 */
		private static String decodeString(int index, long seed) {
			try {
				// XORs the seed with this class's fixed values to form the key.
				final long key = seed ^ 0x5fL ^ 0x415bff5aa8115cf6L;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$UninitThis");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its ciphertext table in a single loop pass.
		 */
		private static void initKeys() {
			try {
				keySeed = 2463871856584748478L;
				final long key = keySeed ^ 0x415bff5aa8115cf6L;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "7OEwQ3UvKATPp2uGXmsnEA==";
						break;
					case 1:
						encodedStrings[0] = "7OEwQ3UvKATtihrfbzOzew==";
						break;
					case 2:
						encodedStrings[0] = "pN9ovmDOCR6UyIBsL6Uu8w==";
						break;
					case 4:
						encodedStrings[0] = "TOnWnNyHun0YEEJTPoRoKw==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Unchecked rethrow helper for this class's failures.
		 */
		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Returns decrypted text through the site in cell 7, linked on first use with this class's
		 * bootstrap handle.
		 */
		private static String linkedString6(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(7);
			if (linkage == null)
				try {
					linkage = Linkage.keep(7, Linkage.site(linkHandle1(),
							MethodHandles.lookup(),
							"-1932801693",
							linkType3()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(7, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 8 the handle to this class's bootstrap method.
		 */
		private static MethodHandle linkHandle1() {
			Linkage linkage = Linkage.cells.get(8);
			if (linkage == null)
				try {
					linkage = Linkage.keep(8, MethodHandles.lookup()
							.findStatic(
									UninitThis.class,
									"bootstrap",
									linkType2()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(8, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(8, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		/**
		 * Signature of this class's bootstrap method, used for the findStatic lookup.
		 */
		private static MethodType linkType2() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		/**
		 * (int,long)String type that this class's call site must have.
		 */
		private static MethodType linkType3() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}
	}

	/**
	 * Type of an object created but not yet constructed, identified by offset and class name;
	 * constructorCalled with the same offset marks it initialized, which changes how it joins.
	 */
	public static class UninitData extends ClassName {
		/**
		 * Identifies this value; eq and constructorCalled match on it, and getTypeData reports it.
		 */
		int offset;

		/**
		 * Set by constructorCalled when the offsets match; join reads it.
		 */
		boolean initialized;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = (0 >>> 102 | 0 << ~102 + 1) & ~0;

		private static int intConst2 = Integer.reverse(268435456);

		private static int intConst3 = 512 >>> 9 | 512 << -9;

		private static int intConst4 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst5 = 0 >>> 134 | 0 << -134;

		private static int intConst6 = (0 >>> 98 | 0 << -98) & ~0;

		private static int intConst7 = 16384 >>> 174 | 16384 << ~174 + 1;

		private static int intConst8 = Integer.reverse(0);

		private static long longConst1 = Long.reverse(5533305693278415067L);

		private static long longConst2 = Long.reverse(5188146770730811392L);

		private static int intConst9 = (2 >>> 97 | 2 << -97) & ~0;

		private static int intConst10 = Integer.reverse(Integer.MIN_VALUE);

		static {
			// Tables are sized before initKeys fills them.
			decodedStrings = new String[intConst9];
			encodedStrings = new String[intConst10];
			initKeys();
		}

		/**
		 * The initialized flag starts from a constant.
		 */
		UninitData(int offset, String className) {
			super(className);
			this.offset = offset;
			// Any earlier constructor call is not assumed; a fresh value starts in the constant
			// state.
			this.initialized = (intConst1 != 0);
		}

		/**
		 * Copies offset and name but not the initialized flag, which the constructor resets.
		 */
		public UninitData copy() {
			return new UninitData(this.offset, getName());
		}

		/**
		 * Tag is a fixed constant shared by all uninitialized values.
		 */
		public int getTypeTag() {
			return intConst2;
		}

		/**
		 * For this kind the verifier data is the offset itself, not a pool index.
		 */
		public int getTypeData(ConstPool cp) {
			return this.offset;
		}

		/**
		 * Once constructed the value joins as an ordinary class variable; otherwise it joins as an
		 * UninitTypeVar over a copy, so later constructorCalled through the variable changes the
		 * copy and leaves this object as it was.
		 */
		public TypeData join() {
			if (this.initialized)
				return new TypeVar(new ClassName(getName()));
			return new UninitTypeVar(copy());
		}

		/**
		 * Flag from a constant; ClassName.eq and AbsTypeVar.eq test it to hand comparisons to this
		 * class.
		 */
		public boolean isUninit() {
			return intConst3 != 0;
		}

		/**
		 * Two uninitialized values match only when both offset and name are equal; for example
		 * offsets 5 and 9 with the same class do not match.
		 */
		public boolean eq(TypeData d) {
			if (d instanceof UninitData) {
				UninitData ud = (UninitData) d;
				return this.offset == ud.offset
						&& getName().equals(ud.getName()) ? (intConst4 & 1) != 0
						: (intConst5 & 1) != 0;
			}
			// Any non-uninitialized type gets a constant result.
			return intConst6 != 0;
		}

		/**
		 * Accessor used by code outside this class to read the offset.
		 */
		public int offset() {
			return this.offset;
		}

		/**
		 * Only the value created at the given offset becomes initialized; others stay as they are.
		 */
		public void constructorCalled(int offset) {
			if (offset == this.offset)
				this.initialized = (intConst7 != 0);
		}

		/**
		 * Builds the name, a decrypted separator and the offset.
		 */
		String toString2(Set<TypeData> set) {
			return getName()
					+ linkedString7(intConst8,
							longConst1 ^ longConst2)
					+ this.offset;
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						UninitData.class,
						"decodeString",
						MethodType
								.fromMethodDescriptorString(
										"(IJ)Ljava/lang/String;",
										UninitData.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$UninitData:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index, keyed by the seed and this class's
		 * fixed values.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x12L ^ 0x50f149199b0901c5L;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$UninitData");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Fills this class's ciphertext table with one loop pass.
		 */
		private static void initKeys() {
			try {
				keySeed = -2660077513245306062L;
				final long key = keySeed ^ 0x50f149199b0901c5L;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "bjdLP8S3lbM=";
						break;
					case 1:
						encodedStrings[0] = "zRXB+ZOiNow=";
						break;
					case 2:
						encodedStrings[0] = "aALmzrM9ANCYxDbtP4HkAg==";
						break;
					case 4:
						encodedStrings[0] = "63GuI6jqTLRllYqUjWCoAw==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Unchecked rethrow helper for this class.
		 */
		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 9 supplying the separator used in toString2.
		 */
		private static String linkedString7(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(9);
			if (linkage == null)
				try {
					linkage = Linkage.keep(9, Linkage.site(linkHandle2(),
							MethodHandles.lookup(),
							"405059973",
							linkType5()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(9, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 10 the handle to this class's bootstrap method.
		 */
		private static MethodHandle linkHandle2() {
			Linkage linkage = Linkage.cells.get(10);
			if (linkage == null)
				try {
					linkage = Linkage.keep(10, MethodHandles.lookup()
							.findStatic(
									UninitData.class,
									"bootstrap",
									linkType4()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(10, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(10, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		/**
		 * Bootstrap signature used for the lookup in linkHandle2.
		 */
		private static MethodType linkType4() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		/**
		 * Call site type for this class's site.
		 */
		private static MethodType linkType5() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}
	}

	/**
	 * Type of the null reference: a ClassName with a decrypted name whose null flag, tag and pool
	 * data come from constants.
	 */
	public static class NullType extends ClassName {
		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = 0 >>> 168 | 0 << ~168 + 1;

		private static long longConst1 = Long.reverse(2191319297114593956L);

		private static int intConst2 = Integer.reverse(-1610612736);

		private static int intConst3 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst4 = Integer.reverse(0);

		private static int intConst5 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst6 = Integer.reverse(Integer.MIN_VALUE);

		static {
			// The static block runs before any constructor, so the name can be decrypted in the
			// super call.
			decodedStrings = new String[intConst5];
			encodedStrings = new String[intConst6];
			initKeys();
		}

		/**
		 * The name is decrypted through linkedString8 each time an instance is built; later calls
		 * hit the cache.
		 */
		public NullType() {
			super(linkedString8(intConst1, longConst1));
		}

		/**
		 * Fixed tag for null.
		 */
		public int getTypeTag() {
			return intConst2;
		}

		/**
		 * Constant flag; TypeVar, aastore, ArrayElement and ArrayType test it to skip adding
		 * constraints for null.
		 */
		public boolean isNullType() {
			return intConst3 != 0;
		}

		/**
		 * Null carries constant pool data rather than a pool index.
		 */
		public int getTypeData(ConstPool cp) {
			return intConst4;
		}

		/**
		 * Null stays null at every array depth, so dimension shifts in fixTypes and
		 * TypeVar.getArrayType leave it unchanged.
		 */
		public TypeData getArrayType(int dim) {
			return this;
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						NullType.class,
						"decodeString",
						MethodType
								.fromMethodDescriptorString(
										"(IJ)Ljava/lang/String;",
										NullType.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$NullType:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table, caching each index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x39L ^ 0x32ec7893bedf02fbL;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$NullType");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its single-entry table.
		 */
		private static void initKeys() {
			try {
				keySeed = 2691639264005101121L;
				final long key = keySeed ^ 0x32ec7893bedf02fbL;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "D7DDdAwhq9pJt5GDFAwKQg==";
						break;
					case 1:
						encodedStrings[0] = "D7DDdAwhq9pDhF+o+qy9jw==";
						break;
					case 2:
						encodedStrings[0] = "6smfmbgJGos=";
						break;
					case 4:
						encodedStrings[0] = "96KwK1SrLFPtKNSD7eJdJg==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Unchecked rethrow helper for this class.
		 */
		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 11 supplying the null type's name.
		 */
		private static String linkedString8(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(11);
			if (linkage == null)
				try {
					linkage = Linkage.keep(11, Linkage.site(linkHandle3(),
							MethodHandles.lookup(),
							"-441902357",
							linkType7()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(11, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 12 the handle to this class's bootstrap.
		 */
		private static MethodHandle linkHandle3() {
			Linkage linkage = Linkage.cells.get(12);
			if (linkage == null)
				try {
					linkage = Linkage.keep(12, MethodHandles.lookup()
							.findStatic(
									NullType.class,
									"bootstrap",
									linkType6()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(12, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(12, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		/**
		 * Bootstrap signature for the lookup in linkHandle3.
		 */
		private static MethodType linkType6() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType7() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}
	}

	/**
	 * Reference type known by name; its pool data is a class entry, it ignores upper bounds, and
	 * getArrayType converts between the name and its array or element forms.
	 */
	public static class ClassName extends TypeData {
		/**
		 * Class or descriptor name; TypeVar.fixTypes may pass a null name when only null lower
		 * bounds were seen.
		 */
		private String name;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = (0 >>> 60 | 0 << ~60 + 1) & ~0;

		private static int intConst2 = (1879048192 >>> 252
				| 1879048192 << ~252 + 1)
				& ~0;

		private static int intConst3 = Integer.reverse(0);

		private static int intConst4 = Integer.reverse(-637534208);

		private static int intConst5 = Integer.reverse(0);

		private static int intConst6 = 728 >>> 227 | 728 << ~227 + 1;

		private static int intConst7 = (0 >>> 85 | 0 << ~85 + 1) & ~0;

		private static int intConst8 = (-1 >>> 129 | -1 << ~129 + 1) & ~0;

		private static long longConst1 = Long.reverse(644492717566636146L);

		private static int intConst9 = Integer.reverse(1946157056);

		private static int intConst10 = Integer.reverse(-201326592);

		private static int intConst11 = 33554432 >>> 153 | 33554432 << ~153 + 1;

		private static long longConst2 = Long.reverse(-3534847736633184142L);

		private static long longConst3 = Long.reverse(-4179340454199820288L);

		private static int intConst12 = 0 >>> 102 | 0 << ~102 + 1;

		private static int intConst13 = (-2147483603 >>> 191 | -2147483603 << ~191 + 1)
				& ~0;

		private static int intConst14 = Integer.reverse(1073741824);

		private static long longConst4 = Long.reverse(-3534847736633184142L);

		private static long longConst5 = Long.reverse(-4179340454199820288L);

		private static int intConst15 = Integer.reverse(-1073741824);

		private static int intConst16 = Integer.reverse(-1);

		private static long longConst6 = Long.reverse(644492717566636146L);

		private static int intConst17 = (1490944 >>> 174 | 1490944 << -174)
				& ~0;

		private static int intConst18 = 19456 >>> 232 | 19456 << -232;

		private static int intConst19 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst20 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst21 = Integer.reverse(-201326592);

		private static int intConst22 = 24117248 >>> 243 | 24117248 << -243;

		private static int intConst23 = Integer.reverse(536870912);

		private static int intConst24 = (256 >>> 6 | 256 << -6) & ~0;

		static {
			// Tables are sized before initKeys fills them.
			decodedStrings = new String[intConst23];
			encodedStrings = new String[intConst24];
			initKeys();
		}

		/**
		 * The name is stored as given, without validation.
		 */
		public ClassName(String n) {
			this.name = n;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * A null result marks a reference type; fixTypes uses this to tell reference bounds from
		 * basic ones.
		 */
		public BasicType isBasicType() {
			return null;
		}

		/**
		 * Flag from a constant; reference types occupy one slot.
		 */
		public boolean is2WordType() {
			return intConst1 != 0;
		}

		/**
		 * Tag comes from a constant shared by named classes.
		 */
		public int getTypeTag() {
			return intConst2;
		}

		/**
		 * Returns the constant pool index that addClassInfo gives for this name.
		 */
		public int getTypeData(ConstPool cp) {
			return cp.addClassInfo(getName());
		}

		/**
		 * Comparing against an uninitialized type hands the decision to that type, so the offset
		 * rule applies from both sides.
		 */
		public boolean eq(TypeData d) {
			// Without this step, a named class could match an uninitialized value by name alone.
			if (d.isUninit())
				return d.eq(this);
			return this.name.equals(d.getName());
		}

		/**
		 * Named classes accept no upper bound, so setType through aastore or the static helper
		 * records nothing.
		 */
		public void setType(String s, ClassPool cp) throws BadBytecode {
		}

		/**
		 * Moves between array depths by name: a positive dim builds an array name, zero returns
		 * this, and a negative dim strips array levels and maps the remaining element to a class
		 * or basic type.
		 */
		public TypeData getArrayType(int dim) throws NotFoundException {
			if (dim == 0)
				return this;
			// A positive dim prefixes dim marker characters to an element name that is rewritten
			// into descriptor form if needed.
			if (dim > 0) {
				// The prefix has exactly dim characters, one per array level.
				char[] string = new char[dim];
				for (int i = intConst3; i < dim; i++)
					string[i] = (char) intConst4;
				String elementType = getName();
				// A name not starting with the given character is wrapped by two decrypted pieces
				// with one character swapped; a name already starting with it is used unchanged.
				if (elementType.charAt(intConst5) != intConst6)
					elementType = linkedString9(
							intConst7 & intConst8,
							longConst1)
							+ elementType.replace(
									(char) intConst9, (char) intConst10)
							+ linkedString10(intConst11,
									longConst2 ^ longConst3);
				// The result is a new ClassName; this object is not modified.
				return new ClassName(new String(string) + elementType);
			}
			// For negative dim the first -dim characters must all be the marker, otherwise
			// NotFoundException reports dim and the name; for example dim -2 checks indexes 0 and
			// 1.
			for (int i = intConst12; i < -dim; i++)
				if (this.name.charAt(i) != intConst13)
					throw new NotFoundException(linkedString11(
							intConst14, longConst4 ^ longConst5)
							+ dim
							+ linkedString12(intConst15
									& intConst16, longConst6)
							+ getName());
			// The character right after the stripped levels decides what the element is.
			char type = this.name.charAt(-dim);
			// One marker keeps the rest of the name as is, so a nested array stays a ClassName.
			if (type == intConst17)
				return new ClassName(this.name.substring(-dim));
			// Another marker means a wrapped class name: the wrapping is cut away and the swapped
			// character is put back.
			if (type == intConst18)
				return new ClassName(this.name.substring(
						-dim + intConst19, this.name.length()
								- intConst20).replace(
						(char) intConst21, (char) intConst22));
			// Matches the character against the decodedName of the shared TypeTag basic types.
			if (type == TypeTag.DOUBLE.decodedName)
				return TypeTag.DOUBLE;
			if (type == TypeTag.FLOAT.decodedName)
				return TypeTag.FLOAT;
			if (type == TypeTag.LONG.decodedName)
				return TypeTag.LONG;
			// Any character not matched above falls through to TypeTag.INTEGER.
			return TypeTag.INTEGER;
		}

		/**
		 * Prints the name alone.
		 */
		String toString2(Set<TypeData> set) {
			return this.name;
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						ClassName.class,
						"decodeString",
						MethodType
								.fromMethodDescriptorString(
										"(IJ)Ljava/lang/String;",
										ClassName.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$ClassName:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x63L ^ 0x9ed90345baa4db0aL;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$ClassName");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its table with one loop pass.
		 */
		private static void initKeys() {
			try {
				keySeed = 5624229860282830707L;
				final long key = keySeed ^ 0x9ed90345baa4db0aL;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				// The bound allows only i equal to 0, so the first case supplies the four entries.
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "qrVmf6PwzAU=";
						encodedStrings[1] = "qGZ0Kb3sZLI=";
						encodedStrings[2] = "PLCA6CE2J68=";
						encodedStrings[3] = "8d43VURpJ3MPO5amMY2XPY5w0hmRQHGxWyetGm/KDAk=";
						break;
					case 1:
						encodedStrings[0] = "/vkbfIotS3E=";
						encodedStrings[1] = "Nf/Aqt8Tpy4=";
						encodedStrings[2] = "Y/riSidhmeA=";
						encodedStrings[3] = "8d43VURpJ3MPO5amMY2XPY5w0hmRQHGx6xYd8/WGrd4=";
						break;
					case 2:
						encodedStrings[0] = "vUtfTfBZxuAgjKjojQNn7A==";
						break;
					case 4:
						encodedStrings[0] = "zLTfJwwMqgni7CGrXkI7pA==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Unchecked rethrow helper for this class.
		 */
		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 13 supplying the prefix used when wrapping a class name.
		 */
		private static String linkedString9(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(13);
			if (linkage == null)
				try {
					linkage = Linkage.keep(13, Linkage.site(linkHandle4(),
							MethodHandles.lookup(),
							"-1598416721",
							linkType9()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(13, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 14 the bootstrap handle shared by cells 13 and 15 to 17.
		 */
		private static MethodHandle linkHandle4() {
			Linkage linkage = Linkage.cells.get(14);
			if (linkage == null)
				try {
					linkage = Linkage.keep(14, MethodHandles.lookup()
							.findStatic(
									ClassName.class,
									"bootstrap",
									linkType8()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(14, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(14, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		private static MethodType linkType8() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType9() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}

		/**
		 * Site in cell 15 supplying the suffix used when wrapping a class name.
		 */
		private static String linkedString10(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(15);
			if (linkage == null)
				try {
					linkage = Linkage.keep(15, Linkage.site(linkHandle4(),
							MethodHandles.lookup(),
							"1803470407",
							linkType9()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(15, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 16 supplying the start of the NotFoundException message.
		 */
		private static String linkedString11(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(16);
			if (linkage == null)
				try {
					linkage = Linkage.keep(16, Linkage.site(linkHandle4(),
							MethodHandles.lookup(),
							"756779439",
							linkType9()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(16, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 17 supplying the text between dim and the name in that message.
		 */
		private static String linkedString12(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(17);
			if (linkage == null)
				try {
					linkage = Linkage.keep(17, Linkage.site(linkHandle4(),
							MethodHandles.lookup(),
							"817254456",
							linkType9()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(17, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}
	}

	/**
	 * Variable wrapping an uninitialized value; it forwards queries to the wrapped type, collapses
	 * to TOP on a disagreeing merge, and stays out of the dfs graph.
	 */
	public static class UninitTypeVar extends AbsTypeVar {
		/**
		 * Starts as an UninitData; merge may replace it with TypeTag.TOP, after which offset
		 * throws.
		 */
		protected TypeData type;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = Integer.reverse(0);

		private static long longConst1 = Long.reverse(6283015453631697977L);

		private static long longConst2 = Long.reverse(7061644215716937728L);

		private static int intConst2 = 64 >>> 198 | 64 << ~198 + 1;

		private static long longConst3 = Long.reverse(6283015453631697977L);

		private static long longConst4 = Long.reverse(7061644215716937728L);

		private static int intConst3 = Integer.reverse(1073741824);

		private static int intConst4 = Integer.reverse(1073741824);

		static {
			decodedStrings = new String[intConst3];
			encodedStrings = new String[intConst4];
			initKeys();
		}

		/**
		 * Only an UninitData can be wrapped at construction.
		 */
		public UninitTypeVar(UninitData t) {
			this.type = t;
		}

		/**
		 * Tag, data and the other queries follow whatever the wrapped type currently is.
		 */
		public int getTypeTag() {
			return this.type.getTypeTag();
		}

		public int getTypeData(ConstPool cp) {
			return this.type.getTypeData(cp);
		}

		public BasicType isBasicType() {
			return this.type.isBasicType();
		}

		public boolean is2WordType() {
			return this.type.is2WordType();
		}

		/**
		 * Reports uninitialized only while the wrapped type does; after a collapse to TOP the
		 * answer comes from TOP.
		 */
		public boolean isUninit() {
			return this.type.isUninit();
		}

		/**
		 * Comparison is decided by the wrapped type, so the offset rule of UninitData applies.
		 */
		public boolean eq(TypeData d) {
			return this.type.eq(d);
		}

		public String getName() {
			return this.type.getName();
		}

		/**
		 * Returning null keeps this variable out of TypeVar.dfs, so fixTypes never assigns it a
		 * type.
		 */
		protected TypeVar toTypeVar(int dim) {
			return null;
		}

		/**
		 * Joining follows the wrapped value, so an initialized value joins as a class variable.
		 */
		public TypeData join() {
			return this.type.join();
		}

		/**
		 * Upper bounds go to the wrapped type; for UninitData that is ClassName.setType, which
		 * records nothing.
		 */
		public void setType(String s, ClassPool cp) throws BadBytecode {
			this.type.setType(s, cp);
		}

		/**
		 * Keeps the wrapped type when the incoming type matches it, otherwise collapses to TOP;
		 * for example merging values created at offsets 5 and 9 gives TOP.
		 */
		public void merge(TypeData t) {
			if (!t.eq(this.type))
				this.type = TypeTag.TOP;
		}

		/**
		 * Forwards to the wrapped type, which is the copy made in UninitData.join, leaving the
		 * original frame entry untouched.
		 */
		public void constructorCalled(int offset) {
			this.type.constructorCalled(offset);
		}

		/**
		 * Reads the offset field directly when the wrapped type is still uninitialized data.
		 */
		public int offset() {
			if (this.type instanceof TypeData.UninitData)
				return ((TypeData.UninitData) this.type).offset;
			// After a collapse to TOP there is no offset, so a RuntimeException with decrypted
			// text is thrown.
			throw new RuntimeException(linkedString13(intConst1,
					longConst1 ^ longConst2));
		}

		public TypeData getArrayType(int dim) throws NotFoundException {
			return this.type.getArrayType(dim);
		}

		/**
		 * Decrypted text is printed instead of the wrapped value.
		 */
		String toString2(Set<TypeData> set) {
			return linkedString14(intConst2,
					longConst3 ^ longConst4);
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						UninitTypeVar.class,
						"decodeString",
						MethodType.fromMethodDescriptorString(
								"(IJ)Ljava/lang/String;",
								UninitTypeVar.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$UninitTypeVar:" + name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x46L ^ 0x6e2049c7b3e13827L;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$UninitTypeVar");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its two-entry table.
		 */
		private static void initKeys() {
			try {
				keySeed = -7193515155827487510L;
				final long key = keySeed ^ 0x6e2049c7b3e13827L;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "hR3FcLnKUWMYO4Z9FTqD0Q==";
						encodedStrings[1] = "3CwqfUtkvxs=";
						break;
					case 1:
						encodedStrings[0] = "hR3FcLnKUWME94oY2cw1Pg==";
						encodedStrings[1] = "qQTJIMnNXVo=";
						break;
					case 2:
						encodedStrings[0] = "YcN4nkU7mK0=";
						break;
					case 4:
						encodedStrings[0] = "XVQy0BCTK5U=";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 18 supplying the offset error message.
		 */
		private static String linkedString13(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(18);
			if (linkage == null)
				try {
					linkage = Linkage.keep(18, Linkage.site(linkHandle5(),
							MethodHandles.lookup(),
							"1381839118",
							linkType11()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(18, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 19 the bootstrap handle for cells 18 and 20.
		 */
		private static MethodHandle linkHandle5() {
			Linkage linkage = Linkage.cells.get(19);
			if (linkage == null)
				try {
					linkage = Linkage.keep(19, MethodHandles.lookup()
							.findStatic(
									UninitTypeVar.class,
									"bootstrap",
									linkType10()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(19, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(19, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		private static MethodType linkType10() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType11() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}

		/**
		 * Site in cell 20 supplying the text of toString2.
		 */
		private static String linkedString14(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(20);
			if (linkage == null)
				try {
					linkage = Linkage.keep(20, Linkage.site(linkHandle5(),
							MethodHandles.lookup(),
							"-1941691685",
							linkType11()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(20, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}
	}

	/**
	 * Element view of an array variable: names, bounds and dimension queries are forwarded to the
	 * array variable with the dimension shifted, so the element and the array share one underlying
	 * TypeVar.
	 */
	public static class ArrayElement extends AbsTypeVar {
		/**
		 * Underlying array variable; every operation is forwarded to it.
		 */
		private AbsTypeVar array;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = (0 >>> 27 | 0 << -27) & ~0;

		private static long longConst1 = Long.reverse(5466525001475425615L);

		private static int intConst2 = Integer.reverse(Integer.MIN_VALUE);

		private static long longConst2 = Long.reverse(5466525001475425615L);

		private static int intConst3 = (0 >>> 205 | 0 << ~205 + 1) & ~0;

		private static int intConst4 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst5 = 0 >>> 41 | 0 << -41;

		private static int intConst6 = Integer.reverse(-637534208);

		private static int intConst7 = 65536 >>> 80 | 65536 << -80;

		private static int intConst8 = Integer.reverse(838860800);

		private static int intConst9 = Integer.MIN_VALUE >>> 126
				| Integer.MIN_VALUE << -126;

		private static int intConst10 = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;

		private static int intConst11 = (6160384 >>> 177 | 6160384 << ~177 + 1)
				& ~0;

		private static int intConst12 = (3014656 >>> 240 | 3014656 << -240)
				& ~0;

		private static int intConst13 = Integer.reverse(-637534208);

		private static int intConst14 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst15 = Integer.reverse(1073741824);

		private static long longConst3 = Long.reverse(5466525001475425615L);

		private static int intConst16 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst17 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst18 = 6 >>> 129 | 6 << -129;

		private static long longConst4 = Long.reverse(7484137634537407823L);

		private static long longConst5 = Long.reverse(3170534137668829184L);

		private static int intConst19 = Integer.reverse(536870912);

		private static int intConst20 = 16777216 >>> 86 | 16777216 << -86;

		static {
			decodedStrings = new String[intConst19];
			encodedStrings = new String[intConst20];
			initKeys();
		}

		/**
		 * Private so that instances come from make, which unwraps an ArrayType first.
		 */
		private ArrayElement(AbsTypeVar a) {
			this.array = a;
		}

		/**
		 * Returns the element type of the given array type without building nested views.
		 */
		public static TypeData make(TypeData array) throws BadBytecode {
			// The element of an ArrayType is its stored element variable, so ArrayElement over
			// ArrayType is never created.
			if (array instanceof ArrayType)
				return ((ArrayType) array).elementType();
			// Any other variable gets a new element view.
			if (array instanceof AbsTypeVar)
				return new ArrayElement((AbsTypeVar) array);
			// Named non-null arrays give a ClassName for the element; NullType is excluded by the
			// isNullType check.
			if (array instanceof ClassName && !array.isNullType())
				return new ClassName(typeName(array.getName()));
			// Basic types and null cannot be arrays, so BadBytecode reports the offending type.
			throw new BadBytecode(linkedString15(intConst1,
					longConst1)
					+ array);
		}

		/**
		 * A lower bound on the element becomes a lower bound on the array, built by
		 * ArrayType.make.
		 */
		public void merge(TypeData t) {
			try {
				// Null bounds add nothing.
				if (!t.isNullType())
					this.array.merge(ArrayType.make(t));
			} catch (BadBytecode e) {
				// merge cannot throw checked exceptions, so BadBytecode is wrapped in a
				// RuntimeException with its text.
				throw new RuntimeException(linkedString16(intConst2,
						longConst2)
						+ e);
			}
		}

		/**
		 * Computed from the array's current name each time, so it follows the array once that is
		 * fixed.
		 */
		public String getName() {
			return typeName(this.array.getName());
		}

		/**
		 * Returns the wrapped array variable; ArrayType.make uses it to unwrap.
		 */
		public AbsTypeVar arrayType() {
			return this.array;
		}

		public BasicType isBasicType() {
			return null;
		}

		/**
		 * Flag from a constant, like reference types.
		 */
		public boolean is2WordType() {
			return intConst3 != 0;
		}

		/**
		 * Converts an array name into its element name: names long enough and starting with a
		 * marker are inspected at a fixed position, and anything else yields a decrypted default
		 * name.
		 */
		private static String typeName(String arrayType) {
			if (arrayType.length() > intConst4
					&& arrayType.charAt(intConst5) == intConst6) {
				// This character decides between a wrapped class element and a nested or basic
				// element.
				char c = arrayType.charAt(intConst7);
				if (c == intConst8)
					return arrayType.substring(
							intConst9,
							arrayType.length() - intConst10).replace(
							(char) intConst11, (char) intConst12);
				if (c == intConst13)
					return arrayType
							.substring(intConst14);
			}
			// Names that fail the checks fall through to the default decrypted name instead of
			// throwing.
			return linkedString17(intConst15,
					longConst3);
		}

		/**
		 * An upper bound on the element becomes an upper bound on the array, named by
		 * ArrayType.typeName.
		 */
		public void setType(String s, ClassPool cp) throws BadBytecode {
			this.array.setType(ArrayType.typeName(s), cp);
		}

		/**
		 * Passes the dimension down shifted by a constant, opposite to ArrayType, so the
		 * underlying TypeVar records the depth of this view relative to itself.
		 */
		protected TypeVar toTypeVar(int dim) {
			return this.array.toTypeVar(dim - intConst16);
		}

		/**
		 * Uses the same shift as toTypeVar so name conversions line up with fixTypes.
		 */
		public TypeData getArrayType(int dim) throws NotFoundException {
			return this.array.getArrayType(dim - intConst17);
		}

		/**
		 * An element view has no lowers of its own, so the walk happens on the array.
		 */
		public int dfs(List<TypeData> order, int index, ClassPool cp)
				throws NotFoundException {
			return this.array.dfs(order, index, cp);
		}

		/**
		 * Prints a decrypted marker before the array's own text.
		 */
		String toString2(Set<TypeData> set) {
			return linkedString18(intConst18,
					longConst4 ^ longConst5)
					+ this.array.toString2(set);
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						ArrayElement.class,
						"decodeString",
						MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",ArrayElement.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$ArrayElement:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x34L ^ 0x8dd1e4c01df3da8aL;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$ArrayElement");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its four-entry table.
		 */
		private static void initKeys() {
			try {
				keySeed = -963703089490084890L;
				final long key = keySeed ^ 0x8dd1e4c01df3da8aL;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "0XvClH7aLLmzvWW6eA+ZGw==";
						encodedStrings[1] = "atmTFUQpfwo=";
						encodedStrings[2] = "3RNFGtQlX8XEcgKnvcnsnynsB6CTLTYy";
						encodedStrings[3] = "eKnRzTgpR+o=";
						break;
					case 1:
						encodedStrings[0] = "0XvClH7aLLnumnrBuGkhjsjWfd7JqDLq";
						encodedStrings[1] = "h6tXO6U62hv5EPI78C/AOw==";
						encodedStrings[2] = "3RNFGtQlX8XEcgKnvcnsn2GoWPmpZzhW";
						encodedStrings[3] = "oByuGchfFOE=";
						break;
					case 2:
						encodedStrings[0] = "opnJl2NrZcmUGJDehLHyag==";
						break;
					case 4:
						encodedStrings[0] = "+sEhSuU0IATr1W793F1opg==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 21 supplying the BadBytecode message of make.
		 */
		private static String linkedString15(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(21);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(21, Linkage.site(linkHandle6(),
									MethodHandles.lookup(),
									"-885274023",
									linkType13()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(21, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 22 the bootstrap handle for cells 21 and 23 to 25.
		 */
		private static MethodHandle linkHandle6() {
			Linkage linkage = Linkage.cells.get(22);
			if (linkage == null)
				try {
					linkage = Linkage.keep(22, MethodHandles.lookup().findStatic(ArrayElement.class,
							"bootstrap",
							linkType12()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(22, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(22, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		private static MethodType linkType12() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType13() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}

		/**
		 * Site in cell 23 supplying the message used when merge fails.
		 */
		private static String linkedString16(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(23);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(23, Linkage.site(linkHandle6(),
									MethodHandles.lookup(),
									"728818705",
									linkType13()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(23, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 24 supplying the default element name.
		 */
		private static String linkedString17(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(24);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(24, Linkage.site(linkHandle6(),
									MethodHandles.lookup(),
									"-1015914817",
									linkType13()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(24, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 25 supplying the marker printed by toString2.
		 */
		private static String linkedString18(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(25);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(25, Linkage.site(linkHandle6(),
									MethodHandles.lookup(),
									"-1704536510",
									linkType13()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(25, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}
	}

	/**
	 * Array view over an element variable, the mirror of ArrayElement: lower and upper bounds are
	 * translated into element bounds and the dimension is shifted the other way.
	 */
	public static class ArrayType extends AbsTypeVar {
		/**
		 * Underlying element variable; every operation is forwarded to it.
		 */
		private AbsTypeVar element;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = (0 >>> 196 | 0 << ~196 + 1) & ~0;

		private static long longConst1 = Long.reverse(-2998843706930826340L);

		private static int intConst2 = Integer.reverse(Integer.MIN_VALUE);

		private static long longConst2 = Long.reverse(-6889953784978934884L);

		private static long longConst3 = Long.reverse(8502796096475496448L);

		private static int intConst3 = Integer.reverse(0);

		private static int intConst4 = (0 >>> 132 | 0 << ~132 + 1) & ~0;

		private static int intConst5 = Integer.reverse(-637534208);

		private static int intConst6 = Integer.reverse(1073741824);

		private static int intConst7 = Integer.reverse(-1);

		private static long longConst4 = Long.reverse(-2998843706930826340L);

		private static int intConst8 = Integer.reverse(-1073741824);

		private static long longConst5 = Long.reverse(-2998843706930826340L);

		private static int intConst9 = 192937984 >>> 22 | 192937984 << ~22 + 1;

		private static int intConst10 = Integer.reverse(-201326592);

		private static int intConst11 = (16384 >>> 140 | 16384 << -140) & ~0;

		private static long longConst6 = Long.reverse(-6889953784978934884L);

		private static long longConst7 = Long.reverse(8502796096475496448L);

		private static int intConst12 = 2048 >>> 43 | 2048 << ~43 + 1;

		private static int intConst13 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst14 = Integer.reverse(-1610612736);

		private static int intConst15 = Integer.reverse(-1);

		private static long longConst8 = Long.reverse(-2998843706930826340L);

		private static int intConst16 = 1536 >>> 168 | 1536 << ~168 + 1;

		private static int intConst17 = Integer.reverse(1610612736);

		static {
			decodedStrings = new String[intConst16];
			encodedStrings = new String[intConst17];
			initKeys();
		}

		/**
		 * Private so that instances come from make, which unwraps an ArrayElement first.
		 */
		private ArrayType(AbsTypeVar elementType) {
			this.element = elementType;
		}

		/**
		 * Returns the array type whose element is the given type.
		 */
		static TypeData make(TypeData element) throws BadBytecode {
			// The array of an element view is its stored array variable, so no nested views build
			// up.
			if (element instanceof TypeData.ArrayElement)
				return ((TypeData.ArrayElement) element).arrayType();
			if (element instanceof TypeData.AbsTypeVar)
				return new TypeData.ArrayType((TypeData.AbsTypeVar) element);
			// Named non-null elements give a ClassName for the array name; null is rejected below.
			if (element instanceof TypeData.ClassName && !element.isNullType())
				return new TypeData.ClassName(typeName(element.getName()));
			// Basic types and null have no array form here, so BadBytecode reports the type.
			throw new BadBytecode(linkedString19(intConst1,
					longConst1)
					+ element);
		}

		/**
		 * A lower bound on the array becomes a lower bound on the element via ArrayElement.make.
		 */
		public void merge(TypeData t) {
			try {
				// Null bounds add nothing.
				if (!t.isNullType())
					this.element.merge(ArrayElement.make(t));
			} catch (BadBytecode e) {
				throw new RuntimeException(linkedString20(intConst2,
						longConst2 ^ longConst3)
						+ e);
			}
		}

		/**
		 * Recomputed from the element's current name on each call.
		 */
		public String getName() {
			return typeName(this.element.getName());
		}

		/**
		 * Returns the wrapped element; ArrayElement.make uses it to unwrap.
		 */
		public AbsTypeVar elementType() {
			return this.element;
		}

		public BasicType isBasicType() {
			return null;
		}

		public boolean is2WordType() {
			return intConst3 != 0;
		}

		/**
		 * Builds an array name from an element name: a name starting with a marker gets only a
		 * decrypted prefix, while other names are wrapped in decrypted pieces with one character
		 * swapped; an empty name makes charAt throw StringIndexOutOfBoundsException.
		 */
		public static String typeName(String elementType) {
			if (elementType.charAt(intConst4) == intConst5)
				return linkedString21(intConst6
						& intConst7, longConst4)
						+ elementType;
			// Wrapped form used for plain class names.
			return linkedString22(intConst8,
					longConst5)
					+ elementType
							.replace((char) intConst9, (char) intConst10)
					+ linkedString23(intConst11,
							longConst6 ^ longConst7);
		}

		/**
		 * An upper bound on the array becomes one on its element, converted by
		 * ArrayElement.typeName.
		 */
		public void setType(String s, ClassPool cp) throws BadBytecode {
			this.element.setType(ArrayElement.typeName(s), cp);
		}

		/**
		 * Passes the dimension down shifted by a constant, opposite to ArrayElement.
		 */
		protected TypeVar toTypeVar(int dim) {
			return this.element.toTypeVar(dim + intConst12);
		}

		/**
		 * Uses the same shift as toTypeVar.
		 */
		public TypeData getArrayType(int dim) throws NotFoundException {
			return this.element.getArrayType(dim + intConst13);
		}

		/**
		 * Array views have no lowers of their own, so the walk happens on the element.
		 */
		public int dfs(List<TypeData> order, int index, ClassPool cp)
				throws NotFoundException {
			return this.element.dfs(order, index, cp);
		}

		/**
		 * Prints a decrypted marker before the element's text.
		 */
		String toString2(Set<TypeData> set) {
			return linkedString24(intConst14
					& intConst15, longConst8)
					+ this.element.toString2(set);
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						ArrayType.class,
						"decodeString",
						MethodType.fromMethodDescriptorString(
								"(IJ)Ljava/lang/String;",
								ArrayType.class.getClassLoader())).asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$ArrayType:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x6eL ^ 0x974bcc420d5a56dfL;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$ArrayType");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its six-entry table.
		 */
		private static void initKeys() {
			try {
				keySeed = 4165582259059918341L;
				final long key = keySeed ^ 0x974bcc420d5a56dfL;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "NiSeF1s5f9CIz5iVMXHYLg==";
						encodedStrings[1] = "7arjkmu4t3c=";
						encodedStrings[2] = "DnimJXUT7aE=";
						encodedStrings[3] = "e8htQVWrRyI=";
						encodedStrings[4] = "4z+Ko24GOjU=";
						encodedStrings[5] = "DnimJXUT7aE=";
						break;
					case 1:
						encodedStrings[0] = "NiSeF1s5f9DbAPvylReNa1d9clfBtHVp";
						encodedStrings[1] = "eVpzjCnwfKtHNM/pe04EGg==";
						encodedStrings[2] = "eoU22+36aVg=";
						encodedStrings[3] = "hddZjKk68Bg=";
						encodedStrings[4] = "/sl6Z2+Lp/8=";
						encodedStrings[5] = "kTaOM9rS5pA=";
						break;
					case 2:
						encodedStrings[0] = "9ZHBy0v0z64=";
						break;
					case 4:
						encodedStrings[0] = "1f4l3j6dXl7Ns/YxQi8bjRGM8qRtqcF0";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 26 supplying the BadBytecode message of make.
		 */
		private static String linkedString19(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(26);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(26, Linkage.site(linkHandle7(),
									MethodHandles.lookup(),
									"-998991360",
									linkType15()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(26, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 27 the bootstrap handle for cells 26 and 28 to 32.
		 */
		private static MethodHandle linkHandle7() {
			Linkage linkage = Linkage.cells.get(27);
			if (linkage == null)
				try {
					linkage = Linkage.keep(27, MethodHandles.lookup()
							.findStatic(
									ArrayType.class,
									"bootstrap",
									linkType14()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(27, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(27, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		private static MethodType linkType14() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType15() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}

		/**
		 * Site in cell 28 supplying the message used when merge fails.
		 */
		private static String linkedString20(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(28);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(28, Linkage.site(linkHandle7(),
									MethodHandles.lookup(),
									"1485490444",
									linkType15()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(28, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 29 supplying the prefix for names that start with the marker.
		 */
		private static String linkedString21(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(29);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(29, Linkage.site(linkHandle7(),
									MethodHandles.lookup(),
									"1472718564",
									linkType15()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(29, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 30 supplying the prefix of the wrapped form.
		 */
		private static String linkedString22(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(30);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(30, Linkage.site(linkHandle7(),
									MethodHandles.lookup(),
									"1019614755",
									linkType15()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(30, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 31 supplying the suffix of the wrapped form.
		 */
		private static String linkedString23(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(31);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(31, Linkage.site(linkHandle7(),
									MethodHandles.lookup(),
									"-720253760",
									linkType15()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(31, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 32 supplying the marker printed by toString2.
		 */
		private static String linkedString24(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(32);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(32, Linkage.site(linkHandle7(),
									MethodHandles.lookup(),
									"-897909245",
									linkType15()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(32, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}
	}

	/**
	 * Type variable: it answers queries from its first lower bound until fixTypes settles it, and
	 * it carries the Tarjan bookkeeping used by dfs.
	 */
	public static class TypeVar extends AbsTypeVar {
		/**
		 * Every type merged in, in order, duplicates kept; the first entry answers queries while
		 * the variable is unfixed.
		 */
		protected List<TypeData> lowers;

		/**
		 * Reverse edges: variables that list this one as a lower bound; fixByUppers follows them.
		 */
		protected List<TypeData> usedBy;

		/**
		 * Upper-bound class names from setType; stays null until the first one arrives.
		 */
		protected List<String> uppers;

		/**
		 * Set by fixTypes1 when the result is a reference type; once non-null, name and tag
		 * queries answer from it.
		 */
		protected String fixedType;

		/**
		 * Slot width captured at construction and updated when a basic type is fixed.
		 */
		private boolean is2WordType;

		/**
		 * DFS number; dfs treats a positive value as already numbered and a zero value as
		 * unvisited.
		 */
		private int visited = intConst1;

		/**
		 * Lowest DFS number reachable from this variable, the low-link of Tarjan's method.
		 */
		private int smallest = intConst2;

		/**
		 * True while this variable sits in the preOrder list, so only those entries may lower
		 * smallest.
		 */
		private boolean inList = (intConst3 != 0);

		/**
		 * Array depth given by toTypeVar before dfs; fixTypes reads lowers at this depth and
		 * fixTypes1 shifts back by it.
		 */
		private int dimension = intConst4;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = Integer.reverse(0);

		private static int intConst2 = Integer.reverse(0);

		private static int intConst3 = (0 >>> 125 | 0 << ~125 + 1) & ~0;

		private static int intConst4 = (0 >>> 69 | 0 << ~69 + 1) & ~0;

		private static int intConst5 = 1024 >>> 201 | 1024 << ~201 + 1;

		private static int intConst6 = (16777216 >>> 119 | 16777216 << ~119 + 1)
				& ~0;

		private static int intConst7 = Integer.reverse(0);

		private static int intConst8 = Integer.reverse(0);

		private static int intConst9 = Integer.reverse(0);

		private static int intConst10 = 0 >>> 249 | 0 << ~249 + 1;

		private static int intConst11 = Integer.reverse(0);

		private static int intConst12 = 0 >>> 30 | 0 << -30;

		private static int intConst13 = (0 >>> 104 | 0 << ~104 + 1) & ~0;

		private static int intConst14 = Integer.reverse(0);

		private static int intConst15 = Integer.reverse(0);

		private static int intConst16 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst17 = Integer.reverse(0);

		private static int intConst18 = 2048 >>> 11 | 2048 << ~11 + 1;

		private static int intConst19 = Integer.reverse(0);

		private static int intConst20 = (0 >>> 110 | 0 << ~110 + 1) & ~0;

		private static int intConst21 = (0 >>> 229 | 0 << -229) & ~0;

		private static int intConst22 = Integer.reverse(0);

		private static int intConst23 = Integer.reverse(0);

		private static int intConst24 = (64 >>> 230 | 64 << ~230 + 1) & ~0;

		private static int intConst25 = 131072 >>> 209 | 131072 << -209;

		private static int intConst26 = Integer.reverse(0);

		private static int intConst27 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst28 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst29 = 0 >>> 64 | 0 << -64;

		private static int intConst30 = Integer.reverse(0);

		private static int intConst31 = Integer.reverse(0);

		private static int intConst32 = (0 >>> 74 | 0 << ~74 + 1) & ~0;

		private static int intConst33 = Integer.reverse(0);

		private static long longConst1 = Long.reverse(-8592298239002282285L);

		private static int intConst34 = 4194304 >>> 54 | 4194304 << -54;

		private static int intConst35 = 1048576 >>> 116 | 1048576 << -116;

		static {
			// Tables are sized before initKeys fills them.
			decodedStrings = new String[intConst34];
			encodedStrings = new String[intConst35];
			initKeys();
		}

		/**
		 * The joined type becomes the first lower bound, so lowers is never empty after
		 * construction.
		 */
		public TypeVar(TypeData type) {
			this.uppers = null;
			// Lists must exist before merge, which appends to lowers and, for a TypeVar argument,
			// to its usedBy.
			this.lowers = new ArrayList<>(intConst5);
			this.usedBy = new ArrayList<>(intConst6);
			// If type is a TypeVar, it now lists this variable in its usedBy.
			merge(type);
			this.fixedType = null;
			// Width is taken from the original type, not the merged bounds.
			this.is2WordType = type.is2WordType();
		}

		/**
		 * Unfixed variables report the first lower bound's name; fixed ones report fixedType.
		 */
		public String getName() {
			if (this.fixedType == null)
				return this.lowers.get(intConst7)
						.getName();
			return this.fixedType;
		}

		/**
		 * fixedType is only set for reference results, so a fixed variable is never basic.
		 */
		public BasicType isBasicType() {
			if (this.fixedType == null)
				return this.lowers.get(intConst8)
						.isBasicType();
			return null;
		}

		/**
		 * A fixed reference variable has the width given by a constant.
		 */
		public boolean is2WordType() {
			if (this.fixedType == null)
				return this.is2WordType;
			return intConst9 != 0;
		}

		/**
		 * Unfixed variables forward to the first lower bound, so a variable started from null
		 * reports null.
		 */
		public boolean isNullType() {
			if (this.fixedType == null)
				return this.lowers.get(intConst10)
						.isNullType();
			return intConst11 != 0;
		}

		public boolean isUninit() {
			if (this.fixedType == null)
				return this.lowers.get(intConst12)
						.isUninit();
			return intConst13 != 0;
		}

		/**
		 * Appends without checking for duplicates and records the reverse edge, building the graph
		 * dfs walks.
		 */
		public void merge(TypeData t) {
			this.lowers.add(t);
			// Only variables keep usedBy lists; plain types need no reverse edge.
			if (t instanceof TypeVar)
				((TypeVar) t).usedBy.add(this);
		}

		/**
		 * Once fixed, the tag comes from AbsTypeVar.
		 */
		public int getTypeTag() {
			if (this.fixedType == null)
				return this.lowers.get(intConst14)
						.getTypeTag();
			return super.getTypeTag();
		}

		/**
		 * Once fixed, AbsTypeVar adds a class entry for getName, which is fixedType.
		 */
		public int getTypeData(ConstPool cp) {
			if (this.fixedType == null)
				return this.lowers.get(intConst15)
						.getTypeData(cp);
			return super.getTypeData(cp);
		}

		/**
		 * Records an upper bound name, duplicates kept; the pool argument is not used.
		 */
		public void setType(String s, ClassPool cp) throws BadBytecode {
			if (this.uppers == null)
				this.uppers = new ArrayList<>();
			this.uppers.add(s);
		}

		/**
		 * Stores the depth requested by the parent and returns this, which makes this variable a
		 * dfs child.
		 */
		protected TypeVar toTypeVar(int dim) {
			this.dimension = dim;
			return this;
		}

		/**
		 * Dimension shifting used by fixTypes on each lower bound.
		 */
		public TypeData getArrayType(int dim) throws NotFoundException {
			if (dim == 0)
				return this;
			// Basic variables shift by BasicType rules; reference ones go through ClassName by
			// name.
			TypeData.BasicType bt = isBasicType();
			if (bt == null) {
				// A null variable stays null at any depth, matching NullType.getArrayType.
				if (isNullType())
					return new NullType();
				return (new ClassName(getName())).getArrayType(dim);
			}
			return bt.getArrayType(dim);
		}

		/**
		 * Tarjan's strongly connected components over lowers, using preOrder as the stack. Example
		 * with fresh variables A and B, each a lower bound of the other: A gets number 1, B gets
		 * 2, B sees A still in the list and lowers its smallest to 1, and back in A the numbers
		 * agree, so B and A are removed together and fixed as one component.
		 */
		public int dfs(List<TypeData> preOrder, int index, ClassPool cp)
				throws NotFoundException {
			// Already numbered variables are skipped, so each variable is fixed at most once per
			// walk.
			if (this.visited > 0)
				return index;
			// Numbers increase from the incoming index, so the returned index is the highest
			// number used so far.
			index++;
			this.smallest = index;
			this.visited = index;
			// Pushes this variable onto the stack shared by the whole walk.
			preOrder.add(this);
			this.inList = (intConst16 != 0);
			int n = this.lowers.size();
			// Each lower bound is asked for a variable at this variable's depth; non-variables
			// return null and are skipped.
			for (int i = intConst17; i < n; i++) {
				TypeVar child = this.lowers.get(i)
						.toTypeVar(this.dimension);
				// An unvisited child is walked first; a child still in the list is part of the
				// current path and can only lower smallest through its own number.
				if (child != null)
					if (child.visited == 0) {
						index = child.dfs(preOrder, index, cp);
						// A child's low-link may reach further up the stack, so it is passed up.
						if (child.smallest < this.smallest)
							this.smallest = child.smallest;
					} else if (child.inList && child.visited < this.smallest)
						this.smallest = child.visited;
			}
			// Equal numbers mark the root of a component: everything pushed since this one belongs
			// to it.
			if (this.visited == this.smallest) {
				List<TypeData> scc = new ArrayList<>();
				// Pops entries off preOrder until this variable is removed, clearing each one's
				// inList flag.
				while (true) {
					TypeVar cv;
					cv = (TypeVar) preOrder.remove(preOrder
							.size() - intConst18);
					cv.inList = (intConst19 != 0);
					scc.add(cv);
					if (cv == this)
						break;
				}
				// The component is fixed right away, before the walk returns to its callers.
				fixTypes(scc, cp);
			}
			return index;
		}

		/**
		 * Chooses one type for a component: scans every member's lowers at that member's depth,
		 * keeps the first type as the kind, switches to TOP on a clash between basic and reference
		 * or between two basic types, and collects non-null reference names for fixTypes2.
		 */
		private void fixTypes(List<TypeData> scc, ClassPool cp)
				throws NotFoundException {
			// Reference lower-bound names; a set, so duplicates from several members count once.
			Set<String> lowersSet = new HashSet<>();
			boolean isBasic = (intConst20 != 0);
			TypeData kind = null;
			int size = scc.size();
			// Members are visited in the order they were popped.
			for (int i = intConst21; i < size; i++) {
				TypeVar tvar = (TypeVar) scc.get(i);
				List<TypeData> tds = tvar.lowers;
				int size2 = tds.size();
				for (int j = intConst22; j < size2; j++) {
					TypeData td = tds.get(j);
					// Shifting by the member's depth makes bounds of array and element views
					// comparable.
					TypeData d = td.getArrayType(tvar.dimension);
					BasicType bt = d.isBasicType();
					// The first bound seen sets the kind and whether it is basic.
					if (kind == null) {
						if (bt == null) {
							kind = d;
							isBasic = (intConst23 != 0);
							// An uninitialized reference bound ends the scan of this member's
							// lowers at once.
							if (d.isUninit())
								break;
						} else {
							kind = bt;
							isBasic = (intConst24 != 0);
						}
					} else if ((bt == null && isBasic) || (bt != null && kind != bt)) {
						kind = TypeTag.TOP;
						isBasic = (intConst25 != 0);
						break;
					}
					// Null bounds add no name, so null does not pull the result toward any class.
					if (bt == null && !d.isNullType())
						lowersSet.add(d.getName());
				}
			}
			// Basic results are applied directly; only the root's width is updated here, and
			// fixTypes1 updates the members that get basic types.
			if (isBasic) {
				this.is2WordType = kind.is2WordType();
				fixTypes1(scc, kind);
			} else {
				// Reference results are named by fixTypes2 and wrapped in a ClassName; a null name
				// gives a ClassName with a null name.
				String typeName = fixTypes2(scc, lowersSet, cp);
				kind = new ClassName(typeName);
				fixTypes1(scc, kind);
			}
		}

		/**
		 * Applies the chosen kind to every member, shifted back by that member's depth.
		 */
		private void fixTypes1(List<TypeData> scc, TypeData kind)
				throws NotFoundException {
			int size = scc.size();
			for (int i = intConst26; i < size; i++) {
				TypeVar cv = (TypeVar) scc.get(i);
				// A member at depth d gets kind at depth -d; for example the element view of an
				// array kind gets that array's element.
				TypeData kind2 = kind.getArrayType(-cv.dimension);
				// Reference results set fixedType and leave lowers in place.
				if (kind2.isBasicType() == null) {
					cv.fixedType = kind2.getName();
				} else {
					// Basic results replace all lowers with the single type, which then answers
					// every query.
					cv.lowers.clear();
					cv.lowers.add(kind2);
					cv.is2WordType = kind2.is2WordType();
				}
			}
		}

		/**
		 * Picks the class name for a reference component: no names gives null, a set whose size
		 * equals a constant gives its one name, and more names fold through commonSuperClassEx.
		 */
		private String fixTypes2(List<TypeData> scc, Set<String> lowersSet,
				ClassPool cp) throws NotFoundException {
			String typeName;
			Iterator<String> it = lowersSet.iterator();
			// An empty set arises when every bound was null or an uninitialized bound ended the
			// scan before any name.
			if (lowersSet.size() == 0)
				typeName = null;
			else if (lowersSet.size() == intConst27)
				typeName = it.next();
			else {
				// Folding follows HashSet iteration order; every name must resolve in the pool or
				// NotFoundException is thrown.
				CtClass cc = cp.get(it.next());
				while (it.hasNext())
					cc = commonSuperClassEx(cc, cp.get(it.next()));
				// A result at the root of the hierarchy, or an array of root-class components, is
				// too broad, so upper bounds get a chance to narrow it.
				if (cc.getSuperclass() == null || isObjectArray(cc))
					cc = fixByUppers(scc, cp, new HashSet<>(), cc);
				// Array classes are named with the JVM form from Descriptor.toJvmName; others use
				// the plain class name.
				if (cc.isArray())
					typeName = Descriptor.toJvmName(cc);
				else
					typeName = cc.getName();
			}
			return typeName;
		}

		/**
		 * True for an array whose component class has no superclass; the outcome comes from the
		 * low bit of one of two constants.
		 */
		private static boolean isObjectArray(CtClass cc)
				throws NotFoundException {
			return (cc.isArray() && cc.getComponentType().getSuperclass() == null) ? (intConst28 & 1) != 0
					: (intConst29 & 1) != 0;
		}

		/**
		 * Walks the component and then the variables that use it, depth first, narrowing type to
		 * any upper bound that is a subtype of the current result; for example a root class
		 * narrows to an upper bound Foo, and a later upper bound Bar replaces Foo only if Bar is a
		 * subtype of Foo.
		 */
		private CtClass fixByUppers(List<TypeData> users, ClassPool cp,
				Set<TypeData> visited, CtClass type) throws NotFoundException {
			// A variable with no usedBy list ends the recursion at that branch.
			if (users == null)
				return type;
			int size = users.size();
			for (int i = intConst30; i < size; i++) {
				TypeVar t = (TypeVar) users.get(i);
				// Meeting an already visited variable returns the current type at once, ending the
				// scan of this list.
				if (!visited.add(t))
					return type;
				if (t.uppers != null) {
					int s = t.uppers.size();
					for (int k = intConst31; k < s; k++) {
						CtClass cc = cp.get(t.uppers.get(k));
						// Upper bounds that are not subtypes of the current type are ignored.
						if (cc.subtypeOf(type))
							type = cc;
					}
				}
				// Users of this variable may carry narrower upper bounds, so their chain is walked
				// with the current result.
				type = fixByUppers(t.usedBy, cp, visited, type);
			}
			return type;
		}

		/**
		 * Prints the first lower bound's text, marking this variable so a cycle of variables
		 * prints decrypted text instead of looping.
		 */
		String toString2(Set<TypeData> hash) {
			hash.add(this);
			if (this.lowers.size() > 0) {
				TypeData e = this.lowers.get(intConst32);
				// A bound already printed is not entered again.
				if (e != null && !hash.contains(e))
					return e.toString2(hash);
			}
			return linkedString25(intConst33,
					longConst1);
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						TypeVar.class,
						"decodeString",
						MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",TypeVar.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$TypeVar:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x57L ^ 0x45a0d5b14abc40d5L;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$TypeVar");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its single-entry table.
		 */
		private static void initKeys() {
			try {
				keySeed = -3787615035444935866L;
				final long key = keySeed ^ 0x45a0d5b14abc40d5L;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "7F7nMLQEUtE=";
						break;
					case 1:
						encodedStrings[0] = "D5h8CFKj0NY=";
						break;
					case 2:
						encodedStrings[0] = "P4AMPjGyFpw=";
						break;
					case 4:
						encodedStrings[0] = "FQlHP1cnXh3JwqMpOUd6Pg==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 33 supplying the text printed when a cycle is met.
		 */
		private static String linkedString25(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(33);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(33, Linkage.site(linkHandle8(),
									MethodHandles.lookup(),
									"-2040563127",
									linkType17()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(33, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 34 the handle to this class's bootstrap method.
		 */
		private static MethodHandle linkHandle8() {
			Linkage linkage = Linkage.cells.get(34);
			if (linkage == null)
				try {
					linkage = Linkage.keep(34, MethodHandles.lookup()
							.findStatic(
									TypeVar.class,
									"bootstrap",
									linkType16()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(34, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(34, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		private static MethodType linkType16() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType17() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}
	}

	/**
	 * Shared base of the variable kinds: fixed tag, class-entry pool data and name-based equality
	 * that defers to uninitialized types.
	 */
	public static abstract class AbsTypeVar extends TypeData {
		/**
		 * Tag shared by all variables unless a subclass overrides getTypeTag.
		 */
		private static int intConst1 = 1792 >>> 136 | 1792 << -136;

		/**
		 * Adds a lower bound; each subclass maps it onto its own storage.
		 */
		public abstract void merge(TypeData paramTypeData);

		/**
		 * TypeVar uses this once fixed; array views and element views always use it.
		 */
		public int getTypeTag() {
			return intConst1;
		}

		/**
		 * Adds a class entry for the current name and returns its index.
		 */
		public int getTypeData(ConstPool cp) {
			return cp.addClassInfo(getName());
		}

		/**
		 * Uninitialized types decide the comparison themselves; otherwise names must be equal.
		 */
		public boolean eq(TypeData d) {
			if (d.isUninit())
				return d.eq(this);
			return getName().equals(d.getName());
		}
	}

	/**
	 * Primitive-like type with a name, a tag and a character used when building array names;
	 * equality is by reference, so two separate instances with equal fields never compare equal.
	 */
	protected static class BasicType extends TypeData {
		/**
		 * Readable name, printed by toString2 and used in messages.
		 */
		private String name;

		/**
		 * Tag returned by getTypeTag and tested by is2WordType.
		 */
		private int typeTag;

		/**
		 * Character appended after the array markers by getArrayType; ClassName.getArrayType
		 * compares against it on the way back.
		 */
		private char decodedName;

		private static String[] decodedStrings;

		private static String[] encodedStrings;

		private static long keySeed;

		private static int intConst1 = Integer.reverse(0);

		private static int intConst2 = 65536 >>> 78 | 65536 << ~78 + 1;

		private static int intConst3 = 12 >>> 130 | 12 << ~130 + 1;

		private static int intConst4 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst5 = Integer.reverse(0);

		private static int intConst6 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst7 = Integer.reverse(0);

		private static int intConst8 = (0 >>> 159 | 0 << -159) & ~0;

		private static int intConst9 = (-1 >>> 88 | -1 << ~88 + 1) & ~0;

		private static long longConst1 = Long.reverse(7283734722507636922L);

		private static int intConst10 = Integer.reverse(Integer.MIN_VALUE);

		private static int intConst11 = (-1 >>> 200 | -1 << ~200 + 1) & ~0;

		private static long longConst2 = Long.reverse(7283734722507636922L);

		private static int intConst12 = Integer.reverse(1073741824);

		private static long longConst3 = Long.reverse(-6695438520850382662L);

		private static long longConst4 = Long.reverse(-4179340454199820288L);

		private static int intConst13 = (524288 >>> 19 | 524288 << ~19 + 1)
				& ~0;

		private static int intConst14 = (0 >>> 25 | 0 << ~25 + 1) & ~0;

		private static int intConst15 = Integer.reverse(-637534208);

		private static int intConst16 = Integer.reverse(-1073741824);

		private static int intConst17 = 768 >>> 40 | 768 << -40;

		static {
			decodedStrings = new String[intConst16];
			encodedStrings = new String[intConst17];
			initKeys();
		}

		/**
		 * Stores the three values without checks.
		 */
		public BasicType(String type, int tag, char decoded) {
			this.name = type;
			this.typeTag = tag;
			this.decodedName = decoded;
		}

		public int getTypeTag() {
			return this.typeTag;
		}

		/**
		 * Basic types carry constant pool data and add no pool entry.
		 */
		public int getTypeData(ConstPool pool) {
			return intConst1;
		}

		/**
		 * TOP joins as itself so it never becomes a variable; other basic types join as new
		 * TypeVars.
		 */
		public TypeData join() {
			if (this == TypeTag.TOP)
				return this;
			return super.join();
		}

		public BasicType isBasicType() {
			return this;
		}

		/**
		 * Two-slot types are those whose tag equals either of two constants; the result comes from
		 * the low bit of one of two further constants.
		 */
		public boolean is2WordType() {
			return (this.typeTag == intConst2
					|| this.typeTag == intConst3) ? (intConst4 & 1) != 0
					: (intConst5 & 1) != 0;
		}

		/**
		 * Reference comparison only, with the result taken from constants.
		 */
		public boolean eq(TypeData d) {
			return (this == d) ? (intConst6 & 1) != 0 : (intConst7 & 1) != 0;
		}

		public String getName() {
			return this.name;
		}

		public char getDecodedName() {
			return this.decodedName;
		}

		/**
		 * Basic types cannot take a class bound, so this always throws BadBytecode naming this
		 * type and the requested name.
		 */
		public void setType(String s, ClassPool cp) throws BadBytecode {
			throw new BadBytecode(linkedString26(intConst8
					& intConst9, longConst1)
					+ this.name
					+ linkedString27(intConst10
							& intConst11, longConst2)
					+ s);
		}

		/**
		 * Converts a basic type to an array name, with TOP left unchanged at every depth.
		 */
		public TypeData getArrayType(int dim) throws NotFoundException {
			// TOP stays TOP, so a clash never becomes an array type.
			if (this == TypeTag.TOP)
				return this;
			// A basic type has no element, so stripping a level throws NotFoundException with the
			// name.
			if (dim < 0)
				throw new NotFoundException(linkedString28(intConst12,
						longConst3 ^ longConst4)
						+ this.name);
			// Depth zero is the type itself.
			if (dim == 0)
				return this;
			// Room for dim marker characters plus the type character.
			char[] name = new char[dim + intConst13];
			for (int i = intConst14; i < dim; i++)
				name[i] = (char) intConst15;
			// For example with dim 2, indexes 0 and 1 hold the marker and index 2 holds
			// decodedName.
			name[dim] = this.decodedName;
			return new ClassName(new String(name));
		}

		/**
		 * Prints the name alone.
		 */
		String toString2(Set<TypeData> set) {
			return this.name;
		}

		private static Object bootstrap(MethodHandles.Lookup lookup,
				String name, MethodType type) {
			try {
				// Links this class's call sites to its own decodeString.
				return new MutableCallSite(lookup.findStatic(
						BasicType.class,
						"decodeString",
						MethodType.fromMethodDescriptorString(
								"(IJ)Ljava/lang/String;",
								BasicType.class.getClassLoader()))
						.asType(type));
			} catch (Exception e) {
				throw new RuntimeException(
						"javassist/bytecode/stackmap/TypeData$BasicType:"
								+ name
								+ ":"
								+ type.toString(), e);
			}
		}

		/**
		 * Decrypts from this class's table once per index.
		 */
		private static String decodeString(int index, long seed) {
			try {
				final long key = seed ^ 0x63L ^ 0xd89d3b6850be8edaL;
				if (decodedStrings[index] == null) {
					Cipher cipher;
					SecretKeyFactory factory;
					try {
						cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
						factory = SecretKeyFactory.getInstance("DES");
					} catch (final Exception e) {
						throw new RuntimeException(
								"javassist/bytecode/stackmap/TypeData$BasicType");
					}
					byte keyBytes[] = new byte[8];
					keyBytes[0] = (byte) (key >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (key << i * 8 >>> 56);
					}
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
					final SecretKey secretKey = factory
							.generateSecret(desKeySpec);
					cipher.init(2, secretKey,
							new IvParameterSpec(new byte[8]));
					decodedStrings[index] = new String(cipher.doFinal(Base64
							.getDecoder().decode(encodedStrings[index])));
				}
				return decodedStrings[index];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Sets this class's seed and fills its three-entry table.
		 */
		private static void initKeys() {
			try {
				keySeed = 6701634034421770437L;
				final long key = keySeed ^ 0xd89d3b6850be8edaL;
				final Cipher cipher = Cipher
						.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory factory = SecretKeyFactory
						.getInstance("DES");
				final byte keyBytes[] = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = factory.generateSecret(desKeySpec);
				cipher.init(2, secretKey,
						new IvParameterSpec(new byte[8]));
				for (int i = 0, length = 1; i < length; i++) {
					switch (i) {
					case 0:
						encodedStrings[0] = "8M641Bx3R5oikMLha8W6hg==";
						encodedStrings[1] = "EMKMT+TJfv0=";
						encodedStrings[2] = "6WuChqnTnandDWWJF2y3VsRBak7WPgOX";
						break;
					case 1:
						encodedStrings[0] = "8M641Bx3R5oVDQWOIgDoTQ==";
						encodedStrings[1] = "P53CMIFzhtyjlcFV0V/hdA==";
						encodedStrings[2] = "6WuChqnTnandDWWJF2y3VrgCKzDYqL7S";
						break;
					case 2:
						encodedStrings[0] = "PTeSz32U5M0=";
						break;
					case 4:
						encodedStrings[0] = "PTQgjoWiQmBKIMLCoFDrpA==";
						break;
					}
				}
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}

		private static <T extends Throwable> RuntimeException rethrow(
				Throwable paramThrowable) throws T {
			throw (T) paramThrowable;
		}

		/**
		 * Site in cell 35 supplying the start of the setType message.
		 */
		private static String linkedString26(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(35);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(35, Linkage.site(linkHandle9(),
									MethodHandles.lookup(),
									"450400510",
									linkType19()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(35, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Caches in cell 36 the bootstrap handle for cells 35, 37 and 38.
		 */
		private static MethodHandle linkHandle9() {
			Linkage linkage = Linkage.cells.get(36);
			if (linkage == null)
				try {
					linkage = Linkage.keep(36, MethodHandles.lookup()
							.findStatic(
									BasicType.class,
									"bootstrap",
									linkType18()), null);
				} catch (final ReflectiveOperationException e) {
					linkage = Linkage.keep(36, null, Linkage.failure(e));
				} catch (final LinkageError e) {
					linkage = Linkage.keep(36, null, e);
				}
			return (MethodHandle) linkage.get();
		}

		private static MethodType linkType18() {
			Class<?> paramClass[] = { MethodHandles.Lookup.class, String.class,
					MethodType.class };
			return MethodType.methodType(Object.class, paramClass);
		}

		private static MethodType linkType19() {
			Class<?> paramClass[] = { int.class, long.class };
			return MethodType.methodType(String.class, paramClass);
		}

		/**
		 * Site in cell 37 supplying the text between the two names in that message.
		 */
		private static String linkedString27(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(37);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(37, Linkage.site(linkHandle9(),
									MethodHandles.lookup(),
									"-838760655",
									linkType19()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(37, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}

		/**
		 * Site in cell 38 supplying the NotFoundException message for negative depths.
		 */
		private static String linkedString28(int p0, long p1) {
			Linkage linkage = Linkage.cells.get(38);
			if (linkage == null)
				try {
					linkage = Linkage
							.keep(38, Linkage.site(linkHandle9(),
									MethodHandles.lookup(),
									"-1930147183",
									linkType19()), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(38, null, e);
				}
			try {
				return (String) ((CallSite) linkage.get()).getTarget()
						.invokeExact(p0, p1);
			} catch (Throwable p) {
				throw Linkage.pass(p);
			}
		}
	}

	// Lazily linked call sites and handles, one cell per site; a linkage
	// failure is cached and rethrown on every later use.
	private static final class Linkage {
		/**
		 * One slot per call site or bootstrap handle across all classes here; the highest index
		 * used is 38, so the length must stay at least 39.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
				39);

		/**
		 * A CallSite or a MethodHandle, depending on the cell; null when error is set.
		 */
		final Object value;

		/**
		 * Failure stored in place of a value, rethrown by get.
		 */
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The first stored result wins through compareAndSet, and the stored object is returned,
		 * so racing threads all use the same linkage.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			// A later attempt never replaces an earlier result, including a stored error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return (Linkage) cells.get(cell);
		}

		/**
		 * Rethrows the cached error on every call, giving the same failure each time.
		 */
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * Calls a bootstrap handle with lookup, name and type, and accepts the result only if it
		 * is a CallSite whose target type equals the requested type in arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Arguments are passed in order, so arguments[2] must be the MethodType.
				Object made = bootstrap.invokeWithArguments(arguments);
				// A non-CallSite result raises ClassCastException, which is wrapped below.
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				// A type mismatch would break invokeExact at the callers, so it fails here as
				// WrongMethodTypeException, also wrapped below.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				// Wrapping in BootstrapMethodError, a LinkageError, lets the callers' catch blocks
				// store the failure in the cell.
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... paramVarArgs) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) paramVarArgs[2])
						.invoke(bootstrap.invokeWithArguments(paramVarArgs));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective lookup failure into a LinkageError so it can be cached; a cause that
		 * is already a LinkageError is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			// The existing error is returned unchanged with its own cause.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// IncompatibleClassChangeError is the default when no more specific type matches
			// below.
			LinkageError error = new IncompatibleClassChangeError(
					e.getMessage());
			// The exception types are disjoint, so at most one of these checks replaces the
			// default.
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the original exception's cause when it has one, otherwise the exception
			// itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Rethrows the throwable unchanged as an unchecked type; callers write throw
		 * Linkage.pass(p) so flow analysis sees the method end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable paramT)
				throws T {
			throw (T) paramT;
		}
	}
}
