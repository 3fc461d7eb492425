package javassist.bytecode;

/**
 * The JVM opcodes, as constants named after their mnemonics, and the operand stack change of
 * each opcode.
 */
public interface Opcode {
    /** The opcode of <code>nop</code>. */
    int NOP = 0;
    /** The opcode of <code>aconst_null</code>. */
    int ACONST_NULL = 1;
    /** The opcode of <code>iconst_m1</code>. */
    int ICONST_M1 = 2;
    /** The opcode of <code>iconst_0</code>. */
    int ICONST_0 = 3;
    /** The opcode of <code>iconst_1</code>. */
    int ICONST_1 = 4;
    /** The opcode of <code>iconst_2</code>. */
    int ICONST_2 = 5;
    /** The opcode of <code>iconst_3</code>. */
    int ICONST_3 = 6;
    /** The opcode of <code>iconst_4</code>. */
    int ICONST_4 = 7;
    /** The opcode of <code>iconst_5</code>. */
    int ICONST_5 = 8;
    /** The opcode of <code>lconst_0</code>. */
    int LCONST_0 = 9;
    /** The opcode of <code>lconst_1</code>. */
    int LCONST_1 = 10;
    /** The opcode of <code>fconst_0</code>. */
    int FCONST_0 = 11;
    /** The opcode of <code>fconst_1</code>. */
    int FCONST_1 = 12;
    /** The opcode of <code>fconst_2</code>. */
    int FCONST_2 = 13;
    /** The opcode of <code>dconst_0</code>. */
    int DCONST_0 = 14;
    /** The opcode of <code>dconst_1</code>. */
    int DCONST_1 = 15;
    /** The opcode of <code>bipush</code>. */
    int BIPUSH = 16;
    /** The opcode of <code>sipush</code>. */
    int SIPUSH = 17;
    /** The opcode of <code>ldc</code>. */
    int LDC = 18;
    /** The opcode of <code>ldc_w</code>. */
    int LDC_W = 19;
    /** The opcode of <code>ldc2_w</code>. */
    int LDC2_W = 20;
    /** The opcode of <code>iload</code>. */
    int ILOAD = 21;
    /** The opcode of <code>lload</code>. */
    int LLOAD = 22;
    /** The opcode of <code>fload</code>. */
    int FLOAD = 23;
    /** The opcode of <code>dload</code>. */
    int DLOAD = 24;
    /** The opcode of <code>aload</code>. */
    int ALOAD = 25;
    /** The opcode of <code>iload_0</code>. */
    int ILOAD_0 = 26;
    /** The opcode of <code>iload_1</code>. */
    int ILOAD_1 = 27;
    /** The opcode of <code>iload_2</code>. */
    int ILOAD_2 = 28;
    /** The opcode of <code>iload_3</code>. */
    int ILOAD_3 = 29;
    /** The opcode of <code>lload_0</code>. */
    int LLOAD_0 = 30;
    /** The opcode of <code>lload_1</code>. */
    int LLOAD_1 = 31;
    /** The opcode of <code>lload_2</code>. */
    int LLOAD_2 = 32;
    /** The opcode of <code>lload_3</code>. */
    int LLOAD_3 = 33;
    /** The opcode of <code>fload_0</code>. */
    int FLOAD_0 = 34;
    /** The opcode of <code>fload_1</code>. */
    int FLOAD_1 = 35;
    /** The opcode of <code>fload_2</code>. */
    int FLOAD_2 = 36;
    /** The opcode of <code>fload_3</code>. */
    int FLOAD_3 = 37;
    /** The opcode of <code>dload_0</code>. */
    int DLOAD_0 = 38;
    /** The opcode of <code>dload_1</code>. */
    int DLOAD_1 = 39;
    /** The opcode of <code>dload_2</code>. */
    int DLOAD_2 = 40;
    /** The opcode of <code>dload_3</code>. */
    int DLOAD_3 = 41;
    /** The opcode of <code>aload_0</code>. */
    int ALOAD_0 = 42;
    /** The opcode of <code>aload_1</code>. */
    int ALOAD_1 = 43;
    /** The opcode of <code>aload_2</code>. */
    int ALOAD_2 = 44;
    /** The opcode of <code>aload_3</code>. */
    int ALOAD_3 = 45;
    /** The opcode of <code>iaload</code>. */
    int IALOAD = 46;
    /** The opcode of <code>laload</code>. */
    int LALOAD = 47;
    /** The opcode of <code>faload</code>. */
    int FALOAD = 48;
    /** The opcode of <code>daload</code>. */
    int DALOAD = 49;
    /** The opcode of <code>aaload</code>. */
    int AALOAD = 50;
    /** The opcode of <code>baload</code>. */
    int BALOAD = 51;
    /** The opcode of <code>caload</code>. */
    int CALOAD = 52;
    /** The opcode of <code>saload</code>. */
    int SALOAD = 53;
    /** The opcode of <code>istore</code>. */
    int ISTORE = 54;
    /** The opcode of <code>lstore</code>. */
    int LSTORE = 55;
    /** The opcode of <code>fstore</code>. */
    int FSTORE = 56;
    /** The opcode of <code>dstore</code>. */
    int DSTORE = 57;
    /** The opcode of <code>astore</code>. */
    int ASTORE = 58;
    /** The opcode of <code>istore_0</code>. */
    int ISTORE_0 = 59;
    /** The opcode of <code>istore_1</code>. */
    int ISTORE_1 = 60;
    /** The opcode of <code>istore_2</code>. */
    int ISTORE_2 = 61;
    /** The opcode of <code>istore_3</code>. */
    int ISTORE_3 = 62;
    /** The opcode of <code>lstore_0</code>. */
    int LSTORE_0 = 63;
    /** The opcode of <code>lstore_1</code>. */
    int LSTORE_1 = 64;
    /** The opcode of <code>lstore_2</code>. */
    int LSTORE_2 = 65;
    /** The opcode of <code>lstore_3</code>. */
    int LSTORE_3 = 66;
    /** The opcode of <code>fstore_0</code>. */
    int FSTORE_0 = 67;
    /** The opcode of <code>fstore_1</code>. */
    int FSTORE_1 = 68;
    /** The opcode of <code>fstore_2</code>. */
    int FSTORE_2 = 69;
    /** The opcode of <code>fstore_3</code>. */
    int FSTORE_3 = 70;
    /** The opcode of <code>dstore_0</code>. */
    int DSTORE_0 = 71;
    /** The opcode of <code>dstore_1</code>. */
    int DSTORE_1 = 72;
    /** The opcode of <code>dstore_2</code>. */
    int DSTORE_2 = 73;
    /** The opcode of <code>dstore_3</code>. */
    int DSTORE_3 = 74;
    /** The opcode of <code>astore_0</code>. */
    int ASTORE_0 = 75;
    /** The opcode of <code>astore_1</code>. */
    int ASTORE_1 = 76;
    /** The opcode of <code>astore_2</code>. */
    int ASTORE_2 = 77;
    /** The opcode of <code>astore_3</code>. */
    int ASTORE_3 = 78;
    /** The opcode of <code>iastore</code>. */
    int IASTORE = 79;
    /** The opcode of <code>lastore</code>. */
    int LASTORE = 80;
    /** The opcode of <code>fastore</code>. */
    int FASTORE = 81;
    /** The opcode of <code>dastore</code>. */
    int DASTORE = 82;
    /** The opcode of <code>aastore</code>. */
    int AASTORE = 83;
    /** The opcode of <code>bastore</code>. */
    int BASTORE = 84;
    /** The opcode of <code>castore</code>. */
    int CASTORE = 85;
    /** The opcode of <code>sastore</code>. */
    int SASTORE = 86;
    /** The opcode of <code>pop</code>. */
    int POP = 87;
    /** The opcode of <code>pop2</code>. */
    int POP2 = 88;
    /** The opcode of <code>dup</code>. */
    int DUP = 89;
    /** The opcode of <code>dup_x1</code>. */
    int DUP_X1 = 90;
    /** The opcode of <code>dup_x2</code>. */
    int DUP_X2 = 91;
    /** The opcode of <code>dup2</code>. */
    int DUP2 = 92;
    /** The opcode of <code>dup2_x1</code>. */
    int DUP2_X1 = 93;
    /** The opcode of <code>dup2_x2</code>. */
    int DUP2_X2 = 94;
    /** The opcode of <code>swap</code>. */
    int SWAP = 95;
    /** The opcode of <code>iadd</code>. */
    int IADD = 96;
    /** The opcode of <code>ladd</code>. */
    int LADD = 97;
    /** The opcode of <code>fadd</code>. */
    int FADD = 98;
    /** The opcode of <code>dadd</code>. */
    int DADD = 99;
    /** The opcode of <code>isub</code>. */
    int ISUB = 100;
    /** The opcode of <code>lsub</code>. */
    int LSUB = 101;
    /** The opcode of <code>fsub</code>. */
    int FSUB = 102;
    /** The opcode of <code>dsub</code>. */
    int DSUB = 103;
    /** The opcode of <code>imul</code>. */
    int IMUL = 104;
    /** The opcode of <code>lmul</code>. */
    int LMUL = 105;
    /** The opcode of <code>fmul</code>. */
    int FMUL = 106;
    /** The opcode of <code>dmul</code>. */
    int DMUL = 107;
    /** The opcode of <code>idiv</code>. */
    int IDIV = 108;
    /** The opcode of <code>ldiv</code>. */
    int LDIV = 109;
    /** The opcode of <code>fdiv</code>. */
    int FDIV = 110;
    /** The opcode of <code>ddiv</code>. */
    int DDIV = 111;
    /** The opcode of <code>irem</code>. */
    int IREM = 112;
    /** The opcode of <code>lrem</code>. */
    int LREM = 113;
    /** The opcode of <code>frem</code>. */
    int FREM = 114;
    /** The opcode of <code>drem</code>. */
    int DREM = 115;
    /** The opcode of <code>ineg</code>. */
    int INEG = 116;
    /** The opcode of <code>lneg</code>. */
    int LNEG = 117;
    /** The opcode of <code>fneg</code>. */
    int FNEG = 118;
    /** The opcode of <code>dneg</code>. */
    int DNEG = 119;
    /** The opcode of <code>ishl</code>. */
    int ISHL = 120;
    /** The opcode of <code>lshl</code>. */
    int LSHL = 121;
    /** The opcode of <code>ishr</code>. */
    int ISHR = 122;
    /** The opcode of <code>lshr</code>. */
    int LSHR = 123;
    /** The opcode of <code>iushr</code>. */
    int IUSHR = 124;
    /** The opcode of <code>lushr</code>. */
    int LUSHR = 125;
    /** The opcode of <code>iand</code>. */
    int IAND = 126;
    /** The opcode of <code>land</code>. */
    int LAND = 127;
    /** The opcode of <code>ior</code>. */
    int IOR = 128;
    /** The opcode of <code>lor</code>. */
    int LOR = 129;
    /** The opcode of <code>ixor</code>. */
    int IXOR = 130;
    /** The opcode of <code>lxor</code>. */
    int LXOR = 131;
    /** The opcode of <code>iinc</code>. */
    int IINC = 132;
    /** The opcode of <code>i2l</code>. */
    int I2L = 133;
    /** The opcode of <code>i2f</code>. */
    int I2F = 134;
    /** The opcode of <code>i2d</code>. */
    int I2D = 135;
    /** The opcode of <code>l2i</code>. */
    int L2I = 136;
    /** The opcode of <code>l2f</code>. */
    int L2F = 137;
    /** The opcode of <code>l2d</code>. */
    int L2D = 138;
    /** The opcode of <code>f2i</code>. */
    int F2I = 139;
    /** The opcode of <code>f2l</code>. */
    int F2L = 140;
    /** The opcode of <code>f2d</code>. */
    int F2D = 141;
    /** The opcode of <code>d2i</code>. */
    int D2I = 142;
    /** The opcode of <code>d2l</code>. */
    int D2L = 143;
    /** The opcode of <code>d2f</code>. */
    int D2F = 144;
    /** The opcode of <code>i2b</code>. */
    int I2B = 145;
    /** The opcode of <code>i2c</code>. */
    int I2C = 146;
    /** The opcode of <code>i2s</code>. */
    int I2S = 147;
    /** The opcode of <code>lcmp</code>. */
    int LCMP = 148;
    /** The opcode of <code>fcmpl</code>. */
    int FCMPL = 149;
    /** The opcode of <code>fcmpg</code>. */
    int FCMPG = 150;
    /** The opcode of <code>dcmpl</code>. */
    int DCMPL = 151;
    /** The opcode of <code>dcmpg</code>. */
    int DCMPG = 152;
    /** The opcode of <code>ifeq</code>. */
    int IFEQ = 153;
    /** The opcode of <code>ifne</code>. */
    int IFNE = 154;
    /** The opcode of <code>iflt</code>. */
    int IFLT = 155;
    /** The opcode of <code>ifge</code>. */
    int IFGE = 156;
    /** The opcode of <code>ifgt</code>. */
    int IFGT = 157;
    /** The opcode of <code>ifle</code>. */
    int IFLE = 158;
    /** The opcode of <code>if_icmpeq</code>. */
    int IF_ICMPEQ = 159;
    /** The opcode of <code>if_icmpne</code>. */
    int IF_ICMPNE = 160;
    /** The opcode of <code>if_icmplt</code>. */
    int IF_ICMPLT = 161;
    /** The opcode of <code>if_icmpge</code>. */
    int IF_ICMPGE = 162;
    /** The opcode of <code>if_icmpgt</code>. */
    int IF_ICMPGT = 163;
    /** The opcode of <code>if_icmple</code>. */
    int IF_ICMPLE = 164;
    /** The opcode of <code>if_acmpeq</code>. */
    int IF_ACMPEQ = 165;
    /** The opcode of <code>if_acmpne</code>. */
    int IF_ACMPNE = 166;
    /** The opcode of <code>goto</code>. */
    int GOTO = 167;
    /** The opcode of <code>jsr</code>. */
    int JSR = 168;
    /** The opcode of <code>ret</code>. */
    int RET = 169;
    /** The opcode of <code>tableswitch</code>. */
    int TABLESWITCH = 170;
    /** The opcode of <code>lookupswitch</code>. */
    int LOOKUPSWITCH = 171;
    /** The opcode of <code>ireturn</code>. */
    int IRETURN = 172;
    /** The opcode of <code>lreturn</code>. */
    int LRETURN = 173;
    /** The opcode of <code>freturn</code>. */
    int FRETURN = 174;
    /** The opcode of <code>dreturn</code>. */
    int DRETURN = 175;
    /** The opcode of <code>areturn</code>. */
    int ARETURN = 176;
    /** The opcode of <code>return</code>. */
    int RETURN = 177;
    /** The opcode of <code>getstatic</code>. */
    int GETSTATIC = 178;
    /** The opcode of <code>putstatic</code>. */
    int PUTSTATIC = 179;
    /** The opcode of <code>getfield</code>. */
    int GETFIELD = 180;
    /** The opcode of <code>putfield</code>. */
    int PUTFIELD = 181;
    /** The opcode of <code>invokevirtual</code>. */
    int INVOKEVIRTUAL = 182;
    /** The opcode of <code>invokespecial</code>. */
    int INVOKESPECIAL = 183;
    /** The opcode of <code>invokestatic</code>. */
    int INVOKESTATIC = 184;
    /** The opcode of <code>invokeinterface</code>. */
    int INVOKEINTERFACE = 185;
    /** The opcode of <code>invokedynamic</code>. */
    int INVOKEDYNAMIC = 186;
    /** The opcode of <code>new</code>. */
    int NEW = 187;
    /** The opcode of <code>newarray</code>. */
    int NEWARRAY = 188;
    /** The opcode of <code>anewarray</code>. */
    int ANEWARRAY = 189;
    /** The opcode of <code>arraylength</code>. */
    int ARRAYLENGTH = 190;
    /** The opcode of <code>athrow</code>. */
    int ATHROW = 191;
    /** The opcode of <code>checkcast</code>. */
    int CHECKCAST = 192;
    /** The opcode of <code>instanceof</code>. */
    int INSTANCEOF = 193;
    /** The opcode of <code>monitorenter</code>. */
    int MONITORENTER = 194;
    /** The opcode of <code>monitorexit</code>. */
    int MONITOREXIT = 195;
    /** The opcode of <code>wide</code>. */
    int WIDE = 196;
    /** The opcode of <code>multianewarray</code>. */
    int MULTIANEWARRAY = 197;
    /** The opcode of <code>ifnull</code>. */
    int IFNULL = 198;
    /** The opcode of <code>ifnonnull</code>. */
    int IFNONNULL = 199;
    /** The opcode of <code>goto_w</code>. */
    int GOTO_W = 200;
    /** The opcode of <code>jsr_w</code>. */
    int JSR_W = 201;

    /**
     * The change of the operand stack depth, in words, that each opcode makes, indexed by
     * opcode. The field accesses, the invocations and <code>multianewarray</code> depend on their
     * operands and hold 0 here; <code>athrow</code> holds -1 (it empties the stack) and
     * <code>jsr</code>/<code>jsr_w</code> count the pushed return address.
     */
    int[] STACK_GROW = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 2,
        2, 1, 1, 1, 2, 2, 1, 1, 1, 1,
        2, 1, 2, 1, 2, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 1, 1, 1, 1, 2, 2,
        2, 2, 1, 1, 1, 1, -1, 0, -1, 0,
        -1, -1, -1, -1, -1, -2, -1, -2, -1, -1,
        -1, -1, -1, -2, -2, -2, -2, -1, -1, -1,
        -1, -2, -2, -2, -2, -1, -1, -1, -1, -3,
        -4, -3, -4, -3, -3, -3, -3, -1, -2, 1,
        1, 1, 2, 2, 2, 0, -1, -2, -1, -2,
        -1, -2, -1, -2, -1, -2, -1, -2, -1, -2,
        -1, -2, -1, -2, -1, -2, 0, 0, 0, 0,
        -1, -1, -1, -1, -1, -1, -1, -2, -1, -2,
        -1, -2, 0, 1, 0, 1, -1, -1, 0, 0,
        1, 1, -1, 0, -1, 0, 0, 0, -3, -1,
        -1, -3, -3, -1, -1, -1, -1, -1, -1, -2,
        -2, -2, -2, -2, -2, -2, -2, 0, 1, 0,
        -1, -1, -1, -2, -1, -2, -1, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
        0, -1, 0, 0, -1, -1, 0, 0, -1, -1,
        0, 1
    };
}
