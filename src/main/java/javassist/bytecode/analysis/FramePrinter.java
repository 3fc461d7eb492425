/*
 * Prints each declared method of a class as a header line followed by every bytecode instruction,
 * and under it the operand stack and local variable types the Analyzer computed for that offset.
 * The literal separators and labels come from a 13-entry table of Base64 DES ciphertexts, which
 * the static initializer fills and _1112706485 decrypts on first use. Each site$N method reaches
 * that decoder through a MutableCallSite built by the bootstrap method. Linkage caches those call
 * sites in an atomic array, so each is built at most once. All output goes to the one PrintStream
 * given to the constructor.
 */
package javassist.bytecode.analysis;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.InstructionPrinter;
import javassist.bytecode.MethodInfo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Print out frames at each of the opcodes in the bytecode stream.
 */
public final class FramePrinter {
	/**
	 * Destination of every line; print and println are called on it directly, so interleaved
	 * output from other writers shows up mixed in.
	 */
	private final PrintStream stream;

	public FramePrinter(PrintStream stream) {
		this.stream = stream;
	}

	/**
	 * Convenience entry point that builds a throwaway printer for one class.
	 */
	public static void print(CtClass clazz, PrintStream stream) {
		FramePrinter printer = new FramePrinter(stream);
		printer.print(clazz);
	}

	/**
	 * Prints methods in the order getDeclaredMethods returns them; constructors and static
	 * initializers are not part of that list.
	 */
	public void print(CtClass clazz) {
		CtMethod[] methods = clazz.getDeclaredMethods();
		
		// methodStart is 0, so every declared method is printed.
		for (int i = methodStart; i < methods.length; i++) {
			print(methods[i]);
		}
	}

	/**
	 * Builds the header text from modifiers, return type name, method name and the descriptor
	 * rendered by Descriptor.toString, joined by three separator strings from table entries 0, 1
	 * and 2.
	 */
	private String getMethodString(CtMethod method) {
		try {
			// The second argument of each site call only feeds the key derivation on the first
			// decrypt of that entry; later calls return the cached text whatever key is passed.
			return Modifier.toString(method.getModifiers())
					+ site$0(modifiersIndex, (long) (modifiersKeyA ^ modifiersKeyB))
					+ method.getReturnType().getName()
					+ site$1(returnTypeIndex, (long) returnTypeKey)
					+ method.getName()
					+ Descriptor.toString(method.getSignature())
					+ site$2(nameIndex, (long) signatureKey);
		} catch (NotFoundException e) {
			// Resolving the return type can fail when the class pool cannot find it; the checked
			// exception is wrapped so print keeps an unchecked signature.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Output per method is one header line, then for each instruction one line with its offset and
	 * text, followed by an indented stack line and an indented locals line.
	 */
	public void print(CtMethod method) {
		// Table entry 3 is printed before the header text, on the same line.
		stream.println(site$3(prefixIndex, (long) prefixKey) + getMethodString(method));

		// getMethodInfo2 is used rather than getMethodInfo, so reading the info here does not mark
		// the class as modified.
		MethodInfo info = method.getMethodInfo2();

		ConstPool pool = info.getConstPool();
		CodeAttribute code = info.getCodeAttribute();

		// Methods without a Code attribute, such as abstract or native ones, get only the header
		// line.
		if (code == null)
			return;

		Frame[] frames;

		try {
			// The analyzer returns one Frame slot per bytecode offset, so frames is indexed by the
			// position the iterator yields below; a bad bytecode aborts the whole print with an
			// unchecked exception.
			frames = new Analyzer().analyze(method.getDeclaringClass(), info);
		} catch (BadBytecode e) {
			throw new RuntimeException(e);
		}

		// Width of the widest possible offset in digits; for a code length of 120 this is 3, so
		// stack and locals lines are indented 3 + 3 = 6 spaces.
		int spacing = String.valueOf(code.getCodeLength()).length();

		CodeIterator iterator = code.iterator();
		while (iterator.hasNext()) {
			int pos;

			try {
				pos = iterator.next();
			} catch (BadBytecode e) {
				throw new RuntimeException(e);
			}

			// positionMask & positionMaskKey is 4 & -1 = 4, so entry 4 separates the offset from
			// the instruction text.
			stream.println(pos + site$4(positionMask & positionMaskKey, (long) positionKey)
					+ InstructionPrinter.instructionString(iterator, pos, pool));

			addSpacing(spacing + spacingExtra);

			// pos is an instruction start, which is the only kind of index at which a frame is
			// looked up.
			Frame frame = frames[pos];

			// Offsets for which the analyzer produced no frame print entry 5 in place of both the
			// stack and the locals lines.
			if (frame == null) {
				stream.println(site$5(noFrameIndex, (long) noFrameKeyA ^ noFrameKeyB));
				continue;
			}

			// Stack is printed before locals, and each gets its own indent so both lines sit under
			// the instruction text.
			printStack(frame);

			addSpacing(spacing + localsSpacingExtra);

			printLocals(frame);
		}
	}

	/**
	 * Prints entry 6, the stack entries bottom to top separated by entry 7, then entry 8 and a
	 * newline.
	 */
	private void printStack(Frame frame) {
		stream.print(site$6(stackLabelIndex, (long) stackLabelKey));

		// getTopIndex is inclusive; with an empty stack it is below zero, so the loop body never
		// runs and only the label and terminator are printed.
		int top = frame.getTopIndex();
		for (int i = stackLoopStart; i <= top; i++) {
			// The separator is skipped for the first entry, so n entries get n - 1 separators.
			if (i > 0)
				stream.print(site$7(stackSepIndex & stackSepMaskKey, (long) stackSepKey));

			Type type = frame.getStack(i);
			stream.print(type);
		}

		stream.println(site$8(stackEndMask & stackEndMaskKey, (long) stackEndKey));
	}

	/**
	 * Same layout as printStack but over every local slot, with entries 9, 10 and 12 as label,
	 * separator and terminator.
	 */
	private void printLocals(Frame frame) {
		stream.print(site$9(localsLabelIndex, (long) localsLabelKeyA ^ localsLabelKeyB));

		// Unlike the stack, the locals count is exclusive, hence the strict less-than below.
		int length = frame.localsLength();

		for (int i = localsLoopStart; i < length; i++) {
			if (i > 0)
				stream.print(site$10(localsSepIndex, (long) localsSepKey));

			Type type = frame.getLocal(i);
			// An empty local slot prints entry 11, since 11 & -1 = 11, instead of the text "null".
			stream.print(type == null ? site$11(nullLocalIndex & nullLocalMaskKey, (long) nullLocalKey)
					: type.toString());
		}

		stream.println(site$12(localsEndIndex, (long) localsEndKeyA ^ localsEndKeyB));
	}

	private void addSpacing(int count) {
		// Post-decrement prints exactly count spaces; zero or a negative count prints nothing.
		while (count-- > 0)
			stream.print((char) spaceChar);
	}

	/**
	 * Each field below is an argument of one call above: an index into the 13-entry string table
	 * or a key part mixed into the decryption key.
	 */
	private static int methodStart = 0;

	private static int modifiersIndex = 0;

	/**
	 * Every field named KeyA has a KeyB partner; the call site XORs the two, so neither value is
	 * used alone.
	 */
	private static long modifiersKeyA = Long.reverse(-8903273469790969195L);
	private static long modifiersKeyB = Long.reverse(-4467570830351532032L);

	private static int returnTypeIndex = 1;

	private static long returnTypeKey = Long.reverse(5075899773567050389L);

	private static int nameIndex = 2;
	private static long signatureKey = Long.reverse(5075899773567050389L);

	private static int prefixIndex = 3;
	private static long prefixKey = Long.reverse(5075899773567050389L);

	/**
	 * The mask fields pair with a -1 partner; ANDing with -1 leaves the index unchanged.
	 */
	private static int positionMask = 4;

	private static int positionMaskKey = -1;
	private static long positionKey = Long.reverse(5075899773567050389L);

	/**
	 * Added to the offset width for the stack line's indent; localsSpacingExtra does the same for
	 * the locals line.
	 */
	private static int spacingExtra = 3;

	private static int noFrameIndex = 5;

	private static long noFrameKeyA = Long.reverse(-8903273469790969195L);
	private static long noFrameKeyB = Long.reverse(-4467570830351532032L);

	private static int localsSpacingExtra = 3;

	private static int stackLabelIndex = 6;

	private static long stackLabelKey = Long.reverse(5075899773567050389L);

	private static int stackLoopStart = 0;

	private static int stackSepIndex = 7;

	private static int stackSepMaskKey = -1;
	private static long stackSepKey = Long.reverse(5075899773567050389L);

	private static int stackEndMask = 8;

	private static int stackEndMaskKey = -1;
	private static long stackEndKey = Long.reverse(5075899773567050389L);

	private static int localsLabelIndex = 9;

	private static long localsLabelKeyA = Long.reverse(-8903273469790969195L);
	private static long localsLabelKeyB = Long.reverse(-4467570830351532032L);

	private static int localsLoopStart = 0;

	private static int localsSepIndex = 10;

	private static long localsSepKey = Long.reverse(5075899773567050389L);

	private static int nullLocalIndex = 11;

	private static int nullLocalMaskKey = -1;

	private static long nullLocalKey = Long.reverse(5075899773567050389L);

	private static int localsEndIndex = 12;

	private static long localsEndKeyA = Long.reverse(-8903273469790969195L);
	private static long localsEndKeyB = Long.reverse(-4467570830351532032L);

	// Character code of a space.
	private static int spaceChar = 32;

	// Bootstrap for the string call sites; binds them to the string decoder.
	private static Object _1678888695(MethodHandles.Lookup lookup, String name, MethodType type) {
		Object site;
		try {
			// Targets the static decoder and adapts it with asType to the type the caller asked
			// for, so invokeExact in the site methods matches (int, long) returning String.
			site = new MutableCallSite(lookup.findStatic(FramePrinter.class, "_1112706485",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", FramePrinter.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// The message carries the class path, requested name and type so a failed link can be
			// traced to its call site.
			throw new RuntimeException("javassist/bytecode/analysis/FramePrinter" + ":" + name + ":" + type.toString(),
					e);
		}
		return site;
	}

	/**
	 * decoded caches plaintext per index and encoded holds the Base64 ciphertext; both have 13
	 * slots, one per index from 0 to 12.
	 */
	private static String[] decoded = new String[13];
	private static String[] encoded = new String[13];

	private static long keyBits;

	// Decrypts the string at the given index once and caches it.
	private static String _1112706485(int index, long keyMix) {
		try {
			// The caller's key part is XORed with two fixed constants to give the 64-bit value
			// whose bytes become the DES key.
			long key = keyMix ^ 0x43L ^ 0x61e4b28e4db760c4L;
			String string;
			// Decryption runs only when the slot is still empty; afterwards the cached string is
			// returned directly.
			if (decoded[index] == null) {

				Cipher c = null;
				SecretKeyFactory f = null;
				try {
					c = Cipher.getInstance("DES" + '/' + "CBC" + '/' + "PKCS5Padding");
					f = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/bytecode/analysis/FramePrinter");
				}
				byte[] input = new byte[8];
				// Splits the long into bytes most significant first; a key of 0x0102030405060708
				// would give the bytes 1 through 8 in that order.
				input[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					input[i] = (byte) (key << i * 8 >>> 56);
				}
				// Mode 2 is Cipher.DECRYPT_MODE; CBC needs the IV, and PKCS5 padding is stripped
				// by doFinal.
				c.init(2, f.generateSecret(new DESKeySpec(input)), new IvParameterSpec(new byte[8]));
				// new String uses the platform default charset to turn the decrypted bytes into
				// text.
				decoded[index] = new String(c.doFinal(Base64.getDecoder().decode(encoded[index])));
			}
			string = decoded[index];
			return string;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Fills the ciphertext table; must finish before any site call, which the static initializer
	 * guarantees.
	 */
	private static void initStrings() {
		try {
			// keyBits is stored in a static field as well as being mixed into the local key below.
			keyBits = -6249642342401405407L;
			long key = keyBits ^ 0x61e4b28e4db760c4L;
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
			byte[] input = new byte[8];
			input[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				input[i] = (byte) (key << i * 8 >>> 56);
			}
			c.init(2, f.generateSecret(new DESKeySpec(input)), new IvParameterSpec(new byte[8]));
			// passes is 1, so only case 0 runs and sets all 13 entries.
			int passes = 1;
			for (int pass = 0; pass < passes; pass++) {
				switch (pass) {
				case 0:
					encoded[0] = "qVaQApzRskQ=";
					encoded[1] = "qVaQApzRskQ=";
					encoded[2] = "GJwF4saqc2k=";
					encoded[3] = "ixKhmFPJJWg=";
					encoded[4] = "2ECbssYiTj0=";
					encoded[5] = "Nr9q246Rc+ZsZZ0GXwj9wg==";
					encoded[6] = "UEVGHfqIY9s=";
					encoded[7] = "2lg5oR98t8s=";
					encoded[8] = "QGIJDNMVaZc=";
					encoded[9] = "RiW7qAJ2b5w29VtBIJ2jjQ==";
					encoded[10] = "2lg5oR98t8s=";
					encoded[11] = "JDhlqn9Y4ow=";
					encoded[12] = "QGIJDNMVaZc=";
					break;
				case 1:
					encoded[0] = "6YGidBskbDo=";
					encoded[1] = "x/xN5jWucUk=";
					encoded[2] = "JeVeNV0r4eg=";
					encoded[3] = "0mgCSr0bGFA=";
					encoded[4] = "vLqoYNB0ggA=";
					encoded[5] = "Nr9q246Rc+apaWgJ0ry5NqnWZ7tzFlcj";
					encoded[6] = "SQnpitVCISMvmfOugHj7Nw==";
					encoded[7] = "PDEOsGSXx+E=";
					encoded[8] = "Vy7pLsxDlog=";
					encoded[9] = "RiW7qAJ2b5x0Ii1OLjWa2w==";
					encoded[10] = "i0o7cnrrxQw=";
					encoded[11] = "isIhKywcuBc=";
					encoded[12] = "JAw3X/ALvcQ=";
					break;
				case 2:
					encoded[0] = "T6Ru9fw6wTOmcngnBcTpNA==";
					break;
				case 4:
					encoded[0] = "EM60FDtHQfP01V98WoWt0g==";
					break;
				default:
				}
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
	 * from the crypto calls leave unwrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	static {
		// Runs once when the class is initialized, before any static or instance method can use
		// the string table.
		initStrings();
	}

	/**
	 * Each site method links its call site on first use and then invokes its current target with
	 * the index and key part.
	 */
	private static String site$0(int index, long keyMix) {
		// Linkage slot 0 belongs to site$0 and slot 1 to the bootstrap handle, so site$k for k of
		// 1 or more uses slot k + 1.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// The name string is only used in the bootstrap's error message; the call site
				// type is fixed as (int, long) returning String.
				linkage = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1836071966", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null,
						error);
			}
		}
		String object;
		try {
			// The linked target is read on every call, so a MutableCallSite retargeted later would
			// take effect here; a stored link error is rethrown by get.
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	/**
	 * Looks up the bootstrap method once and caches it in slot 1; a lookup failure is stored and
	 * rethrown on each later use.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1,
						MethodHandles.lookup().findStatic(FramePrinter.class, "_1678888695", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1,
						null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1,
						null, error);
			}
		}
		Object object = linkage.get();
		return (MethodHandle) object;
	}

	/**
	 * Type (Lookup, String, MethodType) returning Object, matching the bootstrap method's declared
	 * signature.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		MethodType methodType = MethodType.methodType(Object.class, parameters);
		return methodType;
	}

	/**
	 * The type every call site must expose; Linkage.site rejects a bootstrap result whose target
	 * type differs.
	 */
	private static MethodType callSiteType() {
		Class<?>[] parameters = new Class<?>[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		MethodType methodType = MethodType.methodType(String.class, parameters);
		return methodType;
	}

	private static String site$1(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-588413436", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(2,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$2(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "941565013", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$3(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-913349680", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(4,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$4(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-117698473", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$5(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2139246955", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(6,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$6(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1879926961", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$7(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1349709988", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(8,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$8(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1851107086", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(9,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$9(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1666983020", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(10,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$10(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "847720703", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(11,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$11(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(12,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1207771917", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(12,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	private static String site$12(int index, long keyMix) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1291048098", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(13,
						null, error);
			}
		}
		String object;
		try {
			object = (String) (((CallSite) (linkage.get())).getTarget()).invokeExact(index, keyMix);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
		return object;
	}

	/**
	 * Holds one lazily resolved value, a call site or method handle, or the LinkageError raised
	 * while resolving it.
	 */
	private static final class Linkage {
		/**
		 * 14 slots: 13 call sites and the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				14);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first Linkage stored in a slot survives; a thread losing the race returns the
		 * winner's value, so all callers see the same call site or error.
		 */
		static Linkage keep(int n, Object value, LinkageError linkageError) {
			Linkage newLink = new Linkage(value, linkageError);
			cells.compareAndSet(n, null, newLink);
			return cells.get(n);
		}

		/**
		 * A failed link is cached, so every later call through the slot rethrows the same error
		 * rather than retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
		 * whose target type equals args[2].
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			Object r;
			try {
				r = bootstrap.invokeWithArguments(args);
				if (!(r instanceof CallSite))
					throw new ClassCastException();
				// args[2] is the requested MethodType, because the arguments are passed in
				// bootstrap order.
				if (!((CallSite) r).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return r;
		}

		/**
		 * Calls a bootstrap taking a Lookup first and passes its result through an identity handle
		 * of class args[2], which casts the value to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type()
								.parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective exception into the matching LinkageError: an access failure becomes
		 * IllegalAccessError, a missing method NoSuchMethodError, a missing field
		 * NoSuchFieldError, and anything else IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(
					thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(
						thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null
					? thrown
					: thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer class; callers write throw Linkage.pass(t) so the
		 * compiler sees the branch end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
