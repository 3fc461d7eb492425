/*
 * Represents a name-and-type constant-pool entry: two unsigned 16-bit indexes, one to the UTF-8
 * member name and one to the UTF-8 descriptor. Entries are read from and written to class-file
 * streams, copied between pools with class renaming, and renamed in place. When renamed in place,
 * the entry is re-keyed in an optional caller cache, because its hash depends on the descriptor
 * index. The tag, the hash shift and the equality results come from private static fields. print
 * builds its output from two strings fetched through separate lazily linked call sites; these
 * share one cached bootstrap handle and decrypt Base64 DES/CBC text from a static table.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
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

class NameAndTypeInfo extends ConstInfo {

	/**
	 * The constant tag of constant <code>CONSTANT_NameAndType</code>.
	 */
	static final int tag = 12;

	/**
	 * Pool index of the UTF-8 member name; no method here changes it after construction.
	 */
	int memberName;

	/**
	 * Pool index of the UTF-8 descriptor; renameClass can point it at a new entry.
	 */
	int typeDescriptor;

	/**
	 * Constructs a NameAndTypeInfo object.
	 * 
	 * @param mname
	 *            the index to member name.
	 * @param tdesc
	 *            the index to type descriptor.
	 */
	public NameAndTypeInfo(int mname, int tdesc, int thisIndex) {
		super(thisIndex);
		memberName = mname;
		typeDescriptor = tdesc;
	}

	public NameAndTypeInfo(DataInputStream in, int thisIndex)
			throws IOException {
		super(thisIndex);
		// Reads the member name index and then the descriptor index, the order write emits after
		// the tag byte.
		memberName = in.readUnsignedShort();
		typeDescriptor = in.readUnsignedShort();
	}

	/**
	 * Returns a hash code value. If two NameAndType object are equal, then the
	 * value returned by this method is also equal.
	 */
	public int hashCode() {
    // Both indexes feed the hash, which is why renameClass must take this entry out of a cache
    // before it changes typeDescriptor.
    return (memberName << hashShift) ^ typeDescriptor;
	}

	/**
	 * Returns true if the given object equals to this object. It returns fals
	 * if obj does not have the identical class and values to this object.
	 */
	public boolean equals(Object obj) {
    if (obj instanceof NameAndTypeInfo) {
      NameAndTypeInfo nti = (NameAndTypeInfo) obj;
      // Both indexes must match to return the low bit of equalsMatch; otherwise the low bit of
      // equalsMismatch is returned.
      return nti.memberName == this.memberName
          && nti.typeDescriptor == this.typeDescriptor
          ? (equalsMatch & 1) != 0 : (equalsMismatch & 1) != 0;
    }
    // Objects of any other type, and null, since null fails instanceof, get the low bit of
    // equalsNotNameAndType.
    return (equalsNotNameAndType & 1) != 0;
	}

	/**
	 * Returns <code>ConstPool.CONST_NameAndType</code> (12).
	 */
	public int getTag() {
		return tagValue;
	}

	public void renameClass(ConstPool cp, String oldName, String newName,
			Map<ConstInfo,ConstInfo> cache) {
		// Only class names inside the descriptor are rewritten; the member name index is left as
		// it is.
		String desc = cp.getUtf8Info(typeDescriptor);
		String desc2 = Descriptor.rename(desc, oldName, newName);
		// This is a reference check: the update is skipped when Descriptor.rename hands back the
		// same String object.
		if (desc != desc2) {
			if (cache == null)
				typeDescriptor = cp.addUtf8Info(desc2);
			else {
				// The entry is removed before the index changes and put back after, because its
				// hash and equality depend on typeDescriptor; keeping it under the old hash would
				// leave it unreachable in the map.
				cache.remove(this);
				typeDescriptor = cp.addUtf8Info(desc2);
				cache.put(this, this);
			}
		}
	}

	/**
	 * Same as the overload above, except that every old-to-new pair in classnames is applied to
	 * the descriptor.
	 */
	public void renameClass(ConstPool cp, Map<String,String> classnames,
			Map<ConstInfo,ConstInfo> cache) {
		String desc = cp.getUtf8Info(typeDescriptor);
		String desc2 = Descriptor.rename(desc, classnames);
		if (desc != desc2) {
			if (cache == null)
				typeDescriptor = cp.addUtf8Info(desc2);
			else {
				cache.remove(this);
				typeDescriptor = cp.addUtf8Info(desc2);
				cache.put(this, this);
			}
		}
	}

	/**
	 * The name-and-type info is copied to constant pool <code>dest</code> renaming the
	 * class names specified by <code>classnames</code>.
	 */
	public int copy(ConstPool src, ConstPool dest,
			Map<String,String> classnames) {
		// Reads both strings from src, renames classes in the descriptor, then adds both strings
		// and the entry to dest and returns the index dest gives it.
		String mname = src.getUtf8Info(memberName);
		String tdesc = src.getUtf8Info(typeDescriptor);
		tdesc = Descriptor.rename(tdesc, classnames);
		return dest.addNameAndTypeInfo(dest.addUtf8Info(mname),
				dest.addUtf8Info(tdesc));
	}

	public void write(DataOutputStream out) throws IOException {
		// Writes the tag byte, then the name index, then the descriptor index, each index as two
		// bytes.
		out.writeByte(writeTag);
		out.writeShort(memberName);
		out.writeShort(typeDescriptor);
	}

	public void print(PrintWriter out) {

		// Prints label one, the name index, label two, then the descriptor index; label one's key
		// is printKey XORed with printKeyPart before it is passed on.
		out.print(decryptSiteFirst(printIndex, printKey ^ printKeyPart));

		out.print(memberName);
		out.print(decryptSiteSecond(printIndexSecond, printKeySecond));
		out.println(typeDescriptor);
	}

	// Bootstrap for the string call sites; found by name in bootstrapHandle().
	@SuppressWarnings("unused")
	private static Object _1308781667(MethodHandles.Lookup caller,
			String name, MethodType type) {
		try {
			// Each call site gets the same decryptString handle, adapted to that site's type.
			return new MutableCallSite(caller.findStatic(
					NameAndTypeInfo.class, "decryptString",
					MethodType.fromMethodDescriptorString(
							"(IJ)Ljava/lang/String;",
							NameAndTypeInfo.class.getClassLoader())).asType(type));
		} catch (Exception error) {
			throw new RuntimeException(
					"javassist/bytecode/NameAndTypeInfo" + ":" + name + ":"
							+ type.toString(), error);
		}
	}

	// Decrypts the string in the given slot once and caches it.
	private static String decryptString(int offset, long offsetKey) {
		try {
			// Mixes the caller's key with two constants; only the first call for a slot uses it,
			// because the result is then cached.
			long derivedKey = offsetKey ^ 92L ^ 0x8997e9f49448e693L;
			// Once a slot is filled, later calls return the cached text and ignore the key they
			// pass.
			if (decryptedStrings[offset] == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher
							.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception error) {
					throw new RuntimeException(
							"javassist/bytecode/NameAndTypeInfo");
				}
				// Big-endian split of the 64-bit key: byte i is isolated by shifting left 8i bits
				// and then right 56, so 0x0102030405060708 becomes bytes 01 to 08.
				byte[] secretKey = new byte[8];
				secretKey[0] = (byte) (derivedKey >>> 56);
				for (int i = 1; i < 8; i++) {
					secretKey[i] = (byte) (derivedKey << i * 8 >>> 56);
				}
				// Uses CBC with a fixed eight-byte IV; the result is decoded from Base64,
				// decrypted, and turned into text in the platform default charset.
				cipher.init(Cipher.DECRYPT_MODE,
						keyFactory
								.generateSecret(new DESKeySpec(secretKey)),
						new IvParameterSpec(new byte[8]));
				decryptedStrings[offset] = new String(
						cipher
								.doFinal(Base64.getDecoder().decode(
										encryptedStrings[offset])));
			}
			return decryptedStrings[offset];
		} catch (Throwable error) {
			// Rethrows any failure unchanged, checked ones included, through Linkage.pass.
			throw Linkage.pass(error);
		}
	}

	/**
	 * Sets the class key and stores Base64 ciphertext in the slots that decryptString reads by
	 * offset.
	 */
	private static void initStrings() {
		try {
			key = -2659568111855532679L;
			long derivedKey = key ^ 0x8997e9f49448e693L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] secretKey = new byte[8];
			secretKey[0] = (byte) (derivedKey >>> 56);
			for (int i = 1; i < 8; i++) {
				secretKey[i] = (byte) (derivedKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory
					.generateSecret(new DESKeySpec(secretKey)),
					new IvParameterSpec(new byte[8]));
			int i = 1;
			for (int j = 0; j < i; j++) {
				switch (j) {
				case 0: {
					// Slots 0 and 1 hold the two ciphertexts behind the two labels that print
					// writes.
					encryptedStrings[0] = "M4ca6niIxXt3OMz5UZMGNw==";
					encryptedStrings[1] = "o0wop1Yqxc/wpHqDcTTo3Q==";
					break;
				}
				case 1: {
					encryptedStrings[0] = "M4ca6niIxXsCIJMspvrb3k3cFb/hChMW";
					encryptedStrings[1] = "o0wop1Yqxc+8XCKogISTFg==";
					break;
				}
				case 2: {
					encryptedStrings[0] = "QethbazkkiQ=";
					break;
				}
				case 4: {
					encryptedStrings[0] = "Wb10NrbCz2w=";
					break;
				}
				}
			}
		} catch (Throwable error) {
			throw Linkage.pass(error);
		}
	}

	/**
	 * Links cell 0 on first use; a LinkageError from linking is cached and rethrown on every later
	 * call instead of relinking.
	 */
	private static String decryptSiteFirst(int offset, long offsetKey) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "1563485525",
						MethodType.methodType(String.class, int.class, long.class)),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		try {
			// The exact (int,long)String signature is required here, and Linkage.site has already
			// verified it against the target.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, offsetKey);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle shared by both call sites; reflective lookup failures are
	 * converted and cached as LinkageErrors.
	 */
	private static MethodHandle bootstrapHandle() {

		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NameAndTypeInfo.class,
						"_1308781667",
						MethodType.methodType(Object.class, MethodHandles.Lookup.class,
								String.class, MethodType.class)), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Links cell 2 on its own, separately from cell 0, through the same cached bootstrap; both
	 * sites end in decryptString and so share its cache.
	 */
	private static String decryptSiteSecond(int offset, long offsetKey) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "-111895262",
						MethodType.methodType(String.class, int.class, long.class)),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, offsetKey);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Shift applied to memberName in hashCode before the XOR with typeDescriptor.
	 */
	private static int hashShift = Integer.reverse(134217728);

	/**
	 * equals reads only the low bit of this field and of the two after it.
	 */
	private static int equalsMatch = (33554432 >>> 153 | 33554432 << -153);

	private static int equalsMismatch = Integer.reverse(0);

	private static int equalsNotNameAndType = Integer.reverse(0);

	private static int tagValue = 192 >>> 36 | 192 << ~36 + 1;

	private static int writeTag = (6144 >>> 105 | 6144 << ~105 + 1);

	private static int printIndex = 0 >>> 147 | 0 << -147;

	private static long printKey = Long.reverse(-7016424372713101093L);

	private static long printKeyPart = Long.reverse(4179340454199820288L);

	private static int printIndexSecond = (131072 >>> 49 | 131072 << ~49 + 1);

	private static long printKeySecond = Long.reverse(-6584078808485533477L);

	private static int decryptedCount = Integer.reverse(1073741824);

	private static int encryptedCount = Integer.reverse(1073741824);

	private static String[] decryptedStrings;

	static {
		// Static blocks run top to bottom, so this array exists before initStrings runs in the
		// last block.
		decryptedStrings = new String[decryptedCount];
	}

	private static String[] encryptedStrings;

	static {
		encryptedStrings = new String[encryptedCount];
	}

	private static long key;

	static {
		// Runs last, after both arrays are sized from decryptedCount and encryptedCount.
		initStrings();
	}

	/**
	 * Caches one linked object, or the LinkageError from linking it, per cell: cell 0 and cell 2
	 * hold the two call sites and cell 1 holds the bootstrap handle.
	 */
	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
				3);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first Linkage stored in a cell is kept; racing threads all get that winner
			// back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// The same failure object is rethrown on every access.
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap and rejects a result that is not a CallSite or whose target type
		 * differs from args[2]; Errors propagate and anything else is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity(((Class<?>) args[2]))
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is; otherwise the exception kind
		 * picks the error subclass, with IncompatibleClassChangeError as the default, and the
		 * original cause is attached.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError out = new IncompatibleClassChangeError(
					error.getMessage());
			if (error instanceof IllegalAccessException) {
				out = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				out = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				out = new NoSuchFieldError(error.getMessage());
			}
			out.initCause(
					(error.getCause() == null) ? error : error.getCause());
			return out;
		}

		/**
		 * The unchecked cast to T lets checked exceptions escape undeclared; callers write throw
		 * pass(e) only to satisfy flow analysis.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error)
				throws T {
			throw (T) error;
		}

	}

}
