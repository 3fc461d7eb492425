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
 * The constant pool of a class file.
 *
 * <p>Entries read from a file stay at their places, duplicates too, so an untouched pool is written
 * out exactly as it came in. The <code>add...Info</code> methods give back the index of an equal
 * entry when there is one, and append a new entry otherwise.
 */
public final class ConstPool {
    /**
     * Tag of a class entry.
     */
    public static final int CONST_Class = ClassInfo.tag;

    /**
     * Tag of an interface method reference entry.
     */
    public static final int CONST_InterfaceMethodref = InterfaceMethodrefInfo.tag;

    /**
     * Tag of a string entry.
     */
    public static final int CONST_String = StringInfo.tag;

    /**
     * Tag of an int entry.
     */
    public static final int CONST_Integer = IntegerInfo.tag;

    /**
     * Tag of a float entry.
     */
    public static final int CONST_Float = FloatInfo.tag;

    /**
     * Tag of a long entry.
     */
    public static final int CONST_Long = LongInfo.tag;

    /**
     * Tag of a double entry.
     */
    public static final int CONST_Double = DoubleInfo.tag;

    /**
     * Tag of a method handle entry.
     */
    public static final int CONST_MethodHandle = 15;

    /**
     * Tag of a method type entry.
     */
    public static final int CONST_MethodType = MethodTypeInfo.tag;

    /**
     * Tag of a package entry.
     */
    public static final int CONST_Package = PackageInfo.tag;

    /**
     * Stands for the class that owns this pool (see {@link #addClassInfo(CtClass)}).
     */
    public static final CtClass THIS = null;

    /* slot 0 holds null, since pool indexes start at 1 */
    private final List<ConstInfo> items;
    /* each entry mapped to the first equal one in the pool; made when first needed */
    private Map<ConstInfo,ConstInfo> itemsCache;
    /**
     * This is 0 for a pool read from a stream until setThisClassInfo is called, and getClassName
     * then gives null.
     */
    private int thisClassInfo;

    /**
     * Makes a pool that already holds the class entry for the owning class.
     *
     * @param thisclass  name of the class that owns the pool.
     */
    public ConstPool(String thisclass) {
        items = new ArrayList<ConstInfo>();
        // Keeping slot 0 means a list position is always the same as a pool index, and getItem(0)
        // gives null rather than throwing.
        items.add(null);
        itemsCache = null;
        // On a fresh pool the Utf8 name lands at 1 and the class entry at 2, so thisClassInfo
        // starts as 2.
        thisClassInfo = addClassInfo(thisclass);
    }

    /**
     * Reads a pool from the stream: the entry count, then the entries.
     */
    public ConstPool(DataInputStream in) throws IOException {
        items = new ArrayList<ConstInfo>();
        items.add(null);
        itemsCache = null;
        thisClassInfo = 0;
        // The count is one more than the number of indexes used: a count of 5 means entries 1 to
        // 4.
        int n = in.readUnsignedShort();
        // The loop compares against the list size, which already holds slot 0 and both slots of
        // each long or double, so it stops after index n - 1.
        while (items.size() < n)
            readOne(in);
    }

    private void readOne(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        // The index is taken before the entry is appended, so it is the position the entry will
        // occupy.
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
            // Entry lengths depend on the tag, so nothing after an unknown tag can be read and the
            // whole pool fails.
            throw new IOException("unknown constant pool tag " + tag + " at entry " + index);
        }

        // The entry must be appended before its padding so that the padding index is index + 1.
        items.add(info);
        // longs and doubles use up two indexes
        if (tag == LongInfo.tag || tag == DoubleInfo.tag)
            items.add(new ConstInfoPadding(index + 1));
    }

    /**
     * Returns the name of the class that owns this pool.
     */
    public String getClassName() {
        return getClassInfo(thisClassInfo);
    }

    /**
     * Returns the index of the class entry of the class that owns this pool.
     */
    public int getThisClassInfo() {
        return thisClassInfo;
    }

    /**
     * This replaces the owner index, which getClassName and addClassInfo(THIS) both rely on.
     */
    void setThisClassInfo(int i) {
        thisClassInfo = i;
    }

    /**
     * Returns the entry at index <code>n</code>; index 0 gives null.
     */
    ConstInfo getItem(int n) {
        // An index past the end or below 0 throws IndexOutOfBoundsException.
        return items.get(n);
    }

    /**
     * Returns the tag of the entry at <code>index</code>.
     *
     * @return one of the <code>CONST_...</code> values.
     */
    public int getTag(int index) {
        // Index 0 throws NullPointerException here, because getItem(0) is null.
        return getItem(index).getTag();
    }

    /**
     * Returns the class named by the class entry at <code>index</code>.
     *
     * @return the dotted class name; an array gives its descriptor with dots, such as
     *     <code>[Ljava.lang.Object;</code>. Index 0 gives null.
     */
    public String getClassInfo(int index) {
        // An entry of another kind throws ClassCastException, while the null at index 0 passes the
        // cast.
        ClassInfo c = (ClassInfo)getItem(index);
        if (c == null)
            return null;

        // The pool holds the slash form, and this turns it back into the dotted form.
        return Descriptor.toJavaName(getUtf8Info(c.name));
    }

    /**
     * Returns the name index held by the NameAndType entry at <code>index</code>.
     */
    public int getNameAndTypeName(int index) {
        NameAndTypeInfo ntinfo = (NameAndTypeInfo)getItem(index);
        return ntinfo.memberName;
    }

    /**
     * Returns the descriptor index held by the NameAndType entry at <code>index</code>.
     */
    public int getNameAndTypeDescriptor(int index) {
        NameAndTypeInfo ntinfo = (NameAndTypeInfo)getItem(index);
        return ntinfo.typeDescriptor;
    }

    /**
     * Returns the class index held by the field, method or interface method reference at
     * <code>index</code>.
     */
    public int getMemberClass(int index) {
        MemberrefInfo minfo = (MemberrefInfo)getItem(index);
        return minfo.classIndex;
    }

    /**
     * Returns the NameAndType index held by the field, method or interface method reference at
     * <code>index</code>.
     */
    public int getMemberNameAndType(int index) {
        MemberrefInfo minfo = (MemberrefInfo)getItem(index);
        return minfo.nameAndTypeIndex;
    }

    /**
     * Returns the class named by the field reference at <code>index</code>.
     *
     * @return the dotted class name.
     */
    public String getFieldrefClassName(int index) {
        return getClassInfo(getMemberClass(index));
    }

    /**
     * Returns the field name of the field reference at <code>index</code>.
     *
     * @return the field name.
     */
    public String getFieldrefName(int index) {
        return getMemberName(index);
    }

    /**
     * Returns the field descriptor of the field reference at <code>index</code>.
     *
     * @return the descriptor.
     */
    public String getFieldrefType(int index) {
        return getMemberType(index);
    }

    /**
     * Returns the class named by the method reference at <code>index</code>.
     */
    public String getMethodrefClassName(int index) {
        return getClassInfo(getMemberClass(index));
    }

    /**
     * Returns the NameAndType index held by the method reference at <code>index</code>.
     */
    public int getMethodrefNameAndType(int index) {
        return getMemberNameAndType(index);
    }

    /**
     * Returns the method name of the method reference at <code>index</code>.
     */
    public String getMethodrefName(int index) {
        return getMemberName(index);
    }

    /**
     * Returns the method descriptor of the method reference at <code>index</code>.
     */
    public String getMethodrefType(int index) {
        return getMemberType(index);
    }

    /**
     * Returns the class named by the interface method reference at <code>index</code>.
     */
    public String getInterfaceMethodrefClassName(int index) {
        return getClassInfo(getMemberClass(index));
    }

    /**
     * Returns the method name of the interface method reference at <code>index</code>.
     */
    public String getInterfaceMethodrefName(int index) {
        return getMemberName(index);
    }

    /**
     * Returns the method descriptor of the interface method reference at <code>index</code>.
     */
    public String getInterfaceMethodrefType(int index) {
        return getMemberType(index);
    }

    private String getMemberName(int index) {
        NameAndTypeInfo n = (NameAndTypeInfo)getItem(getMemberNameAndType(index));
        // n is null only when the NameAndType index is 0.
        return n == null ? null : getUtf8Info(n.memberName);
    }

    private String getMemberType(int index) {
        NameAndTypeInfo n = (NameAndTypeInfo)getItem(getMemberNameAndType(index));
        return n == null ? null : getUtf8Info(n.typeDescriptor);
    }

    /**
     * Returns the value of the int entry at <code>index</code>.
     */
    public int getIntegerInfo(int index) {
        return ((IntegerInfo)getItem(index)).value;
    }

    /**
     * Returns the value of the float entry at <code>index</code>.
     */
    public float getFloatInfo(int index) {
        return ((FloatInfo)getItem(index)).value;
    }

    /**
     * Returns the value of the long entry at <code>index</code>.
     */
    public long getLongInfo(int index) {
        return ((LongInfo)getItem(index)).value;
    }

    /**
     * Returns the value of the double entry at <code>index</code>.
     */
    public double getDoubleInfo(int index) {
        return ((DoubleInfo)getItem(index)).value;
    }

    /**
     * Returns the text of the string entry at <code>index</code>.
     *
     * @return the text of the Utf8 entry it points at.
     */
    public String getStringInfo(int index) {
        return getUtf8Info(((StringInfo)getItem(index)).string);
    }

    /**
     * Returns the text of the Utf8 entry at <code>index</code>.
     *
     * @return the text.
     */
    public String getUtf8Info(int index) {
        return ((Utf8Info)getItem(index)).string;
    }

    /**
     * Returns the bootstrap method number held by the invokedynamic entry at <code>index</code>.
     */
    public int getInvokeDynamicBootstrap(int index) {
        return ((InvokeDynamicInfo)getItem(index)).bootstrap;
    }

    /**
     * Returns the NameAndType index held by the invokedynamic entry at <code>index</code>.
     */
    public int getInvokeDynamicNameAndType(int index) {
        return ((InvokeDynamicInfo)getItem(index)).nameAndType;
    }

    /**
     * Returns the method descriptor of the invokedynamic entry at <code>index</code>.
     *
     * @return the descriptor, or null when the NameAndType index is 0.
     */
    public String getInvokeDynamicType(int index) {
        NameAndTypeInfo n = (NameAndTypeInfo)getItem(getInvokeDynamicNameAndType(index));
        return n == null ? null : getUtf8Info(n.typeDescriptor);
    }

    /**
     * Tells whether the method reference at <code>index</code> names a constructor of the given
     * class.
     *
     * @param classname  dotted class name.
     * @return the descriptor index of the reference if it matches, otherwise 0.
     */
    public int isConstructor(String classname, int index) {
        return isMember(classname, MethodInfo.nameInit, index);
    }

    /**
     * Tells whether the field, method or interface method reference at <code>index</code> names the
     * given member of the given class.
     *
     * @param classname   dotted class name.
     * @param membername  field or method name.
     * @return the descriptor index of the reference if it matches, otherwise 0.
     */
    public int isMember(String classname, String membername, int index) {
        MemberrefInfo minfo = (MemberrefInfo)getItem(index);
        // A class index of 0 gives a null name, which never equals classname, so the result is 0.
        if (classname.equals(getClassInfo(minfo.classIndex))) {
            NameAndTypeInfo ntinfo = (NameAndTypeInfo)getItem(minfo.nameAndTypeIndex);
            if (getUtf8Info(ntinfo.memberName).equals(membername))
                return ntinfo.typeDescriptor;
        }

        // 0 can mean "no match" because pool index 0 never holds a descriptor.
        return 0;
    }

    /**
     * Adds entry <code>n</code> of this pool, and the entries it points at, to <code>dest</code>.
     *
     * @param n           index in this pool; 0 gives 0.
     * @param dest        the pool to add to.
     * @param classnames  old to new class names (slash form) applied on the way, or null.
     * @return the index of the entry in <code>dest</code>.
     */
    public int copy(int n, ConstPool dest, Map<String,String> classnames) {
        // This check is needed because getItem(0) is null and info.copy would throw.
        if (n == 0)
            return 0;

        ConstInfo info = getItem(n);
        return info.copy(this, dest, classnames);
    }

    /**
     * Returns the index of a class entry for <code>c</code>, adding one if needed.
     * <code>THIS</code> (null) gives {@link #getThisClassInfo()}.
     *
     * @return the entry index.
     */
    public int addClassInfo(CtClass c) {
        // THIS is null, so this test must come before c.isArray() to avoid a NullPointerException.
        if (c == THIS)
            return thisClassInfo;
        else if (!c.isArray())
            return addClassInfo(c.getName());
        else
            return addClassInfo(Descriptor.toJvmName(c));
    }

    /**
     * Returns the index of a class entry for the given name, adding one if needed.
     *
     * @param qname  a dotted or slash class name, or an array descriptor.
     * @return the entry index.
     */
    public int addClassInfo(String qname) {
        // The Utf8 entry must be added first: items.size() on the next line then counts it, so the
        // class entry's index matches its slot.
        int utf8 = addUtf8Info(Descriptor.toJvmName(qname));
        return addItem(new ClassInfo(utf8, items.size()));
    }

    /**
     * Returns the index of a NameAndType entry, adding it and its Utf8 entries if needed.
     *
     * @param name  the member name.
     * @param type  the descriptor.
     * @return the entry index.
     */
    public int addNameAndTypeInfo(String name, String type) {
        // Both Utf8 entries are added before the inner call reads items.size(), so the new entry's
        // index stays correct.
        return addNameAndTypeInfo(addUtf8Info(name), addUtf8Info(type));
    }

    /**
     * Returns the index of a NameAndType entry made of two Utf8 indexes, adding it if needed.
     *
     * @param name  index of the name.
     * @param type  index of the descriptor.
     * @return the entry index.
     */
    public int addNameAndTypeInfo(int name, int type) {
        return addItem(new NameAndTypeInfo(name, type, items.size()));
    }

    /**
     * Returns the index of a field reference, adding it and its parts if needed.
     *
     * @param classInfo  index of the class entry.
     * @param name       the field name.
     * @param type       the field descriptor.
     * @return the entry index.
     */
    public int addFieldrefInfo(int classInfo, String name, String type) {
        // The NameAndType is added before items.size() is read. Swapping these two steps would
        // give the reference an index that is already taken.
        int nt = addNameAndTypeInfo(name, type);
        return addFieldrefInfo(classInfo, nt);
    }

    /**
     * Returns the index of a field reference, adding it if needed.
     *
     * @param classInfo        index of the class entry.
     * @param nameAndTypeInfo  index of the NameAndType entry.
     * @return the entry index.
     */
    public int addFieldrefInfo(int classInfo, int nameAndTypeInfo) {
        return addItem(new FieldrefInfo(classInfo, nameAndTypeInfo, items.size()));
    }

    /**
     * Returns the index of a method reference, adding it and its parts if needed.
     *
     * @param classInfo  index of the class entry.
     * @param name       the method name.
     * @param type       the method descriptor.
     * @return the entry index.
     */
    public int addMethodrefInfo(int classInfo, String name, String type) {
        int nt = addNameAndTypeInfo(name, type);
        return addMethodrefInfo(classInfo, nt);
    }

    /**
     * Returns the index of a method reference, adding it if needed.
     *
     * @param classInfo        index of the class entry.
     * @param nameAndTypeInfo  index of the NameAndType entry.
     * @return the entry index.
     */
    public int addMethodrefInfo(int classInfo, int nameAndTypeInfo) {
        return addItem(new MethodrefInfo(classInfo, nameAndTypeInfo, items.size()));
    }

    /**
     * Returns the index of an interface method reference, adding it and its parts if needed.
     *
     * @param classInfo  index of the class entry.
     * @param name       the method name.
     * @param type       the method descriptor.
     * @return the entry index.
     */
    public int addInterfaceMethodrefInfo(int classInfo, String name, String type) {
        int nt = addNameAndTypeInfo(name, type);
        return addInterfaceMethodrefInfo(classInfo, nt);
    }

    /**
     * Returns the index of an interface method reference, adding it if needed.
     *
     * @param classInfo        index of the class entry.
     * @param nameAndTypeInfo  index of the NameAndType entry.
     * @return the entry index.
     */
    public int addInterfaceMethodrefInfo(int classInfo, int nameAndTypeInfo) {
        return addItem(new InterfaceMethodrefInfo(classInfo, nameAndTypeInfo, items.size()));
    }

    /**
     * Returns the index of a string entry with this text, adding it (and its Utf8 entry) if needed.
     *
     * @return the entry index.
     */
    public int addStringInfo(String str) {
        int utf = addUtf8Info(str);
        return addItem(new StringInfo(utf, items.size()));
    }

    /**
     * Returns the index of an int entry with this value, adding it if needed.
     *
     * @return the entry index.
     */
    public int addIntegerInfo(int i) {
        return addItem(new IntegerInfo(i, items.size()));
    }

    /**
     * Returns the index of a float entry with this value, adding it if needed.
     *
     * @return the entry index.
     */
    public int addFloatInfo(float f) {
        return addItem(new FloatInfo(f, items.size()));
    }

    /**
     * Returns the index of a long entry with this value, adding it if needed; a new one uses up two
     * indexes.
     *
     * @return the entry index.
     */
    public int addLongInfo(long l) {
        int size = items.size();
        // The new entry takes the next slot, and its padding follows it: with size 10, the long
        // sits at 10, the padding at 11, and the next entry at 12.
        int i = addItem(new LongInfo(l, size));
        // i equals size only when nothing equal was found and the entry was appended. An existing
        // long already has its padding.
        if (i == size)
            addConstInfoPadding();

        return i;
    }

    /**
     * Returns the index of a double entry with this value, adding it if needed; a new one uses up
     * two indexes.
     *
     * @return the entry index.
     */
    public int addDoubleInfo(double d) {
        int size = items.size();
        int i = addItem(new DoubleInfo(d, size));
        if (i == size)
            addConstInfoPadding();

        return i;
    }

    /**
     * Returns the index of a Utf8 entry with this text, adding it if needed.
     *
     * @return the entry index.
     */
    public int addUtf8Info(String utf8) {
        return addItem(new Utf8Info(utf8, items.size()));
    }

    /**
     * Returns the index of a method handle entry, adding it if needed.
     *
     * @param kind   the handle kind (for example 6 for a static method call).
     * @param index  index of the referenced member entry.
     * @return the entry index.
     */
    public int addMethodHandleInfo(int kind, int index) {
        return addItem(new MethodHandleInfo(kind, index, items.size()));
    }

    /**
     * Returns the index of a method type entry, adding it if needed.
     *
     * @param desc  index of the Utf8 entry with the descriptor.
     * @return the entry index.
     */
    public int addMethodTypeInfo(int desc) {
        return addItem(new MethodTypeInfo(desc, items.size()));
    }

    /**
     * Returns the index of an invokedynamic entry, adding it if needed.
     *
     * @param bootstrap    the bootstrap method number.
     * @param nameAndType  index of the NameAndType entry.
     * @return the entry index.
     */
    public int addInvokeDynamicInfo(int bootstrap, int nameAndType) {
        return addItem(new InvokeDynamicInfo(bootstrap, nameAndType, items.size()));
    }

    /**
     * Returns the index of a dynamic constant entry, adding it if needed.
     *
     * @param bootstrap    the bootstrap method number.
     * @param nameAndType  index of the NameAndType entry.
     * @return the entry index.
     */
    public int addDynamicInfo(int bootstrap, int nameAndType) {
        return addItem(new DynamicInfo(bootstrap, nameAndType, items.size()));
    }

    /**
     * Returns the index of a module entry, adding it if needed.
     *
     * @param name  index of the Utf8 entry with the module name.
     * @return the entry index.
     */
    public int addModuleInfo(int name) {
        return addItem(new ModuleInfo(name, items.size()));
    }

    /**
     * Returns the index of a package entry, adding it if needed.
     *
     * @param name  index of the Utf8 entry with the package name.
     * @return the entry index.
     */
    public int addPackageInfo(int name) {
        return addItem(new PackageInfo(name, items.size()));
    }

    /**
     * Appends the empty slot that comes after a long or double entry.
     */
    int addConstInfoPadding() {
        int i = items.size();
        items.add(new ConstInfoPadding(i));
        return i;
    }

    private int addItem(ConstInfo info) {
        // A lookup finds an existing entry only through the subclass's equals and hashCode. When
        // one is found, the new object is dropped unused.
        Map<ConstInfo,ConstInfo> cache = getCache();
        ConstInfo found = cache.get(info);
        if (found != null)
            return found.index;

        // The caller set info.index to items.size(), so appending here puts the entry at exactly
        // that index.
        items.add(info);
        cache.put(info, info);
        return info.index;
    }

    private Map<ConstInfo,ConstInfo> getCache() {
        // The map is built on first use from the entries already present. After that, each append
        // in addItem keeps it in step.
        if (itemsCache == null) {
            itemsCache = new HashMap<ConstInfo,ConstInfo>();
            for (ConstInfo info: items)
                if (info != null && !(info instanceof ConstInfoPadding))
                    itemsCache.putIfAbsent(info, info);
        }

        return itemsCache;
    }

    /**
     * Renames a class in every entry of this pool.
     *
     * @param oldName  the name to replace (slash form).
     * @param newName  the new name (slash form).
     */
    public void renameClass(String oldName, String newName) {
        // The map is built before the loop so that every entry receives the same one.
        Map<ConstInfo,ConstInfo> cache = getCache();
        // The size is read only once, so entries appended while renaming are not themselves
        // visited.
        int size = items.size();
        for (int i = 1; i < size; i++)
            items.get(i).renameClass(this, oldName, newName, cache);
    }

    /**
     * Writes the pool: the entry count, then the entries.
     */
    public void write(DataOutputStream out) throws IOException {
        // The count includes slot 0 and every padding slot, matching what the reading constructor
        // expects: entries 1 to 4 write 5.
        out.writeShort(items.size());
        int size = items.size();
        for (int i = 1; i < size; i++)
            items.get(i).write(out);
    }
}
