/*
 * Represents a constant-pool entry that holds one unsigned 16-bit index of the UTF-8 entry naming
 * a module. The entry is read from and written to class-file streams and copied between pools. The
 * tag, the equality results and the printed label come from private static fields rather than
 * literals. print gets its label through a lazily linked MutableCallSite whose target decrypts
 * Base64 DES/CBC text kept in a static table. Static initializers must run in textual order: both
 * string arrays are sized before initStrings fills the encrypted one, and Linkage caches each
 * linked handle, or its failure, in a shared atomic array.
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

class ModuleInfo extends ConstInfo {

	/**
	 * Class-file tag of a CONSTANT_Module entry.
	 */
	static final int tag = 19;

	/**
	 * Pool index of the UTF-8 module name; it is stored as given and never checked against a pool.
	 */
	int name;

	/**
	 * Constructs a module_info structure.
	 */
	public ModuleInfo(int name, int index) {
		super(index);
		this.name = name;
	}

	/**
	 * Reads only the two-byte name index, so the caller must already have consumed the tag byte
	 * that write emits first.
	 */
	public ModuleInfo(DataInputStream in, int index) throws IOException {
		super(index);
		name = in.readUnsignedShort();
	}

	/**
	 * Hashes on the name index alone, so entries with the same index land in the same bucket of a
	 * hash-based pool.
	 */
	public int hashCode() {
		return name;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ModuleInfo) {
      // Only the two indexes are compared, never the name text; equal indexes yield the low bit of
      // equalsMatch, unequal ones the low bit of equalsMismatch.
      return ((ModuleInfo)obj).name == this.name ? (equalsMatch & 1) != 0 : (equalsMismatch & 1) != 0;
		}
		return false;
	}

	public int getTag() {
		return tagValue;
	}

	/**
	 * The pool passed in must be the one this entry belongs to, because name is only meaningful as
	 * an index into that pool.
	 */
	public String getModuleName(ConstPool cp) {
		return cp.getUtf8Info(name);
	}

	public int copy(ConstPool src, ConstPool dest, Map<String,String> classnames) {
		// Copies by text rather than by index: the name string is re-added to dest, which yields
		// dest's own index, and the module entry is then added for that index; classnames is not
		// consulted.
		String moduleName = src.getUtf8Info(name);
		int newName = dest.addUtf8Info(moduleName);
		return dest.addModuleInfo(newName);
	}

	public void write(DataOutputStream out) throws IOException {
		// Tag byte from writeTag, then the two-byte name index, which is the layout the stream
		// constructor reads back.
		out.writeByte(writeTag);
		out.writeShort(name);
	}

	public void print(PrintWriter out) {

		// Prints a label fetched through decryptSite at table slot printIndex with key printKey,
		// then the raw name index.
		out.print(decryptSite(printIndex, printKey));

		out.println(name);
	}

	// Bootstrap for the string call site; found by name in bootstrapHandle().
	@SuppressWarnings("unused")
	private static Object _844263888(MethodHandles.Lookup caller,
			String name, MethodType type) {
		// Resolves decryptString with the (int,long)String descriptor and adapts it to the
		// requested type; any lookup or adaptation failure is rethrown with the class, the
		// call-site name and the type in the message.
		try {
			return new MutableCallSite(caller
					.findStatic(
							ModuleInfo.class,
							"decryptString",
							MethodType
									.fromMethodDescriptorString(
											"(IJ)Ljava/lang/String;",
											ModuleInfo.class.getClassLoader()))
					.asType(type));
		} catch (Exception error) {
			throw new RuntimeException(
					"javassist/bytecode/ModuleInfo" + ":" + name + ":"
							+ type.toString(),
					error);
		}
	}

	// Decrypts the string in the given slot once and caches it.
	private static String decryptString(int offset, long offsetKey) {
		try {
			// Mixes the caller's key with two constants; because of the cache check below, only
			// the first call for a slot actually uses the key.
			long derivedKey = offsetKey ^ 81L ^ 0x36cffeb4af072e24L;
			// Decrypts only while the slot is still empty, so later calls get the cached string
			// whatever key they pass.
			if (decryptedStrings[offset] == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher
							.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception error) {
					throw new RuntimeException("javassist/bytecode/ModuleInfo");
				}
				// Splits the 64-bit key big-endian into eight bytes: shifting left by 8i and back
				// right by 56 isolates byte i, so 0x0102030405060708 gives bytes 01 through 08.
				byte[] secretKey = new byte[8];
				secretKey[0] = (byte) (derivedKey >>> 56);
				for (int i = 1; i < 8; i++) {
					secretKey[i] = (byte) (derivedKey << i * 8 >>> 56);
				}
				// Uses CBC with a fixed eight-byte IV; the decoded Base64 bytes are decrypted and
				// turned into a String in the platform default charset.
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
			// Rethrows any failure unchanged, checked exceptions included, through the unchecked
			// cast in pass.
			throw Linkage.pass(error);
		}
	}

	/**
	 * Sets the class key and stores Base64 ciphertext in encryptedStrings; it is called from the
	 * last static initializer, after both arrays exist.
	 */
	private static void initStrings() {
		try {
			key = -4398920198121592973L;
			long derivedKey = key ^ 0x36cffeb4af072e24L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] secretKey = new byte[8];
			secretKey[0] = (byte) (derivedKey >>> 56);
			for (int i = 1; i < 8; i++) {
				secretKey[i] = (byte) (derivedKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE,
					keyFactory.generateSecret(new DESKeySpec(
							secretKey)), new IvParameterSpec(new byte[8]));
			int i = 1;
			for (int j = 0; j < i; j++) {
				switch (j) {
				case 0: {
					encryptedStrings[0] = "5A8QpzmM91S4E1g7vCrXgQ==";
					break;
				}
				case 1: {
					encryptedStrings[0] = "5A8QpzmM91SezjHhTLVqsg==";
					break;
				}
				case 2: {
					encryptedStrings[0] = "+dGhTCuGJB6Y1nw2jY5c1Q==";
					break;
				}
				case 4: {
					encryptedStrings[0] = "R54LiB0iL/CgmhqzeHaf44k6AkqjHNNd";
					break;
				}
				}
			}
		} catch (Throwable error) {
			throw Linkage.pass(error);
		}
	}

	/**
	 * Links cell 0 on first use by running the bootstrap with a lookup, a name and the
	 * (int,long)String type; a LinkageError is cached too, so later calls rethrow it without
	 * relinking.
	 */
	private static String decryptSite(int offset, long offsetKey) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "-961292927",
						MethodType.methodType(String.class, int.class, long.class)),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs exactly the (int,long)String signature, which Linkage.site has
			// already checked against the call-site target.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, offsetKey);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Looks up the bootstrap method by name once and caches it in cell 1; reflective failures are
	 * converted to the matching LinkageError and cached like successes.
	 */
	private static MethodHandle bootstrapHandle() {

		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ModuleInfo.class,
						"_844263888",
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
	 * equals reads only the lowest bit of equalsMatch and equalsMismatch.
	 */
	private static int equalsMatch = (536870912 >>> 93 | 536870912 << -93);

	private static int equalsMismatch = Integer.reverse(0);

	private static int tagValue = Integer.reverse(-939524096);

	private static int writeTag = (79691776 >>> 150 | 79691776 << -150);

	private static int printIndex = (0 >>> 249 | 0 << ~249 + 1);

	private static long printKey = Long.reverse(4965172166059872067L);

	private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);

	private static int encryptedCount = (2097152 >>> 149 | 2097152 << -149);

	/**
	 * One cache slot per offset that decryptString may receive; decryptedCount sets the size.
	 */
	private static String[] decryptedStrings;

	static {
		// Static blocks run in textual order, so this allocation happens before initStrings runs.
		decryptedStrings = new String[decryptedCount];
	}

	private static String[] encryptedStrings;

	static {
		encryptedStrings = new String[encryptedCount];
	}

	private static long key;

	static {
		// This is the last initializer, so both arrays and all count fields exist when initStrings
		// fills slots.
		initStrings();
	}

	/**
	 * Holds either one linked value or the LinkageError raised while linking it; cells has one
	 * slot per linked item.
	 */
	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
				2);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first result stored for a cell is kept; threads that race here all return
			// that winner, so each cell is linked once.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// Replays the cached linkage failure on every later call.
				throw error;
			}
			return value;
		}

		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2],
		 * the requested type; Errors pass through and other throwables are wrapped in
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
		 * Reuses a cause that is already a LinkageError; otherwise it maps the reflective
		 * exception to the LinkageError of the same kind, with IncompatibleClassChangeError as the
		 * default.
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
		 * The generic throws clause lets a checked Throwable escape undeclared; the return type
		 * only lets callers write throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error)
				throws T {
			throw (T) error;
		}

	}

}
