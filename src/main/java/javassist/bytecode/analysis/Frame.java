/*
 * Holds the abstract state at one bytecode instruction during data-flow analysis: an array of
 * local-variable types plus an operand stack of types with a live-height counter. Callers simulate
 * instructions with push, pop and peek, copy a frame to follow a branch, and merge incoming frames
 * at join points; merge and mergeStack report whether anything changed, so a caller can decide
 * whether to revisit. Text for exception messages and toString comes from static helpers. Each
 * helper lazily links a call site, caches it in a shared atomic array, and routes it to a routine
 * that decrypts and caches one entry of a Base64 table filled by the static initializer.
 */
package javassist.bytecode.analysis;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Frame {
	/**
	 * Indexed by local slot number; null means no type is known yet, which merge treats as "adopt
	 * the other frame's type".
	 */
	private Type[] locals;
	/**
	 * Capacity is fixed at construction; only indices below top are live, and slots above it may
	 * still hold old types.
	 */
	private Type[] stack;
	/**
	 * Number of live stack entries, which is also the index the next push writes to; the default 0
	 * means an empty stack.
	 */
	private int top;
	private boolean jsrMerged;
	private boolean retMerged;

	private static String[] decryptedStrings;
	private static String[] encryptedStrings;
	private static long cipherKey;
	private static int initialTop = 0;
	private static int topIndexOffset = 1;
	private static int peekMinTop = 1;
	/**
	 * Table index passed to peekError; the two longs below are XORed at the call site to form its
	 * key argument.
	 */
	private static int peekIntArg = 0;
	private static long peekLongArgA = Long.reverse(-2642476616187767301L);
	private static long peekLongArgB = Long.reverse(-6917529027641081856L);
	private static int peekTopOffset = 1;
	private static int popMinTop = 1;
	/**
	 * ANDing with -1 leaves the index unchanged, so 1 & -1 passes index 1 to popError; the same
	 * pattern gives indices 2, 5, 8 and 9 further down.
	 */
	private static int popIntArgA = 1;
	private static int popIntArgB = -1;
	private static long popLongArg = Long.reverse(8886738429880702459L);
	private static int popDecrement = 1;
	private static int copyLocalsSrcPos = 0;
	private static int copyLocalsDestPos = 0;
	private static int copyStackSrcPos = 0;
	private static int copyStackDestPos = 0;
	private static int copyStackOnlySrcPos = 0;
	private static int copyStackOnlyDestPos = 0;
	private static int mergeStackInit = 0x0;
	private static int mergeStackErrIntA = 2;
	private static int mergeStackErrIntB = -1;
	private static long mergeStackErrLong = Long.reverse(8886738429880702459L);
	private static int mergeStackStartIndex = 0;
	private static int mergeStackBogusIntArg = 3;
	private static long mergeStackBogusLongA = Long.reverse(-2642476616187767301L);
	private static long mergeStackBogusLongB = Long.reverse(-6917529027641081856L);
	private static int mergeStackChanged = 0x1;
	private static int mergeInit = 0;
	private static int mergeStartIndex = 0x0;
	private static int mergeLocalChanged = 0x1;
	private static int mergeLocalAdded = 0x1;
	private static int toStringPrefixIntArg = 4;
	private static long toStringPrefixLongA = Long.reverse(-2642476616187767301L);
	private static long toStringPrefixLongB = Long.reverse(-6917529027641081856L);
	private static int toStringLocalsStart = 0x0;
	private static int nullLocalIntA = 5;
	private static int nullLocalIntB = -1;
	private static long nullLocalLong = Long.reverse(8886738429880702459L);
	private static int localsLastOffset = 1;
	private static int commaIntArg = 6;
	private static long commaLongA = Long.reverse(-2642476616187767301L);
	private static long commaLongB = Long.reverse(-6917529027641081856L);
	private static int localsStackSepIntArg = 7;
	private static long localsStackSepLong = Long.reverse(8886738429880702459L);
	private static int toStringStackStart = 0;
	private static int stackLastOffset = 1;
	private static int stackCommaIntA = 8;
	private static int stackCommaIntB = -1;
	private static long stackCommaLong = Long.reverse(8886738429880702459L);
	private static int closeIntA = 9;
	private static int closeIntB = -1;
	private static long closeLong = Long.reverse(8886738429880702459L);
	/**
	 * Ten entries match table indices 0 to 9, which are used by the ten message helpers.
	 */
	private static int decryptedStringsSize = 10;
	private static int encryptedStringsSize = 10;

	/**
	 * Both arrays start full of null and top starts at 0.
	 */
	public Frame(int locals, int stack) {
		this.locals = new Type[locals];
		this.stack = new Type[stack];
	}

	public Type getLocal(int pos) {
		return locals[pos];
	}

	public void setLocal(int pos, Type type) {
		locals[pos] = type;
	}

	public Type getStack(int pos) {
		return stack[pos];
	}

	public void setStack(int pos, Type type) {
		stack[pos] = type;
	}

	/**
	 * Only resets the height; old entries stay in the array until overwritten.
	 */
	public void clearStack() {
		top = initialTop;
	}

	/**
	 * Gives -1 for an empty stack.
	 */
	public int getTopIndex() {
		return top - topIndexOffset;
	}

	public int localsLength() {
		return locals.length;
	}

	public Type peek() {
		// Throws on an empty stack; with top = 3 it returns stack[2] without removing it.
		if (top < peekMinTop) {
			throw new IndexOutOfBoundsException(peekError(peekIntArg, peekLongArgA ^ peekLongArgB));
		}
		return stack[top - peekTopOffset];
	}

	public Type pop() {
		if (top < popMinTop) {
			throw new IndexOutOfBoundsException(popError(popIntArgA & popIntArgB, popLongArg));
		}
		// Decrements first, then reads, so top = 3 returns stack[2] and leaves top = 2; the slot
		// itself is not cleared.
		return stack[top -= popDecrement];
	}

	public void push(Type type) {
		// No capacity check here, so a push past the constructor's stack size fails with
		// ArrayIndexOutOfBoundsException from the array.
		stack[top++] = type;
	}

	public Frame copy() {
		// Shallow copy: the Type references are shared, stack slots above top are copied too, and
		// the jsr/ret flags are not carried over (they start false).
		Frame copy = new Frame(locals.length, stack.length);
		System.arraycopy(locals, copyLocalsSrcPos, copy.locals, copyLocalsDestPos, locals.length);
		System.arraycopy(stack, copyStackSrcPos, copy.stack, copyStackDestPos, stack.length);
		copy.top = top;
		return copy;
	}

	public Frame copyStack() {
		// Locals in the copy stay all null, but the sizes match, so the copy can still be merged
		// with full frames.
		Frame copy = new Frame(locals.length, stack.length);
		System.arraycopy(stack, copyStackOnlySrcPos, copy.stack, copyStackOnlyDestPos, stack.length);
		copy.top = top;
		return copy;
	}

	public boolean mergeStack(Frame other) {
		boolean changed = mergeStackInit != 0;
		// Both frames must have the same stack height before merging; a mismatch throws.
		if (top != other.top)
			throw new RuntimeException(mergeStackError(mergeStackErrIntA & mergeStackErrIntB, mergeStackErrLong));

		for (int i = mergeStackStartIndex; i < top; i++)
			if (stack[i] != null) {
				Type prev = stack[i];
				// The other frame's entry may be null; Type.merge decides the result.
				Type merged = prev.merge(other.stack[i]);
				// An irreconcilable merge throws, and the failing stack index is appended to the
				// message.
				if (merged == Type.BOGUS)
					throw new RuntimeException(mergeStackBogusError(mergeStackBogusIntArg, mergeStackBogusLongA ^ mergeStackBogusLongB) + i);

				stack[i] = merged;
				// With short-circuit ||, popChanged is consulted only when the merged type equals
				// the previous one.
				if (!merged.equals(prev) || merged.popChanged())
					changed = mergeStackChanged != 0;
			}

		// 0x1 != 0 is always true, so this returns changed unchanged.
		return (changed & (0x1 != 0));
	}

	/**
	 * Merges locals slot by slot: when both sides have a type, the merged type is kept; when only
	 * the other frame has one, it is copied in. Unlike mergeStack, a BOGUS result is stored
	 * without throwing.
	 */
	public boolean merge(Frame other) {
		boolean changed = mergeInit != 0;
		for (int i = mergeStartIndex; i < locals.length; i++)
			if (locals[i] != null) {
				Type prev = locals[i];
				Type merged = prev.merge(other.locals[i]);
				locals[i] = merged;
				if (!merged.equals(prev) || merged.popChanged())
					changed = mergeLocalChanged != 0;
			} else if (other.locals[i] != null) {
				locals[i] = other.locals[i];
				changed = mergeLocalAdded != 0;
			}

		// The non-short-circuit | ensures mergeStack always runs, even when locals already
		// changed, so a stack-height mismatch still throws here.
		return ((changed | mergeStack(other) ? 0x1 : 0x0) & 0x1) != 0;
	}

	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		// Layout: opening text, locals with placeholder text for nulls, a separator, the live
		// stack entries, then closing text.
		sbuf.append(toStringOpen(toStringPrefixIntArg, toStringPrefixLongA ^ toStringPrefixLongB));
		for (int i = toStringLocalsStart; i < locals.length; i++) {
			sbuf.append(locals[i] == null ? nullLocalText(nullLocalIntA & nullLocalIntB, nullLocalLong) : locals[i].toString());
			// Adds the separator only between elements; for 3 locals it is added after indices 0
			// and 1.
			if (i < locals.length - localsLastOffset)
				sbuf.append(localSeparator(commaIntArg, commaLongA ^ commaLongB));
		}

		sbuf.append(localsStackSeparator(localsStackSepIntArg, localsStackSepLong));
		for (int i = toStringStackStart; i < top; i++) {
			// StringBuffer.append(Object) prints "null" for a null stack slot.
			sbuf.append(stack[i]);
			if (i < top - stackLastOffset)
				sbuf.append(stackSeparator(stackCommaIntA & stackCommaIntB, stackCommaLong));
		}

		sbuf.append(toStringClose(closeIntA & closeIntB, closeLong));
		return sbuf.toString();
	}

	boolean isJsrMerged() {
		return jsrMerged;
	}

	void setJsrMerged(boolean b) {
		jsrMerged = b;
	}

	boolean isRetMerged() {
		return retMerged;
	}

	void setRetMerged(boolean b) {
		retMerged = b;
	}

	static {
		// Static field initializers above run first in textual order, so both sizes are already 10
		// when these arrays are allocated.
		decryptedStrings = new String[decryptedStringsSize];
		encryptedStrings = new String[encryptedStringsSize];
		initEncryptedStrings();
	}

	/**
	 * Bootstrap for the message call sites: it resolves _1347574147 as (int, long) -> String,
	 * adapts it to the requested type and wraps it in a MutableCallSite. invokedName is used only
	 * in the failure message.
	 */
	private static Object _1815792957(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
		try {
			return new MutableCallSite(caller.findStatic(Frame.class, "_1347574147", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Frame.class.getClassLoader())).asType(invokedType));
		} catch (Exception e) {
			throw new RuntimeException("javassist/bytecode/analysis/Frame" + ":" + invokedName + ":" + invokedType.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String _1347574147(int param1, long param2) {
		try {
			// The caller's long is XORed with fixed constants to get the 64-bit key material for
			// this index.
			long key = param2 ^ 5L ^ 0xab55d48b654be73aL;
			// The first request for an index decrypts it; later requests return the cached string.
			if (decryptedStrings[param1] == null) {
				Cipher cipher;
				SecretKeyFactory skf;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					skf = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/bytecode/analysis/Frame");
				}
				// Splits the long into big-endian bytes: byte 0 holds the top 8 bits, and byte i
				// is the i-th most significant byte.
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				// Cipher mode 2 is Cipher.DECRYPT_MODE.
				cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)),
						new IvParameterSpec(new byte[8]));
				byte[] decoded = Base64.getDecoder().decode(encryptedStrings[param1]);
				// new String(byte[]) decodes with the platform default charset.
				decryptedStrings[param1] = new String(cipher.doFinal(decoded));
			}
			return decryptedStrings[param1];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Fills the Base64 table. With max set to 1, the loop runs only for i = 0, so the table ends
	 * up with the case 0 values. Any provider failure escapes through rethrow during class
	 * initialization.
	 */
	private static void initEncryptedStrings() {
		try {
			cipherKey = -2330512506229871909L;
			long key = cipherKey ^ 0xab55d48b654be73aL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			int max = 1;
			for (int i = 0; i < max; i++) {
				switch (i) {
				case 0:
					encryptedStrings[0] = "0tadQAmW0978XBwFM2WjnQ==";
					encryptedStrings[1] = "0tadQAmW0978XBwFM2WjnQ==";
					encryptedStrings[2] = "FD6nE0368Z/vC7Tl9SHwXB3XzHogI6/lqACKhe3R66L+TqSfzm6TmaN6/EZFX/Pv3V8L1bBYNyZtf3jcFhpRMQ==";
					encryptedStrings[3] = "FD6nE0368Z/vC7Tl9SHwXB3XzHogI6/lqACKhe3R66JNQPwKlGF+caE6QC8IED+xLaUS+Lb93TCcfw8yNahH4C8AJouW72t89rDgQW905ak=";
					encryptedStrings[4] = "M92zgOXqlzWI8jYPj931BQ==";
					encryptedStrings[5] = "8SqsKeQZKgI=";
					encryptedStrings[6] = "WrY15f0auz4=";
					encryptedStrings[7] = "bC7FzT6z2Ia/BwLRi9ifLQ==";
					encryptedStrings[8] = "WrY15f0auz4=";
					encryptedStrings[9] = "INKqxn8dyjE=";
					break;
				case 1:
					encryptedStrings[0] = "0tadQAmW094sSXtR30dsDAlhbAt4w3mQ";
					encryptedStrings[1] = "0tadQAmW095BoY+dcRCXhhGWAiNZBPTU";
					encryptedStrings[2] = "FD6nE0368Z/vC7Tl9SHwXB3XzHogI6/lqACKhe3R66L+TqSfzm6TmaN6/EZFX/Pv3V8L1bBYNyYgXviwvxcIH2Znahii/Fb9";
					encryptedStrings[3] = "FD6nE0368Z/vC7Tl9SHwXB3XzHogI6/lqACKhe3R66JNQPwKlGF+caE6QC8IED+xLaUS+Lb93TCcfw8yNahH4C8AJouW72t85Df9xOqmQDU=";
					encryptedStrings[4] = "M92zgOXqlzVCB6/pB60lHw==";
					encryptedStrings[5] = "zD3qV1yCiEzTJwkGfuEHKA==";
					encryptedStrings[6] = "6HvsZGRZRyA=";
					encryptedStrings[7] = "bC7FzT6z2IYJMPke1F51Yg==";
					encryptedStrings[8] = "ef9jDsn4590=";
					encryptedStrings[9] = "wxXPjL0OV0A=";
					break;
				case 2:
					encryptedStrings[0] = "a4WiTCuEQrY=";
					break;
				case 4:
					encryptedStrings[0] = "Pnq129Z53pIqTQG46KZWj68l4afZGGMy";
					break;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * T is inferred as an unchecked type at call sites, so checked throwables propagate without a
	 * throws clause. The return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Resolves cell 0 once, by invoking the bootstrap handle with a lookup, a name and the (int,
	 * long) -> String type. It caches either the call site or the LinkageError, so a failed link
	 * is rethrown on every later call instead of being retried.
	 */
	private static String peekError(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try {
				// keep stores with compareAndSet, so when threads race, the first stored Linkage
				// wins and all threads use it.
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1840485442", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		try {
			// invokeExact needs the exact (int, long) -> String shape, which callSiteType
			// guarantees and the String cast completes.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Shared by all message helpers and cached in cell 1. A reflective failure is converted into
	 * the matching LinkageError by failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Frame.class, "_1815792957", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class,
				MethodType.class });
	}

	private static MethodType callSiteType() {
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}

	/**
	 * Same lazy linking as peekError, cached in cell 2; pop uses it for its empty-stack message.
	 */
	private static String popError(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1305595738", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 3; supplies the stack-height mismatch message for mergeStack.
	 */
	private static String mergeStackError(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1926257515", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 4; supplies the message prefix that mergeStack appends the slot index to.
	 */
	private static String mergeStackBogusError(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
			try {
				linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-941002545", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 5; supplies the opening text of toString.
	 */
	private static String toStringOpen(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null)
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-515523209", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 6; supplies the text printed for a null local.
	 */
	private static String nullLocalText(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
			try {
				linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "444130591", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 7; supplies the separator between locals.
	 */
	private static String localSeparator(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null)
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1598477523", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 8; supplies the text between the locals and the stack.
	 */
	private static String localsStackSeparator(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null)
			try {
				linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "947426511", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 9; supplies the separator between stack entries.
	 */
	private static String stackSeparator(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null)
			try {
				linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-245723534", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(9, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 10; supplies the closing text of toString.
	 */
	private static String toStringClose(int param1, long param2) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null)
			try {
				linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1549889275", callSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(10, null, error);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while producing it, never meant to
	 * hold both.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		/**
		 * Eleven slots: slot 1 holds the bootstrap handle and the other ten hold one call site per
		 * message helper.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The store succeeds only into an empty slot; the method returns whatever the slot holds
		 * afterwards, which may be another thread's Linkage.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
		 * whose target type equals info[2]. Errors pass through; anything else is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle mh, Object... info) {
			try {
				Object r = mh.invokeWithArguments(info);
				if (!(r instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) r).getTarget().type().equals(info[2]))
					throw new WrongMethodTypeException();
				return r;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires a handle taking at least two parameters with a Lookup first. The result is
		 * passed through an identity handle of class info[2], which checks it against that type.
		 */
		static Object constant(MethodHandle mh, Object... info) {
			try {
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) info[2]).invoke(mh.invokeWithArguments(info));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Returns the cause directly if it is already a LinkageError. Otherwise it maps
		 * IllegalAccess, NoSuchMethod and NoSuchField exceptions to their Error counterparts,
		 * defaults to IncompatibleClassChangeError, and chains the innermost available cause.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause((cause.getCause() == null) ? cause : cause.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as Frame.rethrow, used by the message helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
