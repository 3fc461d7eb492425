package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


/**
 * <code>ClassFile</code> represents Java <code>.class</code> files, which consist of a
 * constant pool, methods, fields, and attributes.
 *
 * <p>For example,</p>
 * <pre>
 * ClassFile cf = new ClassFile(new DataInputStream(new FileInputStream("Foo.class")));
 * ClassFilePrinter.print(cf);
 * cf.write(new DataOutputStream(out));
 * </pre>
 *
 * <p>A class file read and written without changes is written back byte for byte.</p>
 */
public final class ClassFile {

    /**
     * The major version number of class files for JDK 1.7.
     */
    public static final int JAVA_7 = 51;

    /**
     * The major version number of class files for JDK 1.8.
     */
    public static final int JAVA_8 = 52;

    /**
     * The major version number of class files for JDK 1.9.
     */
    public static final int JAVA_9 = 53;

    /**
     * The major version number of class files for JDK 11.
     */
    public static final int JAVA_11 = 55;

    /**
     * The major version number of class files created from scratch. It is the version of the
     * running JVM if that is between {@link #JAVA_8} and {@link #JAVA_11}, else the nearest of
     * the two.
     */
    public static final int MAJOR_VERSION;

    static {
        int ver = JAVA_8;
        String spec = System.getProperty("java.specification.version", "1.8");
        try {
            int v = spec.startsWith("1.") ? Integer.parseInt(spec.substring(2))
                                          : Integer.parseInt(spec);
            ver = Math.max(JAVA_8, Math.min(JAVA_11, v + 44));
        }
        catch (NumberFormatException e) {
            // keep JAVA_8
        }

        MAJOR_VERSION = ver;
    }

    private static final int MAGIC = 0xCAFEBABE;

    /**
     * <code>major_version</code>.
     */
    public int major;

    /**
     * <code>minor_version</code>.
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
    String thisclassname;       // not JVM-internal name
    String[] cachedInterfaces;
    String cachedSuperclass;

    /**
     * Constructs a class file from a byte stream.
     */
    public ClassFile(DataInputStream in) throws IOException {
        read(in);
    }

    /**
     * Constructs a class file including no members.
     *
     * @param isInterface       true if this is an interface. false if this is a class.
     * @param classname         a fully-qualified class name
     * @param superclass        a fully-qualified super class name or null.
     */
    public ClassFile(boolean isInterface, String classname, String superclass) {
        major = MAJOR_VERSION;
        minor = 0;
        constPool = new ConstPool(classname);
        thisClass = constPool.getThisClassInfo();
        if (isInterface)
            accessFlags = AccessFlag.INTERFACE | AccessFlag.ABSTRACT;
        else
            accessFlags = AccessFlag.SUPER;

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

        superClass = constPool.addClassInfo(superclass);
        cachedSuperclass = superclass;
    }

    /**
     * Eliminates dead constant pool items. If a method or a field is removed, the constant
     * pool items used only by that method or field are not removed. This method compacts the
     * constant pool by copying every member and attribute into a new one.
     */
    public void compact() {
        ConstPool cp = compact0();
        for (MethodInfo minfo: methods)
            minfo.compact(cp);

        for (FieldInfo finfo: fields)
            finfo.compact(cp);

        attributes = AttributeInfo.copyAll(attributes, cp);
        constPool = cp;
    }

    private ConstPool compact0() {
        ConstPool cp = new ConstPool(thisclassname);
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
     * Discards all attributes, associated with both the class file and the members, except
     * the annotations and signatures; the rest is moved into a new constant pool. This saves
     * memory when a class file will be no longer written out.
     */
    public void prune() {
        ConstPool cp = compact0();
        List<AttributeInfo> newAttributes = new ArrayList<AttributeInfo>();
        String[] kept = { AnnotationsAttribute.invisibleTag, AnnotationsAttribute.visibleTag,
                          SignatureAttribute.tag };
        for (String name: kept) {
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
     * Returns a constant pool table.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns access flags, as written in the class file (the <code>SUPER</code> bit
     * included).
     *
     * @see javassist.bytecode.AccessFlag
     */
    public int getAccessFlags() {
        return accessFlags;
    }

    /**
     * Changes access flags. The <code>SUPER</code> bit is set for a class (not an interface).
     *
     * @see javassist.bytecode.AccessFlag
     */
    public void setAccessFlags(int acc) {
        if ((acc & AccessFlag.INTERFACE) == 0)
            acc |= AccessFlag.SUPER;

        accessFlags = acc;
    }

    /**
     * Returns the class name.
     */
    public String getName() {
        return thisclassname;
    }

    /**
     * Returns the super class name, or null for <code>java.lang.Object</code> itself.
     */
    public String getSuperclass() {
        if (cachedSuperclass == null)
            cachedSuperclass = constPool.getClassInfo(superClass);

        return cachedSuperclass;
    }

    /**
     * Returns the index of the constant pool entry representing the super class.
     */
    public int getSuperclassId() {
        return superClass;
    }

    /**
     * Replaces all occurrences of a class name in the class file.
     *
     * <p>If class X is substituted for class Y in the class file, X and Y must have the same
     * signature. If Y provides a method m(), X must provide it even if X inherits m() from the
     * super class. If this fact is not guaranteed, the bytecode verifier may cause an error.
     *
     * @param oldname   the replaced class name (with dots)
     * @param newname   the substituted class name (with dots)
     */
    public final void renameClass(String oldname, String newname) {
        if (oldname.equals(newname))
            return;

        if (oldname.equals(thisclassname))
            thisclassname = newname;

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

        cachedSuperclass = null;
        cachedInterfaces = null;
    }

    /**
     * Returns the names of the interfaces implemented by the class. The returned array is
     * read only.
     */
    public String[] getInterfaces() {
        if (cachedInterfaces != null)
            return cachedInterfaces;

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
        return rtn;
    }

    /**
     * Sets the interfaces.
     *
     * @param nameList          the names of the interfaces.
     */
    public void setInterfaces(String[] nameList) {
        cachedInterfaces = null;
        if (nameList != null) {
            int n = nameList.length;
            interfaces = new int[n];
            for (int i = 0; i < n; ++i)
                interfaces[i] = constPool.addClassInfo(nameList[i]);
        }
    }

    /**
     * Appends an interface to the interfaces implemented by the class.
     */
    public void addInterface(String name) {
        cachedInterfaces = null;
        int info = constPool.addClassInfo(name);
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
     * Returns all the fields declared in the class.
     *
     * @return a list of <code>FieldInfo</code>.
     * @see FieldInfo
     */
    public List<FieldInfo> getFields() {
        return fields;
    }

    /**
     * Appends a field to the class.
     *
     * @throws DuplicateMemberException when the field is already included.
     */
    public void addField(FieldInfo finfo) throws DuplicateMemberException {
        testExistingField(finfo.getName(), finfo.getDescriptor());
        fields.add(finfo);
    }

    /**
     * Just appends a field to the class. It does not check field duplication. Use this
     * method only when minimizing performance overheads is seriously required.
     */
    public final void addField2(FieldInfo finfo) {
        fields.add(finfo);
    }

    private void testExistingField(String name, String descriptor)
        throws DuplicateMemberException
    {
        for (FieldInfo minfo: fields)
            if (minfo.getName().equals(name))
                throw new DuplicateMemberException("duplicate field: " + name);
    }

    /**
     * Returns all the methods declared in the class.
     *
     * @return a list of <code>MethodInfo</code>.
     * @see MethodInfo
     */
    public List<MethodInfo> getMethods() {
        return methods;
    }

    /**
     * Returns the method with the specified name. If there are multiple methods with that
     * name, this method returns one of them.
     *
     * @return null if no such method is found.
     */
    public MethodInfo getMethod(String name) {
        for (MethodInfo minfo: methods)
            if (minfo.getName().equals(name))
                return minfo;

        return null;
    }

    /**
     * Returns a static initializer (class initializer), or null if it does not exist.
     */
    public MethodInfo getStaticInitializer() {
        return getMethod(MethodInfo.nameClinit);
    }

    /**
     * Appends a method to the class. A method with the same name and parameter types is a
     * duplicate unless either of the two is a bridge method.
     *
     * @throws DuplicateMemberException when the method is already included.
     */
    public void addMethod(MethodInfo minfo) throws DuplicateMemberException {
        testExistingMethod(minfo);
        methods.add(minfo);
    }

    /**
     * Just appends a method to the class. It does not check method duplication. Use this
     * method only when minimizing performance overheads is seriously required.
     */
    public final void addMethod2(MethodInfo minfo) {
        methods.add(minfo);
    }

    private void testExistingMethod(MethodInfo newMinfo) throws DuplicateMemberException {
        String name = newMinfo.getName();
        String descriptor = newMinfo.getDescriptor();
        for (MethodInfo minfo: methods)
            if (minfo.getName().equals(name)
                && Descriptor.eqParamTypes(minfo.getDescriptor(), descriptor)
                && ((minfo.getAccessFlags() | newMinfo.getAccessFlags()) & AccessFlag.BRIDGE) == 0)
                throw new DuplicateMemberException("duplicate method: " + name + " in "
                                                   + getName());
    }

    /**
     * Returns all the attributes. The returned <code>List</code> object is shared with this
     * object. If you add a new attribute to the list, the attribute is also added to the class
     * file represented by this object.
     *
     * @return a list of <code>AttributeInfo</code> objects.
     * @see AttributeInfo
     */
    public List<AttributeInfo> getAttributes() {
        return attributes;
    }

    /**
     * Returns the attribute with the specified name. If there are multiple attributes with
     * that name, this method returns either of them. It returns null if the specified
     * attribute is not found.
     *
     * @param name      attribute name
     * @see #getAttributes()
     */
    public AttributeInfo getAttribute(String name) {
        return AttributeInfo.lookup(attributes, name);
    }

    /**
     * Returns the source file containing this class, or null if it is not known.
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
        if (magic != MAGIC)
            throw new IOException("bad magic number: " + Integer.toHexString(magic));

        minor = in.readUnsignedShort();
        major = in.readUnsignedShort();
        constPool = new ConstPool(in);
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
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

        thisclassname = constPool.getClassInfo(thisClass);
    }

    /**
     * Writes a class file represented by this object into an output stream.
     */
    public void write(DataOutputStream out) throws IOException {
        int i, n;

        out.writeInt(MAGIC);
        out.writeShort(minor);              // minor version
        out.writeShort(major);              // major version
        constPool.write(out);               // constant pool
        out.writeShort(accessFlags);
        out.writeShort(thisClass);
        out.writeShort(superClass);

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

        out.writeShort(attributes.size());
        AttributeInfo.writeAll(attributes, out);
    }

    /**
     * Get the Major version.
     *
     * @return the major version
     */
    public int getMajorVersion() {
        return major;
    }

    /**
     * Set the major version.
     *
     * @param major the major version
     */
    public void setMajorVersion(int major) {
        this.major = major;
    }
}
