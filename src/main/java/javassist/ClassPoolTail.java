/*
 * Keeps a singly linked list of ClassPath entries and searches it from the head, so the first
 * entry that yields a class file or URL wins. Insert puts an entry at the head, append walks to
 * the tail, and remove unlinks entries by reference. Static helpers read or copy a stream through
 * buffers that grow each time one fills. Some literal text (the toString prefix, the archive
 * suffixes and the two I/O error messages) is held as Base64 DES ciphertext in encodedTable. It is
 * decrypted on first use through a lazily linked CallSite and cached per index in decodedCache, so
 * the static initializer must fill the table before any of it is read.
 */
package javassist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.bytecode.ClassFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps the list of class paths searched for class files.
 */
final class ClassPoolTail {
    /**
     * Records class paths.
     */
    protected ClassPathList pathList = null;

    // for data encode/decode
    private static String[] decodedCache;
    /**
     * Indexed in step with decodedCache: decrypt reads slot index of this array and stores the
     * plaintext in the same slot of the cache.
     */
    private static String[] encodedTable;
    /**
     * Assigned only by initKeys, which derives the key bytes from it.
     */
    private static long keySeed;
    // end of data encode/decode

    private static int toStringIndex = (0 >>> 144 | 0 << -144) & ~0;
    /**
     * Each seed pair like this one is XORed at its call site before it is passed to decrypt, which
     * XORs in further constants to build the key.
     */
    private static long toStringSeedA = Long.reverse(-4481099148214168205L);
    private static long toStringSeedB = Long.reverse(5764607523034234880L);
    /**
     * Appended as a single char by toString after the last path.
     */
    private static int pathEndChar = Integer.reverse(-1174405120);
    /**
     * Compared with ClassFile.MAJOR_VERSION in appendSystemPath to choose which kind of system
     * path is added.
     */
    private static int minJavaVersion = -738197504 >>> 122 | -738197504 << -122;
    /**
     * Index and seed handed to jarSuffix by makePathObject; zipSuffix below gets its own index and
     * a seed pair.
     */
    private static int jarSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long jarSuffixSeed = Long.reverse(-7939863662034709133L);
    private static int zipSuffixIndex = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
    private static long zipSuffixSeedA = Long.reverse(-4481099148214168205L);
    private static long zipSuffixSeedB = Long.reverse(5764607523034234880L);
    /**
     * These offsets and characters drive the trailing-character test in makePathObject that picks
     * JarDirClassPath.
     */
    private static int minPathLength = Integer.reverse(1 << 30);
    private static int lastCharOffset = Integer.reverse(-2147483648);
    private static int wildcardChar = Integer.reverse(1409286144);
    private static int secondCharOffset = 32 >>> 100 | 32 << -100;
    private static int slashChar = Integer.reverse(-201326592);
    private static int thirdCharOffset = 1 << 27 >>> 154 | 1 << 27 << ~154 + 1;
    private static int zeroIndex = 0 >>> 183 | 0 << ~183 + 1;
    private static int trimLength = (32 >>> 164 | 32 << -164) & ~0;
    /**
     * Sizing constants for readStream: the number of buffer slots, the first buffer size, the loop
     * bound and the growth factor.
     */
    private static int bufsArrayLength = Integer.reverse(1 << 28);
    private static int initialBufSize = Integer.reverse(1 << 19);
    private static int startIndex = Integer.reverse(0);
    private static int loopLimit = Integer.MIN_VALUE >>> 60 | Integer.MIN_VALUE << -60;
    private static int zeroSize = Integer.reverse(0);
    private static int zeroLen = 0 >>> 113 | 0 << -113;
    private static int bufTrim = Integer.MIN_VALUE >>> 51 | Integer.MIN_VALUE << ~51 + 1;
    private static int startOffset = (0 >>> 167 | 0 << -167) & ~0;
    private static int zeroJ = Integer.reverse(0);
    private static int zeroSrc = Integer.reverse(0);
    private static int copyOffsetOne = Integer.reverse(524288);
    private static int copyOffsetTwo = Integer.reverse(524288);
    private static int zeroSrcPos = (0 >>> 143 | 0 << ~143 + 1) & ~0;
    private static int growFactor = Integer.reverse(1 << 30);
    /**
     * The index is masked with errMask before it reaches readError.
     */
    private static int errIdx = Integer.reverse(-1073741824);
    private static int errMask = (-1 >>> 119 | -1 << -119) & ~0;
    private static long errSeed = Long.reverse(-7939863662034709133L);
    /**
     * Constants for copyStream: the starting size, the growth factor, the loop bound and the point
     * after which no new buffer is allocated.
     */
    private static int copyBufSize = 1 << 17 >>> 69 | 1 << 17 << -69;
    private static int copyStart = (0 >>> 63 | 0 << -63) & ~0;
    private static int copyLoopLimit = Integer.reverse(1 << 25);
    private static int allocThreshold = Integer.reverse(1 << 28);
    private static int growCopy = Integer.reverse(1 << 30);
    private static int copySizeInit = Integer.reverse(0);
    private static int copyLenInit = Integer.reverse(0);
    private static int copyOffset = Integer.reverse(0);
    private static int copyErrIdx = 2048 >>> 201 | 2048 << ~201 + 1;
    private static long copyErrSeedA = Long.reverse(-4481099148214168205L);
    private static long copyErrSeedB = Long.reverse(5764607523034234880L);
    /**
     * Lengths of decodedCache and encodedTable.
     */
    private static int cacheSize = (2621440 >>> 83 | 2621440 << ~83 + 1) & ~0;
    private static int tableSize = (10240 >>> 75 | 10240 << -75) & ~0;

    static {
        // Both arrays must exist before initKeys runs, because initKeys writes into encodedTable;
        // in the other order the static initializer would fail with a NullPointerException.
        decodedCache = new String[cacheSize];
        encodedTable = new String[tableSize];
        initKeys();
    }

    /**
     * Creates an empty class path list.
     */
    public ClassPoolTail() {}

    /**
     * Returns a printable representation of this class path list.
     */
    @Override
    public String toString()
    {
        // The result starts with the decrypted prefix. Each path is followed by
        // File.pathSeparatorChar, so a separator also comes after the last entry, just before the
        // closing char.
        StringBuffer buf = new StringBuffer();
        buf.append(decryptString(toStringIndex, toStringSeedA ^ toStringSeedB));
        ClassPathList list = pathList;
        while (list != null) {
            buf.append(list.path.toString());
            buf.append(File.pathSeparatorChar);
            list = list.next;
        }

        buf.append((char)pathEndChar);
        return buf.toString();
    }

    /**
     * Inserts a class path at the head of the search path.
     */
    public synchronized ClassPath insertClassPath(ClassPath cp) {
        // The new node points at the old head, so this takes constant time and works on an empty
        // list too; the same cp is returned so calls can be chained.
        pathList = new ClassPathList(cp, pathList);
        return cp;
    }

    /**
     * Appends a class path.
     */
    public synchronized ClassPath appendClassPath(ClassPath cp) {
        // Appending walks the whole list, so it costs time linear in the number of entries.
        ClassPathList tail = new ClassPathList(cp, null);
        ClassPathList list = pathList;
        if (list == null)
            pathList = tail;
        else {
            while (list.next != null)
                list = list.next;

            list.next = tail;
        }

        return cp;
    }

    /**
     * Removes a class path.
     */
    public synchronized void removeClassPath(ClassPath cp) {
        // Matching uses ==, not equals. If the head matches, only the head is removed. Otherwise
        // the loop stays on a node after unlinking its successor, so every later occurrence is
        // removed, including adjacent duplicates. An empty list or a path that is not present
        // leaves the list unchanged.
        ClassPathList list = pathList;
        if (list != null)
            if (list.path == cp)
                pathList = list.next;
            else
                while (list.next != null) {
                    if (list.next.path == cp)
                        list.next = list.next.next;
                    else
                        list = list.next;
                }
    }

    /**
     * Appends system search path.
     */
    public ClassPath appendSystemPath() {
        // This method is not synchronized itself, but the append it delegates to is; the loader
        // chosen is the current thread's context class loader at the moment of the call.
        if (ClassFile.MAJOR_VERSION < minJavaVersion)
            return appendClassPath(new ClassClassPath());
        else {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return appendClassPath(new LoaderClassPath(cl));
        }
    }

    /**
     * Inserts a class path.
     *
     * @param pathname  the search path name.
     */
    public ClassPath insertClassPath(String pathname)
            throws NotFoundException {
    	// If makePathObject throws NotFoundException, nothing is inserted.
    	return insertClassPath(makePathObject(pathname));
    }

    /**
     * Appends a class path.
     *
     * @param pathname  the search path name.
     */
    public ClassPath appendClassPath(String pathname)
            throws NotFoundException {
    	return appendClassPath(makePathObject(pathname));
    }

	private static ClassPath makePathObject(String pathname)
		throws NotFoundException
	{
		// Only the suffix test uses the lower-cased copy, so the constructors still receive the
		// pathname as given.
		String lower = pathname.toLowerCase();
        if (lower.endsWith(jarSuffix(jarSuffixIndex, jarSuffixSeed)) ||
            lower.endsWith(zipSuffix(zipSuffixIndex, zipSuffixSeedA ^ zipSuffixSeedB))) {
            return new JarClassPath(pathname);
        }
        else {
            // The length test comes first so that the short-circuit && skips the charAt calls when
            // it fails; the character from the end is then compared with wildcardChar, and the one
            // before it with slashChar or the platform File.separatorChar.
            int len = pathname.length();
            if (len > minPathLength
                && pathname.charAt(len - lastCharOffset) == wildcardChar
               && (pathname.charAt(len - secondCharOffset) == slashChar
                     || pathname.charAt(len - thirdCharOffset) ==
                		 File.separatorChar))
                return new JarDirClassPath(pathname.substring(zeroIndex, len - trimLength));
            else
                return new DirClassPath(pathname);
        }

	}

    /**
     * Writes the class file of the class on an output stream.
     *
     * @param out         output stream.
     * @param classname   fully-qualified name,
     */
    void writeClassfile(String classname, OutputStream out)
            throws NotFoundException, IOException, CannotCompileException {
        // openClassfile returns null only when no entry found the class and none threw, and that
        // case is turned into a NotFoundException here.
        InputStream fin = openClassfile(classname);
        if (fin == null)
            throw new NotFoundException(classname);

        // The finally block closes the input even when copying throws; the output stream is left
        // open for the caller, who owns it.
        try {
            copyStream(fin, out);
        }
        finally {
            fin.close();
        }
    }

    /**
     * Opens the class file for the given class.
     *
     * @param classname        a fully qualified class name
     * @throws NotFoundException if the class file could not be found.
     */
    InputStream openClassfile(String classname) throws NotFoundException
    {
        // Entries are tried in list order and the first non-null stream is returned. A
        // NotFoundException from one entry does not stop the search; only the first such error is
        // kept, and it is thrown only if no later entry succeeds.
        ClassPathList list = pathList;
        InputStream ins = null;
        NotFoundException error = null;
        while(list != null) {
            try {
                ins = list.path.openClassfile(classname);
            }
            catch (NotFoundException e) {
                if (error == null)
                    error = e;
            }

            if (ins != null)
                return ins;
            else
                list = list.next;
        }

        if (error != null)
            throw error;
        else
            return null;
    }

    /**
     * Searches the class paths to find the class file and returns
     * its URL.
     *
     * @param   classname   class name. This must contain all the pakage names
     *                      e.g. "java.lang.Object"
     * @return  <code>null</code>       if the class file could not found.
     */
    public java.net.URL find(String classname)
    {
        // Unlike openClassfile, there is no catch here, so an exception from any entry's find
        // propagates and ends the search.
        ClassPathList list = pathList;
        java.net.URL url = null;
        while (list != null) {
            url = list.path.find(classname);
            if (url != null)
                return url;
            else
                list = list.next;
        }

        return null;
    }

    /**
     * Reads from an input stream into a buffer.  The buffer doubles
     * in size a limited number of times; if the input stream is longer,
     * this method throws an IOException.
     *
     * @param   fin     input stream.
     * @return  a byte array containing the bytes read.
     */
    public static byte[] readStream(InputStream fin) throws IOException
    {
        // Each slot of bufs holds one buffer. The inner loop keeps reading at offset size until
        // the buffer is full, then grows bufsize by growFactor and moves to the next slot. A read
        // of zero bytes just loops again.
        byte[][] bufs = new byte[bufsArrayLength][];
        int bufsize = initialBufSize;
        int i = startIndex;
        while (i < loopLimit) {
            bufs[i] = new byte[bufsize];
            int size = zeroSize;
            int len = zeroLen;
            while (true) {
                len = fin.read(bufs[i], size, bufsize - size);
                // A negative return means end of stream; the code after this block runs only then.
                if (len >= 0) {
                    size += len;
                    if (size < bufsize)
                        continue;

                    bufsize *= growFactor;
                    i++;
                    break;
                }

                // At end of stream the earlier full buffers are copied into result in order,
                // followed by the first size bytes of the current buffer.
                byte[] result = new byte[bufsize - bufTrim + size];
                int s = startOffset;
                for (int j = zeroJ; j < i; j++) {
                    System.arraycopy(bufs[j], zeroSrc, result, s, s + copyOffsetOne);
                    s = s + s + copyOffsetTwo;
                }

                System.arraycopy(bufs[i], zeroSrcPos, result, s, size);
                return result;
            }
        }

        // This is reached only after loopLimit buffers have all been filled without the stream
        // ending; the message is decrypted text.
        throw new IOException(readError(errIdx & errMask, errSeed));
    }

    /**
     * Copies an input stream to an output stream.
     */
    public static void copyStream(InputStream fin, OutputStream fout) throws IOException {
        // The buffer grows the same way as in readStream, but each full buffer is written out at
        // once instead of kept, so only the current buffer is held in memory.
        int bufsize = copyBufSize;
        byte[] buf = null;
        int i = copyStart;
        while (i < copyLoopLimit) {
            // Once i reaches allocThreshold, no new buffer is allocated, and the last buffer and
            // its unchanged bufsize are reused for later rounds.
            if (i < allocThreshold)
                buf = new byte[bufsize *= growCopy];
            int size = copySizeInit;
            int len = copyLenInit;
            while (true) {
                len = fin.read(buf, size, bufsize - size);
                // At end of stream only the filled prefix of the buffer is written.
                if (len < 0) {
                    fout.write(buf, copyOffset, size);
                    return;
                }
                size += len;
                if (size >= bufsize) {
                    // A full buffer is written whole, and the outer loop then starts a fresh fill
                    // at offset zero.
                    fout.write(buf);
                    i++;
                    break;
                }
            }
        }

        // This is reached when the stream outlasts copyLoopLimit full buffers.
        throw new IOException(copyError(copyErrIdx, copyErrSeedA ^ copyErrSeedB));
    }

    // bootstrap method for the string call sites; looked up by name
    private static Object _2116752921(java.lang.invoke.MethodHandles.Lookup lookup, String s, java.lang.invoke.MethodType type) {
        // Bootstrap for the string call sites: it looks up decrypt with type (int,long)String,
        // adapts it to the requested type and wraps it in a MutableCallSite. A failure becomes a
        // RuntimeException whose message carries the class, the name and the type.
        java.lang.invoke.MethodHandle mh;
        try {
            mh = lookup.findStatic(ClassPoolTail.class,"decrypt",java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",ClassPoolTail.class.getClassLoader()));
            return new java.lang.invoke.MutableCallSite(mh.asType(type));
        }catch (Exception e) {
            throw new RuntimeException("javassist/ClassPoolTail:"+s+":"+type.toString(), e);
        }
    }

    /**
     * The plaintext is cached by index, so once a slot is filled, later calls return it whatever
     * seed they pass. The method is not synchronized, so two threads can both decrypt a slot and
     * store equal strings. The bytes are decoded with the platform default charset.
     */
    private static String decrypt(int index, long seed)
    {
        try {
            long keyBits = seed ^ 0xaL ^ 0xfaa3c3a946feefa2L;
            if (decodedCache[index] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try
                {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e)
                {
                    throw new RuntimeException("javassist/ClassPoolTail");
                }

                // The key is the 64 bits of keyBits in big-endian order: byte j holds bits 63-8j
                // down to 56-8j. For example, keyBits 0x0102030405060708 gives the key bytes 01 02
                // 03 04 05 06 07 08.
                byte[] key = new byte[8];
                key[0] = (byte) (keyBits >>> 56);
                for (int j = 1; j < 8; j++) {
                    key[j] = (byte) (keyBits << j * 8 >>> 56);
                }

                // Mode 2 is Cipher.DECRYPT_MODE; CBC uses the eight-byte IV given here.
                cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
                decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])));
            }

            return decodedCache[index];
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, leave unchanged without being wrapped.
            throw rethrow(t);
        }
    }

    // fills the table of encrypted strings
    private static void initKeys()
    {
        // Runs once from the static initializer, after both arrays have been allocated.
        try {
            keySeed = -3555091831894051965L;
            long keyBits = keySeed ^ 0xfaa3c3a946feefa2L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            byte[] key = new byte[8];
            key[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyBits << i * 8 >>> 56);
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                // With rounds equal to 1, only case 0 executes, filling slots 0 through 4 that
                // decrypt later reads.
                switch (round) {
                    case 0:
                        encodedTable[0] = "BdtRc3qYLv4bQxW5biT8cA==";
                        encodedTable[1] = "mCiTg9sxWiM=";
                        encodedTable[2] = "fbE7EmcMh4A=";
                        encodedTable[3] = "rllCW6fKFT2UXsHpnqYayQ==";
                        encodedTable[4] = "rllCW6fKFT2UXsHpnqYayQ==";
                        break;
                    case 1:
                        encodedTable[0] = "BdtRc3qYLv77fzYAtQRfNpjXbJIRwCNm";
                        encodedTable[1] = "kowqCnT4HpQ=";
                        encodedTable[2] = "u4V0NxYBO6k=";
                        encodedTable[3] = "rllCW6fKFT3HuAZiJosodw==";
                        encodedTable[4] = "rllCW6fKFT2z0ZdBxS5Mh7PNf4frEXsD";
                        break;
                    case 2:
                        encodedTable[0] = "zPFWd3a6je4e3fHyWPQ/Pg==";
                        break;
                    case 4:
                        encodedTable[0] = "lviCy9OOyKIKQxYydnCJqmCEfk3LSZEq";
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
     * T is inferred as RuntimeException at each call, so checked exceptions pass through without a
     * throws clause. Callers write "throw rethrow(t)" so that the compiler sees the path end,
     * although the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

    // lazily links the call site and returns the decrypted string
    private static String decryptString(int index, long key) {
        // Slot 0 of Linkage.linked caches this method's CallSite. The first call bootstraps it,
        // and a LinkageError is stored so that every later call throws that same error. The
        // (String) cast is part of the invokeExact call type and must match siteType exactly, or
        // invokeExact throws WrongMethodTypeException.
        Linkage entry = Linkage.linked.get(0);
        if (entry == null) {
            try {
                entry = Linkage.putIfAbsent(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "876172111", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.putIfAbsent(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method, so every string site shares one
        // lookup; a reflective failure is stored as the matching LinkageError.
        Linkage entry = Linkage.linked.get(1);
        if (entry == null) {
            try {
                entry = Linkage.putIfAbsent(1, MethodHandles.lookup().findStatic(ClassPoolTail.class, "_2116752921", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                entry = Linkage.putIfAbsent(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                entry = Linkage.putIfAbsent(1, null, e);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        // findStatic needs this exact type, (Lookup,String,MethodType)Object, which is the
        // signature of the bootstrap method.
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        // Matches decrypt's (int,long)String; Linkage.site rejects any site whose target has a
        // different type.
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String jarSuffix(int index, long key) {
        // Slot 2 follows the same pattern as decryptString; the target is still decrypt, so the
        // text itself is cached by index in decodedCache.
        Linkage entry = Linkage.linked.get(2);
        if (entry == null) {
            try {
                entry = Linkage.putIfAbsent(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1806807148", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.putIfAbsent(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String zipSuffix(int index, long key) {
        // Slot 3, same pattern; called with the XOR of the zip seed pair.
        Linkage entry = Linkage.linked.get(3);
        if (entry == null) {
            try {
                entry = Linkage.putIfAbsent(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-532859336", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.putIfAbsent(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String readError(int index, long key) {
        // Slot 4, used for readStream's overflow message.
        Linkage entry = Linkage.linked.get(4);
        if (entry == null) {
            try {
                entry = Linkage.putIfAbsent(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2005244389", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.putIfAbsent(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String copyError(int index, long key) {
        // Slot 5, used for copyStream's overflow message.
        Linkage entry = Linkage.linked.get(5);
        if (entry == null) {
            try {
                entry = Linkage.putIfAbsent(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1648318473", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.putIfAbsent(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds the outcome for one slot, either a value or an error. The six cells are slots 0 to 5,
     * used by decryptString, bootstrapHandle, jarSuffix, zipSuffix, readError and copyError.
     */
    private static final class Linkage {
        final static AtomicReferenceArray<Linkage> linked = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage putIfAbsent(int cell, Object value, LinkageError error) {
            // compareAndSet installs the candidate only into an empty cell. A thread that loses
            // the race gets the winner's entry back, so the first outcome, success or failure,
            // stays for good.
            Linkage candidate = new Linkage(value, error);
            linked.compareAndSet(cell, null, candidate);
            return linked.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... bsmArgs) {
            try {
                // bsmArgs are the lookup, the name and the expected MethodType, in that order. The
                // result must be a CallSite whose target type equals bsmArgs[2]. Errors pass
                // through unchanged, and anything else is wrapped in BootstrapMethodError.
                Object xform = bootstrap.invokeWithArguments(bsmArgs);
                if (!(xform instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) xform).getTarget().type().equals(bsmArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return xform;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... bsmArgs) {
            try {
                // Requires at least two parameters with Lookup first. The bootstrap result is then
                // passed through an identity handle for the class in bsmArgs[2], which casts it to
                // that class.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bsmArgs[2]).invoke(bootstrap.invokeWithArguments(bsmArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An underlying LinkageError is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
            // any other cause maps to IncompatibleClassChangeError, whose cause becomes the
            // original exception's cause or the exception itself.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The same unchecked rethrow as ClassPoolTail.rethrow, used when a call-site
            // invocation fails.
            throw (T)t;
        }
    }
}
