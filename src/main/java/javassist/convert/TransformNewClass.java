/*
 * Rewrites constructor calls in a method's bytecode so that objects of one class are created as
 * another. Each matching new gets a new class constant, and each later constructor invokespecial
 * on the old class gets a methodref on the new class. The Transformer driver calls initialize once
 * per code attribute, then transform at each instruction position; the counter nested and the
 * cached constant-pool indexes carry state between those calls. The error message for a new
 * without dup is decrypted at run time from a stored Base64 string, through a lazily linked
 * MutableCallSite whose target is a caching DES routine.
 */
package javassist.convert;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Transformation of NEW and INVOKESPECIAL for a constructor.
 * This transformer replaces the following two instructions:
 *
 * <pre>
 * new    <i>class</i>
 *     :
 * invokespecial  <i>class</i>."&lt;init&gt;"</pre>
 *
 * with
 *
 * <pre>
 * new    <i>class2</i>
 *     :
 * invokespecial  <i>class2</i>."&lt;init&gt;"</pre>
 */
public final class TransformNewClass extends Transformer {
	/**
	 * Counts matched new instructions whose constructor call is still unrewritten; transform
	 * rewrites an invokespecial only while this is above zero.
	 */
	private int nested;
	private String classname, newClassName;
	/**
	 * Constant-pool indexes kept between transform calls: the new class entry, the last
	 * name-and-type seen, and the methodref built from them, so repeated matches reuse entries.
	 */
	private int newClassIndex, newMethodNTIndex, newMethodIndex;

	/**
	 * Both arrays are indexed by the same slot: encryptedStrings holds Base64 cipher text and
	 * decryptedStrings caches the plain text once it is produced.
	 */
	private static String[] decryptedStrings;
	private static String[] encryptedStrings;

	private static long KEY_MATERIAL;
	
	private static int NESTED_START = 0 >>> 64 | 0 << ~64 + 1;
	private static int NO_INDEX = Integer.reverse(0);
	// opcode new
	private static int NEW_OPCODE = 49020928 >>> 82 | 49020928 << -82;
	private static int NEW_CLASS_INDEX_OFFSET = Integer.reverse(Integer.MIN_VALUE);
	private static int DUP_OFFSET = Integer.reverse(-1073741824);
	// opcode dup
	private static int DUP_OPCODE = 45568 >>> 137 | 45568 << -137;
	private static int MSG_SITE_ID = (0 >>> 236 | 0 << -236) & ~0;
	private static long MSG_KEY_A = Long.reverse(2344276300253429555L);
	private static long MSG_KEY_B = Long.reverse(-2017612633061982208L);
	private static int NEW_WRITE_OFFSET = Integer.reverse(Integer.MIN_VALUE);
	private static int NEW_NESTED_DELTA = 16384 >>> 14 | 16384 << ~14 + 1;
	// opcode invokespecial
	private static int INVOKE_OPCODE = 1499136 >>> 173 | 1499136 << ~173 + 1;
	private static int INVOKE_INDEX_OFFSET = 4194304 >>> 118 | 4194304 << -118;
	private static int INVOKE_WRITE_OFFSET = 8192 >>> 109 | 8192 << ~109 + 1;
	private static int INVOKE_NESTED_DELTA = Integer.reverse(Integer.MIN_VALUE);
	private static int DECRYPTED_CACHE_SIZE = (4 >>> 98 | 4 << ~98 + 1) & ~0;
	private static int ENCRYPTED_CACHE_SIZE = Integer.reverse(Integer.MIN_VALUE);
	static {
		decryptedStrings = new String[DECRYPTED_CACHE_SIZE];
		encryptedStrings = new String[ENCRYPTED_CACHE_SIZE];

		// Runs after both arrays are allocated, because loadEncryptedStrings writes into
		// encryptedStrings.
		loadEncryptedStrings();
	}

	/**
	 * Constructs a transformer for NEW and INVOKESPECIAL.
	 *
	 * @param next
	 *         another transformer chained to this transformer.
	 * @param classname
	 *         the original name of the instantiated class.
	 * @param newClassName
	 *         the replaced class name.
	 */
	public TransformNewClass(Transformer next, String classname,
		String newClassName)
	{
		super(next);
		this.classname = classname;
		this.newClassName = newClassName;
	}

	/**
	 * Resets per-body state, so indexes and the nesting count from one method body never carry
	 * into the next.
	 */
	public void initialize(ConstPool cp, CodeAttribute attr) {
		nested = NESTED_START;
		newMethodIndex = newMethodNTIndex = newClassIndex = NO_INDEX;
	}

	public int transform(CtClass tclazz, int pos, CodeIterator iterator,
						 ConstPool cp) throws CannotCompileException {
		int c = iterator.byteAt(pos);
		if (c == NEW_OPCODE) {
			// The two bytes after the new opcode are a constant-pool class index; only instances
			// of classname are redirected.
			int index = iterator.u16bitAt(pos+NEW_CLASS_INDEX_OFFSET);
			if (cp.getClassInfo(index).equals(classname)) {
				// the new instruction must be followed by dup
				if (iterator.byteAt(pos+DUP_OFFSET) != DUP_OPCODE) {
					// The message is decrypted from slot MSG_SITE_ID, with the key passed as the
					// XOR of the two key constants.
					throw new CannotCompileException(callSite(MSG_SITE_ID, MSG_KEY_A ^ MSG_KEY_B));
				}

				// The class constant for newClassName is added on the first match and reused after
				// that.
				if (newClassIndex == 0)
					newClassIndex = cp.addClassInfo(newClassName);

				// Overwrites only the class operand, so instruction length and all later offsets
				// stay the same.
				iterator.write16bit(newClassIndex, pos+NEW_WRITE_OFFSET);
				// Each redirected new raises nested, and each rewritten constructor call lowers
				// it, so nested creations stay balanced.
				nested += NEW_NESTED_DELTA;
			}
		}
		else if (c == INVOKE_OPCODE) {
			int index = iterator.u16bitAt(pos+INVOKE_INDEX_OFFSET);
			// isConstructor gives non-zero only when the methodref names a constructor of
			// classname; the nested check skips calls with no redirected new before them, such as
			// a constructor's own super() call.
			int typedesc = cp.isConstructor(classname, index);
			if (typedesc != 0 && nested > 0) {
				int nt = cp.getMethodrefNameAndType(index);
				// A new methodref is built only when the name-and-type changes, so a run of calls
				// with one signature shares an entry; it relies on newClassIndex having been set
				// by an earlier new.
				if (newMethodNTIndex != nt) {
					newMethodNTIndex = nt;
					newMethodIndex = cp.addMethodrefInfo(
											newClassIndex, nt);
				}

				iterator.write16bit(newMethodIndex, pos+INVOKE_WRITE_OFFSET);
				nested -= INVOKE_NESTED_DELTA;
			}
		}

		// No bytes are inserted, so the position is returned unchanged.
		return pos;
	}

	/**
	 * Bootstrap method: finds the static (int, long) to String decryption routine, adapts it to
	 * the requested type and wraps it in a MutableCallSite; failures become a RuntimeException
	 * naming the class, name and type.
	 */
	private static Object _1341808017(MethodHandles.Lookup caller,String name,MethodType type){
		try {
			return new MutableCallSite(caller.findStatic(TransformNewClass.class,"_322766191",MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",TransformNewClass.class.getClassLoader())).asType(type));
		} catch(Exception e) {
			throw new RuntimeException("javassist/convert/TransformNewClass"+":"+name+":"+type.toString(), e);
		}
	}

	// decrypts the string at the given index once and caches it
	private static String _322766191(int key, long _ek) {
		try {
			// Folds the passed long with two constants into the 64-bit key material.
			long _k = _ek ^ 0x27 ^ 0x71dfec7f07440adfL;

			// The unsynchronized check lets concurrent first calls both decrypt, but they store
			// equal strings.
			if (decryptedStrings[key] == null) {
				Cipher dataCipher;
				SecretKeyFactory keyFactory;
				try {
					dataCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch(Exception e) {
					throw new RuntimeException("javassist/convert/TransformNewClass");
				}
				// Splits the key most significant byte first: byte i is taken by shifting left 8i
				// bits, then right 56. For example, 0x0102030405060708 gives bytes 1 through 8.
				byte[] _eb = new byte[8];
				_eb[0] = (byte) (_k >>> 56);
				int _bi = 1;
				while (_bi < _eb.length) {
					_eb[_bi] = (byte) (_k << _bi * 8 >>> 56);
					_bi++;
				}

				dataCipher.init(
					Cipher.DECRYPT_MODE,
					keyFactory.generateSecret(new DESKeySpec(_eb)),
					new IvParameterSpec(new byte[8])
				);

				// Base64-decodes the slot, decrypts it, and builds the String with the platform
				// default charset.
				decryptedStrings[key] = new String(
					dataCipher.doFinal(
						Base64.getDecoder().decode(encryptedStrings[key])
					)
				);
			}

			return decryptedStrings[key];
		} catch (Throwable $ex) {
			// Passes any Throwable on unchanged, without wrapping.
			throw rethrow($ex);
		}
	}

	private static void loadEncryptedStrings() {
		try {
			// Builds a key and cipher the same way as the decryption routine.
			KEY_MATERIAL = -3675183827135688444L;
			long _k = KEY_MATERIAL ^ 0x71dfec7f07440adfL;

			Cipher dataCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			byte[] _eb = new byte[8];
			_eb[0] = (byte) (_k >>> 56);
			int _bi = 1;
			while (_bi < _eb.length) {
				_eb[_bi] = (byte) (_k << _bi * 8 >>> 56);
				_bi++;
			}

			dataCipher.init(
				Cipher.DECRYPT_MODE,
				keyFactory.generateSecret(new DESKeySpec(_eb)),
				new IvParameterSpec(new byte[8])
			);

			// With stringCount at 1 the loop runs once, for _si of 0, so the first literal is
			// stored in slot 0.
			int stringCount = 1;
			for (int _si = 0; _si < stringCount; _si++) {
				if (_si == 0) {
					encryptedStrings[0] = "GpVgC9jakq5VkOAAm3KqQyyzMDPO0ovjwoH6VVEaZoZv+99MHP2j2A==";
				}

				if (_si == 1) {
					encryptedStrings[0] = "GpVgC9jakq5VkOAAm3KqQyyzMDPO0ovjwoH6VVEaZoZV8HlvDc44lw==";
				}

				if (_si == 2) {
					encryptedStrings[0] = "ih7k4Km3je4=";
				}

				if (_si == 4) {
					encryptedStrings[0] = "oCU5B9b8uUkpFvL76w7vhQ==";
				}
			}
		} catch (Throwable $ex) {
			throw rethrow($ex);
		}
	}

	/**
	 * The cast to the type variable is unchecked under erasure, so a checked Throwable escapes
	 * without a throws clause; the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String callSite(int id,long siteKey){
		// Slot 0 of Linkage.cells holds the linked call site, or the error from linking it; once
		// set it is never replaced.
		Linkage l=(Linkage)Linkage.cells.get(0);
		if (l==null){
			try{
				l=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"-2130709645",siteType()),null);
			}catch(LinkageError t){
				l=Linkage.keep(0,null,t);
			}
		}
		try{
			// invokeExact needs the static call type to be exactly (int, long) returning String,
			// which the cast and argument types supply.
			return ((String)((CallSite)(l.get())).getTarget().invokeExact(id,siteKey));
		}catch(Throwable $ex){
			throw Linkage.pass($ex);
		}

	}

	private static MethodHandle bootstrapHandle(){
		// Slot 1 caches the bootstrap handle; a reflective failure is turned into a LinkageError
		// and stored, so each later call rethrows it.
		Linkage l=(Linkage)Linkage.cells.get(1);
		if (l==null){
			try{
				l=Linkage.keep(1,MethodHandles.lookup().findStatic(TransformNewClass.class,"_1341808017",bootstrapType()),null);
			}catch (ReflectiveOperationException e){
				l=Linkage.keep(1,null,Linkage.failure(e));
			}catch (LinkageError t){
				l=Linkage.keep(1,null,t);
			}
		}
		return ((MethodHandle)l.get());

	}

	private static MethodType bootstrapType(){
		// Signature of an invokedynamic bootstrap method: lookup, name and type, returning Object.
		Class[] p={MethodHandles.Lookup.class,String.class,MethodType.class};
		return MethodType.methodType(Object.class,p);
	}

	private static MethodType siteType(){
		Class[] p={int.class,long.class};
		return MethodType.methodType(String.class,p);
	}

	private static final class Linkage{
		static final AtomicReferenceArray cells= new AtomicReferenceArray(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error){
			this.value=value;
			this.error=error;
		}

		static Linkage keep(int index,Object value,LinkageError error){
			// compareAndSet stores only into an empty slot, so when threads race the first stored
			// result wins and all of them return it.
			cells.compareAndSet(index,null,new Linkage(value,error));
			return (Linkage)cells.get(index);
		}

		Object get(){
			if (error!=null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap,Object...a){
			try{
				Object result=bootstrap.invokeWithArguments(a);
				if (result instanceof CallSite){
					// a[2] is the requested MethodType; a result that is not a CallSite, or has
					// another target type, is rejected.
					if (!((CallSite)result).getTarget().type().equals(a[2]))
						throw new WrongMethodTypeException();
					return result;
				}
				throw new ClassCastException();
			}catch(Error e){
				throw e;
			}catch(Throwable t){
				// Errors pass through as they are; any other Throwable is wrapped in
				// BootstrapMethodError.
				throw new BootstrapMethodError(t);
			}

		}

		static Object constant(MethodHandle bootstrap,Object...a){
			try{
				// Requires at least two parameters with a Lookup first, then casts the bootstrap
				// result to class a[2] through an identity handle.
				if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class)a[2]).invoke(bootstrap.invokeWithArguments(a));
			}catch(Error e){
				throw e;
			}catch(Throwable t){
				throw new BootstrapMethodError(t);
			}

		}

		static LinkageError failure(ReflectiveOperationException cause){
			// A LinkageError cause is returned as it is; otherwise the exception type picks the
			// matching error, with IncompatibleClassChangeError as the default.
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError)cause.getCause();
			LinkageError error=new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error=new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error=new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error=new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause()==null?cause:cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
			throw (T)t;
		}
	}
}
