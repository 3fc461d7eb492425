/*
 * Turns one instruction of a method's bytecode into text. instructionString reads the opcode byte
 * through a CodeIterator, takes its mnemonic from the opcodes table, and picks by opcode how to
 * decode the operand bytes that follow. Constant pool operands are resolved through the ConstPool
 * into names, types or values, with the index shown as "cp N". Branch offsets are added to the
 * instruction's position so that targets print as absolute indexes. Switches and wide have their
 * own helpers because their operand layout varies in length, and since the only shared state is
 * the static table, calls may come in any order.
 */
package javassist.bytecode;

/**
 * Turns single instructions into text: the mnemonic and the operands, with constant pool
 * entries written out and branch targets as absolute indexes.
 */
public class InstructionPrinter implements Opcode {
    /**
     * The table is indexed by opcode value, so each entry's place must match its opcode number;
     * inserting or removing one entry shifts every later mnemonic.
     */
    private static final String[] opcodes = {
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2",
        "iconst_3", "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0",
        "fconst_1", "fconst_2", "dconst_0", "dconst_1", "bipush", "sipush",
        "ldc", "ldc_w", "ldc2_w", "iload", "lload", "fload",
        "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3",
        "lload_0", "lload_1", "lload_2", "lload_3", "fload_0", "fload_1",
        "fload_2", "fload_3", "dload_0", "dload_1", "dload_2", "dload_3",
        "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
        "faload", "daload", "aaload", "baload", "caload", "saload",
        "istore", "lstore", "fstore", "dstore", "astore", "istore_0",
        "istore_1", "istore_2", "istore_3", "lstore_0", "lstore_1", "lstore_2",
        "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0",
        "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2",
        "astore_3", "iastore", "lastore", "fastore", "dastore", "aastore",
        "bastore", "castore", "sastore", "pop", "pop2", "dup",
        "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
        "iadd", "ladd", "fadd", "dadd", "isub", "lsub",
        "fsub", "dsub", "imul", "lmul", "fmul", "dmul",
        "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem",
        "frem", "drem", "ineg", "lneg", "fneg", "dneg",
        "ishl", "lshl", "ishr", "lshr", "iushr", "lushr",
        "iand", "land", "ior", "lor", "ixor", "lxor",
        "iinc", "i2l", "i2f", "i2d", "l2i", "l2f",
        "l2d", "f2i", "f2l", "f2d", "d2i", "d2l",
        "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl",
        "fcmpg", "dcmpl", "dcmpg", "ifeq", "ifne", "iflt",
        "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne", "if_icmplt",
        "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
        "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn",
        "freturn", "dreturn", "areturn", "return", "getstatic", "putstatic",
        "getfield", "putfield", "invokevirtual", "invokespecial", "invokestatic", "invokeinterface",
        "invokedynamic", "new", "newarray", "anewarray", "arraylength", "athrow",
        "checkcast", "instanceof", "monitorenter", "monitorexit", "wide", "multianewarray",
        "ifnull", "ifnonnull", "goto_w", "jsr_w"
    };

    /**
     * Returns the mnemonic of the given opcode.
     */
    static String mnemonic(int opcode) {
        // A value at or past the table length gives marker text rather than an exception.
        return opcode < opcodes.length ? opcodes[opcode] : "<no such opcode: " + opcode + ">";
    }

    /**
     * Returns the text of the instruction at <code>pos</code>.
     *
     * @param iter      an iterator over the code.
     * @param pos       the index of the instruction.
     * @param pool      the constant pool of the code.
     */
    public static String instructionString(CodeIterator iter, int pos, ConstPool pool) {
        int opcode = iter.byteAt(pos);
        // Unlike mnemonic, an out-of-range byte here throws, so the caller learns at once that pos
        // is not the start of an instruction.
        if (opcode >= opcodes.length || opcode < 0)
            throw new IllegalArgumentException("byte " + opcode + " at " + pos + " is no opcode");

        String opstring = opcodes[opcode];
        switch (opcode) {
        case BIPUSH :
            // bipush's operand is one signed byte and sipush's is a signed 16-bit value, so a byte
            // of all ones prints as -1, not 255.
            return opstring + " " + iter.signedByteAt(pos + 1);
        case SIPUSH :
            return opstring + " " + iter.s16bitAt(pos + 1);
        case LDC :
            // ldc carries a one-byte pool index, while ldc_w and ldc2_w carry a two-byte index.
            return opstring + " " + ldc(pool, iter.byteAt(pos + 1));
        case LDC_W :
        case LDC2_W :
            return opstring + " " + ldc(pool, iter.u16bitAt(pos + 1));
        case ILOAD :
        case LLOAD :
        case FLOAD :
        case DLOAD :
        case ALOAD :
        case ISTORE :
        case LSTORE :
        case FSTORE :
        case DSTORE :
        case ASTORE :
        case RET :
            // These instructions carry a one-byte local slot; larger slots come through the wide
            // prefix, handled in wide.
            return opstring + " " + iter.byteAt(pos + 1);
        case IINC :
            // iinc has a slot byte followed by a signed increment byte, printed like "iinc 3, -1".
            return opstring + " " + iter.byteAt(pos + 1) + ", " + iter.signedByteAt(pos + 2);
        case IFEQ :
        case IFNE :
        case IFLT :
        case IFGE :
        case IFGT :
        case IFLE :
        case IF_ICMPEQ :
        case IF_ICMPNE :
        case IF_ICMPLT :
        case IF_ICMPGE :
        case IF_ICMPGT :
        case IF_ICMPLE :
        case IF_ACMPEQ :
        case IF_ACMPNE :
        case GOTO :
        case JSR :
        case IFNULL :
        case IFNONNULL :
            // Branch offsets count from the branch instruction's own start, so adding pos gives
            // the target: a goto at 10 with offset -6 prints "goto 4".
            return opstring + " " + (iter.s16bitAt(pos + 1) + pos);
        case GOTO_W :
        case JSR_W :
            // Same as above, but these branches carry a 4-byte offset.
            return opstring + " " + (iter.s32bitAt(pos + 1) + pos);
        case TABLESWITCH :
            return tableSwitch(iter, pos);
        case LOOKUPSWITCH :
            return lookupSwitch(iter, pos);
        case GETSTATIC :
        case PUTSTATIC :
        case GETFIELD :
        case PUTFIELD :
            return opstring + " " + fieldInfo(pool, iter.u16bitAt(pos + 1));
        case INVOKEVIRTUAL :
        case INVOKESPECIAL :
        case INVOKESTATIC :
            return opstring + " " + methodInfo(pool, iter.u16bitAt(pos + 1));
        case INVOKEINTERFACE :
            return opstring + " " + interfaceMethodInfo(pool, iter.u16bitAt(pos + 1));
        // The operand indexes an InvokeDynamic entry; the name and descriptor of its NameAndType
        // are joined, and then its bootstrap method number and pool index are added.
        case INVOKEDYNAMIC : {
            int index = iter.u16bitAt(pos + 1);
            int nt = pool.getInvokeDynamicNameAndType(index);
            return opstring + " " + pool.getUtf8Info(pool.getNameAndTypeName(nt))
                   + pool.getUtf8Info(pool.getNameAndTypeDescriptor(nt))
                   + " (bootstrap " + pool.getInvokeDynamicBootstrap(index)
                   + ", cp " + index + ")"; }
        case NEW :
        case ANEWARRAY :
        case CHECKCAST :
        case INSTANCEOF :
            return opstring + " " + classInfo(pool, iter.u16bitAt(pos + 1));
        case NEWARRAY :
            return opstring + " " + arrayInfo(iter.byteAt(pos + 1));
        case MULTIANEWARRAY :
            // Bytes 1 and 2 hold the class index and byte 3 the number of dimensions.
            return opstring + " " + classInfo(pool, iter.u16bitAt(pos + 1)) + ", "
                   + iter.byteAt(pos + 3);
        case WIDE :
            return wide(iter, pos);
        default :
            return opstring;
        }
    }

    private static String wide(CodeIterator iter, int pos) {
        // The byte after the prefix is the widened opcode, followed by a 16-bit slot; only iinc
        // adds a signed 16-bit increment, at pos + 4.
        int opcode = iter.byteAt(pos + 1);
        int index = iter.u16bitAt(pos + 2);
        String text = "wide " + mnemonic(opcode) + " " + index;
        if (opcode == IINC)
            text += ", " + iter.s16bitAt(pos + 4);

        return text;
    }

    private static String arrayInfo(int type) {
        // Maps newarray's element type code to a type name; any other code gets marker text rather
        // than an exception.
        switch (type) {
        case 4 : return "boolean";
        case 5 : return "char";
        case 6 : return "float";
        case 7 : return "double";
        case 8 : return "byte";
        case 9 : return "short";
        case 10 : return "int";
        case 11 : return "long";
        default : return "<element type " + type + "?>";
        }
    }

    private static String lookupSwitch(CodeIterator iter, int pos) {
        StringBuffer buffer = new StringBuffer("lookupswitch [");
        // Switch operands begin at the next multiple of four after the opcode byte, past 0 to 3
        // padding bytes: an opcode at 5 gives 8, and one at 8 gives 12.
        int index = (pos & ~3) + 4;
        // The first word is the default offset, relative to pos like every other target.
        buffer.append("else -> ").append(pos + iter.s32bitAt(index));
        int npairs = iter.s32bitAt(index += 4);
        // Each pair is a 4-byte match and a 4-byte offset. Left to right evaluation takes npairs *
        // 8 before index moves to the first pair, so end is one past the last pair: with pos 5 the
        // pairs start at 16, and 2 pairs end at 32.
        int end = npairs * 8 + (index += 4);
        for (; index < end; index += 8) {
            int match = iter.s32bitAt(index);
            int target = iter.s32bitAt(index + 4) + pos;
            buffer.append("; ").append(match).append(" -> ").append(target);
        }

        buffer.append(']');
        return buffer.toString();
    }

    private static String tableSwitch(CodeIterator iter, int pos) {
        StringBuffer buffer = new StringBuffer("tableswitch [");
        int index = (pos & ~3) + 4;
        buffer.append("else -> ").append(pos + iter.s32bitAt(index));
        // After the default come low and high, then one 4-byte offset for each key from low to
        // high inclusive.
        int low = iter.s32bitAt(index += 4);
        int high = iter.s32bitAt(index += 4);
        // With low 1 and high 3 there are 3 offsets, so end lies 12 bytes past the first one.
        int end = (high - low + 1) * 4 + (index += 4);
        // key advances together with index, so each target is printed beside its case value.
        for (int key = low; index < end; index += 4, key++) {
            int target = iter.s32bitAt(index) + pos;
            buffer.append("; ").append(key).append(" -> ").append(target);
        }

        buffer.append(']');
        return buffer.toString();
    }

    private static String classInfo(ConstPool pool, int index) {
        return pool.getClassInfo(index) + " (cp " + index + ")";
    }

    private static String interfaceMethodInfo(ConstPool pool, int index) {
        return pool.getInterfaceMethodrefClassName(index) + "."
               + pool.getInterfaceMethodrefName(index)
               + pool.getInterfaceMethodrefType(index) + " (cp " + index + ")";
    }

    private static String methodInfo(ConstPool pool, int index) {
        // The operand may name an InterfaceMethodref entry, so its tag decides which set of pool
        // getters reads it.
        if (pool.getTag(index) == ConstPool.CONST_InterfaceMethodref)
            return interfaceMethodInfo(pool, index);

        return pool.getMethodrefClassName(index) + "."
               + pool.getMethodrefName(index)
               + pool.getMethodrefType(index) + " (cp " + index + ")";
    }

    private static String fieldInfo(ConstPool pool, int index) {
        return pool.getFieldrefClassName(index) + "."
               + pool.getFieldrefName(index) + ":"
               + pool.getFieldrefType(index) + " (cp " + index + ")";
    }

    private static String ldc(ConstPool pool, int index) {
        // The tag decides how the constant is shown: strings in quotes, numbers with their kind,
        // class entries through classInfo, and any other kind only by index and tag.
        int tag = pool.getTag(index);
        switch (tag) {
        case ConstPool.CONST_String :
            return "\"" + pool.getStringInfo(index) + "\" (cp " + index + ")";
        case ConstPool.CONST_Integer :
            return pool.getIntegerInfo(index) + " (int, cp " + index + ")";
        case ConstPool.CONST_Float :
            return pool.getFloatInfo(index) + " (float, cp " + index + ")";
        case ConstPool.CONST_Long :
            return pool.getLongInfo(index) + " (long, cp " + index + ")";
        case ConstPool.CONST_Double :
            return pool.getDoubleInfo(index) + " (double, cp " + index + ")";
        case ConstPool.CONST_Class :
            return classInfo(pool, index);
        default :
            return "cp " + index + " of kind " + tag;
        }
    }
}
