package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An attribute of a class, field, method or code block. Kinds with no class of their own keep just
 * the name and the raw bytes.
 */
public class AttributeInfo {
    /**
     * The pool that the name and the contents refer to.
     */
    protected ConstPool constPool;

    /* pool index of the name */
    int name;

    /* the contents, without the 6-byte header */
    byte[] info;

    /**
     * Makes an attribute from a name index and its contents.
     */
    protected AttributeInfo(ConstPool cp, int attrname, byte[] attrinfo) {
        constPool = cp;
        name = attrname;
        info = attrinfo;
    }

    /**
     * Makes an attribute with the given name and no contents; the subclass fills them in.
     */
    protected AttributeInfo(ConstPool cp, String attrname) {
        // The contents stay null until the subclass sets them, and length() and write() need them
        // set.
        this(cp, attrname, (byte[])null);
    }

    /**
     * Makes an attribute with the given name and contents; the name is added to the pool.
     *
     * @param cp        the pool
     * @param attrname  the attribute name
     * @param attrinfo  the contents
     */
    public AttributeInfo(ConstPool cp, String attrname, byte[] attrinfo) {
        this(cp, cp.addUtf8Info(attrname), attrinfo);
    }

    /**
     * Reads the length and the contents; the name index was read by the caller.
     */
    protected AttributeInfo(ConstPool cp, int n, DataInputStream in) throws IOException {
        constPool = cp;
        name = n;
        // The length is read as a signed int, so a value with the top bit set gives a negative
        // length and the array allocation throws.
        int len = in.readInt();
        info = new byte[len];
        // An empty attribute reads nothing more; otherwise readFully throws EOFException if the
        // stream ends before len bytes.
        if (len > 0)
            in.readFully(info);
    }

    /**
     * Reads one attribute from the stream. Known names give the matching subclass; any other name
     * gives a plain <code>AttributeInfo</code>.
     */
    static AttributeInfo read(ConstPool cp, DataInputStream in) throws IOException {
        // The name index is read here, so each subclass constructor below starts at the 4-byte
        // length and only keeps the index it is given.
        int name = in.readUnsignedShort();
        String nameStr = cp.getUtf8Info(name);
        // Names are compared in this order and the first match wins. A name that matches none
        // keeps its contents as raw bytes, and they are written back unchanged.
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
     * Returns the name of this attribute.
     */
    public String getName() {
        return constPool.getUtf8Info(name);
    }

    /**
     * Returns the pool this attribute uses.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns the number of bytes this attribute takes when written, the 6-byte name and length
     * header included.
     */
    public int length() {
        // The six header bytes are a 2-byte name index and a 4-byte length, so 10 content bytes
        // give 16.
        return info.length + 6;
    }

    /**
     * Returns the contents (everything after the header).
     *
     * <p>For a <code>CodeAttribute</code> this gives the bytecode alone, not the full contents.
     */
    public byte[] get() {
        // The array itself is returned, so writing into it changes this attribute.
        return info;
    }

    /**
     * Replaces the contents.
     */
    public void set(byte[] newinfo) {
        info = newinfo;
    }

    /**
     * Copies this attribute into <code>newCp</code>. The contents of an unknown kind cannot be
     * looked into, so its bytes are copied as they are.
     *
     * @param newCp       the pool for the copy.
     * @param classnames  old to new class names (slash form), or null.
     */
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        // The name is added to newCp again because its index there can differ. classnames is not
        // used, since raw bytes are not parsed. Cloning keeps the copy apart from later edits to
        // either array.
        return new AttributeInfo(newCp, getName(), info.clone());
    }

    /*
     * Subclasses that keep class names of their own (not just in pool entries) override these.
     * The one-name form goes through the map form unless a subclass overrides it too.
     */
    void renameClass(String oldname, String newname) {
        // The single pair is wrapped in an immutable map, so an override of the map form must not
        // modify it.
        renameClass(Collections.singletonMap(oldname, newname));
    }

    void renameClass(Map<String,String> classnames) {}

    /* Adds to the map the class names this attribute keeps of its own. */
    void getRefClasses(Map<String,String> classnames) {}

    static void renameClass(List<AttributeInfo> attributes, String oldname, String newname) {
        if (attributes != null)
            for (AttributeInfo ai: attributes)
                ai.renameClass(oldname, newname);
    }

    /**
     * Returns the total written size of the listed attributes.
     */
    static int getLength(List<AttributeInfo> attributes) {
        int size = 0;
        // Each attribute counts its 6-byte header too: contents of 10 and 0 bytes give 16 + 6 =
        // 22.
        for (AttributeInfo attr: attributes)
            size += attr.length();

        return size;
    }

    /**
     * Returns the first listed attribute called <code>name</code>; null if none or if the list is
     * null.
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
     * Takes every attribute called <code>name</code> out of the list (which may be null).
     *
     * @return the first one taken out, or null.
     */
    static synchronized AttributeInfo remove(List<AttributeInfo> attributes, String name) {
        // Being static synchronized, this locks on the AttributeInfo class. It keeps two removals
        // from running at once, but not other access to the same list.
        if (attributes == null)
            return null;

        AttributeInfo removed = null;
        // Removal goes through the iterator, because removing through the list inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<AttributeInfo> it = attributes.iterator();
        while (it.hasNext()) {
            AttributeInfo ai = it.next();
            if (ai.getName().equals(name)) {
                it.remove();
                // Only the first match is returned, but later duplicates are taken out as well.
                if (removed == null)
                    removed = ai;
            }
        }

        return removed;
    }

    /**
     * Writes each listed attribute in turn, without a count in front.
     */
    static void writeAll(List<AttributeInfo> attributes, DataOutputStream out)
        throws IOException
    {
        if (attributes == null)
            return;

        // The caller must write the attribute count first, and it must equal the list size.
        for (AttributeInfo attr: attributes)
            attr.write(out);
    }

    /**
     * Returns copies of the listed attributes made for the pool <code>cp</code>; null for a null
     * list.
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
     * Writes the name index, the length and the contents.
     */
    void write(DataOutputStream out) throws IOException {
        // writeShort keeps the low 16 bits, so the name index must fit in an unsigned 16-bit
        // value.
        out.writeShort(name);
        // The length comes from the current array, so contents replaced through set() are written
        // with their own size.
        out.writeInt(info.length);
        if (info.length > 0)
            out.write(info);
    }
}
