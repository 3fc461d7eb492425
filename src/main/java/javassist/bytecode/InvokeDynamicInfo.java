package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Pool entry of kind <code>CONSTANT_InvokeDynamic</code>: a bootstrap method number plus a
 * NameAndType entry index.
 */
class InvokeDynamicInfo extends ConstInfo {
    /**
     * 18 is the CONSTANT_InvokeDynamic tag of the class file format. It is written first by write.
     */
    static final int tag = 18;
    /**
     * Kept unchanged when copied to another pool; only nameAndType is re-added there.
     */
    int bootstrap;
    int nameAndType;

    /**
     * Makes an entry from a bootstrap method number and a NameAndType index.
     */
    public InvokeDynamicInfo(int bootstrapMethod, int ntIndex, int index) {
        super(index);
        bootstrap = bootstrapMethod;
        nameAndType = ntIndex;
    }

    /**
     * Reads the body of an entry whose tag byte was already consumed.
     */
    public InvokeDynamicInfo(DataInputStream in, int index) throws IOException {
        super(index);
        bootstrap = in.readUnsignedShort();
        nameAndType = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // Both values fit in 16 bits, so the shift puts them in separate halves. Distinct pairs
        // therefore hash differently.
        return (bootstrap << 16) ^ nameAndType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof InvokeDynamicInfo) {
            InvokeDynamicInfo iv = (InvokeDynamicInfo)obj;
            return iv.bootstrap == bootstrap && iv.nameAndType == nameAndType;
        }

        return false;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
        // Copies the NameAndType entry first and uses its index in dest. Equal entries already in
        // dest are matched through equals.
        return dest.addInvokeDynamicInfo(bootstrap,
                                         src.getItem(nameAndType).copy(src, dest, map));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        out.writeShort(bootstrap);
        out.writeShort(nameAndType);
    }

    @Override
    public void print(PrintWriter out) {
        out.print("InvokeDynamic #");
        out.print(bootstrap);
        out.print(", name&type #");
        out.println(nameAndType);
    }
}
