package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CtClass;

/**
 * Constant pool table.
 *
 * <p>Entries read from a class file keep their indexes, duplicates included, so that an
 * unchanged pool is written back as it was read. The <code>add...Info</code> methods return the
 * index of an equal entry if the pool already holds one, and otherwise append a new entry.
 */
public final class ConstPool {
    /**
     * <code>CONSTANT_Class</code>
     */
    public static final int CONST_Class = ClassInfo.tag;

    /**
     * <code>CONSTANT_InterfaceMethodref</code>
     */
    public static final int CONST_InterfaceMethodref = InterfaceMethodrefInfo.tag;

    /**
     * <code>CONSTANT_String</code>
     */
    public static final int CONST_String = StringInfo.tag;

    /**
     * <code>CONSTANT_Integer</code>
     */
    public static final int CONST_Integer = IntegerInfo.tag;

    /**
     * <code>CONSTANT_Float</code>
     */
    public static final int CONST_Float = FloatInfo.tag;

    /**
     * <code>CONSTANT_Long</code>
     */
    public static final int CONST_Long = LongInfo.tag;

    /**
     * <code>CONSTANT_Double</code>
     */
    public static final int CONST_Double = DoubleInfo.tag;

    /**
     * <code>CONSTANT_MethodHandle</code>
     */
    public static final int CONST_MethodHandle = 15;

    /**
     * <code>CONSTANT_MethodType</code>
     */
    public static final int CONST_MethodType = MethodTypeInfo.tag;

    /**
     * <code>CONSTANT_Package</code>
     */
    public static final int CONST_Package = PackageInfo.tag;

    /**
     * Represents the class using this constant pool table.
     */
    public static final CtClass THIS = null;

    /* items.get(0) is null: pool indexes start at 1. */
    private final List<ConstInfo> items;
    /* maps an entry to the first equal entry of the pool; built on first use */
    private Map<ConstInfo,ConstInfo> itemsCache;
    private int thisClassInfo;

    /**
     * Constructs a constant pool table holding the class entry of the given class.
     *
     * @param thisclass         the name of the class using this constant pool table.
     */
    public ConstPool(String thisclass) {
        items = new ArrayList<ConstInfo>();
        items.add(null);
        itemsCache = null;
        thisClassInfo = addClassInfo(thisclass);
    }

    /**
     * Reads a constant pool table from the given stream: the count, then the entries.
     */
    public ConstPool(DataInputStream in) throws IOException {
        items = new ArrayList<ConstInfo>();
        items.add(null);
        itemsCache = null;
        thisClassInfo = 0;
        int n = in.readUnsignedShort();
        while (items.size() < n)
            readOne(in);
    }

    private void readOne(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        int index = items.size();
        ConstInfo info;
        switch (tag) {
        case Utf8Info.tag :
            info = new Utf8Info(in, index);
            break;
        case IntegerInfo.tag :
            info = new IntegerInfo(in, index);
            break;
        case FloatInfo.tag :
            info = new FloatInfo(in, index);
            break;
        case LongInfo.tag :
            info = new LongInfo(in, index);
            break;
        case DoubleInfo.tag :
            info = new DoubleInfo(in, index);
            break;
        case ClassInfo.tag :
            info = new ClassInfo(in, index);
            break;
        case StringInfo.tag :
            info = new StringInfo(in, index);
            break;
        case FieldrefInfo.tag :
            info = new FieldrefInfo(in, index);
            break;
        case MethodrefInfo.tag :
            info = new MethodrefInfo(in, index);
            break;
        case InterfaceMethodrefInfo.tag :
            info = new InterfaceMethodrefInfo(in, index);
            break;
        case NameAndTypeInfo.tag :
            info = new NameAndTypeInfo(in, index);
            break;
        case CONST_MethodHandle :
            info = new MethodHandleInfo(in, index);
            break;
        case MethodTypeInfo.tag :
            info = new MethodTypeInfo(in, index);
            break;
        case DynamicInfo.tag :
            info = new DynamicInfo(in, index);
            break;
        case InvokeDynamicInfo.tag :
            info = new InvokeDynamicInfo(in, index);
            break;
        case ModuleInfo.tag :
            info = new ModuleInfo(in, index);
            break;
        case PackageInfo.tag :
            info = new PackageInfo(in, index);
            break;
        default :
            throw new IOException("invalid constant type: " + tag + " at " + index);
        }

        items.add(info);
        // a long or a double takes two slots
        if (tag == LongInfo.tag || tag == DoubleInfo.tag)
            items.add(new ConstInfoPadding(index + 1));
    }

    /**
     * Returns the name of the class using this constant pool table.
     */
    public String getClassName() {
        return getClassInfo(thisClassInfo);
    }

    /**
     * Returns the index of <code>CONSTANT_Class_info</code> structure specifying the class
     * using this constant pool table.
     */
    public int getThisClassInfo() {
        return thisClassInfo;
    }

    void setThisClassInfo(int i) {
        thisClassInfo = i;
    }

    /**
     * Returns the entry at the given index, or null for index 0.
     */
    ConstInfo getItem(int n) {
        return items.get(n);
    }

    /**
     * Returns the <code>tag</code> field of the constant pool table entry at the given index.
     *
     * @return either <code>CONST_Class</code>, <code>CONST_Fieldref</code>,
     *         <code>CONST_Methodref</code>, or ...
     */
    public int getTag(int index) {
        return getItem(index).getTag();
    }

    /**
     * Reads <code>CONSTANT_Class_info</code> structure at the given index.
     *
     * @return a fully-qualified class or interface name specified by <code>name_index</code>,
     *         with dots; an array type is given by its descriptor with dots, such as
     *         <code>[Ljava.lang.Object;</code>. Null for index 0.
     */
    public String getClassInfo(int index) {
        ClassInfo c = (ClassInfo)getItem(index);
        if (c == null)
            return null;

        return Descriptor.toJavaName(getUtf8Info(c.name));
    }

    /**
     * Reads the <code>name_index</code> field of the <code>CONSTANT_NameAndType_info</code>
     * structure at the given index.
     */
    public int getNameAndTypeName(int index) {
        NameAndTypeInfo ntinfo = (NameAndTypeInfo)getItem(index);
        return ntinfo.memberName;
    }

    /**
     * Reads the <code>descriptor_index</code> field of the
     * <code>CONSTANT_NameAndType_info</code> structure at the given index.
     */
    public int getNameAndTypeDescriptor(int index) {
        NameAndTypeInfo ntinfo = (NameAndTypeInfo)getItem(index);
        return ntinfo.typeDescriptor;
    }

    /**
     * Reads the <code>class_index</code> field of the <code>CONSTANT_Fieldref_info</code>,
     * <code>CONSTANT_Methodref_info</code>, or <code>CONSTANT_Interfaceref_info</code>
     * structure at the given index.
     */
    public int getMemberClass(int index) {
        MemberrefInfo minfo = (MemberrefInfo)getItem(index);
        return minfo.classIndex;
    }

    /**
     * Reads the <code>name_and_type_index</code> field of the
     * <code>CONSTANT_Fieldref_info</code>, <code>CONSTANT_Methodref_info</code>, or
     * <code>CONSTANT_Interfaceref_info</code> structure at the given index.
     */
    public int getMemberNameAndType(int index) {
        MemberrefInfo minfo = (MemberrefInfo)getItem(index);
        return minfo.nameAndTypeIndex;
    }

    /**
     * Reads the <code>class_index</code> field of the <code>CONSTANT_Fieldref_info</code>
     * structure at the given index.
     *
     * @return the name of the class at that <code>class_index</code>.
     */
    public String getFieldrefClassName(int index) {
        return getClassInfo(getMemberClass(index));
    }

    /**
     * Reads the name of the field referred to by the <code>CONSTANT_Fieldref_info</code>
     * structure at the given index.
     *
     * @return the name of the field.
     */
    public String getFieldrefName(int index) {
        return getMemberName(index);
    }

    /**
     * Reads the descriptor of the field referred to by the <code>CONSTANT_Fieldref_info</code>
     * structure at the given index.
     *
     * @return the type descriptor of the field.
     */
    public String getFieldrefType(int index) {
        return getMemberType(index);
    }

    /**
     * Reads the name of the class of the <code>CONSTANT_Methodref_info</code> structure at the
     * given index.
     */
    public String getMethodrefClassName(int index) {
        return getClassInfo(getMemberClass(index));
    }

    /**
     * Reads the <code>name_and_type_index</code> field of the
     * <code>CONSTANT_Methodref_info</code> structure at the given index.
     */
    public int getMethodrefNameAndType(int index) {
        return getMemberNameAndType(index);
    }

    /**
     * Reads the name of the method referred to by the <code>CONSTANT_Methodref_info</code>
     * structure at the given index.
     */
    public String getMethodrefName(int index) {
        return getMemberName(index);
    }

    /**
     * Reads the descriptor of the method referred to by the
     * <code>CONSTANT_Methodref_info</code> structure at the given index.
     */
    public String getMethodrefType(int index) {
        return getMemberType(index);
    }

    /**
     * Reads the name of the class of the <code>CONSTANT_InterfaceMethodref_info</code>
     * structure at the given index.
     */
    public String getInterfaceMethodrefClassName(int index) {
        return getClassInfo(getMemberClass(index));
    }

    /**
     * Reads the name of the method referred to by the
     * <code>CONSTANT_InterfaceMethodref_info</code> structure at the given index.
     */
    public String getInterfaceMethodrefName(int index) {
        return getMemberName(index);
    }

    /**
     * Reads the descriptor of the method referred to by the
     * <code>CONSTANT_InterfaceMethodref_info</code> structure at the given index.
     */
    public String getInterfaceMethodrefType(int index) {
        return getMemberType(index);
    }

    private String getMemberName(int index) {
        NameAndTypeInfo n = (NameAndTypeInfo)getItem(getMemberNameAndType(index));
        return n == null ? null : getUtf8Info(n.memberName);
    }

    private String getMemberType(int index) {
        NameAndTypeInfo n = (NameAndTypeInfo)getItem(getMemberNameAndType(index));
        return n == null ? null : getUtf8Info(n.typeDescriptor);
    }

    /**
     * Reads the <code>CONSTANT_Integer_info</code> structure at the given index.
     */
    public int getIntegerInfo(int index) {
        return ((IntegerInfo)getItem(index)).value;
    }

    /**
     * Reads the <code>CONSTANT_Float_info</code> structure at the given index.
     */
    public float getFloatInfo(int index) {
        return ((FloatInfo)getItem(index)).value;
    }

    /**
     * Reads the <code>CONSTANT_Long_info</code> structure at the given index.
     */
    public long getLongInfo(int index) {
        return ((LongInfo)getItem(index)).value;
    }

    /**
     * Reads the <code>CONSTANT_Double_info</code> structure at the given index.
     */
    public double getDoubleInfo(int index) {
        return ((DoubleInfo)getItem(index)).value;
    }

    /**
     * Reads the <code>CONSTANT_String_info</code> structure at the given index.
     *
     * @return the string specified by <code>string_index</code>.
     */
    public String getStringInfo(int index) {
        return getUtf8Info(((StringInfo)getItem(index)).string);
    }

    /**
     * Reads the <code>CONSTANT_utf8_info</code> structure at the given index.
     *
     * @return the string specified by this entry.
     */
    public String getUtf8Info(int index) {
        return ((Utf8Info)getItem(index)).string;
    }

    /**
     * Reads the <code>bootstrap_method_attr_index</code> field of the
     * <code>CONSTANT_InvokeDynamic_info</code> structure at the given index.
     */
    public int getInvokeDynamicBootstrap(int index) {
        return ((InvokeDynamicInfo)getItem(index)).bootstrap;
    }

    /**
     * Reads the <code>name_and_type_index</code> field of the
     * <code>CONSTANT_InvokeDynamic_info</code> structure at the given index.
     */
    public int getInvokeDynamicNameAndType(int index) {
        return ((InvokeDynamicInfo)getItem(index)).nameAndType;
    }

    /**
     * Reads the descriptor of the <code>CONSTANT_InvokeDynamic_info</code> structure at the
     * given index.
     *
     * @return the method descriptor, or null if it has no name-and-type entry.
     */
    public String getInvokeDynamicType(int index) {
        NameAndTypeInfo n = (NameAndTypeInfo)getItem(getInvokeDynamicNameAndType(index));
        return n == null ? null : getUtf8Info(n.typeDescriptor);
    }

    /**
     * Determines whether <code>CONSTANT_Methodref_info</code> structure at the given index
     * represents the constructor of the given class.
     *
     * @param classname         a fully-qualified class name (with dots).
     * @return the <code>descriptor_index</code> of the <code>NameAndType_info</code> of that
     *         reference if it is such a constructor, else 0.
     */
    public int isConstructor(String classname, int index) {
        return isMember(classname, MethodInfo.nameInit, index);
    }

    /**
     * Determines whether <code>CONSTANT_Methodref_info</code>, <code>_Fieldref_info</code>, or
     * <code>_InterfaceMethodref_info</code> structure at the given index represents the member
     * with the given name declared in the given class.
     *
     * @param classname         a fully-qualified class name (with dots).
     * @param membername        a field or method name.
     * @return the <code>descriptor_index</code> of the <code>NameAndType_info</code> of that
     *         reference if it is that member, else 0.
     */
    public int isMember(String classname, String membername, int index) {
        MemberrefInfo minfo = (MemberrefInfo)getItem(index);
        if (classname.equals(getClassInfo(minfo.classIndex))) {
            NameAndTypeInfo ntinfo = (NameAndTypeInfo)getItem(minfo.nameAndTypeIndex);
            if (getUtf8Info(ntinfo.memberName).equals(membername))
                return ntinfo.typeDescriptor;
        }

        return 0;
    }

    /**
     * Copies the n-th item in this constant pool to the destination constant pool, with the
     * items it refers to.
     *
     * @param n                 the n-th item; 0 gives 0.
     * @param dest              the destination constant pool.
     * @param classnames        the map or null; it maps old class names (JVM form) to new ones.
     * @return the index of the copied item into the destination constant pool.
     */
    public int copy(int n, ConstPool dest, Map<String,String> classnames) {
        if (n == 0)
            return 0;

        ConstInfo info = getItem(n);
        return info.copy(this, dest, classnames);
    }

    /**
     * Adds a new <code>CONSTANT_Class_info</code> structure for the given class, or finds the
     * existing one. <code>THIS</code> (null) gives {@link #getThisClassInfo()}.
     *
     * @return the index of the added entry.
     */
    public int addClassInfo(CtClass c) {
        if (c == THIS)
            return thisClassInfo;
        else if (!c.isArray())
            return addClassInfo(c.getName());
        else
            return addClassInfo(Descriptor.toJvmName(c));
    }

    /**
     * Adds a new <code>CONSTANT_Class_info</code> structure, or finds the existing one.
     *
     * @param qname             a fully-qualified class name (or the JVM-internal
     *                          representation of that name, or an array descriptor).
     * @return the index of the added entry.
     */
    public int addClassInfo(String qname) {
        int utf8 = addUtf8Info(Descriptor.toJvmName(qname));
        return addItem(new ClassInfo(utf8, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_NameAndType_info</code> structure, or finds the existing one.
     *
     * @param name              a member name.
     * @param type              a type descriptor.
     * @return the index of the added entry.
     */
    public int addNameAndTypeInfo(String name, String type) {
        return addNameAndTypeInfo(addUtf8Info(name), addUtf8Info(type));
    }

    /**
     * Adds a new <code>CONSTANT_NameAndType_info</code> structure, or finds the existing one.
     *
     * @param name              <code>name_index</code>
     * @param type              <code>descriptor_index</code>
     * @return the index of the added entry.
     */
    public int addNameAndTypeInfo(int name, int type) {
        return addItem(new NameAndTypeInfo(name, type, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Fieldref_info</code> structure, or finds the existing one.
     *
     * @param classInfo         <code>class_index</code>
     * @param name              <code>name_index</code> of <code>CONSTANT_NameAndType_info</code>.
     * @param type              <code>descriptor_index</code> of
     *                          <code>CONSTANT_NameAndType_info</code>.
     * @return the index of the added entry.
     */
    public int addFieldrefInfo(int classInfo, String name, String type) {
        int nt = addNameAndTypeInfo(name, type);
        return addFieldrefInfo(classInfo, nt);
    }

    /**
     * Adds a new <code>CONSTANT_Fieldref_info</code> structure, or finds the existing one.
     *
     * @param classInfo         <code>class_index</code>
     * @param nameAndTypeInfo   <code>name_and_type_index</code>.
     * @return the index of the added entry.
     */
    public int addFieldrefInfo(int classInfo, int nameAndTypeInfo) {
        return addItem(new FieldrefInfo(classInfo, nameAndTypeInfo, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Methodref_info</code> structure, or finds the existing one.
     *
     * @param classInfo         <code>class_index</code>
     * @param name              the method name.
     * @param type              the method descriptor.
     * @return the index of the added entry.
     */
    public int addMethodrefInfo(int classInfo, String name, String type) {
        int nt = addNameAndTypeInfo(name, type);
        return addMethodrefInfo(classInfo, nt);
    }

    /**
     * Adds a new <code>CONSTANT_Methodref_info</code> structure, or finds the existing one.
     *
     * @param classInfo         <code>class_index</code>
     * @param nameAndTypeInfo   <code>name_and_type_index</code>.
     * @return the index of the added entry.
     */
    public int addMethodrefInfo(int classInfo, int nameAndTypeInfo) {
        return addItem(new MethodrefInfo(classInfo, nameAndTypeInfo, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_InterfaceMethodref_info</code> structure, or finds the
     * existing one.
     *
     * @param classInfo         <code>class_index</code>
     * @param name              the method name.
     * @param type              the method descriptor.
     * @return the index of the added entry.
     */
    public int addInterfaceMethodrefInfo(int classInfo, String name, String type) {
        int nt = addNameAndTypeInfo(name, type);
        return addInterfaceMethodrefInfo(classInfo, nt);
    }

    /**
     * Adds a new <code>CONSTANT_InterfaceMethodref_info</code> structure, or finds the
     * existing one.
     *
     * @param classInfo         <code>class_index</code>
     * @param nameAndTypeInfo   <code>name_and_type_index</code>.
     * @return the index of the added entry.
     */
    public int addInterfaceMethodrefInfo(int classInfo, int nameAndTypeInfo) {
        return addItem(new InterfaceMethodrefInfo(classInfo, nameAndTypeInfo, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_String_info</code> structure, or finds the existing one. A
     * <code>CONSTANT_Utf8_info</code> structure for the string is added as well if needed.
     *
     * @return the index of the added entry.
     */
    public int addStringInfo(String str) {
        int utf = addUtf8Info(str);
        return addItem(new StringInfo(utf, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Integer_info</code> structure, or finds the existing one.
     *
     * @return the index of the added entry.
     */
    public int addIntegerInfo(int i) {
        return addItem(new IntegerInfo(i, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Float_info</code> structure, or finds the existing one.
     *
     * @return the index of the added entry.
     */
    public int addFloatInfo(float f) {
        return addItem(new FloatInfo(f, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Long_info</code> structure, or finds the existing one. A new
     * entry takes two indexes.
     *
     * @return the index of the added entry.
     */
    public int addLongInfo(long l) {
        int size = items.size();
        int i = addItem(new LongInfo(l, size));
        if (i == size)
            addConstInfoPadding();

        return i;
    }

    /**
     * Adds a new <code>CONSTANT_Double_info</code> structure, or finds the existing one. A new
     * entry takes two indexes.
     *
     * @return the index of the added entry.
     */
    public int addDoubleInfo(double d) {
        int size = items.size();
        int i = addItem(new DoubleInfo(d, size));
        if (i == size)
            addConstInfoPadding();

        return i;
    }

    /**
     * Adds a new <code>CONSTANT_Utf8_info</code> structure, or finds the existing one.
     *
     * @return the index of the added entry.
     */
    public int addUtf8Info(String utf8) {
        return addItem(new Utf8Info(utf8, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_MethodHandle_info</code> structure, or finds the existing one.
     *
     * @param kind      <code>reference_kind</code>, such as 6 for <code>REF_invokeStatic</code>.
     * @param index     <code>reference_index</code>.
     * @return the index of the added entry.
     */
    public int addMethodHandleInfo(int kind, int index) {
        return addItem(new MethodHandleInfo(kind, index, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_MethodType_info</code> structure, or finds the existing one.
     *
     * @param desc      <code>descriptor_index</code>.
     * @return the index of the added entry.
     */
    public int addMethodTypeInfo(int desc) {
        return addItem(new MethodTypeInfo(desc, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_InvokeDynamic_info</code> structure, or finds the existing one.
     *
     * @param bootstrap     <code>bootstrap_method_attr_index</code>.
     * @param nameAndType   <code>name_and_type_index</code>.
     * @return the index of the added entry.
     */
    public int addInvokeDynamicInfo(int bootstrap, int nameAndType) {
        return addItem(new InvokeDynamicInfo(bootstrap, nameAndType, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Dynamic_info</code> structure, or finds the existing one.
     *
     * @param bootstrap     <code>bootstrap_method_attr_index</code>.
     * @param nameAndType   <code>name_and_type_index</code>.
     * @return the index of the added entry.
     */
    public int addDynamicInfo(int bootstrap, int nameAndType) {
        return addItem(new DynamicInfo(bootstrap, nameAndType, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Module_info</code> structure, or finds the existing one.
     *
     * @param name      <code>name_index</code>.
     * @return the index of the added entry.
     */
    public int addModuleInfo(int name) {
        return addItem(new ModuleInfo(name, items.size()));
    }

    /**
     * Adds a new <code>CONSTANT_Package_info</code> structure, or finds the existing one.
     *
     * @param name      <code>name_index</code>.
     * @return the index of the added entry.
     */
    public int addPackageInfo(int name) {
        return addItem(new PackageInfo(name, items.size()));
    }

    /**
     * Appends the unused entry that follows a long or a double.
     */
    int addConstInfoPadding() {
        int i = items.size();
        items.add(new ConstInfoPadding(i));
        return i;
    }

    private int addItem(ConstInfo info) {
        Map<ConstInfo,ConstInfo> cache = getCache();
        ConstInfo found = cache.get(info);
        if (found != null)
            return found.index;

        items.add(info);
        cache.put(info, info);
        return info.index;
    }

    private Map<ConstInfo,ConstInfo> getCache() {
        if (itemsCache == null) {
            itemsCache = new HashMap<ConstInfo,ConstInfo>();
            for (ConstInfo info: items)
                if (info != null && !(info instanceof ConstInfoPadding))
                    itemsCache.putIfAbsent(info, info);
        }

        return itemsCache;
    }

    /**
     * Replaces all occurrences of a class name in the entries of this pool.
     *
     * @param oldName           the replaced name (JVM-internal representation).
     * @param newName           the substituted name (JVM-internal representation).
     */
    public void renameClass(String oldName, String newName) {
        Map<ConstInfo,ConstInfo> cache = getCache();
        int size = items.size();
        for (int i = 1; i < size; i++)
            items.get(i).renameClass(this, oldName, newName, cache);
    }

    /**
     * Writes the contents of the constant pool table: the count, then the entries.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(items.size());
        int size = items.size();
        for (int i = 1; i < size; i++)
            items.get(i).write(out);
    }
}
