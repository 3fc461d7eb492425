package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Base of the constant pool entries; there is one subclass per entry kind.
 */
abstract class ConstInfo {
    /**
     * Where this entry sits in its pool.
     */
    int index;

    /**
     * Makes an entry that sits at <code>index</code>.
     */
    ConstInfo(int index) {
        this.index = index;
    }

    /**
     * Returns the tag byte that marks the kind of this entry.
     */
    abstract int getTag();

    /**
     * Swaps <code>oldName</code> for <code>newName</code> in whatever class name this entry holds.
     * The default does nothing.
     */
    void renameClass(ConstPool cp, String oldName, String newName,
                     Map<ConstInfo,ConstInfo> cache) {}

    /**
     * Adds this entry, and the entries it points at, to <code>dest</code>, renaming classes through
     * <code>classnames</code> when it is not null.
     *
     * @return where the new entry sits in <code>dest</code>.
     */
    abstract int copy(ConstPool src, ConstPool dest, Map<String,String> classnames);

    /**
     * Writes the tag byte and then the body of this entry.
     */
    abstract void write(DataOutputStream out) throws IOException;

    /**
     * Prints a one-line description of this entry.
     */
    abstract void print(PrintWriter out);

    /**
     * Returns the same text as {@link #print(PrintWriter)}.
     */
    @Override
    public String toString() {
        // The text goes through a byte buffer, so bout.toString() decodes it with the platform's
        // default charset.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(bout);
        print(out);
        // The PrintWriter buffers its output, and without this flush the returned text could be
        // empty or cut short.
        out.flush();
        return bout.toString();
    }
}
