package javassist.util.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javassist.CannotCompileException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.ExceptionsAttribute;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * Makes proxy classes: subclasses of a given class that also implement given
 * interfaces, and whose overridable methods hand every call to a
 * {@link MethodHandler}.
 *
 * <pre>
 * ProxyFactory factory = new ProxyFactory();
 * factory.setSuperclass(Account.class);
 * Account a = (Account)factory.createClass().getConstructor().newInstance();
 * ((Proxy)a).setHandler((self, m, proceed, args) -&gt; {
 *     System.out.println("call " + m.getName());
 *     return proceed.invoke(self, args);
 * });
 * </pre>
 *
 * <p>A proxy class implements {@link ProxyObject} as its last interface.
 * Every method that it can override (not final, static or private; a
 * package-private one only in its own package) calls the handler with the
 * overridden method and a <code>proceed</code> method that runs the
 * superclass's body.  Until a handler is set, a proxy object uses
 * {@link ProxyRuntime#SUPER_CALLER}.  A proxy object serializes to
 * a <code>SerializedProxy</code>, which is read back as a new proxy object
 * of the same superclass, interfaces and signature with the same handler.
 *
 * <p>The proxy class is defined in the package and class loader of the
 * superclass (or, if that package cannot be opened, of the first interface
 * that can, or else of this class).
 */
public class ProxyFactory {
    /**
     * A generator of unique names for proxy classes.
     */
    public interface UniqueName {
        /**
         * Returns a name, unique among the calls, made from <code>classname</code>.
         *
         * @param classname     the fully-qualified name of a class.
         */
        String get(String classname);
    }

    /**
     * The generator of proxy class names used by all factories.
     */
    public static UniqueName nameGenerator = new DefaultUniqueName();

    private static final String HANDLER = "handler";
    private static final String METHODS = "proxiedMethods$";
    private static final String SIGNATURE = "methodSelection$";
    private static final String HANDLER_TYPE = "L" + MethodHandler.class.getName().replace('.', '/') + ";";
    private static final String INVOKE_DESC
        = "(Ljava/lang/Object;Ljava/lang/reflect/Method;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";

    private Class<?> superClass = Object.class;
    private Class<?>[] interfaces = new Class<?>[0];
    private final Map<String, Class<?>> cache = new HashMap<>();

    /**
     * Creates a factory for proxies of <code>java.lang.Object</code> with no
     * extra interface.
     */
    public ProxyFactory() {}

    /**
     * Sets the superclass of the proxy classes.
     *
     * @param clazz     the superclass; <code>null</code> means <code>java.lang.Object</code>.
     */
    public void setSuperclass(Class<?> clazz) {
        superClass = clazz == null ? Object.class : clazz;
        cache.clear();
    }

    /**
     * Sets the interfaces that the proxy classes implement besides
     * {@link ProxyObject}.
     *
     * @param ifs       the interfaces; <code>null</code> means none.
     */
    public void setInterfaces(Class<?>[] ifs) {
        interfaces = ifs == null ? new Class<?>[0] : ifs.clone();
        cache.clear();
    }

    /**
     * Returns a proxy class forwarding every overridable method.  The same
     * factory returns the same class until its superclass or interfaces change.
     */
    public Class<?> createClass() {
        int n = collectMethods().size();
        // One bit per overridable method, rounded up to whole bytes: 10 methods give 2 bytes,
        // sig[0] = 0xFF and sig[1] = 0x03.
        byte[] sig = new byte[(n + 7) / 8];
        for (int i = 0; i < n; i++)
            sig[i / 8] |= 1 << (i % 8);

        return createClass(sig);
    }

    /**
     * Returns a proxy class forwarding the methods that <code>signature</code>
     * selects.  Bit <i>i</i> (bit <i>i</i>&nbsp;%&nbsp;8 of byte <i>i</i>&nbsp;/&nbsp;8)
     * stands for the <i>i</i>-th overridable method, the methods being sorted
     * by name and descriptor; a method whose bit is clear is not overridden.
     *
     * @param signature     the signature, as kept by a serialized proxy.
     */
    public Class<?> createClass(byte[] signature) {
        // A byte[] compares by identity, so its content as text is the key; {-1, 3} gives "[-1,
        // 3]".
        String key = java.util.Arrays.toString(signature);
        Class<?> c = cache.get(key);
        if (c == null) {
            try {
                c = make(signature);
            }
            catch (CannotCompileException | IOException | ReflectiveOperationException e) {
                throw new RuntimeException(e.getMessage(), e);
            }

            // Only a class that was made is cached, so a failed signature is tried again on the
            // next call.
            cache.put(key, c);
        }

        return c;
    }

    /* A method that the proxy may override.  owner is the class or the direct
     * interface whose method the proceed method calls with invokespecial;
     * owner is null for an abstract method.
     */
    private static final class Entry {
        final Method method;
        final Class<?> owner;

        Entry(Method m, Class<?> owner) {
            method = m;
            this.owner = owner;
        }
    }

    private static boolean isOpen(Class<?> c) {
        // MethodHandles.privateLookupIn needs the package opened to this module, so a closed
        // package cannot receive the proxy class.
        return c.getModule().isOpen(c.getPackageName(), ProxyFactory.class.getModule());
    }

    /* The class whose package and loader receive the proxy class. */
    private Class<?> neighbor() {
        if (isOpen(superClass))
            return superClass;

        for (Class<?> i: interfaces)
            if (isOpen(i))
                return i;

        return ProxyFactory.class;
    }

    private static String descriptor(Method m) {
        return MethodType.methodType(m.getReturnType(), m.getParameterTypes())
                         .toMethodDescriptorString();
    }

    /* Collects the overridable methods, sorted by name and descriptor. */
    private List<Entry> collectMethods() {
        Class<?> host = neighbor();
        Set<String> seen = new HashSet<>();
        // These keys are taken up front so a superclass or interface method with the same name and
        // descriptor is never forwarded; the proxy class declares its own writeReplace, setHandler
        // and getHandler.
        seen.add("finalize:()V");
        seen.add("writeReplace:()Ljava/lang/Object;");
        seen.add("setHandler:(" + HANDLER_TYPE + ")V");
        seen.add("getHandler:()" + HANDLER_TYPE);
        TreeMap<String, Entry> found = new TreeMap<>();
        for (Class<?> c = superClass; c != null; c = c.getSuperclass())
            for (Method m: c.getDeclaredMethods()) {
                int mod = m.getModifiers();
                if (Modifier.isStatic(mod))
                    continue;

                // A bridge that only makes a superclass's method public (its class declares no
                // other method of that name) hides nothing: that method is overridden instead.
                if (m.isBridge() && Arrays.stream(c.getDeclaredMethods())
                        .noneMatch(d -> !d.isBridge() && d.getName().equals(m.getName())))
                    continue;

                String key = m.getName() + ":" + descriptor(m);
                // The key is claimed before the other checks, so the first class in the walk up
                // from superClass decides: once a signature is seen, a private, final or bridge
                // declaration there still hides the same signature in every superclass.
                if (!seen.add(key) || Modifier.isPrivate(mod) || Modifier.isFinal(mod)
                    || m.isBridge())
                    continue;

                // A package-private method can be overridden only in the same runtime package,
                // meaning the same loader and package name as the class that receives the proxy.
                if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod)
                    && (c.getClassLoader() != host.getClassLoader()
                        || !c.getPackageName().equals(host.getPackageName())))
                    continue;

                // The proceed method calls through superClass, not c; invokespecial on superClass
                // finds the inherited body however far up it is declared.
                found.put(key, new Entry(m, Modifier.isAbstract(mod) ? null : superClass));
            }

        // Interfaces of the superclasses are not direct interfaces of the proxy, so their default
        // bodies are also reached through superClass.
        for (Class<?> c = superClass; c != null; c = c.getSuperclass())
            for (Class<?> i: c.getInterfaces())
                addInterfaceMethods(i, superClass, seen, found);

        // Added interfaces are direct interfaces of the proxy, so invokespecial may name them to
        // reach their default bodies.
        for (Class<?> i: interfaces)
            addInterfaceMethods(i, i, seen, found);

        // The sorted order gives each method the index its signature bit stands for; the same
        // superclass and interfaces give the same order when a proxy is read back.
        return new ArrayList<>(found.values());
    }

    private static void addInterfaceMethods(Class<?> i, Class<?> owner, Set<String> seen,
                                            TreeMap<String, Entry> found) {
        for (Method m: i.getMethods())
            if (!Modifier.isStatic(m.getModifiers())) {
                String key = m.getName() + ":" + descriptor(m);
                if (seen.add(key) && !m.isBridge())
                    found.put(key, new Entry(m, m.isDefault() ? owner : null));
            }
    }

    private Class<?> make(byte[] signature)
        throws CannotCompileException, IOException, ReflectiveOperationException
    {
        List<Entry> all = collectMethods();
        List<Entry> chosen = new ArrayList<>();
        // Bits past the end of signature count as clear; bits past the last method are ignored.
        for (int i = 0; i < all.size(); i++)
            if (i / 8 < signature.length && (signature[i / 8] & (1 << (i % 8))) != 0)
                chosen.add(all.get(i));

        Class<?> host = neighbor();
        // A class defined through the lookup must lie in the host's package, so the name is the
        // superclass's simple name placed in that package, with no dot for the unnamed package.
        String base = host == superClass ? superClass.getName()
                      : host.getPackageName().isEmpty() ? superClass.getSimpleName()
                      : host.getPackageName() + "." + superClass.getSimpleName();
        String name;
        // nameGenerator is shared by all factories and threads.
        synchronized (nameGenerator) {
            name = nameGenerator.get(base);
        }

        byte[] bytes = makeClassFile(name, chosen, host);
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(host, MethodHandles.lookup());
        Class<?> proxy = lookup.defineClass(bytes);
        // Pairs of [overridden method, proceed method]; entry i uses slots 2i and 2i+1, and the
        // second is null for an abstract method.
        Method[] methods = new Method[chosen.size() * 2];
        for (int i = 0; i < chosen.size(); i++) {
            Method m = chosen.get(i).method;
            methods[i * 2] = m;
            if (chosen.get(i).owner != null)
                methods[i * 2 + 1] = proxy.getDeclaredMethod(proceedName(i, m), m.getParameterTypes());
        }

        // The forwarders read these static fields, so they are set before the class is returned.
        lookup.findStaticVarHandle(proxy, METHODS, Method[].class).set(methods);
        // A copy, so later changes to the caller's array do not alter what proxies serialize.
        lookup.findStaticVarHandle(proxy, SIGNATURE, byte[].class).set(signature.clone());
        return proxy;
    }

    private static String proceedName(int i, Method m) {
        // The index keeps overloads of one name apart.
        return "_proceed" + i + "_" + m.getName();
    }

    private byte[] makeClassFile(String name, List<Entry> chosen, Class<?> host)
        throws CannotCompileException, IOException
    {
        ClassFile cf = new ClassFile(false, name, superClass.getName());
        // Every method made here is straight-line code, so no stack map frames are needed at this
        // version.
        cf.setMajorVersion(ClassFile.JAVA_8);
        cf.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.SUPER);
        List<String> ifs = new ArrayList<>();
        for (Class<?> i: interfaces)
            if (i != Proxy.class && i != ProxyObject.class && !ifs.contains(i.getName()))
                ifs.add(i.getName());

        ifs.add(ProxyObject.class.getName());
        cf.setInterfaces(ifs.toArray(new String[ifs.size()]));

        ConstPool cp = cf.getConstPool();
        FieldInfo handler = new FieldInfo(cp, HANDLER, HANDLER_TYPE);
        handler.setAccessFlags(AccessFlag.PRIVATE);
        cf.addField2(handler);
        FieldInfo methods = new FieldInfo(cp, METHODS, "[Ljava/lang/reflect/Method;");
        methods.setAccessFlags(AccessFlag.STATIC);
        cf.addField2(methods);
        FieldInfo sig = new FieldInfo(cp, SIGNATURE, "[B");
        sig.setAccessFlags(AccessFlag.STATIC);
        cf.addField2(sig);

        // A package-private superclass constructor can be called only from the same package; every
        // proxy constructor is public.
        boolean samePackage = host == superClass;
        for (Constructor<?> cons: superClass.getDeclaredConstructors()) {
            int mod = cons.getModifiers();
            if (Modifier.isPublic(mod) || Modifier.isProtected(mod)
                || (samePackage && !Modifier.isPrivate(mod)))
                cf.addMethod2(makeConstructor(cp, name, cons));
        }

        for (int i = 0; i < chosen.size(); i++) {
            Entry e = chosen.get(i);
            cf.addMethod2(makeForwarder(cp, name, e.method, i));
            if (e.owner != null)
                cf.addMethod2(makeProceed(cp, e, i));
        }

        cf.addMethod2(makeSetHandler(cp, name));
        cf.addMethod2(makeGetHandler(cp, name));
        cf.addMethod2(makeWriteReplace(cp, name));

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        cf.write(out);
        out.close();
        return bout.toByteArray();
    }

    private static MethodInfo method(ConstPool cp, String name, String desc, int acc,
                                     Class<?>[] exceptions, Bytecode code) {
        MethodInfo mi = new MethodInfo(cp, name, desc);
        mi.setAccessFlags(acc);
        if (exceptions != null && exceptions.length > 0) {
            String[] names = new String[exceptions.length];
            for (int i = 0; i < names.length; i++)
                names[i] = exceptions[i].getName();

            ExceptionsAttribute ea = new ExceptionsAttribute(cp);
            ea.setExceptions(names);
            mi.setExceptionsAttribute(ea);
        }

        mi.setCodeAttribute(code.toCodeAttribute());
        return mi;
    }

    /* Stack depth big enough for the code of any method made here. */
    private static int maxStack(Class<?>[] params) {
        // The forwarder peaks at seven one-slot values (handler, self, two methods, the array
        // twice, an index) plus one argument of at most two slots.
        return slots(params) + 10;
    }

    private static int slots(Class<?>[] params) {
        int n = 0;
        for (Class<?> p: params)
            n += p == long.class || p == double.class ? 2 : 1;

        return n;
    }

    private MethodInfo makeConstructor(ConstPool cp, String name, Constructor<?> cons) {
        Class<?>[] params = cons.getParameterTypes();
        String desc = MethodType.methodType(void.class, params).toMethodDescriptorString();
        // One local for this plus the parameters.
        Bytecode code = new Bytecode(cp, maxStack(params), slots(params) + 1);
        // the handler is set before the superclass's constructor runs,
        // since that constructor may call a forwarded method.
        code.addAload(0);
        code.addGetstatic(ProxyRuntime.class.getName(), "SUPER_CALLER", HANDLER_TYPE);
        code.addPutfield(name, HANDLER, HANDLER_TYPE);
        code.addAload(0);
        addLoadParameters(code, params);
        code.addInvokespecial(superClass.getName(), "<init>", desc);
        code.addOpcode(Opcode.RETURN);
        return method(cp, "<init>", desc, AccessFlag.PUBLIC, cons.getExceptionTypes(), code);
    }

    private static MethodInfo makeForwarder(ConstPool cp, String name, Method m, int index) {
        Class<?>[] params = m.getParameterTypes();
        Bytecode code = new Bytecode(cp, maxStack(params), slots(params) + 1);
        code.addAload(0);
        code.addGetfield(name, HANDLER, HANDLER_TYPE);
        code.addAload(0);
        code.addGetstatic(name, METHODS, "[Ljava/lang/reflect/Method;");
        // Entry 3 reads slots 6 and 7.
        code.addIconst(index * 2);
        code.addOpcode(Opcode.AALOAD);
        code.addGetstatic(name, METHODS, "[Ljava/lang/reflect/Method;");
        code.addIconst(index * 2 + 1);
        code.addOpcode(Opcode.AALOAD);
        code.addIconst(params.length);
        code.addAnewarray("java.lang.Object");
        int reg = 1;
        for (int i = 0; i < params.length; i++) {
            code.addOpcode(Opcode.DUP);
            code.addIconst(i);
            reg += addLoad(code, reg, params[i]);
            if (params[i].isPrimitive()) {
                // For example, int is boxed by Integer.valueOf with descriptor
                // (I)Ljava/lang/Integer;.
                Class<?> w = MethodType.methodType(params[i]).wrap().returnType();
                code.addInvokestatic(w.getName(), "valueOf",
                    MethodType.methodType(w, params[i]).toMethodDescriptorString());
            }

            code.addOpcode(Opcode.AASTORE);
        }

        // The count 5 is the receiver plus four one-slot arguments.
        code.addInvokeinterface(MethodHandler.class.getName(), "invoke", INVOKE_DESC, 5);
        Class<?> ret = m.getReturnType();
        if (ret == void.class) {
            // The handler's result is discarded for a void method.
            code.addOpcode(Opcode.POP);
            code.addOpcode(Opcode.RETURN);
        }
        else if (ret.isPrimitive()) {
            Class<?> w = MethodType.methodType(ret).wrap().returnType();
            // A null or wrongly typed result fails here with NullPointerException or
            // ClassCastException.
            code.addCheckcast(w.getName());
            code.addInvokevirtual(w.getName(), ret.getName() + "Value",
                                  MethodType.methodType(ret).toMethodDescriptorString());
            addReturn(code, ret);
        }
        else {
            if (ret != Object.class)
                code.addCheckcast(ret.getName());

            code.addOpcode(Opcode.ARETURN);
        }

        // Only the access level is kept; abstract, synchronized and other flags are dropped, so
        // the forwarder is concrete.
        int acc = m.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED);

        return method(cp, m.getName(), descriptor(m), acc, m.getExceptionTypes(), code);
    }

    private static MethodInfo makeProceed(ConstPool cp, Entry e, int index) {
        Method m = e.method;
        Class<?>[] params = m.getParameterTypes();
        Bytecode code = new Bytecode(cp, maxStack(params), slots(params) + 1);
        code.addAload(0);
        addLoadParameters(code, params);
        // A default method of a direct interface needs an interface method reference for
        // invokespecial.
        boolean isInterface = e.owner.isInterface();
        code.addInvokespecial(isInterface, cp.addClassInfo(e.owner.getName()), m.getName(),
                              descriptor(m));
        addReturn(code, m.getReturnType());
        // Public, so a handler can call proceed.invoke without making it accessible.
        return method(cp, proceedName(index, m), descriptor(m),
                      AccessFlag.PUBLIC | AccessFlag.SYNTHETIC, null, code);
    }

    private static MethodInfo makeSetHandler(ConstPool cp, String name) {
        Bytecode code = new Bytecode(cp, 2, 2);
        code.addAload(0);
        code.addAload(1);
        code.addPutfield(name, HANDLER, HANDLER_TYPE);
        code.addOpcode(Opcode.RETURN);
        return method(cp, "setHandler", "(" + HANDLER_TYPE + ")V", AccessFlag.PUBLIC, null, code);
    }

    private static MethodInfo makeGetHandler(ConstPool cp, String name) {
        Bytecode code = new Bytecode(cp, 1, 1);
        code.addAload(0);
        code.addGetfield(name, HANDLER, HANDLER_TYPE);
        code.addOpcode(Opcode.ARETURN);
        return method(cp, "getHandler", "()" + HANDLER_TYPE, AccessFlag.PUBLIC, null, code);
    }

    private static MethodInfo makeWriteReplace(ConstPool cp, String name) {
        // Stack holds self and the signature.
        Bytecode code = new Bytecode(cp, 2, 1);
        code.addAload(0);
        code.addGetstatic(name, SIGNATURE, "[B");
        code.addInvokestatic(ProxyRuntime.class.getName(), "serialForm",
                             "(Ljava/lang/Object;[B)Ljava/lang/Object;");
        code.addOpcode(Opcode.ARETURN);
        return method(cp, "writeReplace", "()Ljava/lang/Object;", AccessFlag.PUBLIC,
                      new Class<?>[] { java.io.ObjectStreamException.class }, code);
    }

    private static void addLoadParameters(Bytecode code, Class<?>[] params) {
        int reg = 1;
        for (Class<?> p: params)
            reg += addLoad(code, reg, p);
    }

    /* Pushes local variable reg of type t; returns its size in slots. */
    private static int addLoad(Bytecode code, int reg, Class<?> t) {
        // A long or double takes two local slots.
        if (t == long.class) {
            code.addLload(reg);
            return 2;
        }
        else if (t == double.class) {
            code.addDload(reg);
            return 2;
        }
        else if (t == float.class)
            code.addFload(reg);
        else if (t.isPrimitive())
            code.addIload(reg);
        else
            code.addAload(reg);

        return 1;
    }

    private static void addReturn(Bytecode code, Class<?> t) {
        if (t == void.class)
            code.addOpcode(Opcode.RETURN);
        else if (t == long.class)
            code.addOpcode(Opcode.LRETURN);
        else if (t == double.class)
            code.addOpcode(Opcode.DRETURN);
        else if (t == float.class)
            code.addOpcode(Opcode.FRETURN);
        else if (t.isPrimitive())
            code.addOpcode(Opcode.IRETURN);
        else
            code.addOpcode(Opcode.ARETURN);
    }
}
