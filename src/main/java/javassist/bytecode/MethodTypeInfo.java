/*
 * Models a constant-pool method type entry that holds only the pool index of its Utf8 descriptor.
 * Equality and hashing use that index alone. Renaming and copying both look up the descriptor
 * text, rewrite it, and store it as a Utf8 entry in the target pool.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Pool entry of kind <code>CONSTANT_MethodType</code>; it points at the Utf8 entry with a method
 * descriptor.
 */
class MethodTypeInfo extends ConstInfo {
    static final int tag = 16;
    int descriptor;

    /**
     * Makes an entry pointing at the descriptor entry <code>desc</code>.
     */
    public MethodTypeInfo(int desc, int index) {
        super(index);
        descriptor = desc;
    }

    /**
     * Reads the body of an entry whose tag byte was already consumed.
     */
    public MethodTypeInfo(DataInputStream in, int index) throws IOException {
        super(index);
        // The body is a single unsigned two-byte pool index, matching what write emits after the
        // tag.
        descriptor = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        return descriptor;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MethodTypeInfo && ((MethodTypeInfo)obj).descriptor == descriptor;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public void renameClass(ConstPool cp, String oldName, String newName,
                            Map<ConstInfo,ConstInfo> cache) {
        String desc = cp.getUtf8Info(descriptor);
        String desc2 = Descriptor.rename(desc, oldName, newName);
        // The identity check skips adding a pool entry when rename hands back the same string
        // object.
        if (desc != desc2)
            setDescriptor(cp, desc2, cache);
    }

    private void setDescriptor(ConstPool cp, String desc, Map<ConstInfo,ConstInfo> cache) {
        // The cache hashes by descriptor, so the entry must leave the map before the index changes
        // and re-enter after it; otherwise it would sit under a stale hash.
        if (cache != null)
            cache.remove(this);

        descriptor = cp.addUtf8Info(desc);
        if (cache != null)
            cache.put(this, this);
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
        String desc = Descriptor.rename(src.getUtf8Info(descriptor), map);
        // Returns the new entry's index in dest, after its descriptor is added there.
        return dest.addMethodTypeInfo(dest.addUtf8Info(desc));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        out.writeShort(descriptor);
    }

    @Override
    public void print(PrintWriter out) {
        out.print("MethodType #");
        out.println(descriptor);
    }
}
