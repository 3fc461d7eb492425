package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>Code_attribute</code>.
 *
 * <p>To browse the <code>code</code> field, a <code>CodeIterator</code> object should be
 * used. The inherited {@link #get()} returns the bytecode.
 *
 * @see #iterator()
 */
public class CodeAttribute extends AttributeInfo implements Opcode {
    /**
     * The name of this attribute <code>"Code"</code>.
     */
    public static final String tag = "Code";

    // code[] is stored in AttributeInfo.info.
    private int maxStack;
    private int maxLocals;
    private ExceptionTable exceptions;
    private List<AttributeInfo> attributes;

    /**
     * Constructs a <code>Code_attribute</code>.
     *
     * @param cp        constant pool table
     * @param stack     <code>max_stack</code>
     * @param locals    <code>max_locals</code>
     * @param code      <code>code[]</code>
     * @param etable    <code>exception_table[]</code>
     */
    public CodeAttribute(ConstPool cp, int stack, int locals, byte[] code, ExceptionTable etable) {
        super(cp, tag);
        maxStack = stack;
        maxLocals = locals;
        info = code;
        exceptions = etable;
        attributes = new ArrayList<AttributeInfo>();
    }

    /**
     * Constructs a copy of <code>Code_attribute</code>. Specified class names are replaced
     * during the copy.
     *
     * @param cp                constant pool table.
     * @param src               source Code attribute.
     * @param classnames        pairs of replaced and substituted class names (JVM form), or
     *                          null.
     */
    private CodeAttribute(ConstPool cp, CodeAttribute src, Map<String,String> classnames)
        throws BadBytecode
    {
        super(cp, tag);
        maxStack = src.getMaxStack();
        maxLocals = src.getMaxLocals();
        exceptions = src.getExceptionTable().copy(cp, classnames);
        attributes = new ArrayList<AttributeInfo>();
        for (AttributeInfo ai: src.getAttributes())
            attributes.add(ai.copy(cp, classnames));

        info = src.copyCode(cp, classnames, this);
    }

    CodeAttribute(ConstPool cp, int name_id, DataInputStream in) throws IOException {
        super(cp, name_id, (byte[])null);
        in.readInt();       // attribute_length
        maxStack = in.readUnsignedShort();
        maxLocals = in.readUnsignedShort();
        int codeLen = in.readInt();
        info = new byte[codeLen];
        in.readFully(info);
        exceptions = new ExceptionTable(cp, in);
        attributes = new ArrayList<AttributeInfo>();
        int num = in.readUnsignedShort();
        for (int i = 0; i < num; ++i)
            attributes.add(AttributeInfo.read(cp, in));
    }

    /**
     * Makes a copy. Class names are replaced according to the given <code>Map</code> object.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param classnames        pairs of replaced and substituted class names (JVM form), or
     *                          null.
     * @throws RuntimeCopyException if a <code>BadBytecode</code> exception is thrown, it is
     *                              converted into <code>RuntimeCopyException</code>.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames)
        throws RuntimeCopyException
    {
        try {
            return new CodeAttribute(newCp, this, classnames);
        }
        catch (BadBytecode e) {
            throw new RuntimeCopyException("bad bytecode. fatal?");
        }
    }

    /**
     * An exception that may be thrown by <code>copy()</code> in <code>CodeAttribute</code>.
     */
    public static class RuntimeCopyException extends RuntimeException {
        /** default serialVersionUID */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs an exception.
         */
        public RuntimeCopyException(String s) {
            super(s);
        }
    }

    /**
     * Returns the length of this <code>attribute_info</code> structure. The returned value is
     * <code>attribute_length + 6</code>.
     */
    @Override
    public int length() {
        return 18 + info.length + exceptions.size() * 8
               + AttributeInfo.getLength(attributes);
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        out.writeShort(name);           // attribute_name_index
        out.writeInt(length() - 6);     // attribute_length
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(info.length);
        out.write(info);
        exceptions.write(out);
        out.writeShort(attributes.size());
        AttributeInfo.writeAll(attributes, out);
    }

    @Override
    void renameClass(String oldname, String newname) {
        AttributeInfo.renameClass(attributes, oldname, newname);
    }

    /**
     * Returns <code>max_stack</code>.
     */
    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Sets <code>max_stack</code>.
     */
    public void setMaxStack(int value) {
        maxStack = value;
    }

    /**
     * Computes the maximum stack size and sets <code>max_stack</code> to the computed size.
     *
     * @throws BadBytecode      if this method fails in computing.
     * @return the newly computed value of <code>max_stack</code>
     */
    public int computeMaxStack() throws BadBytecode {
        maxStack = new CodeAnalyzer(this).computeMaxStack();
        return maxStack;
    }

    /**
     * Returns <code>max_locals</code>.
     */
    public int getMaxLocals() {
        return maxLocals;
    }

    /**
     * Sets <code>max_locals</code>.
     */
    public void setMaxLocals(int value) {
        maxLocals = value;
    }

    /**
     * Returns <code>code_length</code>.
     */
    public int getCodeLength() {
        return info.length;
    }

    /**
     * Returns <code>code[]</code>.
     */
    public byte[] getCode() {
        return info;
    }

    /**
     * Sets <code>code[]</code>.
     */
    void setCode(byte[] newinfo) {
        super.set(newinfo);
    }

    /**
     * Makes a new iterator for reading this code attribute.
     */
    public CodeIterator iterator() {
        return new CodeIterator(this);
    }

    /**
     * Returns <code>exception_table[]</code>.
     */
    public ExceptionTable getExceptionTable() {
        return exceptions;
    }

    /**
     * Returns <code>attributes[]</code>. It returns a list of <code>AttributeInfo</code>. A
     * new element can be added to the returned list and an existing element can be removed
     * from the list.
     *
     * @see AttributeInfo
     */
    public List<AttributeInfo> getAttributes() {
        return attributes;
    }

    /**
     * Returns the attribute with the specified name. If it is not found, this method returns
     * null.
     *
     * @param name      attribute name
     * @return an <code>AttributeInfo</code> object or null.
     */
    public AttributeInfo getAttribute(String name) {
        return AttributeInfo.lookup(attributes, name);
    }

    /**
     * Adds a stack map table. If another copy of stack map table is already contained, the
     * old one is removed.
     *
     * @param smt       the stack map table added to this code attribute. If it is null, a
     *                  new stack map is not added. Only the old stack map is removed.
     */
    public void setAttribute(StackMapTable smt) {
        AttributeInfo.remove(attributes, StackMapTable.tag);
        if (smt != null)
            attributes.add(smt);
    }

    /**
     * Adds a stack map table for J2ME (CLDC). If another copy of stack map table is already
     * contained, the old one is removed.
     *
     * @param sm        the stack map table added to this code attribute. If it is null, a new
     *                  stack map is not added. Only the old stack map is removed.
     */
    public void setAttribute(StackMap sm) {
        AttributeInfo.remove(attributes, StackMap.tag);
        if (sm != null)
            attributes.add(sm);
    }

    /**
     * Copies the code; the constant pool indexes in the instructions are copied into
     * <code>destCp</code>. An <code>ldc</code> whose new index does not fit in one byte is
     * turned into an <code>ldc_w</code> afterwards, by opening a gap in the new code.
     */
    private byte[] copyCode(ConstPool destCp, Map<String,String> classnames,
                            CodeAttribute destCa)
        throws BadBytecode
    {
        byte[] code = info;
        int len = code.length;
        byte[] newCode = new byte[len];
        destCa.info = newCode;
        ConstPool srcCp = getConstPool();
        List<int[]> wideLdc = new ArrayList<int[]>();
        int i = 0;
        while (i < len) {
            int next = CodeIterator.nextOpcode(code, i);
            System.arraycopy(code, i, newCode, i, next - i);
            switch (code[i] & 0xff) {
            case LDC : {
                int index = srcCp.copy(code[i + 1] & 0xff, destCp, classnames);
                if (index < 0x100)
                    newCode[i + 1] = (byte)index;
                else
                    wideLdc.add(new int[] { i, index });

                break;
            }
            case LDC_W :
            case LDC2_W :
            case GETSTATIC :
            case PUTSTATIC :
            case GETFIELD :
            case PUTFIELD :
            case INVOKEVIRTUAL :
            case INVOKESPECIAL :
            case INVOKESTATIC :
            case INVOKEINTERFACE :
            case INVOKEDYNAMIC :
            case NEW :
            case ANEWARRAY :
            case CHECKCAST :
            case INSTANCEOF :
            case MULTIANEWARRAY : {
                int index = srcCp.copy(ByteArray.readU16bit(code, i + 1), destCp, classnames);
                ByteArray.write16bit(index, newCode, i + 1);
                break;
            }
            default :
                break;
            }

            i = next;
        }

        // widen from the last one so that the recorded positions stay valid
        for (int k = wideLdc.size() - 1; k >= 0; k--) {
            int[] ldc = wideLdc.get(k);
            // the gap (of NOPs) opens right after the ldc, which may have moved
            CodeIterator.Gap gap = destCa.iterator().insertGapAt(ldc[0] + 2, 1, true);
            byte[] c = destCa.getCode();
            int pos = gap.position - 2;
            c[pos] = (byte)LDC_W;
            ByteArray.write16bit(ldc[1], c, pos + 1);
        }

        return destCa.info;
    }
}
