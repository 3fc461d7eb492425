package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The <code>Code</code> attribute of a method: the limits, the bytecode, the exception handlers and
 * nested attributes.
 *
 * <p>Use {@link #iterator()} to walk over the instructions; {@link #get()} gives the raw bytecode
 * only.
 *
 * @see #iterator()
 */
public class CodeAttribute extends AttributeInfo implements Opcode {
    /**
     * Attribute name under which this kind is stored.
     */
    public static final String tag = "Code";

    // The bytecode lives in the inherited info field.
    private int maxStack;
    private int maxLocals;
    private ExceptionTable exceptions;
    private List<AttributeInfo> attributes;

    /**
     * Makes a code attribute from its parts.
     *
     * @param cp        the pool the code refers to
     * @param stack     the operand stack limit
     * @param locals    the number of local variable slots
     * @param code      the bytecode
     * @param etable    the exception handlers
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
     * Copies <code>src</code> into the pool <code>cp</code>, renaming classes as it goes.
     *
     * @param cp          the pool for the copy.
     * @param src         the attribute to copy.
     * @param classnames  old to new class names (slash form), or null.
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

        // The exception table and nested attributes must be in place before the code is copied.
        // Widening an ldc inserts a byte through an iterator on this object, and that shifts the
        // offsets in those tables; in the other order they would keep the old positions.
        info = src.copyCode(cp, classnames, this);
    }

    CodeAttribute(ConstPool cp, int name_id, DataInputStream in) throws IOException {
        super(cp, name_id, (byte[])null);
        in.readInt();       // skip the length; it is worked out again when written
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
     * Copies this attribute into <code>newCp</code>, renaming classes through the map.
     *
     * @param newCp       the pool for the copy.
     * @param classnames  old to new class names (slash form), or null.
     * @throws IllegalStateException if the bytecode cannot be read while copying; the cause is the
     *     <code>BadBytecode</code>.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        try {
            return new CodeAttribute(newCp, this, classnames);
        }
        catch (BadBytecode e) {
            // copy cannot declare BadBytecode, so it travels as the cause of an unchecked
            // exception.
            throw new IllegalStateException("cannot copy the code: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the number of bytes this attribute takes when written, the 6-byte name and length
     * header included.
     */
    @Override
    public int length() {
        // 18 is the 6-byte header plus 2 each for the stack and locals limits, 4 for the code
        // length, and 2 each for the handler and attribute counts. Each handler takes 8 bytes, so
        // 10 bytes of code, one handler and no attributes give 36.
        return 18 + info.length + exceptions.size() * 8
               + AttributeInfo.getLength(attributes);
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        out.writeShort(name);           // name
        out.writeInt(length() - 6);     // length without the header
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
     * Returns the operand stack limit.
     */
    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Changes the operand stack limit.
     */
    public void setMaxStack(int value) {
        maxStack = value;
    }

    /**
     * Works out the operand stack limit from the bytecode and stores it.
     *
     * @throws BadBytecode  if the bytecode cannot be analysed.
     * @return the limit found.
     */
    public int computeMaxStack() throws BadBytecode {
        maxStack = new CodeAnalyzer(this).computeMaxStack();
        return maxStack;
    }

    /**
     * Returns the number of local variable slots.
     */
    public int getMaxLocals() {
        return maxLocals;
    }

    /**
     * Changes the number of local variable slots.
     */
    public void setMaxLocals(int value) {
        maxLocals = value;
    }

    /**
     * Returns the bytecode length.
     */
    public int getCodeLength() {
        return info.length;
    }

    /**
     * Returns the bytecode array itself (not a copy).
     */
    public byte[] getCode() {
        return info;
    }

    /**
     * Replaces the bytecode array.
     */
    void setCode(byte[] newinfo) {
        super.set(newinfo);
    }

    /**
     * Returns a fresh iterator over the instructions.
     */
    public CodeIterator iterator() {
        return new CodeIterator(this);
    }

    /**
     * Returns the exception handler table.
     */
    public ExceptionTable getExceptionTable() {
        return exceptions;
    }

    /**
     * Returns the live list of nested attributes; changes to it change this attribute.
     *
     * @see AttributeInfo
     */
    public List<AttributeInfo> getAttributes() {
        return attributes;
    }

    /**
     * Returns the first nested attribute called <code>name</code>, or null if there is none.
     *
     * @param name  the attribute name
     * @return the attribute, or null.
     */
    public AttributeInfo getAttribute(String name) {
        return AttributeInfo.lookup(attributes, name);
    }

    /**
     * Puts <code>smt</code> in place of any <code>StackMapTable</code> attribute.
     *
     * @param smt  the new table; null only removes the old one.
     */
    public void setAttribute(StackMapTable smt) {
        // Removing first keeps the new table from sitting beside an old one.
        AttributeInfo.remove(attributes, StackMapTable.tag);
        if (smt != null)
            attributes.add(smt);
    }

    /**
     * Puts <code>sm</code> in place of any <code>StackMap</code> attribute (the older, small-device
     * form).
     *
     * @param sm  the new map; null only removes the old one.
     */
    public void setAttribute(StackMap sm) {
        AttributeInfo.remove(attributes, StackMap.tag);
        if (sm != null)
            attributes.add(sm);
    }

    /**
     * Returns a copy of the bytecode whose pool references point into <code>destCp</code>. When an
     * <code>ldc</code> index grows past one byte, the instruction is later widened to
     * <code>ldc_w</code> by inserting a byte after it.
     */
    private byte[] copyCode(ConstPool destCp, Map<String,String> classnames,
                            CodeAttribute destCa)
        throws BadBytecode
    {
        byte[] code = info;
        int len = code.length;
        byte[] newCode = new byte[len];
        // Set at once because the widening pass below runs an iterator over destCa, which reads
        // its code from this field.
        destCa.info = newCode;
        ConstPool srcCp = getConstPool();
        List<int[]> wideLdc = new ArrayList<int[]>();
        int i = 0;
        while (i < len) {
            int next = CodeIterator.nextOpcode(code, i);
            // Copying the whole instruction first keeps every operand that the switch below does
            // not rewrite.
            System.arraycopy(code, i, newCode, i, next - i);
            switch (code[i] & 0xff) {
            case LDC : {
                int index = srcCp.copy(code[i + 1] & 0xff, destCp, classnames);
                // An ldc holds a one-byte index, so an index of 256 or more in the new pool cannot
                // go here; the old byte stays until the instruction is widened below.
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

        // go backwards, so the offsets still to be handled are not moved by earlier gaps
        for (int k = wideLdc.size() - 1; k >= 0; k--) {
            int[] ldc = wideLdc.get(k);
            // one byte is inserted after the ldc; take its (possibly shifted) place from the gap
            CodeIterator.Gap gap = destCa.iterator().insertGapAt(ldc[0] + 2, 1, true);
            byte[] c = destCa.getCode();
            // The gap opens right after the 2-byte ldc, so the ldc now starts two bytes before it,
            // wherever padding or widened branches have moved it.
            int pos = gap.position - 2;
            c[pos] = (byte)LDC_W;
            ByteArray.write16bit(ldc[1], c, pos + 1);
        }

        // Read back from destCa, since each inserted gap replaced its array and newCode may be
        // stale.
        return destCa.info;
    }
}
