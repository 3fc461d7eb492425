/*
 * Replaces reads of one field in method bytecode with calls to a static method on a given class.
 * For each getfield or getstatic whose fieldref resolves to the target field, transform overwrites
 * the instruction with an invokestatic, first inserting an aconst_null for getstatic. isField and
 * isFieldInSuper decide whether a reference names the field; references through subclasses also
 * match unless the field is private. Part of the replacement method's descriptor is decrypted at
 * run time from a stored Base64 string, through a lazily linked MutableCallSite and a caching DES
 * routine.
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

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Transformation replacing a field read access with a method call.
 * For example,
 *
 * <ul><pre>
 *  class A { int value; }
 *  class B extends A {
 *    void getValue(A a) { ... a.value ... }
 *  }
 * </pre></ul>
 *
 * The getValue method of B is compiled into something like:
 *
 * <ul><pre>
 *  aload_1			; a
 *  getfield  A.value
 * </pre></ul>
 *
 * getfield is replaced with a call to a static method:
 *
 * <ul><pre>
 *  aload_1
 *  invokestatic  MyTrans.read(a)
 * </pre></ul>
 *
 * E.g.
 *
 * <ul><pre>
 *  class MyTrans {
 *    static int read(A a) { return a.value; }
 *  }
 * </pre></ul>
 */
public class TransformReadField extends Transformer {
	protected String fieldname;
	protected CtClass fieldClass;
	/**
	 * When true, only references that name fieldClass itself match; references through subclasses
	 * are ignored.
	 */
	protected boolean isPrivate;
	protected String methodClassname, methodName;

	/**
	 * Slot-indexed cipher-text store and plain-text cache, filled by loadEncryptedStrings and the
	 * decryption routine.
	 */
	private static String[] decryptedStrings;
	private static String[] encryptedStrings;

	private static long KEY_MATERIAL;
	
	/**
	 * These constants supply isFieldInSuper's results; each is tested against zero or against its
	 * low bit rather than used as a number.
	 */
	private static int NOT_SUBCLASS_RESULT = (0 >>> 242 | 0 << ~242 + 1) & ~0;
	private static int DECLARED_RESULT_FLAGS = (67108864 >>> 26 | 67108864 << -26) & ~0;
	private static int INHERITED_RESULT_FLAGS = (0 >>> 49 | 0 << ~49 + 1) & ~0;
	private static int NOT_FOUND_RESULT = Integer.reverse(0);
	// opcode getfield
	private static int FIELD_OPCODE_A = Integer.reverse(754974720);
	// opcode getstatic
	private static int FIELD_OPCODE_B = -1308622848 >>> 216 | -1308622848 << ~216 + 1;
	private static int SPECIAL_OPCODE_INDEX = Integer.reverse(Integer.MIN_VALUE);
	// opcode getstatic
	private static int SPECIAL_OPCODE = (1677721601 >>> 57 | 1677721601 << -57) & ~0;
	private static int GAP_SIZE = Integer.reverse(Integer.MIN_VALUE);
	// opcode aconst_null
	private static int PADDING_BYTE = (32 >>> 69 | 32 << ~69 + 1) & ~0;
	private static int SITE_ID = (0 >>> 0 | 0 << ~0 + 1) & ~0;
	private static long SITE_KEY_A = Long.reverse(-1445779540875685723L);
	private static long SITE_KEY_B = Long.reverse(-2882303761517117440L);
	// opcode invokestatic
	private static int INVOKE_OPCODE = -2147483637 >>> 220 | -2147483637 << -220;
	private static int METHODREF_OFFSET = 65536 >>> 80 | 65536 << -80;
	private static int DECRYPTED_CACHE_SIZE = 1024 >>> 10 | 1024 << -10;
	private static int ENCRYPTED_CACHE_SIZE = Integer.reverse(Integer.MIN_VALUE);
	static {
		decryptedStrings = new String[DECRYPTED_CACHE_SIZE];
		encryptedStrings = new String[ENCRYPTED_CACHE_SIZE];

		loadEncryptedStrings();
	}

	/**
	 * Constructs a field transformer.
	 *
	 * @param next
	 *         the transformer that will be executed next.
	 * @param field
	 *         the field the caller wants to read.
	 * @param methodClassname
	 *         the name of the class of the static method
	 *         executed instead of reading a field.
	 * @param methodName
	 *         the name of the static method
	 *         executed instead of reading a field.
	 */
	public TransformReadField(Transformer next,CtField field,
		String methodClassname, String methodName)
	{
		super(next);
		// Keeps the declaring class, name and privacy of the field, which are all isField needs to
		// match references.
		fieldClass = field.getDeclaringClass();
		fieldname = field.getName();
		this.methodClassname = methodClassname;
		this.methodName = methodName;
		this.isPrivate = Modifier.isPrivate(field.getModifiers());
	}

	/**
	 * Returns the fieldref's type descriptor when its name is fname and its class is fclass, or,
	 * for a non-private field, a class accepted by isFieldInSuper; otherwise returns null,
	 * including when the class is not in the pool.
	 */
	static String isField(ClassPool pool, ConstPool cp, CtClass fclass,
						  String fname, boolean is_private, int index) {
		// The name is checked first, because it needs no class lookup.
		if (!cp.getFieldrefName(index).equals(fname))
			return null;
		else
			try {
				CtClass c = pool.get(cp.getFieldrefClassName(index));
				// Classes are compared with ==, so a match needs the same CtClass instance as
				// fclass.
				if (c == fclass || (!is_private && isFieldInSuper(c, fclass, fname)))
					return cp.getFieldrefType(index);
				else
					return null;
			} catch (NotFoundException e) {
				return null;
			}
	}

	static boolean isFieldInSuper(CtClass clazz, CtClass fclass, String fname) {
		// For a class outside fclass's hierarchy the result comes straight from
		// NOT_SUBCLASS_RESULT.
		if (!clazz.subclassOf(fclass))
			return NOT_SUBCLASS_RESULT != 0;
		else
			try {
				CtField f = clazz.getField(fname);
				// getField returns the field visible by that name; whether fclass declares it
				// picks which constant decides the result, so a subclass field hiding the target
				// is told apart.
				return f.getDeclaringClass() == fclass ? (DECLARED_RESULT_FLAGS & 1) != 0 : (INHERITED_RESULT_FLAGS & 1) != 0;
			} catch (NotFoundException e) {
				// A name that getField cannot find gives the NOT_FOUND_RESULT answer.
				return NOT_FOUND_RESULT != 0;
			}
	}

	public int transform(CtClass tclazz, int pos, CodeIterator iterator,
						 ConstPool cp) throws BadBytecode {
		int c = iterator.byteAt(pos);
		if (c == FIELD_OPCODE_A || c == FIELD_OPCODE_B) {
			// Reads the two-byte fieldref index after the opcode.
			int index = iterator.u16bitAt(pos+SPECIAL_OPCODE_INDEX);
			String typedesc = isField(tclazz.getClassPool(), cp,
									  fieldClass, fieldname, isPrivate, index);
			if (typedesc != null) {
				// for getstatic, an aconst_null is inserted before the call
				if (c == SPECIAL_OPCODE) {
					// Moving the iterator first makes the gap land at the field instruction's
					// position.
					iterator.move(pos);
					int pos1 = iterator.insertGap(GAP_SIZE);
					iterator.writeByte(PADDING_BYTE, pos1);
					// pos is reloaded from next(), so the writes below address the field
					// instruction after it has shifted.
					pos = iterator.next();
				}

				// The decrypted prefix is joined with the field's type descriptor to form the
				// descriptor of the replacement methodref.
				String type = callSite(SITE_ID, SITE_KEY_A ^ SITE_KEY_B) + typedesc;
				// Class and methodref entries for the replacement method are requested on every
				// match.
				int mi = cp.addClassInfo(methodClassname);
				int methodref = cp.addMethodrefInfo(mi,
													methodName, type);
				// Overwrites the opcode and its two-byte operand in place, replacing the field
				// read with the call.
				iterator.writeByte(INVOKE_OPCODE, pos);
				iterator.write16bit(methodref, pos+METHODREF_OFFSET);
				// Returns the position of the rewritten instruction, which is past the inserted
				// byte in the getstatic case.
				return pos;
			}
		}

		return pos;
	}

	/**
	 * Bootstrap method that links the cached (int, long) to String decryption routine into a
	 * MutableCallSite, adapted with asType; lookup failures become a RuntimeException carrying the
	 * class, name and type.
	 */
	private static Object _2028708673(MethodHandles.Lookup caller,String name,MethodType type){
		try {
			return new MutableCallSite(caller.findStatic(TransformReadField.class,"_287190805",MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",TransformReadField.class.getClassLoader())).asType(type));
		} catch(Exception e) {
			throw new RuntimeException("javassist/convert/TransformReadField"+":"+name+":"+type.toString(), e);
		}
	}

	// decrypts the string at the given index once and caches it
	private static String _287190805(int key, long _ek) {
		try {
			// Combines the passed long with two constants to get the 64-bit key material.
			long _k = _ek ^ 0x1b ^ 0x4188e4f4d1e15121L;

			// Nothing is locked here, so concurrent first calls may each decrypt the slot, storing
			// the same text.
			if (decryptedStrings[key] == null) {
				Cipher dataCipher;
				SecretKeyFactory keyFactory;
				try {
					dataCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch(Exception e) {
					throw new RuntimeException("javassist/convert/TransformReadField");
				}
				// Spreads the key into eight bytes, highest first: for 0x1122334455667788 the
				// array is 0x11, 0x22 through 0x88.
				byte[] _eb = new byte[8];
				_eb[0] = (byte) (_k >>> 56);
				int _bi = 1;
				while (_bi < _eb.length) {
					_eb[_bi] = (byte) (_k << _bi * 8 >>> 56);
					_bi++;
				}

				// Decrypts with DES in CBC mode, PKCS5 padding and a fixed eight-byte IV.
				dataCipher.init(
					Cipher.DECRYPT_MODE,
					keyFactory.generateSecret(new DESKeySpec(_eb)),
					new IvParameterSpec(new byte[8])
				);

				// The slot is Base64-decoded, decrypted and turned into a String with the default
				// charset.
				decryptedStrings[key] = new String(
					dataCipher.doFinal(
						Base64.getDecoder().decode(encryptedStrings[key])
					)
				);
			}

			return decryptedStrings[key];
		} catch (Throwable $ex) {
			throw rethrow($ex);
		}
	}

	private static void loadEncryptedStrings() {
		try {
			// Builds the key and cipher the same way the decryption routine does.
			KEY_MATERIAL = -6553923455783143465L;
			long _k = KEY_MATERIAL ^ 0x4188e4f4d1e15121L;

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

			// The loop runs once, since stringCount is 1, so slot 0 receives the first literal.
			int stringCount = 1;
			for (int _si = 0; _si < stringCount; _si++) {
				if (_si == 0) {
					encryptedStrings[0] = "sA745tRR/ci6NXYGrMynl4wAoajKevuY";
				}

				if (_si == 1) {
					encryptedStrings[0] = "sA745tRR/ci6NXYGrMynl9xuvLPvSVgo";
				}

				if (_si == 2) {
					encryptedStrings[0] = "BbwUTQg9GQkZevYpsonKQQ==";
				}

				if (_si == 4) {
					encryptedStrings[0] = "SMrsp2dxy5qRstHOfvZIXDgFSQWYCQbr";
				}
			}
		} catch (Throwable $ex) {
			throw rethrow($ex);
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable propagate with no throws clause; callers
	 * write throw rethrow(...) for flow analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String callSite(int id,long siteKey){
		// Slot 0 keeps the linked call site or its linking error; the first value stored stays for
		// good.
		Linkage l=(Linkage)Linkage.cells.get(0);
		if (l==null){
			try{
				l=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"-1925389645",siteType()),null);
			}catch(LinkageError t){
				l=Linkage.keep(0,null,t);
			}
		}
		try{
			// invokeExact demands the exact static type (int, long) returning String, which the
			// casts supply.
			return ((String)((CallSite)(l.get())).getTarget().invokeExact(id,siteKey));
		}catch(Throwable $ex){
			throw Linkage.pass($ex);
		}

	}

	private static MethodHandle bootstrapHandle(){
		// Slot 1 keeps the bootstrap handle or its error, so a failed lookup is rethrown on each
		// call without retrying.
		Linkage l=(Linkage)Linkage.cells.get(1);
		if (l==null){
			try{
				l=Linkage.keep(1,MethodHandles.lookup().findStatic(TransformReadField.class,"_2028708673",bootstrapType()),null);
			}catch (ReflectiveOperationException e){
				l=Linkage.keep(1,null,Linkage.failure(e));
			}catch (LinkageError t){
				l=Linkage.keep(1,null,t);
			}
		}
		return ((MethodHandle)l.get());

	}

	private static MethodType bootstrapType(){
		// Bootstrap signature: Lookup, name and MethodType in, Object out.
		Class[] p={MethodHandles.Lookup.class,String.class,MethodType.class};
		return MethodType.methodType(Object.class,p);
	}

	private static MethodType siteType(){
		// Signature of the linked call site: an int slot and a long key, returning String.
		Class[] p={int.class,long.class};
		return MethodType.methodType(String.class,p);
	}

	private static final class Linkage{
		/**
		 * Two slots, shared by all callers in this class: 0 for the call site and 1 for the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray cells= new AtomicReferenceArray(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error){
			this.value=value;
			this.error=error;
		}

		static Linkage keep(int index,Object value,LinkageError error){
			// Stores only if the slot is empty, then returns whatever the slot holds, so racing
			// threads agree on one result.
			cells.compareAndSet(index,null,new Linkage(value,error));
			return (Linkage)cells.get(index);
		}

		/**
		 * Rethrows the stored error each time, or returns the stored value.
		 */
		Object get(){
			if (error!=null)
				throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose
		 * target type equals the requested type a[2].
		 */
		static Object site(MethodHandle bootstrap,Object...a){
			try{
				Object result=bootstrap.invokeWithArguments(a);
				if (result instanceof CallSite){
					if (!((CallSite)result).getTarget().type().equals(a[2]))
						throw new WrongMethodTypeException();
					return result;
				}
				throw new ClassCastException();
			}catch(Error e){
				throw e;
			}catch(Throwable t){
				throw new BootstrapMethodError(t);
			}

		}

		/**
		 * Checks the bootstrap takes a Lookup first and at least two parameters, then casts its
		 * result to class a[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap,Object...a){
			try{
				if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class)a[2]).invoke(bootstrap.invokeWithArguments(a));
			}catch(Error e){
				throw e;
			}catch(Throwable t){
				throw new BootstrapMethodError(t);
			}

		}

		/**
		 * Maps a reflective exception to the matching LinkageError subclass, keeping the deepest
		 * available cause; a cause that is already a LinkageError is returned directly.
		 */
		static LinkageError failure(ReflectiveOperationException cause){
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

		/**
		 * Unchecked rethrow, like rethrow above, used for failures from the call site.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
			throw (T)t;
		}
	}
}
