package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


/**
 * An in-memory class file: its pool, fields, methods and attributes. Read one with {@link
 * #ClassFile(DataInputStream)} and store it with {@link #write(DataOutputStream)}.
 *
 * <p>A file that is read and written with no changes comes out byte for byte the same.</p>
 */
public final class ClassFile {

    /**
     * Class file major version of Java 7.
     */
    public static final int JAVA_7 = 51;

    /**
     * Class file major version of Java 8.
     */
    public static final int JAVA_8 = 52;

    /**
     * Class file major version of Java 9.
     */
    public static final int JAVA_9 = 53;

    /**
     * Class file major version of Java 11.
     */
    public static final int JAVA_11 = 55;

    /**
     * Major version given to new class files: that of the running Java, kept between {@link
     * #JAVA_8} and {@link #JAVA_11}.
     */
    public static final int MAJOR_VERSION;

    static {
        int ver = JAVA_8;
        // If the property is absent, "1.8" is used, which yields JAVA_8.
        String spec = System.getProperty("java.specification.version", "1.8");
        try {
            // Releases before Java 9 report "1.x", so the number after "1." is taken. Later
            // releases report the bare number.
            int v = spec.startsWith("1.") ? Integer.parseInt(spec.substring(2))
                                          : Integer.parseInt(spec);
            // The spec version maps to a class file major version by adding 44. For example, "1.8"
            // gives 8 + 44 = 52 and "11" gives 55. "17" would give 61 but is capped to 55, and
            // anything below 8 is raised to 52.
            ver = Math.max(JAVA_8, Math.min(JAVA_11, v + 44));
        }
        catch (NumberFormatException e) {
            // unreadable version: stay with JAVA_8
        }

        MAJOR_VERSION = ver;
    }

    private static final int MAGIC = 0xCAFEBABE;

    /**
     * The major version number.
     */
    public int major;

    /**
     * The minor version number.
     */
    public int minor;

    ConstPool constPool;
    int thisClass;
    int accessFlags;
    int superClass;
    int[] interfaces;
    List<FieldInfo> fields;
    List<MethodInfo> methods;
    List<AttributeInfo> attributes;
    String thisclassname;       // dotted name
    String[] cachedInterfaces;
    String cachedSuperclass;

    /**
     * Reads a class file from the stream.
     */
    public ClassFile(DataInputStream in) throws IOException {
        read(in);
    }

    /**
     * Makes an empty class file.
     *
     * @param isInterface  whether the type is an interface.
     * @param classname    dotted name of the type.
     * @param superclass   dotted name of the super class (null: <code>java.lang.Object</code>).
     */
    public ClassFile(boolean isInterface, String classname, String superclass) {
        // New files take the version chosen for the running Java, with minor 0.
        major = MAJOR_VERSION;
        minor = 0;
        constPool = new ConstPool(classname);
        thisClass = constPool.getThisClassInfo();
        if (isInterface)
            accessFlags = AccessFlag.INTERFACE | AccessFlag.ABSTRACT;
        else
            accessFlags = AccessFlag.SUPER;

        // This must follow creating constPool, since it adds the superclass entry to it.
        initSuperclass(superclass);
        interfaces = null;
        fields = new ArrayList<FieldInfo>();
        methods = new ArrayList<MethodInfo>();
        thisclassname = classname;
        attributes = new ArrayList<AttributeInfo>();
    }

    private void initSuperclass(String superclass) {
        if (superclass == null)
            superclass = "java.lang.Object";

        // The cache is set straight away, so getSuperclass does not need a pool lookup for a new
        // file.
        superClass = constPool.addClassInfo(superclass);
        cachedSuperclass = superclass;
    }

    /**
     * Rebuilds the constant pool with only the entries still in use, by copying every member and
     * attribute into a new pool. Removing a member alone leaves its entries behind; this drops
     * them.
     */
    public void compact() {
        ConstPool cp = compact0();
        for (MethodInfo minfo: methods)
            minfo.compact(cp);

        for (FieldInfo finfo: fields)
            finfo.compact(cp);

        attributes = AttributeInfo.copyAll(attributes, cp);
        // The pool is replaced last, because compact0 and every member and attribute copy above
        // still read from the old pool.
        constPool = cp;
    }

    private ConstPool compact0() {
        ConstPool cp = new ConstPool(thisclassname);
        // This reads the names through the old pool, which is still in constPool, and re-adds them
        // to the new one. Swapping constPool before this would resolve the old indexes against the
        // wrong pool.
        thisClass = cp.getThisClassInfo();
        String sc = getSuperclass();
        if (sc != null)
            superClass = cp.addClassInfo(getSuperclass());

        if (interfaces != null)
            for (int i = 0; i < interfaces.length; ++i)
                interfaces[i] = cp.addClassInfo(constPool.getClassInfo(interfaces[i]));

        return cp;
    }

    /**
     * Drops every attribute of the class and its members except annotations and signatures, and
     * moves what is left to a new pool. Use it to save memory once the file will not be written
     * again.
     */
    public void prune() {
        // The kept class attributes are only the visible and invisible annotations and the
        // signature. Everything else at class level is dropped.
        ConstPool cp = compact0();
        List<AttributeInfo> newAttributes = new ArrayList<AttributeInfo>();
        String[] kept = { AnnotationsAttribute.invisibleTag, AnnotationsAttribute.visibleTag,
                          SignatureAttribute.tag };
        for (String name: kept) {
            // This looks up the old attributes, which still refer to the old pool. Each one is
            // copied into cp before the list is replaced below.
            AttributeInfo attr = getAttribute(name);
            if (attr != null)
                newAttributes.add(attr.copy(cp, null));
        }

        for (MethodInfo minfo: methods)
            minfo.prune(cp);

        for (FieldInfo finfo: fields)
            finfo.prune(cp);

        attributes = newAttributes;
        constPool = cp;
    }

    /**
     * Returns the constant pool.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns the access flags as stored, the <code>SUPER</code> bit included.
     *
     * @see javassist.bytecode.AccessFlag
     */
    public int getAccessFlags() {
        return accessFlags;
    }

    /**
     * Sets the access flags; a class (not an interface) also gets the <code>SUPER</code> bit.
     *
     * @see javassist.bytecode.AccessFlag
     */
    public void setAccessFlags(int acc) {
        // Interfaces never get SUPER. Every other class always has it set, whatever the caller
        // passed.
        if ((acc & AccessFlag.INTERFACE) == 0)
            acc |= AccessFlag.SUPER;

        accessFlags = acc;
    }

    /**
     * Returns the dotted name of the class.
     */
    public String getName() {
        return thisclassname;
    }

    /**
     * Returns the dotted name of the super class; null when there is none, as for
     * <code>java.lang.Object</code>.
     */
    public String getSuperclass() {
        // A null cache means the name has not been looked up yet. It is filled from the pool on
        // first use and cleared by renameClass.
        if (cachedSuperclass == null)
            cachedSuperclass = constPool.getClassInfo(superClass);

        return cachedSuperclass;
    }

    /**
     * Returns the pool index of the super class entry.
     */
    public int getSuperclassId() {
        return superClass;
    }

    /**
     * Renames a class everywhere in this file: the pool, the member descriptors and the attributes.
     *
     * <p>The new class must offer every member that code here uses from the old one, or the
     * verifier may reject the result.
     *
     * @param oldname  the dotted name to replace
     * @param newname  the dotted name to put in its place
     */
    public final void renameClass(String oldname, String newname) {
        if (oldname.equals(newname))
            return;

        // Compared in dotted form, before the conversion below, because thisclassname is kept
        // dotted.
        if (oldname.equals(thisclassname))
            thisclassname = newname;

        // The pool and the descriptors hold slash-separated names, so both names are converted
        // before renaming.
        oldname = Descriptor.toJvmName(oldname);
        newname = Descriptor.toJvmName(newname);
        constPool.renameClass(oldname, newname);

        AttributeInfo.renameClass(attributes, oldname, newname);
        for (MethodInfo minfo: methods) {
            String desc = minfo.getDescriptor();
            minfo.setDescriptor(Descriptor.rename(desc, oldname, newname));
            AttributeInfo.renameClass(minfo.getAttributes(), oldname, newname);
        }

        for (FieldInfo finfo: fields) {
            String desc = finfo.getDescriptor();
            finfo.setDescriptor(Descriptor.rename(desc, oldname, newname));
            AttributeInfo.renameClass(finfo.getAttributes(), oldname, newname);
        }

        // The cached names were resolved before the rename. Clearing them makes the next call
        // resolve them again from the renamed pool.
        cachedSuperclass = null;
        cachedInterfaces = null;
    }

    /**
     * Returns the dotted names of the implemented interfaces, in a new array that the caller
     * may change.
     */
    public String[] getInterfaces() {
        // A clone is returned so that callers cannot change the cached array.
        if (cachedInterfaces != null)
            return cachedInterfaces.clone();

        String[] rtn;
        if (interfaces == null)
            rtn = new String[0];
        else {
            int n = interfaces.length;
            String[] list = new String[n];
            for (int i = 0; i < n; ++i)
                list[i] = constPool.getClassInfo(interfaces[i]);

            rtn = list;
        }

        cachedInterfaces = rtn;
        return rtn.clone();
    }

    /**
     * Replaces the implemented interfaces; null leaves them as they are.
     *
     * @param nameList  dotted interface names.
     */
    public void setInterfaces(String[] nameList) {
        // The cache is dropped even when nameList is null. It is then simply rebuilt from the
        // unchanged indexes.
        cachedInterfaces = null;
        if (nameList != null) {
            int n = nameList.length;
            interfaces = new int[n];
            for (int i = 0; i < n; ++i)
                interfaces[i] = constPool.addClassInfo(nameList[i]);
        }
    }

    /**
     * Adds an interface to the implemented ones.
     */
    public void addInterface(String name) {
        cachedInterfaces = null;
        int info = constPool.addClassInfo(name);
        // Null stands for no interfaces. read stores null for a zero count, and write emits 0 for
        // null.
        if (interfaces == null) {
            interfaces = new int[1];
            interfaces[0] = info;
        }
        else {
            int n = interfaces.length;
            int[] newarray = new int[n + 1];
            System.arraycopy(interfaces, 0, newarray, 0, n);
            newarray[n] = info;
            interfaces = newarray;
        }
    }

    /**
     * Returns the live list of fields.
     *
     * @return the fields.
     * @see FieldInfo
     */
    public List<FieldInfo> getFields() {
        return fields;
    }

    /**
     * Adds a field.
     *
     * @throws DuplicateMemberException if a field with the same name is there already.
     */
    public void addField(FieldInfo finfo) throws DuplicateMemberException {
        testExistingField(finfo.getName(), finfo.getDescriptor());
        fields.add(finfo);
    }

    /**
     * Adds a field without looking for one with the same name. Only for when speed really matters.
     */
    public final void addField2(FieldInfo finfo) {
        fields.add(finfo);
    }

    private void testExistingField(String name, String descriptor)
        throws DuplicateMemberException
    {
        // Any field with the same name clashes, whatever its descriptor.
        for (FieldInfo minfo: fields)
            if (minfo.getName().equals(name))
                throw new DuplicateMemberException("field " + name + " exists already");
    }

    /**
     * Returns the live list of methods.
     *
     * @return the methods.
     * @see MethodInfo
     */
    public List<MethodInfo> getMethods() {
        return methods;
    }

    /**
     * Returns some method with the given name.
     *
     * @return the method, or null if none has that name.
     */
    public MethodInfo getMethod(String name) {
        for (MethodInfo minfo: methods)
            if (minfo.getName().equals(name))
                return minfo;

        // With overloads, this is the first one in list order.
        return null;
    }

    /**
     * Returns the static initializer, or null if the class has none.
     */
    public MethodInfo getStaticInitializer() {
        return getMethod(MethodInfo.nameClinit);
    }

    /**
     * Adds a method. It clashes with one already there that has the same name and parameter types,
     * unless one of the two is a bridge method.
     *
     * @throws DuplicateMemberException if it clashes.
     */
    public void addMethod(MethodInfo minfo) throws DuplicateMemberException {
        testExistingMethod(minfo);
        methods.add(minfo);
    }

    /**
     * Adds a method without looking for a clash. Only for when speed really matters.
     */
    public final void addMethod2(MethodInfo minfo) {
        methods.add(minfo);
    }

    private void testExistingMethod(MethodInfo newMinfo) throws DuplicateMemberException {
        String name = newMinfo.getName();
        String descriptor = newMinfo.getDescriptor();
        // Only parameter types are compared, so methods differing only in return type still clash.
        // A BRIDGE flag on either method lets them coexist.
        for (MethodInfo minfo: methods)
            if (minfo.getName().equals(name)
                && Descriptor.eqParamTypes(minfo.getDescriptor(), descriptor)
                && ((minfo.getAccessFlags() | newMinfo.getAccessFlags()) & AccessFlag.BRIDGE) == 0)
                throw new DuplicateMemberException("class " + getName()
                                                   + " already has a method like " + name);
    }

    /**
     * Returns the live list of class attributes; adding to it adds to this file.
     *
     * @return the attributes.
     * @see AttributeInfo
     */
    public List<AttributeInfo> getAttributes() {
        return attributes;
    }

    /**
     * Returns the first class attribute called <code>name</code>, or null if there is none.
     *
     * @param name  the attribute name
     * @see #getAttributes()
     */
    public AttributeInfo getAttribute(String name) {
        return AttributeInfo.lookup(attributes, name);
    }

    /**
     * Returns the source file name recorded in this file, or null if none is recorded.
     */
    public String getSourceFile() {
        SourceFileAttribute sf
            = (SourceFileAttribute)getAttribute(SourceFileAttribute.tag);
        if (sf == null)
            return null;

        return sf.getFileName();
    }

    private void read(DataInputStream in) throws IOException {
        int i, n;
        int magic = in.readInt();
        // Every class file starts with 0xCAFEBABE. Anything else is rejected before any pool
        // parsing.
        if (magic != MAGIC)
            throw new IOException("not a class file: starts with 0x" + Integer.toHexString(magic));

        // The file stores minor before major. write must keep the same order.
        minor = in.readUnsignedShort();
        major = in.readUnsignedShort();
        constPool = new ConstPool(in);
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        // The pool learns which entry is this class only once the index after the access flags is
        // read.
        constPool.setThisClassInfo(thisClass);
        superClass = in.readUnsignedShort();
        n = in.readUnsignedShort();
        if (n == 0)
            interfaces = null;
        else {
            interfaces = new int[n];
            for (i = 0; i < n; ++i)
                interfaces[i] = in.readUnsignedShort();
        }

        ConstPool cp = constPool;
        n = in.readUnsignedShort();
        fields = new ArrayList<FieldInfo>();
        for (i = 0; i < n; ++i)
            addField2(new FieldInfo(cp, in));

        n = in.readUnsignedShort();
        methods = new ArrayList<MethodInfo>();
        for (i = 0; i < n; ++i)
            addMethod2(new MethodInfo(cp, in));

        attributes = new ArrayList<AttributeInfo>();
        n = in.readUnsignedShort();
        for (i = 0; i < n; ++i)
            attributes.add(AttributeInfo.read(cp, in));

        // The class name is resolved after everything else has been read, from the pool read at
        // the start.
        thisclassname = constPool.getClassInfo(thisClass);
    }

    /**
     * Writes this class file to the stream.
     */
    public void write(DataOutputStream out) throws IOException {
        int i, n;

        // Every item is written in the same order read consumes it. Reordering any step breaks
        // round-tripping.
        out.writeInt(MAGIC);
        out.writeShort(minor);              // minor
        out.writeShort(major);              // major
        constPool.write(out);               // pool
        out.writeShort(accessFlags);
        out.writeShort(thisClass);
        out.writeShort(superClass);

        // Null and an empty array both write a count of 0.
        if (interfaces == null)
            n = 0;
        else
            n = interfaces.length;

        out.writeShort(n);
        for (i = 0; i < n; ++i)
            out.writeShort(interfaces[i]);

        n = fields.size();
        out.writeShort(n);
        for (i = 0; i < n; ++i)
            fields.get(i).write(out);

        out.writeShort(methods.size());
        for (MethodInfo minfo: methods)
            minfo.write(out);

        // The count comes before the entries, as read expects.
        out.writeShort(attributes.size());
        AttributeInfo.writeAll(attributes, out);
    }

    /**
     * Returns the major version.
     *
     * @return the major version
     */
    public int getMajorVersion() {
        return major;
    }

    /**
     * Changes the major version.
     *
     * @param major  the new major version
     */
    public void setMajorVersion(int major) {
        this.major = major;
    }
}
