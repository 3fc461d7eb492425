/*
 * Represents a class or interface backed by a class file that is read on first use, cached in
 * classfile, and then edited in place. Every changing method first calls checkModify, which
 * rejects a frozen class and sets wasChanged, so toBytecode later knows whether to write the
 * edited ClassFile or copy the original bytes through the pool. Member lookups wrap the class
 * file's field_info and method_info entries in CtField, CtMethod and CtConstructor views, cached
 * by identity so repeated lookups return the same objects. Field initializers that do not become
 * ConstantValue attributes are queued and compiled into the class initializer and constructors
 * only when toBytecode runs, which then freezes the class. Inherited members and subtype checks
 * walk the superclass and interfaces, resolved by name through the pool.
 */
package javassist;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.ConstantAttribute;
import javassist.bytecode.Descriptor;
import javassist.bytecode.DuplicateMemberException;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.InnerClassesAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.compiler.Javac;
import javassist.expr.ExprEditor;

/**
 * A class or interface given by a class file: read lazily from the class paths of its
 * pool, or made from scratch ({@link CtNewClass}).
 */
class CtClassType extends CtClass {
    /** The pool that holds this class. */
    ClassPool classPool;

    /** True once this class was changed. */
    boolean wasChanged;

    /** The class file, or null until it is read. */
    ClassFile classfile;

    /** The views of the field_info and method_info structures, by identity. */
    private final Map<Object, CtMember> views = new IdentityHashMap<Object, CtMember>();

    /** The field initializers that are put into the code when the class is written. */
    private final List<FieldInit> fieldInitializers = new ArrayList<FieldInit>();

    /** The copies of wrapped method bodies added by {@link CtNewWrappedMethod}, by source. */
    private Map<CtMethod, String> wrappedBodyNames = null;

    /**
     * Source of the numbers handed out by nextBodyNumber; it starts at zero and grows by one per
     * call.
     */
    private int bodyCounter = 0;

    /**
     * Pairs a field added by addField with its initializer, kept until modifyClassConstructor
     * turns it into bytecode.
     */
    private static final class FieldInit {
        final CtField field;
        final CtField.Initializer init;

        FieldInit(CtField f, CtField.Initializer i) {
            field = f;
            init = i;
        }
    }

    /**
     * Makes a class whose class file is read from the class paths of the pool when it is
     * first needed.
     */
    CtClassType(String name, ClassPool cp) {
        super(name);
        classPool = cp;
        wasChanged = false;
        // A null class file defers reading; getClassFile2 opens it through the pool the first time
        // anything needs it.
        classfile = null;
    }

    @Override
    protected void extendToString(StringBuffer buffer) {
        // The state words come first, so a changed and frozen class reads like "modified frozen
        // public class a.B ...".
        if (wasChanged)
            buffer.append("modified ");

        if (isFrozen())
            buffer.append("frozen ");

        // The INTERFACE bit is masked out because the next line writes the kind itself, so it
        // appears only once.
        buffer.append(Modifier.toString(getModifiers() & ~Modifier.INTERFACE));
        buffer.append(isInterface() ? " interface " : " class ");
        buffer.append(getName());

        try {
            CtClass ext = getSuperclass();
            // A superclass of java.lang.Object is left out, so an ordinary class shows no extends
            // clause.
            if (ext != null && !ext.getName().equals("java.lang.Object"))
                buffer.append(" extends " + ext.getName());
        }
        catch (NotFoundException e) {
            // A superclass the pool cannot find does not abort the string; "(unknown)" marks it
            // instead.
            buffer.append(" extends (unknown)");
        }

        try {
            CtClass[] intf = getInterfaces();
            if (intf.length > 0)
                buffer.append(" implements ");

            for (int i = 0; i < intf.length; ++i) {
                buffer.append(intf[i].getName());
                buffer.append(", ");
            }
        }
        catch (NotFoundException e) {
            // Same fallback as for the superclass: a missing interface turns the clause into
            // "(unknown)".
            buffer.append(" implements (unknown)");
        }

        buffer.append(" fields: ");
        for (CtField f : getDeclaredFields())
            buffer.append(f).append(", ");

        buffer.append(" constructors: ");
        for (CtConstructor c : getDeclaredConstructors())
            buffer.append(c).append(", ");

        buffer.append(" methods: ");
        for (CtMethod m : getDeclaredMethods())
            buffer.append(m).append(", ");
    }

    @Override
    public ClassPool getClassPool() {
        return classPool;
    }

    /**
     * Returns the class file, reading it from the class paths the first time.
     *
     * @throws RuntimeException if the class file cannot be found or read.
     */
    @Override
    public ClassFile getClassFile2() {
        // Fast path without the lock: once the file is cached it is returned directly; reading the
        // field once into a local keeps the test and the return on the same value.
        ClassFile cfile = classfile;
        if (cfile != null)
            return cfile;

        // The second null check under the lock stops a thread that waited for the lock from
        // reading and parsing the file again after another thread has cached it.
        synchronized (this) {
            if (classfile != null)
                return classfile;

            InputStream fin = null;
            try {
                // A null stream means no class path of the pool has the file; it is reported as
                // NotFoundException and, like an IOException, rethrown as a RuntimeException
                // because this method declares no checked exceptions.
                fin = classPool.openClassfile(getName());
                if (fin == null)
                    throw new NotFoundException(getName());

                fin = new BufferedInputStream(fin);
                ClassFile cf = new ClassFile(new DataInputStream(fin));
                // The file found under this name must declare this same class; if the file for a.B
                // declared a.C, caching it would make this object describe the wrong class.
                if (!cf.getName().equals(qualifiedName))
                    throw new RuntimeException(qualifiedName.replace('.', '/') + ".class holds "
                            + cf.getName() + " instead of " + qualifiedName);

                classfile = cf;
                return cf;
            }
            catch (NotFoundException e) {
                throw new RuntimeException(e.toString(), e);
            }
            catch (IOException e) {
                throw new RuntimeException(e.toString(), e);
            }
            finally {
                // The stream is closed on every path; an error while closing is ignored so it
                // cannot replace the result or the earlier exception.
                if (fin != null)
                    try {
                        fin.close();
                    }
                    catch (IOException e) {}
            }
        }
    }

    @Override
    public boolean isModified() {
        return wasChanged;
    }

    @Override
    void checkModify() throws RuntimeException {
        // The frozen check runs first, so a frozen class throws without being marked; otherwise
        // the mark is set even if the change that follows fails.
        super.checkModify();
        wasChanged = true;
    }

    @Override
    public boolean subtypeOf(CtClass clazz) throws NotFoundException {
        // Cheap checks come first: this class's own name, then the superclass and interface names
        // read straight from the class file, without loading them. For class A extends B
        // implements I, subtypeOf(I) succeeds in the interface loop without asking the pool for B.
        String cname = clazz.getName();
        if (this == clazz || getName().equals(cname))
            return true;

        ClassFile file = getClassFile2();
        String supername = file.getSuperclass();
        if (supername != null && supername.equals(cname))
            return true;

        String[] ifs = file.getInterfaces();
        for (String name : ifs)
            if (name.equals(cname))
                return true;

        // Only if no direct name matches does the search recurse through the pool; a superclass
        // name equal to this class's own name is skipped so that case does not recurse into
        // itself.
        if (supername != null && !supername.equals(getName())
            && classPool.get(supername).subtypeOf(clazz))
            return true;

        // Each interface is loaded and searched in turn; an interface the pool cannot find throws
        // NotFoundException out of this method.
        for (String name : ifs)
            if (classPool.get(name).subtypeOf(clazz))
                return true;

        return false;
    }

    @Override
    public boolean subclassOf(CtClass superclass) {
        // A null argument is never a superclass, so the answer is false rather than an exception.
        if (superclass == null)
            return false;

        String superName = superclass.getName();
        CtClass curr = this;
        try {
            // Walks the superclass chain comparing names; the loop ends when getSuperclass returns
            // null. Any exception, including a superclass missing from the pool or an unreadable
            // class file, ends the walk with false.
            while (curr != null) {
                if (curr.getName().equals(superName))
                    return true;

                curr = curr.getSuperclass();
            }
        }
        catch (Exception e) {}
        return false;
    }

    @Override
    public boolean isInterface() {
        return Modifier.isInterface(getModifiers());
    }

    /**
     * Returns the modifiers. A nested class takes <code>static</code> and its access
     * (public, protected, private) from its InnerClasses entry.
     */
    @Override
    public int getModifiers() {
        ClassFile cf = getClassFile2();
        // ACC_SUPER is a class file flag with no source modifier, so it is cleared before
        // conversion.
        int acc = AccessFlag.clear(cf.getAccessFlags(), AccessFlag.SUPER);
        InnerClassesAttribute ica
            = (InnerClassesAttribute) cf.getAttribute(InnerClassesAttribute.tag);
        if (ica != null) {
            String name = getName();
            int n = ica.tableLength();
            for (int i = 0; i < n; i++)
                if (name.equals(ica.innerClass(i))) {
                    int access = AccessFlag.PUBLIC | AccessFlag.PROTECTED | AccessFlag.PRIVATE;
                    int inner = ica.accessFlags(i);
                    // Since & binds tighter than |, this keeps the class's other bits, drops its
                    // access bits and takes access and static from the inner entry. Class flags
                    // PUBLIC|FINAL with inner flags PRIVATE|STATIC give PRIVATE|FINAL|STATIC.
                    acc = acc & ~access | inner & (access | AccessFlag.STATIC);

                    // Only the first entry naming this class is used.
                    break;
                }
        }

        return AccessFlag.toModifier(acc);
    }

    /**
     * Sets the modifiers (see {@link Modifier}). A nested class's InnerClasses entry takes
     * its access (public, protected, private) and <code>static</code> from them.
     */
    public void setModifiers(int mod) {
        checkModify();
        ClassFile cf = getClassFile2();
        InnerClassesAttribute ica
            = (InnerClassesAttribute) cf.getAttribute(InnerClassesAttribute.tag);
        if (ica != null) {
            String name = getName();
            int n = ica.tableLength();
            // The mask covers access and static; each entry naming this class takes those bits
            // from mod and keeps its other bits, and unlike getModifiers the loop does not stop at
            // the first match.
            int mask = AccessFlag.PUBLIC | AccessFlag.PROTECTED | AccessFlag.PRIVATE
                       | AccessFlag.STATIC;
            for (int i = 0; i < n; i++)
                if (name.equals(ica.innerClass(i)))
                    ica.setAccessFlags(i, ica.accessFlags(i) & ~mask | AccessFlag.of(mod) & mask);
        }

        // Static is dropped before writing the class's own access flags, because for a nested
        // class it lives only in the InnerClasses entry updated above.
        mod &= ~Modifier.STATIC;

        int acc = AccessFlag.of(mod);
        // SUPER is set again for classes but not interfaces, matching the flag getModifiers clears
        // when reading.
        if (!Modifier.isInterface(mod))
            acc |= AccessFlag.SUPER;

        cf.setAccessFlags(acc);
    }

    @Override
    public CtClass getSuperclass() throws NotFoundException {
        String supername = getClassFile2().getSuperclass();
        // The class file of java.lang.Object has no superclass; the name test makes this class
        // return null even if its file names one.
        if (supername == null || getName().equals("java.lang.Object"))
            return null;
        else
            return classPool.get(supername);
    }

    @Override
    public CtClass[] getInterfaces() throws NotFoundException {
        String[] ifs = getClassFile2().getInterfaces();
        int num = ifs.length;
        CtClass[] ifc = new CtClass[num];
        // Each interface is resolved through the pool in declaration order; the first one that is
        // missing throws NotFoundException and no array is returned.
        for (int i = 0; i < num; ++i)
            ifc[i] = classPool.get(ifs[i]);

        return ifc;
    }

    @Override
    public void setInterfaces(CtClass[] list) {
        checkModify();
        String[] ifs;
        // A null list clears all interfaces by setting an empty name array.
        if (list == null)
            ifs = new String[0];
        else {
            int num = list.length;
            ifs = new String[num];
            for (int i = 0; i < num; ++i)
                ifs[i] = list[i].getName();
        }

        getClassFile2().setInterfaces(ifs);
    }

    @Override
    public void addInterface(CtClass anInterface) {
        checkModify();
        // A null interface is ignored, though checkModify has already marked the class as changed.
        if (anInterface != null)
            getClassFile2().addInterface(anInterface.getName());
    }

    /* The views of the members. The lists follow the class file, so members that other
     * code adds to or removes from the class file directly show up too. */

    private synchronized CtField viewOf(FieldInfo fi) {
        // Views are cached by the identity of the FieldInfo, so the same entry always yields the
        // same CtField, and two distinct entries never share a view even if they compare equal.
        // The method is synchronized because the map is shared.
        CtMember v = views.get(fi);
        if (v == null) {
            v = new CtField(fi, this);
            views.put(fi, v);
        }

        return (CtField) v;
    }

    private synchronized CtBehavior viewOf(MethodInfo mi) {
        CtMember v = views.get(mi);
        if (v == null) {
            // Entries that are not methods, that is constructors and the class initializer, all
            // become CtConstructor views.
            if (mi.isMethod())
                v = new CtMethod(mi, this);
            else
                v = new CtConstructor(mi, this);

            views.put(mi, v);
        }

        return (CtBehavior) v;
    }

    /**
     * A new list is built on each call from the current class file, in class file order.
     */
    private List<CtField> fieldViews() {
        List<CtField> list = new ArrayList<CtField>();
        for (FieldInfo fi : getClassFile2().getFields())
            list.add(viewOf(fi));

        return list;
    }

    private List<CtMethod> methodViews() {
        return behaviorViews(mi -> mi.isMethod());
    }

    private List<CtConstructor> constructorViews(boolean withClinit) {
        // Only getClassInitializer passes true; all other callers see constructors alone.
        return behaviorViews(mi -> mi.isConstructor() || (withClinit && mi.isStaticInitializer()));
    }

    /* The views of the methods and constructors that the filter accepts, in class file order. */
    @SuppressWarnings("unchecked")
    private <T extends CtBehavior> List<T> behaviorViews(Predicate<MethodInfo> filter) {
        List<T> list = new ArrayList<T>();
        for (MethodInfo mi : getClassFile2().getMethods())
            if (filter.test(mi))
                list.add((T) viewOf(mi));

        return list;
    }

    @Override
    public CtField getField(String name, String desc) throws NotFoundException {
        CtField f = getField2(name, desc);
        if (f == null)
            throw new NotFoundException("no field " + name + " in " + getName());
        else
            return f;
    }

    /**
     * Search order is fields declared here, then each direct interface in declaration order, then
     * the superclass, each recursing through getField; the first match wins. A field missing from
     * one interface moves on to the next, but failing to resolve the interfaces or the superclass
     * ends the search with null.
     */
    private CtField getField2(String name, String desc) {
        CtField df = getDeclaredField2(name, desc);
        if (df != null)
            return df;

        try {
            for (CtClass ifc : getInterfaces()) {
                try {
                    return ifc.getField(name, desc);
                }
                catch (NotFoundException e) {}
            }

            CtClass s = getSuperclass();
            if (s != null)
                return s.getField(name, desc);
        }
        catch (NotFoundException e) {}
        return null;
    }

    @Override
    public CtField[] getDeclaredFields() {
        List<CtField> list = fieldViews();
        return list.toArray(new CtField[list.size()]);
    }

    @Override
    public CtField getDeclaredField(String name) throws NotFoundException {
        return getDeclaredField(name, null);
    }

    /**
     * Returns the field declared in this class with the given name and descriptor (any
     * descriptor if null).
     */
    public CtField getDeclaredField(String name, String desc) throws NotFoundException {
        CtField f = getDeclaredField2(name, desc);
        if (f == null)
            throw new NotFoundException("no field " + name + " in " + getName());
        else
            return f;
    }

    private CtField getDeclaredField2(String name, String desc) {
        // A null desc matches any field of that name; otherwise desc must equal the field's
        // signature, so name "count" with desc "I" finds only an int field called count.
        for (CtField f : fieldViews())
            if (f.getName().equals(name)
                && (desc == null || desc.equals(f.getSignature())))
                return f;

        return null;
    }

    @Override
    public CtBehavior[] getDeclaredBehaviors() {
        // All methods and constructors are included, only the class initializer is left out.
        List<CtBehavior> list = behaviorViews(mi -> !mi.isStaticInitializer());
        return list.toArray(new CtBehavior[list.size()]);
    }

    @Override
    public CtConstructor[] getConstructors() {
        List<CtConstructor> list = new ArrayList<CtConstructor>();
        // Only public constructors are kept; getDeclaredConstructors returns all of them.
        for (CtConstructor c : constructorViews(false))
            if (Modifier.isPublic(c.getModifiers()))
                list.add(c);

        return list.toArray(new CtConstructor[list.size()]);
    }

    @Override
    public CtConstructor getConstructor(String desc) throws NotFoundException {
        // The descriptor must match exactly, such as "(I)V"; with no match, the superclass version
        // throws NotFoundException.
        for (CtConstructor c : constructorViews(false))
            if (c.getMethodInfo2().getDescriptor().equals(desc))
                return c;

        return super.getConstructor(desc);
    }

    @Override
    public CtConstructor[] getDeclaredConstructors() {
        List<CtConstructor> list = constructorViews(false);
        return list.toArray(new CtConstructor[list.size()]);
    }

    @Override
    public CtConstructor getClassInitializer() {
        // The class initializer is reachable only through constructorViews(true);
        // isClassInitializer picks it out from the constructors.
        for (CtConstructor c : constructorViews(true))
            if (c.isClassInitializer())
                return c;

        return null;
    }

    @Override
    public CtMethod[] getMethods() {
        // Keyed by name plus signature with putIfAbsent, so the first method found for a key wins:
        // this class first, then the superclass chain depth first, then interfaces. A method
        // overridden here hides the superclass one.
        Map<String, CtMethod> found = new LinkedHashMap<String, CtMethod>();
        collectMethods(this, found, true);
        return found.values().toArray(new CtMethod[found.size()]);
    }

    /**
     * own is true only for the starting class, so its private methods are listed but private
     * methods of supertypes are skipped. A supertype the pool cannot find is skipped silently.
     */
    private static void collectMethods(CtClass cc, Map<String, CtMethod> found, boolean own) {
        for (CtMethod m : cc.getDeclaredMethods())
            if (own || !Modifier.isPrivate(m.getModifiers()))
                found.putIfAbsent(m.getName() + m.getSignature(), m);

        try {
            CtClass s = cc.getSuperclass();
            if (s != null)
                collectMethods(s, found, false);
        }
        catch (NotFoundException e) {}

        try {
            for (CtClass ifc : cc.getInterfaces())
                collectMethods(ifc, found, false);
        }
        catch (NotFoundException e) {}
    }

    @Override
    public CtMethod getMethod(String name, String desc) throws NotFoundException {
        CtMethod m = getMethod0(this, name, desc);
        if (m != null)
            return m;
        else
            throw new NotFoundException("no method " + name + " in " + getName());
    }

    /**
     * Same search order as collectMethods, stopping at the first method with exactly this name and
     * descriptor; no modifier filtering is applied, and missing supertypes are skipped.
     */
    private static CtMethod getMethod0(CtClass cc, String name, String desc) {
        for (CtMethod m : cc.getDeclaredMethods())
            if (m.getName().equals(name) && m.getMethodInfo2().getDescriptor().equals(desc))
                return m;

        try {
            CtClass s = cc.getSuperclass();
            if (s != null) {
                CtMethod m = getMethod0(s, name, desc);
                if (m != null)
                    return m;
            }
        }
        catch (NotFoundException e) {}

        try {
            for (CtClass ifc : cc.getInterfaces()) {
                CtMethod m = getMethod0(ifc, name, desc);
                if (m != null)
                    return m;
            }
        }
        catch (NotFoundException e) {}
        return null;
    }

    @Override
    public CtMethod[] getDeclaredMethods() {
        List<CtMethod> list = methodViews();
        return list.toArray(new CtMethod[list.size()]);
    }

    @Override
    public CtMethod getDeclaredMethod(String name) throws NotFoundException {
        // Returns the first method of that name in class file order, whatever its parameters, so
        // with overloads the choice follows the class file.
        for (CtMethod m : methodViews())
            if (m.getName().equals(name))
                return m;

        throw new NotFoundException("no method " + name + " in " + getName());
    }

    /**
     * A duplicate member is rethrown as CannotCompileException, the exception the add methods
     * declare.
     */
    private void addMethodInfo(ClassFile cf, MethodInfo m) throws CannotCompileException {
        try {
            cf.addMethod(m);
        }
        catch (DuplicateMemberException e) {
            throw new CannotCompileException(e);
        }
    }

    @Override
    public void addConstructor(CtConstructor c) throws CannotCompileException {
        checkModify();
        // The member must have been created for this very class object; the check is by identity,
        // not by name.
        if (c.getDeclaringClass() != this)
            throw new CannotCompileException("the member was made for another class");

        MethodInfo m = c.getMethodInfo2();
        addMethodInfo(getClassFile2(), m);
        // The view is registered only after the class file accepted the entry, so a duplicate
        // leaves the cache unchanged; registering c makes later lookups return the caller's object
        // instead of a new view.
        synchronized (this) {
            views.put(m, c);
        }
    }

    /**
     * Adds a method. An abstract method makes the class abstract.
     */
    @Override
    public void addMethod(CtMethod m) throws CannotCompileException {
        checkModify();
        if (m.getDeclaringClass() != this)
            throw new CannotCompileException("the method was made for another class");

        int mod = m.getModifiers();
        // A class that receives an abstract method is made abstract; interfaces are skipped
        // because they carry the INTERFACE bit.
        if ((getModifiers() & Modifier.INTERFACE) == 0 && Modifier.isAbstract(mod))
            getClassFile2().setAccessFlags(getClassFile2().getAccessFlags() | AccessFlag.ABSTRACT);

        MethodInfo mi = m.getMethodInfo2();
        addMethodInfo(getClassFile2(), mi);
        synchronized (this) {
            views.put(mi, m);
        }
    }

    @Override
    public void addField(CtField f, String init) throws CannotCompileException {
        // A null expression means no initializer; any other string becomes an expression
        // initializer compiled later.
        addField(f, init == null ? null : CtField.Initializer.byExpr(init));
    }

    /**
     * Adds a field with an initializer. A constant initializer of a static final field
     * becomes a ConstantValue attribute; other initializers are put into the class
     * initializer or the constructors when the class is written.
     */
    @Override
    public void addField(CtField f, CtField.Initializer init) throws CannotCompileException {
        checkModify();
        if (f.getDeclaringClass() != this)
            throw new CannotCompileException("the member was made for another class");

        FieldInfo fi = f.getFieldInfo2();
        // The initializer is checked against the field's descriptor before the field enters the
        // class file.
        if (init != null)
            init.check(fi.getDescriptor());

        ClassFile cf = getClassFile2();
        try {
            cf.addField(fi);
        }
        catch (DuplicateMemberException e) {
            throw new CannotCompileException(e);
        }

        synchronized (this) {
            views.put(fi, f);
        }

        if (init == null)
            return;

        int mod = f.getModifiers();
        // For a static final field, getConstantValue returns a constant pool index; a nonzero
        // index becomes a ConstantValue attribute and nothing is queued, while zero falls through
        // to the queued path.
        if (Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
            try {
                ConstPool cp = cf.getConstPool();
                int index = init.getConstantValue(cp, f.getType());
                if (index != 0) {
                    fi.addAttribute(new ConstantAttribute(cp, index));
                    return;
                }
            }
            catch (NotFoundException e) {
                throw new CannotCompileException(e);
            }
        }

        // Queued initializers are compiled only by toBytecode, through modifyClassConstructor.
        fieldInitializers.add(new FieldInit(f, init));
    }

    @Override
    public void instrument(CodeConverter converter) throws CannotCompileException {
        checkModify();
        ClassFile file = getClassFile2();
        ConstPool cp = file.getConstPool();
        // Iterates over a snapshot of the method list, so methods added to the class file during
        // the pass are not visited and do not disturb the loop.
        for (MethodInfo minfo : new ArrayList<MethodInfo>(file.getMethods()))
            converter.doit(this, minfo, cp);
    }

    @Override
    public void instrument(ExprEditor editor) throws CannotCompileException {
        checkModify();
        ClassFile file = getClassFile2();
        for (MethodInfo minfo : new ArrayList<MethodInfo>(file.getMethods()))
            editor.doit(this, minfo);
    }

    /**
     * Writes the class file. A changed class gets its field initializers first; an
     * unchanged class is copied from its class path. The class is frozen.
     */
    @Override
    public void toBytecode(DataOutputStream out) throws CannotCompileException, IOException {
        try {
            // Three paths: a changed class has its queued initializers compiled and the edited
            // file written; an unchanged class already read writes the cached file; a class never
            // read is copied by the pool without parsing.
            if (isModified()) {
                ClassFile cf = getClassFile2();
                modifyClassConstructor(cf);
                cf.write(out);
            }
            else if (classfile != null)
                classfile.write(out);
            else
                classPool.writeClassfile(getName(), out);

            out.flush();
            // Freezing comes after the write succeeded, so an exception leaves the class unfrozen.
            freeze();
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Puts the code of the pending field initializers into the class initializer and the
     * constructors.
     */
    private void modifyClassConstructor(ClassFile cf)
            throws CannotCompileException, NotFoundException {
        // With nothing queued the class file is written as it is.
        if (fieldInitializers.isEmpty())
            return;

        List<FieldInit> statics = new ArrayList<FieldInit>();
        List<FieldInit> instances = new ArrayList<FieldInit>();
        // Queued initializers are split by the field's static modifier: static ones go to the
        // class initializer, the rest to every constructor.
        for (FieldInit fi : fieldInitializers)
            if (Modifier.isStatic(fi.field.getModifiers()))
                statics.add(fi);
            else
                instances.add(fi);

        try {
            if (!statics.isEmpty())
                modifyClassInitializer(cf, statics);

            // Static code is placed before constructor code is touched; the constructor loop runs
            // over a snapshot because the class initializer may have just been added to the method
            // list.
            if (!instances.isEmpty())
                for (MethodInfo m : new ArrayList<MethodInfo>(cf.getMethods()))
                    if (m.isConstructor())
                        modifyConstructor(cf, m, instances);
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e);
        }

        // The queue is cleared only after all code was inserted, so the initializers are not
        // inserted twice.
        fieldInitializers.clear();
    }

    private static boolean needsCompiler(List<FieldInit> list) {
        for (FieldInit fi : list)
            if (fi.init.needsCompiler())
                return true;

        return false;
    }

    private void modifyClassInitializer(ClassFile cf, List<FieldInit> statics)
            throws CannotCompileException, NotFoundException, BadBytecode {
        ConstPool cp = cf.getConstPool();
        Bytecode code = new Bytecode(cp, 0, 0);
        // A compiler is created only if some initializer needs one.
        Javac jv = needsCompiler(statics) ? new Javac(code, this) : null;
        int stacksize = 0;
        // Each initializer appends its code and returns its own stack need; the maximum is kept
        // because the pieces run one after another.
        for (FieldInit fi : statics) {
            int s = fi.init.compileIfStatic(fi.field.getType(), fi.field.getName(), code, jv);
            if (stacksize < s)
                stacksize = s;
        }

        // If no initializer emitted code, the class initializer is left untouched.
        if (code.length() == 0)
            return;

        MethodInfo m = cf.getStaticInitializer();
        // Without a class initializer a new static "()V" method is made from the code plus RETURN;
        // otherwise the code is inserted at the start of the existing one.
        if (m == null) {
            code.addOpcode(Opcode.RETURN);
            code.setMaxStack(stacksize);
            m = new MethodInfo(cp, MethodInfo.nameClinit, "()V");
            m.setAccessFlags(AccessFlag.STATIC);
            m.setCodeAttribute(code.toCodeAttribute());
            addMethodInfo(cf, m);
        }
        else {
            CodeAttribute ca = m.getCodeAttribute();
            if (ca == null)
                throw new CannotCompileException("the static initializer has no code");

            insertCode(ca, ca.iterator(), code, stacksize);
        }

        // The stack map is rebuilt because inserted code shifts the offsets its frames describe.
        m.rebuildStackMapIf6(classPool, cf);
    }

    private void modifyConstructor(ClassFile cf, MethodInfo m, List<FieldInit> instances)
            throws CannotCompileException, NotFoundException, BadBytecode {
        CodeAttribute ca = m.getCodeAttribute();
        if (ca == null)
            return;

        // skipSuperConstructor positions the iterator, and insertCode puts the field code at that
        // position, so it runs after the superclass constructor call.
        CodeIterator it = ca.iterator();
        if (it.skipSuperConstructor() < 0)
            return;     // it calls this(...), which sets the fields

        // Max locals start at the constructor's count so compiled code does not overwrite its
        // parameters or locals.
        Bytecode code = new Bytecode(cf.getConstPool(), 0, ca.getMaxLocals());
        // Parameter types are resolved through the pool so initializers can use constructor
        // arguments; a missing type throws NotFoundException.
        CtClass[] params = Descriptor.getParameterTypes(m.getDescriptor(), classPool);
        Javac jv = needsCompiler(instances) ? new Javac(code, this) : null;
        int stacksize = 0;
        for (FieldInit fi : instances) {
            int s = fi.init.compile(fi.field.getType(), fi.field.getName(), code, params, jv);
            if (stacksize < s)
                stacksize = s;
        }

        if (code.length() == 0)
            return;

        insertCode(ca, it, code, stacksize);
        m.rebuildStackMapIf6(classPool, cf);
    }

    private static void insertCode(CodeAttribute ca, CodeIterator it, Bytecode code,
                                   int stacksize) throws BadBytecode {
        // insert returns where the code landed, and the exception table offsets are shifted by
        // that position; max stack and locals are only ever raised, never lowered.
        int pos = it.insert(code.get());
        it.insert(code.getExceptionTable(), pos);
        if (ca.getMaxStack() < stacksize)
            ca.setMaxStack(stacksize);

        if (ca.getMaxLocals() < code.getMaxLocals())
            ca.setMaxLocals(code.getMaxLocals());
    }

    /**
     * Returns the map from wrapped method bodies to the names of their copies in this class.
     */
    Map<CtMethod, String> wrappedBodies() {
        // The map is created on first use.
        if (wrappedBodyNames == null)
            wrappedBodyNames = new HashMap<CtMethod, String>();

        return wrappedBodyNames;
    }

    /**
     * Returns a number not returned before for this class.
     */
    int nextBodyNumber() {
        // Post-increment: the first call returns 0, then 1, 2 and so on.
        return bodyCounter++;
    }
}
