/*
 * Represents a reflected class at run time. It loads a class by name, keeps its public
 * constructors, and lazily builds a table of declared methods, indexed by the number written into
 * each method name. It uses these to create instances, read and write static fields, and dispatch
 * calls by number. Serialization writes only the class name and rebuilds the caches on read.
 * Exception texts and the method-name prefix come from the messageN helpers. Each helper links,
 * once, a call site whose target decrypts a Base64 DES entry from a static table, which the static
 * initializer must fill first; link results, good or failed, are cached in a shared atomic array.
 */
package javassist.tools.reflect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A class metaobject. 
 *
 */
public class ClassMetaobject implements Serializable {
    private static final long serialVersionUID = 1L;
    static final String methodPrefix = "_m_";
    /**
     * Length of methodPrefix; getReflectiveMethods and getMethodName both start scanning at index
     * 3, this same length.
     */
    static final int methodPrefixLen = 3;

    /**
     * Set by the constructor or by readObject; a failed lookup throws, so it is never left null
     * afterwards.
     */
    private Class<?> javaClass;
    /**
     * Public constructors of javaClass, tried in array order by newInstance and rebuilt on
     * deserialization.
     */
    private Constructor<?>[] constructors;
    /**
     * Lazy cache for getReflectiveMethods; null means not built yet, and both construction paths
     * reset it to null.
     */
    private Method[] methods;

    /**
     * If true, {@link ClassMetaobject} uses the context class loader given by
     * {@link java.lang.Thread#getContextClassLoader()} to load the class.
     */ 
    public static boolean useContextClassLoader;

    /**
     * Plain text per slot, filled on first request by _1235402970; the slot is the int passed to a
     * messageN helper.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts in eight slots, filled by initEncryptedStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;
    private static long cipherKey;

    /**
     * Constructs a new class metaobject.
     *
     * @param params    an array of parameters. The first parameter
     *                  should be the name of the reified class.
     */
    public ClassMetaobject(String[] params) {
        try {
            // The index expression evaluates to 0, so the class name is params[0]; an empty array
            // throws ArrayIndexOutOfBoundsException before any lookup.
            javaClass = getClassObject(params[((0 >>> 197 | 0 << -197))]);
        }
        catch (ClassNotFoundException e) {
            // The message joins text from slot 0, the requested name, text from slot 1 and the
            // class-loader flag, and keeps the lookup failure as the cause.
            throw new RuntimeException(message0((Integer.reverse(0) & (-1 >>> 153 | -1 << ~153 + 1)), Long.reverse(3641205105060728930L)) + params[((0 >>> 248 | 0 << -248))] + message1((33554432 >>> 153 | 33554432 << -153) & ~0, Long.reverse(3641205105060728930L)) + "" + Boolean.toString(useContextClassLoader), e);
        }

        // Only public constructors are kept, so newInstance cannot reach any others.
        constructors = javaClass.getConstructors();
        methods = null;
    }

    /**
     * Only the class name goes into the stream; no Constructor or Method object is written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(javaClass.getName());
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // The loader is chosen by useContextClassLoader as it stands at read time, not at write
        // time.
        javaClass = getClassObject(in.readUTF());
        constructors = javaClass.getConstructors();
        // Clearing the cache makes getReflectiveMethods rebuild it against the newly loaded class.
        methods = null;
    }

    private Class<?> getClassObject(String name) throws ClassNotFoundException {
        // The context loader is read from the current thread on each call, so the result can
        // differ between threads.
        if (useContextClassLoader)
            return Thread.currentThread().getContextClassLoader()
                                         .loadClass(name);
        else
            return Class.forName(name);
    }

    /**
     * Returns the reified class for this metaobject.
     */
    public final Class<?> getJavaClass() { return javaClass; }

    /**
     * Returns the name of the reified class for this metaobject.
     */
    public final String getName() { return javaClass.getName(); }

    /**
     * Returns true if the given object belongs to the class
     * specified for this object; otherwise, returns false.
     *
     * @param obj       a target object.
     */
    public final boolean isInstance(Object obj) {
        // A null argument gives false.
        return javaClass.isInstance(obj);
    }

    /**
     * Calls one of the constructors declared in the 
     * reified class.
     *
     * @param args      parameters.
     * @return  the newly created object.
     * @throws CannotCreateException
     *              if any errors occur.
     */
    public final Object newInstance(Object[] args)
        throws CannotCreateException
    {
        // The first constructor that accepts args builds the object, and getConstructors returns
        // constructors in no particular order.
        int n = constructors.length;
        for (int i = (0 >>> 0 | 0 << ~0 + 1); i < n; ++i)
            try {
                // A wrong argument count or type raises IllegalArgumentException and moves on to
                // the next constructor; any other failure, including an exception from the
                // constructor body, stops the search.
                return constructors[i].newInstance(args);
            }
            catch (IllegalArgumentException e) {
                // arguments do not fit; try the next constructor
            }
            catch (InstantiationException e) {
                throw new CannotCreateException(e);
            }
            catch (IllegalAccessException e) {
                throw new CannotCreateException(e);
            }
            catch (InvocationTargetException e) {
                throw new CannotCreateException(e);
            }

        // Reached when no constructor accepts args, including when the class has no public
        // constructor; the text comes from slot 2.
        throw new CannotCreateException(message2(2, Long.reverse(3641205105060728930L)));
    }

    /**
     * Intercepts an access to a field (GET).
     *
     * @param name              the name of the field.
     * @return the value of the field.
     */
    public Object trapFieldRead(String name) {
        Class<?> jc = getJavaClass();
        try {
            // getField finds public fields, inherited ones included; null as the target limits
            // reads to static fields, and a primitive value comes back boxed.
            java.lang.reflect.Field f = jc.getField(name);
            return f.get(null);
        }
        catch (NoSuchFieldException e) {
            // The checked exception becomes an unchecked one that carries only its text.
            throw new RuntimeException(e.toString());
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Intercepts an access to a field (PUT).
     *
     * @param name      the name of the field.
     * @param value     the new value assigned to the field. 
     */
    public void trapFieldWrite(String name, Object value) {
        Class<?> jc = getJavaClass();
        try {
            java.lang.reflect.Field f = jc.getField(name);
            // Null as the target again limits this to static fields; a value of the wrong type
            // makes set throw IllegalArgumentException, which is not caught here.
            f.set(null, value);
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e.toString());
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Invokes the first public method of the target object whose name
     * starts with a prefix followed by the given identifier.
     *
     * @param target            the target object.
     * @param identifier        the identifier of an operation.
     * @param args              the operands.
     * @return the result of an invoked method.
     */
    public static
    Object invoke(Object target, int identifier, Object[] args)
        throws Throwable
    {
        // Methods come from the target's runtime class and its supertypes, public ones only, not
        // from this metaobject's class.
        Method[] allmethods = target.getClass().getMethods();
        int n = allmethods.length;
        // The head is the prefix text from slot 3 followed by the identifier in decimal;
        // identifier 7, for example, appends "7".
        String head = message3(3, Long.reverse(4361781045440008290L) ^ Long.reverse(1008806316530991104L)) + identifier;
        for (int i = (0 >>> 193 | 0 << ~193 + 1); i < n; ++i)
            if (allmethods[i].getName().startsWith(head))
                try {
                    // The first matching method in the array is invoked on target with args.
                    return allmethods[i].invoke(target, args);
                }
                catch (InvocationTargetException e) {
                    // The exception thrown inside the called method is rethrown as is, so callers
                    // see it unwrapped.
                    throw e.getTargetException();
                }
                catch (IllegalAccessException e) {
                    throw new CannotInvokeException(e);
                }

        // No public method name starts with head; the text comes from slot 4.
        throw new CannotInvokeException(message4(4, Long.reverse(4361781045440008290L) ^ Long.reverse(1008806316530991104L)));
    }

    /**
     * Intercepts a method call.
     * This method calls a method in a reflective class.
     *
     * @param identifier        an integer for identifying the calling method.
     * @param args              an array of the parameters passed to the called method.
     * @return  the object returned by the called method.
     */
    public Object trapMethodcall(int identifier, Object[] args)
        throws Throwable
    {
        try {
            Method[] m = getReflectiveMethods();
            // With null as the receiver, the entry must be a static method; an identifier outside
            // the table throws ArrayIndexOutOfBoundsException.
            return m[identifier].invoke(null, args);
        }
        catch (InvocationTargetException e) {
            // Unwraps the called method's exception, as invoke does.
            throw e.getTargetException();
        }
        catch (IllegalAccessException e) {
            throw new CannotInvokeException(e);
        }
    }

    /**
     * Returns an array of reflective methods associated with this
     * object, indexed by the number encoded in each method name.
     * The array is computed once and then cached.
     */
    public final Method[] getReflectiveMethods() {
        // The cached array itself is returned, so a caller that changes an entry changes it for
        // all later calls.
        if (methods != null)
            return methods;

        Class<?> baseclass = getJavaClass();
        // getDeclaredMethods includes non-public methods but not inherited ones.
        Method[] allmethods = baseclass.getDeclaredMethods();
        int n = allmethods.length;
        // index[i] holds the method's number plus one, so 0 marks a method without the prefix.
        int[] index = new int[n];
        // Starts at 0 and ends as the largest number plus one, which becomes the table length.
        int max = (0 >>> 193 | 0 << ~193 + 1);
        for (int i = (0 >>> 232 | 0 << ~232 + 1); i < n; ++i) {
            Method m = allmethods[i];
            String mname = m.getName();
            // The prefix text comes from slot 5.
            if (mname.startsWith(message5(160 >>> 165 | 160 << ~165 + 1, Long.reverse(4361781045440008290L) ^ Long.reverse(1008806316530991104L)))) {
                int k = (0 >>> 125 | 0 << ~125 + 1) & ~0;
                // Evaluates to 3, so parsing starts just past a three-character prefix.
                int j = (98304 >>> 15 | 98304 << -15);
                char c;
                // The bounds evaluate to the codes of '0' and '9', so the loop reads the run of
                // decimal digits after the prefix.
                while ((c = mname.charAt(j)) >= (768 >>> 164 | 768 << ~164 + 1)
                       && (3735552 >>> 240 | 3735552 << -240) >= c) {
                    // The multiplier evaluates to 10 and the subtracted value to the code of '0',
                    // so each step appends one digit; for the digits "12", k goes 0, 1, 12.
                    k = k * ((167772160 >>> 120 | 167772160 << -120) & ~0) + c - (12582912 >>> 242 | 12582912 << ~242 + 1);
                    ++j;
                }

                // Adding one keeps 0 free as the marker; with k = 12, index[i] becomes 13 and max
                // becomes at least 13.
                ++k;
                index[i] = k;
                if (k > max)
                    max = k;
            }
        }

        // If no method has the prefix, max stays 0 and the table is empty.
        methods = new Method[max];
        // Each method lands at its parsed number, so 13 - 1 puts k = 12 in slot 12; when two
        // methods share a number, the later one in getDeclaredMethods order wins.
        for (int i = (0 >>> 169 | 0 << ~169 + 1); i < n; ++i)
            if (index[i] > 0)
                methods[index[i] - 1] = allmethods[i];

        // entries without a matching method stay null.

        return methods;
    }

    /**
     * Returns the reflective method specified by <code>identifier</code>.
     *
     * @param identifier        an integer for identifying the method.
     * @return  the method.
     */
    public final Method getMethod(int identifier) {
        // Indexes the table as trapMethodcall does; a slot with no method yields null.
        return getReflectiveMethods()[identifier];
    }

    /**
     * Returns the name of the reflective method specified by
     * <code>identifier</code>.  The name returned by this method is the
     * name of the original method in the base-level class, that is the
     * reflective method's name without its three-character prefix,
     * the identifier digits and the separator following them.
     *
     * @param identifier        an integer for identifying the method.
     * @return  the name of the method.
     */
    public final String getMethodName(int identifier) {
        String mname = getReflectiveMethods()[identifier].getName();
        // Scanning begins past the three-character prefix.
        int j = 3;
        char c;
        do {
            // The right-hand bound evaluates to the code of '9', and j is advanced before each
            // test, so one character past the digits is consumed; for a name of prefix, "12", a
            // separator and "foo", j ends at 6 and "foo" is returned.
            c = mname.charAt(j++);
        } while (c >= 48
                 && (Integer.reverse(-1677721600)) >= c); // skip the digits and the separator after them

        return mname.substring(j);
    }

    /**
     * Returns the parameter types of the reflective method
     * specified by <code>identifier</code>.
     *
     * @param identifier        an integer for identifying the method.
     * @see java.lang.reflect.Method#getParameterTypes()
     */
    public final Class<?>[] getParameterTypes(int identifier) {
        return getReflectiveMethods()[identifier].getParameterTypes();
    }

    /**
     * Returns the type of the return value of the reflective method
     * specified by <code>identifier</code>.
     *
     * @param identifier        an integer for identifying the method.
     * @see java.lang.reflect.Method#getReturnType()
     */
    public final Class<?> getReturnType(int identifier) {
        return getReflectiveMethods()[identifier].getReturnType();
    }

    /**
     * Returns the identifier of the reflective method specified by
     * <code>originalName</code> and <code>argTypes</code>.
     *
     * @param originalName          the name of the method in the base-level class.
     * @param argTypes              the parameter types of the method.
     * @exception NoSuchMethodException         if no such a reflective method.
     */
    public final int getMethodIndex(String originalName,
                                    Class<?>[] argTypes) throws NoSuchMethodException {
        Method[] mthds = getReflectiveMethods();
        // Null slots are skipped before getMethodName is called on them; Arrays.equals compares
        // element by element, so argTypes must be in declared order, and the first match wins.
        for (int i = (0 >>> 226 | 0 << ~226 + 1); i < mthds.length; ++i)
            if (mthds[i] != null
                && getMethodName(i).equals(originalName)
                && Arrays.equals(argTypes,
                                 mthds[i].getParameterTypes()))
                return i;

        // The text is slot 6, then the name, then slot 7.
        throw new NoSuchMethodException(message6(6, Long.reverse(3641205105060728930L)) + originalName
                                        + message7((28 >>> 194 | 28 << ~194 + 1) & ~0, Long.reverse(4361781045440008290L) ^ Long.reverse(1008806316530991104L)));
    }

    /**
     * Bootstrap for the string sites: it binds the static _1235402970 of type (int, long) String
     * and adapts it to the requested type; the name is used only in the error text, and any lookup
     * failure becomes a RuntimeException naming the class, site and type.
     */
    private static Object _1195023003(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        MutableCallSite site;
        try {
            MethodHandle h = lookup.findStatic(ClassMetaobject.class, "_1235402970", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ClassMetaobject.class.getClassLoader()));
            // The site is created once with the adapted handle; asType fails if the requested type
            // cannot be converted.
            site = new MutableCallSite(h.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/tools/reflect/ClassMetaobject" + ":" + name + ":" + type.toString(), e);
        }
        return site;
    }

    /**
     * Builds a DES key from the key argument, decrypts slot id and caches the text, so later calls
     * for the same slot skip the cipher work.
     */
    private static String _1235402970(int id, long key) {
        try {
            key = (key ^ (0x70L)) ^ 0x88600cb6d98193beL;
            if (decryptedStrings[id] == null) {
                Cipher c = null;
                SecretKeyFactory sf = null;
                try {
                    // A new cipher is created for each decryption, since a Cipher instance holds
                    // state.
                    c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    sf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/tools/reflect/ClassMetaobject");
                }
                byte[] keybytes = new byte[8];
                // The 64-bit key is split into eight bytes, most significant first: byte i takes
                // bits 63-8i down to 56-8i.
                keybytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keybytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }
                // Decryption uses CBC mode with PKCS5 padding and an IV from a fresh eight-byte
                // array.
                c.init(Cipher.DECRYPT_MODE, sf.generateSecret(
                        new DESKeySpec(keybytes)),
                        new IvParameterSpec(new byte[8]));
                // Base64-decodes the slot's entry, decrypts it and builds the String with the
                // platform default charset.
                decryptedStrings[id] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[id])));
            }
            return decryptedStrings[id];
        } catch (Throwable t) {
            // Any failure, checked or not, propagates unwrapped through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Initialize the String arrays.
     */
    private static void initEncryptedStrings() {
        try {
            long key = (5047372526097011004L);
            key = key ^ 0x88600cb6d98193beL;
            // The cipher is set up as in _1235402970: same mode, same byte split of the key.
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");
            byte[] keybytes = new byte[8];
            keybytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keybytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE,
                    sf.generateSecret(new DESKeySpec(keybytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop runs once, with i = 0, so case 0 supplies all eight entries.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = "H/+wdFx9wrBz2scK2k+DHA==";
                        encryptedStrings[1] = "g2M0Bm8JcelfZgDJOI58OxigECYcQYHIn1jb5UpdoZk=";
                        encryptedStrings[2] = "qGxlq7agiU29vTqLV2vNi8c15fHLfy2S";
                        encryptedStrings[3] = "2WUjvkfvyS4=";
                        encryptedStrings[4] = "CzxLEr3sMtTXoZYkkoWj9sS8M0sdznop";
                        encryptedStrings[5] = "2WUjvkfvyS4=";
                        encryptedStrings[6] = "uVJjQJvzcWI=";
                        encryptedStrings[7] = "M0AvWiA0REfckBsxTJj8EA==";
                        break;

                    case 1:
                        encryptedStrings[0] = "H/+wdFx9wrACLk0PEUl0gA==";
                        encryptedStrings[1] = "g2M0Bm8JcelfZgDJOI58OxigECYcQYHICnrLTfF9JpU=";
                        encryptedStrings[2] = "qGxlq7agiU29vTqLV2vNi1k84n3FJKut35ESsE9HwEE=";
                        encryptedStrings[3] = "87IlsGnSpzk=";
                        encryptedStrings[4] = "CzxLEr3sMtTXoZYkkoWj9illextyEGG5";
                        encryptedStrings[5] = "aM11hP2MKxw=";
                        encryptedStrings[6] = "0yLCG42Q+9CLX4zeYTkBuQ==";
                        encryptedStrings[7] = "M0AvWiA0REdn49/w55XNBA==";
                        break;

                    case 2:
                        encryptedStrings[0] = "XMCP0ecXmXc=";
                        break;

                    case 4:
                        encryptedStrings[0] = "qJeMa2wplJwBUv1U/z+h+0FkoHtWdnkh";
                        break;

                }
            }
        } catch (Throwable t) {
            // A failure here makes class initialization fail.
            throw rethrow(t);
        }
    }

    static {
        // Runs during class initialization, so the tables exist and hold their ciphertexts before
        // the first messageN call.
        cipherKey = (5047372526097011004L);
        decryptedStrings = new String[8];
        encryptedStrings = new String[8];
        initEncryptedStrings();
    }

    static {
        // The expression is false, so Class.forName is used unless a caller sets the flag.
        useContextClassLoader = (Integer.reverse(0)) != 0;
    }

    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle; cell 0 and cells 2 to 8 hold the sites of message0
        // through message7.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle type bootstrapType, (Lookup, String, MethodType) Object, must match
                // the signature of _1195023003.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ClassMetaobject.class, "_1195023003", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A failed lookup is cached too, so later calls throw the same LinkageError
                // instead of retrying.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Holds either a value or an error; get returns the value or throws the error.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage cached = new Linkage(value, error);
            // compareAndSet keeps only the first stored entry, and the re-read gives every racing
            // thread that same entry.
            cells.compareAndSet(cell, null, cached);
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals args[2]; Errors pass through, and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                CallSite cs;
                Object o = bootstrap.invokeWithArguments(args);
                if (o instanceof CallSite) {
                    cs = (CallSite) o;
                } else {
                    throw new ClassCastException();
                }
                if (!cs.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters, with Lookup first; the bootstrap result is passed
         * through an identity handle of the type in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = null;
                if (!(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType((0 >>> 3 | 0 << ~3 + 1)) != MethodHandles.Lookup.class)) {
                    result = java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as is; otherwise the default IncompatibleClassChangeError
         * is replaced by the error that matches e's type, and its cause is e's cause, or e when
         * there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() != null ? e.getCause(): e);
            return result;
        }

        @SuppressWarnings({"unchecked"})
        static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Type of a bootstrap method: lookup, name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[(0 >>> 3 | 0 << ~3 + 1)] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;

        return MethodType.methodType(Object.class, types);
    }

    /**
     * Type of each string site: slot number and key in, text out.
     */
    private static MethodType siteType() {
        Class<?>[] types = new Class<?>[2];
        types[(0 >>> 3 | 0 << ~3 + 1)] = int.class;
        types[1] = long.class;

        return MethodType.methodType(String.class, types);
    }

    /**
     * Links cell 0 through the bootstrap on first use, then calls the site's target with the slot
     * number and the key.
     */
    private static String message0(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get((0 >>> 3 | 0 << ~3 + 1));
        if (linked == null) {
            try {
                // The name string reaches the bootstrap, which uses it only in its error text.
                linked = Linkage.keep((0 >>> 3 | 0 << ~3 + 1), Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-113301362", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep((0 >>> 3 | 0 << ~3 + 1), null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) String, which Linkage.site checked
            // against siteType; a cached linkage error is thrown here on every call.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message1(int arg0, long arg1) {
        // Follows message0, using cell 2; the callers pass slot 1.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1571703060", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message2(int arg0, long arg1) {
        // Cell 3, holding the site for slot 2.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1753316813", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message3(int arg0, long arg1) {
        // Cell 4, holding the site for slot 3.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "817429976", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message4(int arg0, long arg1) {
        // Cell 5, holding the site for slot 4.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-785038695", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message5(int arg0, long arg1) {
        // Cell 6, holding the site for slot 5.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1992341569", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message6(int arg0, long arg1) {
        // Cell 7, holding the site for slot 6.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1124766860", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String message7(int arg0, long arg1) {
        // Cell 8, the last of the nine cells, holding the site for slot 7.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1076887960", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

}
