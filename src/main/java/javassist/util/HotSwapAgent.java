/*
 * Lets a running JVM replace the bytecode of classes it has already loaded with classes built by
 * Javassist. redefine turns each CtClass into bytes and passes ClassDefinitions to an
 * Instrumentation kept in a static field. On first use, startAgent obtains that Instrumentation:
 * it writes a jar holding this class and a manifest, attaches to its own process, and loads the
 * jar as an agent, whose agentmain stores the instance. Text used for messages, file names and
 * manifest entries is kept as Base64 DES ciphertext in a static table. That text is decrypted
 * lazily through cached call sites built by the linkedCall methods and the nested Linkage class,
 * so the static initializer must fill the table before any of those calls.
 */
package javassist.util;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HotSwapAgent {
	/**
	 * Written only by agentmain. Null means no agent has run yet; startAgent uses this both as its
	 * early-return test and as the condition it polls for.
	 */
	private static Instrumentation instrumentation;
	/**
	 * Decryption cache with one slot per table entry, indexed by the int passed to _1493018379.
	 */
	private static String[] decryptedStrings;
	/**
	 * Base64 ciphertext filled by initEncryptedStrings, read only when the matching cache slot is
	 * still empty.
	 */
	private static String[] encryptedStrings;
	private static long keySeed;
	private static int site0Index = Integer.reverse(0);
	private static long site0KeyA = Long.reverse(-9044724533586611912L);
	private static long site0KeyB = Long.reverse(7205759403792793600L);
	/**
	 * Rotating 32768 right by 15 bits (239 mod 32) gives 1; the left shift by 17 pushes the bit
	 * out. The single-class redefine therefore builds a one-element array.
	 */
	private static int singleArraySize = 32768 >>> 239 | 32768 << ~239 + 1;
	private static int zeroIndex = 0 >>> 31 | 0 << ~31 + 1;
	/**
	 * 8 shifted right by 3 gives 1, and the left shift by 29 overflows to 0, so this is also 1.
	 */
	private static int oneArraySize = (8 >>> 3 | 8 << -3) & ~0;
	private static int firstIndex = 0 >>> 60 | 0 << -60;
	private static int loopStart = 0 >>> 126 | 0 << ~126 + 1;
	private static int pidBegin = (0 >>> 212 | 0 << -212) & ~0;
	/**
	 * Rotating 1 left by 6 bits gives 64, the character '@'.
	 */
	private static int atIndex = (1 >>> 122 | 1 << ~122 + 1) & ~0;
	private static int site1Index = Integer.reverse(Integer.MIN_VALUE);
	private static long site1Key = Long.reverse(-1838965129793818312L);
	private static int secStart = (0 >>> 63 | 0 << -63) & ~0;
	/**
	 * Reversing the bits of 0x50000000 gives 10, the number of polls startAgent makes.
	 */
	private static int maxSeconds = Integer.reverse(1342177280);
	/**
	 * Bit-reversing this value gives 1000, so each poll sleeps one second and the wait lasts ten
	 * seconds at most.
	 */
	private static long sleepMillis = Long.reverse(1711367858400788480L);
	private static int site2Index = (32768 >>> 174 | 32768 << -174) & ~0;
	private static long site2Key = Long.reverse(-1838965129793818312L);
	private static int tempNameIndexA = Integer.reverse(-1073741824);
	/**
	 * Reversing -1 gives -1, so ANDing it with tempNameIndexA leaves that index unchanged.
	 * mainClassIndexB, mainValueIndexB and site13IndexB act the same way.
	 */
	private static int tempNameIndexB = Integer.reverse(-1);
	private static long tempNameKey = Long.reverse(-1838965129793818312L);
	private static int tempSuffixIndex = (Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << ~61 + 1) & ~0;
	private static long tempSuffixKeyA = Long.reverse(-9044724533586611912L);
	private static long tempSuffixKeyB = Long.reverse(7205759403792793600L);
	private static int manifestIndex = Integer.reverse(-1610612736);
	private static long manifestKeyA = Long.reverse(-9044724533586611912L);
	private static long manifestKeyB = Long.reverse(7205759403792793600L);
	private static int classAttrIndex = (768 >>> 39 | 768 << ~39 + 1) & ~0;
	private static long classAttrKeyA = Long.reverse(-9044724533586611912L);
	private static long classAttrKeyB = Long.reverse(7205759403792793600L);
	private static int agentClassIndex = (14336 >>> 171 | 14336 << -171) & ~0;
	private static long agentClassKey = Long.reverse(-1838965129793818312L);
	private static int mainClassIndexA = Integer.reverse(268435456);
	private static int mainClassIndexB = Integer.reverse(-1);
	private static long mainClassKey = Long.reverse(-1838965129793818312L);
	private static int mainValueIndexA = Integer.reverse(-1879048192);
	private static int mainValueIndexB = (-1 >>> 169 | -1 << ~169 + 1) & ~0;
	private static long mainValueKey = Long.reverse(-1838965129793818312L);
	private static int site10Index = Integer.reverse(1342177280);
	private static long site10Key = Long.reverse(-1838965129793818312L);
	private static int site11Index = (704 >>> 166 | 704 << ~166 + 1) & ~0;
	private static long site11KeyA = Long.reverse(-9044724533586611912L);
	private static long site11KeyB = Long.reverse(7205759403792793600L);
	/**
	 * Reversing 0x74000000 gives 46 ('.'); site12IndexB rotates by 128 bits, a multiple of 32, and
	 * stays 47 ('/').
	 */
	private static int site12Index = Integer.reverse(1946157056);
	private static int site12IndexB = (47 >>> 128 | 47 << -128) & ~0;
	private static int site13IndexA = Integer.reverse(805306368);
	private static int site13IndexB = (-1 >>> 224 | -1 << -224) & ~0;
	private static long site13Key = Long.reverse(-1838965129793818312L);
	/**
	 * Reversing 0xB0000000 gives 13. encryptedCount below also works out to 13, matching slots 0
	 * to 12 written by initEncryptedStrings.
	 */
	private static int decryptedCount = Integer.reverse(-1342177280);
	private static int encryptedCount = (425984 >>> 79 | 425984 << ~79 + 1) & ~0;
	static {
		// Field initializers run in text order, so both counts are already 13 here. If this block
		// came before those fields, the arrays would have length 0 and class initialization would
		// fail.
		decryptedStrings = new String[decryptedCount];
		encryptedStrings = new String[encryptedCount];
		HotSwapAgent.initEncryptedStrings();
		instrumentation = null;
	}

	/**
	 * Instance accessor for the shared static. It returns null until an agent has run.
	 */
	public Instrumentation instrumentation() {
		return instrumentation;
	}

	/**
	 * Startup entry point for an agent jar; it does the same work as a late attach.
	 */
	public static void premain(String args, Instrumentation inst) throws Throwable {
		agentmain(args, inst);
	}

	/**
	 * The JVM calls this when loadAgent in startAgent loads the jar. Refusing here when
	 * redefinition is unsupported leaves the field null, so startAgent times out instead of
	 * returning an unusable instance.
	 */
	public static void agentmain(String args, Instrumentation inst) throws Throwable {
		if (!inst.isRedefineClassesSupported()) {
			throw new RuntimeException(HotSwapAgent.linkedCall0(site0Index, site0KeyA ^ site0KeyB));
		}
		instrumentation = inst;
	}

	/**
	 * Wraps the pair into one-element arrays and defers to the array overload.
	 */
	public static void redefine(Class<?> oldClass, CtClass newClass) throws NotFoundException, IOException,
			CannotCompileException {
		Class[] classes = new Class[singleArraySize];
		classes[zeroIndex] = oldClass;
		Class<?>[] old = classes;
		CtClass[] ctClasses = new CtClass[oneArraySize];
		ctClasses[firstIndex] = newClass;
		CtClass[] newClasses = ctClasses;
		HotSwapAgent.redefine(old, newClasses);
	}

	/**
	 * newClasses must be at least as long as oldClasses, and pairs are matched by index. All
	 * bytecode is generated before redefineClasses runs, so a CannotCompileException leaves every
	 * class unchanged. The two checked Instrumentation exceptions are converted to Javassist
	 * exception types.
	 */
	public static void redefine(Class<?>[] oldClasses, CtClass[] newClasses) throws NotFoundException, IOException,
			CannotCompileException {
		HotSwapAgent.startAgent();
		ClassDefinition[] defs = new ClassDefinition[oldClasses.length];
		int i = loopStart;
		while (i < oldClasses.length) {
			defs[i] = new ClassDefinition(oldClasses[i], newClasses[i].toBytecode());
			++i;
		}
		try {
			instrumentation.redefineClasses(defs);
		} catch (ClassNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (UnmodifiableClassException e) {
			throw new CannotCompileException(e.getMessage(), e);
		}
	}

	/**
	 * Returns at once once an agent has stored its Instrumentation. Otherwise it attaches to this
	 * process and then waits, because the agent sets the field itself rather than returning it.
	 */
	private static void startAgent() throws NotFoundException {
		if (instrumentation != null) {
			return;
		}
		try {
			File agentJar = HotSwapAgent.createJarFile();
			String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime name is split at the first '@' and the part before it is taken as the
			// process id for attach. If there is no '@', indexOf returns -1, substring throws, and
			// the catch below reports it.
			String pid = nameOfRunningVM.substring(pidBegin, nameOfRunningVM.indexOf(atIndex));
			VirtualMachine vm = VirtualMachine.attach(pid);
			// The null options string reaches agentmain as its args parameter.
			vm.loadAgent(agentJar.getAbsolutePath(), null);
			vm.detach();
		} catch (Exception e) {
			// Any failure while building the jar, attaching or loading is reported as one
			// NotFoundException carrying the cause.
			throw new NotFoundException(HotSwapAgent.linkedCall1(site1Index, site1Key), e);
		}
		int sec = secStart;
		// The field is checked before each sleep, giving up to 10 checks. The last check comes
		// before the tenth sleep, so a value stored during that sleep is not seen.
		while (sec < maxSeconds) {
			if (instrumentation != null) {
				return;
			}
			try {
				Thread.sleep(sleepMillis);
				++sec;
				continue;
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and stops waiting, which leads to the
				// exception below.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Reached on timeout or interrupt.
		throw new NotFoundException(HotSwapAgent.linkedCall2(site2Index, site2Key));
	}

	public static File createAgentJarFile(String tempFilename) throws IOException, CannotCompileException,
			NotFoundException {
		// Writes the agent jar to the given path. Unlike the temporary variant, the file is not
		// scheduled for deletion.
		return HotSwapAgent.createJarFile(new File(tempFilename));
	}

	private static File createJarFile() throws IOException, CannotCompileException, NotFoundException {
		// Prefix and suffix come from the string table. The file is removed when the JVM exits
		// normally.
		File jar = File.createTempFile(HotSwapAgent.linkedCall3(tempNameIndexA & tempNameIndexB, tempNameKey),
				HotSwapAgent.linkedCall4(tempSuffixIndex, tempSuffixKeyA ^ tempSuffixKeyB));
		jar.deleteOnExit();
		return HotSwapAgent.createJarFile(jar);
	}

	private static File createJarFile(File jar) throws IOException, CannotCompileException, NotFoundException {
		Manifest manifest = new Manifest();
		Attributes attrs = manifest.getMainAttributes();
		// The manifest version and four more main attributes are set. Two of those attributes map
		// to this class's name, and one name and value pair comes wholly from the table.
		attrs.put(Attributes.Name.MANIFEST_VERSION, HotSwapAgent.linkedCall5(manifestIndex, manifestKeyA ^ manifestKeyB));
		attrs.put(new Attributes.Name(HotSwapAgent.linkedCall6(classAttrIndex, classAttrKeyA ^ classAttrKeyB)), HotSwapAgent.class
				.getName());
		attrs.put(new Attributes.Name(HotSwapAgent.linkedCall7(agentClassIndex, agentClassKey)), HotSwapAgent.class.getName());
		attrs.put(new Attributes.Name(HotSwapAgent.linkedCall8(mainClassIndexA & mainClassIndexB, mainClassKey)), HotSwapAgent.linkedCall9(mainValueIndexA & mainValueIndexB, mainValueKey));
		attrs.put(new Attributes.Name(HotSwapAgent.linkedCall10(site10Index, site10Key)), HotSwapAgent.linkedCall11(site11Index, site11KeyA ^ site11KeyB));
		JarOutputStream jos = null;
		try {
			// The jar holds a single entry: this class's bytecode as found by the default
			// ClassPool. If the class cannot be found there, pool.get throws NotFoundException.
			jos = new JarOutputStream(new FileOutputStream(jar), manifest);
			String cname = HotSwapAgent.class.getName();
			// Replacing '.' with '/' turns the binary class name into an entry path; the table
			// supplies the suffix.
			JarEntry e = new JarEntry(cname.replace((char) site12Index, (char) site12IndexB)
					+ HotSwapAgent.linkedCall12(site13IndexA & site13IndexB, site13Key));
			jos.putNextEntry(e);
			ClassPool pool = ClassPool.getDefault();
			CtClass clazz = pool.get(cname);
			jos.write(clazz.toBytecode());
			jos.closeEntry();
		} finally {
			if (jos != null) {
				// Closing in finally releases the stream even when writing the bytecode fails.
				jos.close();
			}
		}
		return jar;
	}

	// Bootstrap for the string call sites; located by name through bootstrapHandle().
	private static Object _1336283343(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// Binds the decrypting method by its (int,long)String descriptor, adapts it to the
			// requested type and wraps it in a MutableCallSite. The name argument is used only in
			// the error message.
			return new MutableCallSite(lookup.findStatic(HotSwapAgent.class, "_1493018379",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", HotSwapAgent.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException("javassist/util/HotSwapAgent" + ":" + name + ":" + type.toString(), e);
		}
	}

	// Decrypts the string table entry at the given index on first use and caches it.
	private static String _1493018379(int site, long key) {
		try {
			// The caller's long is mixed with fixed constants. Every call site in this class
			// passes the same effective key.
			long mixedKey = key ^ 38L ^ 0x4613535e1edf7ce4L;
			// The cache check is not synchronized, so two threads may both decrypt one entry; they
			// store equal strings, so the result is the same.
			if (decryptedStrings[site] == null) {
				Cipher cipher = null;
				SecretKeyFactory secretKeyFactory = null;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					secretKeyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/util/HotSwapAgent");
				}
				byte[] keyBytes = new byte[8];
				// Splits mixedKey into eight big-endian bytes. For j = 1, shifting left by 8 and
				// then right by 56 keeps the second-highest byte.
				keyBytes[0] = (byte) (mixedKey >>> 56);
				int j = 1;
				while (j < 8) {
					keyBytes[j] = (byte) ((mixedKey << 8 * j) >>> 56);
					++j;
				}
				SecretKey key2 = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
				IvParameterSpec iv = new IvParameterSpec(new byte[8]);
				// Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes.
				cipher.init(2, key2, iv);
				// Base64-decodes the entry, decrypts it and builds the string with the platform
				// default charset.
				decryptedStrings[site] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[site])));
			}
			return decryptedStrings[site];
		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, checked or not.
			throw HotSwapAgent.rethrow(thrown);
		}
	}

	private static void initEncryptedStrings() {
		try {
			keySeed = 2057285437897399873L;
			// Runs once from the static initializer.
			long mixedKey = keySeed ^ 0x4613535e1edf7ce4L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (mixedKey >>> 56);
			int k = 1;
			while (k < 8) {
				keyBytes[k] = (byte) ((mixedKey << 8 * k) >>> 56);
				++k;
			}
			SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			cipher.init(2, key, iv);
			// With i fixed at 1, the loop runs once with m equal to 0, so case 0 fills slots 0 to
			// 12.
			int i = 1;
			int m = 0;
			while (m < i) {
				switch (m) {
					case 0: {
						encryptedStrings[0] = "E2eCyW4iTvUsvVTU5LYjDLeTPskuQiuqvVy+/j4ZKk7HYrLXlqeI86INWesqVfMfWGH3FCt3Z0g=";
						encryptedStrings[1] = "rTS5dFa8IwwzTRiXr8Zhgw==";
						encryptedStrings[2] = "rTS5dFa8IwxBUtneHCjOLWLqB42Xh7jn";
						encryptedStrings[3] = "idz4nThMEfU=";
						encryptedStrings[4] = "NOm/056zIY8=";
						encryptedStrings[5] = "vtidgz/iUo4=";
						encryptedStrings[6] = "afo5Hp4JOwHJ0K5w5wrJXw==";
						encryptedStrings[7] = "S4aXBJoAD6HxAsXvtbiZcQ==";
						encryptedStrings[8] = "mWVswOZP28yrwelOJtXNx61DK2235jAX";
						encryptedStrings[9] = "JU2PQvCWy+I=";
						encryptedStrings[10] = "6lHN01SzbEmhGGfjHf6vzCWFbGO8lJMR";
						encryptedStrings[11] = "JU2PQvCWy+I=";
						encryptedStrings[12] = "nHXbwNCYgfE=";
						break;
					}
					case 1: {
						encryptedStrings[0] = "E2eCyW4iTvUsvVTU5LYjDLeTPskuQiuqvVy+/j4ZKk7HYrLXlqeI86INWesqVfMfzFZ3n/Xtua4=";
						encryptedStrings[1] = "rTS5dFa8IwybdzHnhmOHN7/uLJsKq2mm";
						encryptedStrings[2] = "rTS5dFa8IwxBUtneHCjOLSi5g9zDdS0D6LWje4++v/Y=";
						encryptedStrings[3] = "T46qrxjdOWWaLUpIF9yqHw==";
						encryptedStrings[4] = "uAh5wWxno++3AwCymBlxZw==";
						encryptedStrings[5] = "ya3cfgoJrhM=";
						encryptedStrings[6] = "afo5Hp4JOwH3YTJ2hwJf5g==";
						encryptedStrings[7] = "S4aXBJoAD6GK18OM1CQuvg==";
						encryptedStrings[8] = "mWVswOZP28yrwelOJtXNx4XGZPC+nzlLdr/h4Jgpxgs=";
						encryptedStrings[9] = "gi0j7zxeyvA=";
						encryptedStrings[10] = "6lHN01SzbEmhGGfjHf6vzOdJZdFuyip8";
						encryptedStrings[11] = "fmDV3wrlyME=";
						encryptedStrings[12] = "gbnehM1AUGVT9dM6oJ0dHg==";
						break;
					}
					case 2: {
						encryptedStrings[0] = "cw30IjU+Zms=";
						break;
					}
					case 4: {
						encryptedStrings[0] = "RUCiCusGNyU+5IJ18tD2EOmkDNVl5ZGm";
					}
				}
				++m;
			}
		} catch (Throwable thrown) {
			throw HotSwapAgent.rethrow(thrown);
		}
	}

	/**
	 * The cast to T is erased, so the original throwable propagates without being wrapped. The
	 * RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	/**
	 * Resolves call site slot 0 on first use. keep makes the first stored result win when threads
	 * race, and a LinkageError is cached so every later call rethrows it. invokeExact needs the
	 * exact (int,long)String shape that callSiteType describes.
	 */
	private static String linkedCall0(int i, long l) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						0,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "162986982", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	/**
	 * Slot 1 caches the bootstrap handle, so each call site resolves the bootstrap method at most
	 * once. Reflective failures are turned into the matching linkage error before being cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HotSwapAgent.class, "_1336283343", HotSwapAgent.bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static MethodType bootstrapType() {
		// Parameters match what Linkage.site passes: lookup, name and call site type.
		Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}
	private static MethodType callSiteType() {
		// Shape shared by all 13 call sites and by the decrypting method.
		Class<?>[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, parameters);
	}
	/**
	 * Same pattern as linkedCall0. linkedCallK uses slot K+1 because slot 1 holds the bootstrap
	 * handle.
	 */
	private static String linkedCall1(int i, long l) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						2,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "219655010", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall2(int i, long l) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						3,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "1718954151", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall3(int i, long l) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						4,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "1270926498", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall4(int i, long l) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						5,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "43985252", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall5(int i, long l) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						6,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "640949462", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall6(int i, long l) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						7,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "696039286", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall7(int i, long l) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						8,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "2091145533", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall8(int i, long l) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						9,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "-877958192", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall9(int i, long l) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						10,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "-1446135849", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall10(int i, long l) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						11,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "-999426243", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall11(int i, long l) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						12,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "-842429399", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static String linkedCall12(int i, long l) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(
						13,
						Linkage.site(HotSwapAgent.bootstrapHandle(), MethodHandles.lookup(), "-2078006233", HotSwapAgent.callSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	/**
	 * An immutable holder for either a resolved value or the error that prevented it, stored in
	 * write-once slots.
	 */
	private static final class Linkage {
		/**
		 * 14 slots: slot 0 and slots 2 to 13 hold the 13 call sites, and slot 1 holds the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray(14);
		}

		Linkage(Object v, LinkageError e) {
			value = v;
			error = e;
		}

		/**
		 * The compare-and-set succeeds only on an empty slot, and the method returns whatever the
		 * slot holds. A thread that loses a race therefore gets the winner's result and drops its
		 * own.
		 */
		static Linkage keep(int slot, Object v, LinkageError e) {
			cells.compareAndSet(slot, null, new Linkage(v, e));
			return (Linkage) cells.get(slot);
		}

		/**
		 * Throws the stored error on every call, so a failed resolution is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args are lookup, name and type. The result must be a CallSite whose target type equals
		 * args[2]. Errors pass through; anything else is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!(((CallSite) made).getTarget().type().equals(args[2]))) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters, the first a Lookup. Its result passes
		 * through an identity handle of the Class in args[2], which casts or converts it to that
		 * type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * A LinkageError already set as the cause is returned as is. Otherwise the reflective
		 * exception type picks the error subtype, with IncompatibleClassChangeError as the
		 * default, and the original cause is kept.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			err.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return err;
		}

		/**
		 * Same erased-cast rethrow as rethrow, used by the call-site methods so invokeExact's
		 * Throwable escapes unwrapped.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
