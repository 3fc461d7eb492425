package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>attribute_info</code> structure. An attribute without a class of its own is kept as
 * its name and its raw bytes.
 */
public class AttributeInfo {
    /**
     * The constant pool that the attribute refers to.
     */
    protected ConstPool constPool;

    /* index of the Utf8 entry holding the attribute name */
    int name;

    /* the bytes after attribute_length */
    byte[] info;

    /**
     * Constructs an attribute from the index of its name and its bytes.
     */
    protected AttributeInfo(ConstPool cp, int attrname, byte[] attrinfo) {
        constPool = cp;
        name = attrname;
        info = attrinfo;
    }

    /**
     * Constructs an attribute with the given name and no bytes yet; the subclass sets them.
     */
    protected AttributeInfo(ConstPool cp, String attrname) {
        this(cp, attrname, (byte[])null);
    }

    /**
     * Constructs an <code>attribute_info</code> structure.
     *
     * @param cp                constant pool table
     * @param attrname          attribute name
     * @param attrinfo          <code>info</code> field of <code>attribute_info</code>
     *                          structure.
     */
    public AttributeInfo(ConstPool cp, String attrname, byte[] attrinfo) {
        this(cp, cp.addUtf8Info(attrname), attrinfo);
    }

    /**
     * Reads the <code>attribute_length</code> and the bytes of an attribute whose name index
     * has been read already.
     */
    protected AttributeInfo(ConstPool cp, int n, DataInputStream in) throws IOException {
        constPool = cp;
        name = n;
        int len = in.readInt();
        info = new byte[len];
        if (len > 0)
            in.readFully(info);
    }

    /**
     * Reads an attribute. It is made an instance of the class of this package named by its
     * name, or a plain <code>AttributeInfo</code> if there is none.
     */
    static AttributeInfo read(ConstPool cp, DataInputStream in) throws IOException {
        int name = in.readUnsignedShort();
        String nameStr = cp.getUtf8Info(name);
        if (nameStr.equals(AnnotationDefaultAttribute.tag))
            return new AnnotationDefaultAttribute(cp, name, in);
        else if (nameStr.equals(AnnotationsAttribute.visibleTag)
                 || nameStr.equals(AnnotationsAttribute.invisibleTag))
            return new AnnotationsAttribute(cp, name, in);
        else if (nameStr.equals(BootstrapMethodsAttribute.tag))
            return new BootstrapMethodsAttribute(cp, name, in);
        else if (nameStr.equals(CodeAttribute.tag))
            return new CodeAttribute(cp, name, in);
        else if (nameStr.equals(ConstantAttribute.tag))
            return new ConstantAttribute(cp, name, in);
        else if (nameStr.equals(DeprecatedAttribute.tag))
            return new DeprecatedAttribute(cp, name, in);
        else if (nameStr.equals(EnclosingMethodAttribute.tag))
            return new EnclosingMethodAttribute(cp, name, in);
        else if (nameStr.equals(ExceptionsAttribute.tag))
            return new ExceptionsAttribute(cp, name, in);
        else if (nameStr.equals(InnerClassesAttribute.tag))
            return new InnerClassesAttribute(cp, name, in);
        else if (nameStr.equals(LineNumberAttribute.tag))
            return new LineNumberAttribute(cp, name, in);
        else if (nameStr.equals(LocalVariableAttribute.tag))
            return new LocalVariableAttribute(cp, name, in);
        else if (nameStr.equals(LocalVariableTypeAttribute.tag))
            return new LocalVariableTypeAttribute(cp, name, in);
        else if (nameStr.equals(MethodParametersAttribute.tag))
            return new MethodParametersAttribute(cp, name, in);
        else if (nameStr.equals(NestHostAttribute.tag))
            return new NestHostAttribute(cp, name, in);
        else if (nameStr.equals(NestMembersAttribute.tag))
            return new NestMembersAttribute(cp, name, in);
        else if (nameStr.equals(ParameterAnnotationsAttribute.visibleTag)
                 || nameStr.equals(ParameterAnnotationsAttribute.invisibleTag))
            return new ParameterAnnotationsAttribute(cp, name, in);
        else if (nameStr.equals(SignatureAttribute.tag))
            return new SignatureAttribute(cp, name, in);
        else if (nameStr.equals(SourceFileAttribute.tag))
            return new SourceFileAttribute(cp, name, in);
        else if (nameStr.equals(StackMap.tag))
            return new StackMap(cp, name, in);
        else if (nameStr.equals(StackMapTable.tag))
            return new StackMapTable(cp, name, in);
        else if (nameStr.equals(SyntheticAttribute.tag))
            return new SyntheticAttribute(cp, name, in);
        else
            return new AttributeInfo(cp, name, in);
    }

    /**
     * Returns an attribute name.
     */
    public String getName() {
        return constPool.getUtf8Info(name);
    }

    /**
     * Returns a constant pool table.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns the length of this <code>attribute_info</code> structure. The returned value is
     * <code>attribute_length + 6</code>.
     */
    public int length() {
        return info.length + 6;
    }

    /**
     * Returns the <code>info</code> field of this <code>attribute_info</code> structure.
     *
     * <p>This method is not available if the object is an instance of
     * <code>CodeAttribute</code>: there it returns the bytecode only.
     */
    public byte[] get() {
        return info;
    }

    /**
     * Sets the <code>info</code> field of this <code>attribute_info</code> structure.
     */
    public void set(byte[] newinfo) {
        info = newinfo;
    }

    /**
     * Makes a copy. Class names are replaced according to the given <code>Map</code> object.
     * A plain attribute is copied byte for byte, since its contents are unknown.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param classnames        pairs of replaced and substituted class names (JVM form), or
     *                          null.
     */
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        return new AttributeInfo(newCp, getName(), info.clone());
    }

    /* Overridden by the attributes holding class names outside the constant pool entries. */
    void renameClass(String oldname, String newname) {}

    void renameClass(Map<String,String> classnames) {}

    /* Records in the map the class names held outside the constant pool entries. */
    void getRefClasses(Map<String,String> classnames) {}

    static void renameClass(List<AttributeInfo> attributes, String oldname, String newname) {
        if (attributes != null)
            for (AttributeInfo ai: attributes)
                ai.renameClass(oldname, newname);
    }

    /**
     * Returns the sum of the lengths of the attributes.
     */
    static int getLength(List<AttributeInfo> attributes) {
        int size = 0;
        for (AttributeInfo attr: attributes)
            size += attr.length();

        return size;
    }

    /**
     * Returns the first attribute with the given name, or null. The list may be null.
     */
    static AttributeInfo lookup(List<AttributeInfo> attributes, String name) {
        if (attributes == null)
            return null;

        for (AttributeInfo ai: attributes)
            if (ai.getName().equals(name))
                return ai;

        return null;
    }

    /**
     * Removes every attribute with the given name. The list may be null.
     *
     * @return the first removed attribute, or null.
     */
    static synchronized AttributeInfo remove(List<AttributeInfo> attributes, String name) {
        if (attributes == null)
            return null;

        AttributeInfo removed = null;
        Iterator<AttributeInfo> it = attributes.iterator();
        while (it.hasNext()) {
            AttributeInfo ai = it.next();
            if (ai.getName().equals(name)) {
                it.remove();
                if (removed == null)
                    removed = ai;
            }
        }

        return removed;
    }

    /**
     * Writes the attributes one after another; the count is not written.
     */
    static void writeAll(List<AttributeInfo> attributes, DataOutputStream out)
        throws IOException
    {
        if (attributes == null)
            return;

        for (AttributeInfo attr: attributes)
            attr.write(out);
    }

    /**
     * Copies the attributes into the given constant pool. A null list gives null.
     */
    static List<AttributeInfo> copyAll(List<AttributeInfo> attributes, ConstPool cp) {
        if (attributes == null)
            return null;

        List<AttributeInfo> newList = new ArrayList<AttributeInfo>();
        for (AttributeInfo attr: attributes)
            newList.add(attr.copy(cp, null));

        return newList;
    }

    /**
     * Writes this attribute: the name index, the length and the bytes.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeShort(name);
        out.writeInt(info.length);
        if (info.length > 0)
            out.write(info);
    }
}
