package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The <code>LocalVariableTable</code> attribute (and, through a subclass,
 * <code>LocalVariableTypeTable</code>): the name, type and live range of each local variable.
 */
public class LocalVariableAttribute extends AttributeInfo {
    /**
     * Attribute name under which this kind is stored.
     */
    public static final String tag = "LocalVariableTable";

    /**
     * Attribute name of the generic-type variant.
     */
    public static final String typeTag = "LocalVariableTypeTable";

    LocalVariableAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    LocalVariableAttribute(ConstPool cp, String name, byte[] i) {
        super(cp, name, i);
    }

    /**
     * Returns how many entries the table has.
     */
    public int tableLength() {
        // Layout: a u16 count, then 10-byte entries of start offset, length, name index, type
        // index and slot, each a u16.
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Returns the code offset where variable entry <code>i</code> becomes live.
     *
     * @param i  entry number, from 0.
     */
    public int startPc(int i) {
        // Entry i begins at byte 2 + 10 * i. Example: i 2 covers bytes 22 to 31.
        return ByteArray.readU16bit(info, i * 10 + 2);
    }

    /**
     * Returns how many bytes of code variable entry <code>i</code> stays live for.
     *
     * @param i  entry number, from 0.
     */
    public int codeLength(int i) {
        return ByteArray.readU16bit(info, i * 10 + 4);
    }

    /**
     * Returns the pool index of the name of variable entry <code>i</code>.
     *
     * @param i  entry number, from 0.
     */
    public int nameIndex(int i) {
        return ByteArray.readU16bit(info, i * 10 + 6);
    }

    /**
     * Returns the name of variable entry <code>i</code>.
     *
     * @param i  entry number, from 0.
     */
    public String variableName(int i) {
        return getConstPool().getUtf8Info(nameIndex(i));
    }

    /**
     * Returns the pool index of the type of variable entry <code>i</code>: a descriptor here, a
     * generic signature in the type-table variant.
     *
     * @param i  entry number, from 0.
     */
    public int descriptorIndex(int i) {
        return ByteArray.readU16bit(info, i * 10 + 8);
    }

    /**
     * Returns the type of variable entry <code>i</code>: a descriptor here, a generic signature in
     * the type-table variant.
     *
     * @param i  entry number, from 0.
     */
    public String descriptor(int i) {
        return getConstPool().getUtf8Info(descriptorIndex(i));
    }

    /**
     * Returns the local slot that variable entry <code>i</code> uses.
     *
     * @param i  entry number, from 0.
     */
    public int index(int i) {
        return ByteArray.readU16bit(info, i * 10 + 10);
    }

    /*
     * Adjusts the live ranges after gapLength bytes were inserted at where. A range starting past
     * where (or at it, when exclusive is set, unless it starts at 0 as a method parameter does)
     * moves; otherwise a range whose end lies past where (or at it, when exclusive is set) grows.
     */
    void shiftPc(int where, int gapLength, boolean exclusive) {
        int n = tableLength();
        for (int i = 0; i < n; i++) {
            int pos = i * 10 + 2;
            int pc = ByteArray.readU16bit(info, pos);
            int len = ByteArray.readU16bit(info, pos + 2);
            // A range starting at 0 never moves, so parameters stay live from the method start.
            // Example with where 5 and gap 4: start 8, length 6 moves to start 12.
            if (pc > where || (exclusive && pc == where && pc != 0))
                ByteArray.write16bit(pc + gapLength, info, pos);
            else if (pc + len > where || (exclusive && pc + len == where))
                ByteArray.write16bit(len + gapLength, info, pos + 2);
        }
    }

    /* Renames the class in each entry's type string. */
    @Override
    void renameClass(String oldname, String newname) {
        ConstPool cp = getConstPool();
        int n = tableLength();
        for (int i = 0; i < n; i++) {
            int pos = i * 10 + 8;
            int index = ByteArray.readU16bit(info, pos);
            // Index 0 means the entry has no type string, so there is nothing to rename.
            if (index != 0) {
                String desc = cp.getUtf8Info(index);
                String desc2 = renameEntry(desc, oldname, newname);
                // A new Utf8 entry is added only when the text changed. The old entry stays in the
                // pool.
                if (!desc.equals(desc2))
                    ByteArray.write16bit(cp.addUtf8Info(desc2), info, pos);
            }
        }
    }

    /**
     * Separate hooks let a subclass rename its type strings its own way.
     */
    String renameEntry(String desc, String oldname, String newname) {
        return Descriptor.rename(desc, oldname, newname);
    }

    String renameEntry(String desc, Map<String,String> classnames) {
        return Descriptor.rename(desc, classnames);
    }

    /**
     * Copies this table into <code>newCp</code>, renaming classes in the type strings through the
     * map.
     *
     * @param newCp       the pool for the copy.
     * @param classnames  old to new class names (slash form), or null.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        byte[] src = get();
        byte[] dest = new byte[src.length];
        ConstPool cp = getConstPool();
        LocalVariableAttribute attr = makeThisAttr(newCp, dest);
        int n = ByteArray.readU16bit(src, 0);
        ByteArray.write16bit(n, dest, 0);
        int j = 2;
        for (int i = 0; i < n; ++i) {
            int start = ByteArray.readU16bit(src, j);
            int len = ByteArray.readU16bit(src, j + 2);
            int name = ByteArray.readU16bit(src, j + 4);
            int type = ByteArray.readU16bit(src, j + 6);
            int index = ByteArray.readU16bit(src, j + 8);

            ByteArray.write16bit(start, dest, j);
            ByteArray.write16bit(len, dest, j + 2);
            // The name is re-added in newCp with no renaming. An index of 0 stays 0.
            if (name != 0)
                name = newCp.addUtf8Info(cp.getUtf8Info(name));

            ByteArray.write16bit(name, dest, j + 4);

            if (type != 0) {
                String sig = cp.getUtf8Info(type);
                // Only type strings go through the class map; variable names do not.
                sig = renameEntry(sig, classnames);
                type = newCp.addUtf8Info(sig);
            }

            ByteArray.write16bit(type, dest, j + 6);
            // Offsets, lengths and slots are copied unchanged, since they do not depend on the
            // pool.
            ByteArray.write16bit(index, dest, j + 8);
            j += 10;
        }

        return attr;
    }

    /* Makes the new, empty attribute that copy fills in; the subclass returns its own kind. */
    LocalVariableAttribute makeThisAttr(ConstPool cp, byte[] dest) {
        return new LocalVariableAttribute(cp, tag, dest);
    }
}
