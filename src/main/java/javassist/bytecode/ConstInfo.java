package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * An entry of the constant pool. The subclasses give each kind of constant.
 */
abstract class ConstInfo {
    /**
     * The index of this entry in its constant pool.
     */
    int index;

    /**
     * Constructs an entry with the given pool index.
     */
    ConstInfo(int index) {
        this.index = index;
    }

    /**
     * Returns the tag of this entry (for example <code>ConstPool.CONST_Class</code>).
     */
    abstract int getTag();

    /**
     * Replaces a class name held by this entry. Nothing to do unless the entry holds one.
     */
    void renameClass(ConstPool cp, String oldName, String newName,
                     Map<ConstInfo,ConstInfo> cache) {}

    /**
     * Copies this entry, and the entries it refers to, into <code>dest</code>.
     *
     * @return the index of the copy in <code>dest</code>.
     */
    abstract int copy(ConstPool src, ConstPool dest, Map<String,String> classnames);

    /**
     * Writes this entry in the class file format, its tag first.
     */
    abstract void write(DataOutputStream out) throws IOException;

    /**
     * Prints this entry on one line.
     */
    abstract void print(PrintWriter out);

    /**
     * Returns the text that {@link #print(PrintWriter)} prints.
     */
    @Override
    public String toString() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(bout);
        print(out);
        out.flush();
        return bout.toString();
    }
}
