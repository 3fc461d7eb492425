package javassist.bytecode.stackmap;

import javassist.ClassPool;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.Opcode;

/**
 * Runs the instructions of a method, one at a time, over the types of the operand stack and of
 * the local variables. Every slot holds one word: a long or a double takes two, the second of
 * which is {@link TypeTag#TOP}. Reference values keep their {@link TypeData} objects as they
 * move between the stack and the locals, so that the types met at a merge stay linked to the
 * places they came from; a value used as a given class (a receiver, an argument, a field value,
 * a returned or thrown value) gets that class as an upper bound.
 *
 * <p>Most instructions only pop some words and push a basic type or nothing; these are looked
 * up in a table. The others are handled one by one. Subroutines (<code>jsr</code>,
 * <code>ret</code>) are not supported.
 */
public abstract class Tracer implements TypeTag {
    /** The pool that classes named by the code are looked up in. */
    protected ClassPool classPool;
    /** The constant pool of the traced code. */
    protected ConstPool cpool;
    /** The return type descriptor of the traced method, such as <code>V</code>. */
    protected String returnType;

    /** The number of words now on the operand stack. */
    protected int stackTop;
    /** The operand stack, one entry per word; entries at and above stackTop are unused. */
    protected TypeData[] stackTypes;
    /** The local variables, one entry per word. */
    protected TypeData[] localsTypes;

    /* The instructions of fixed effect: the number of words popped and the type pushed, as a
     * descriptor character, or 'V' when nothing is pushed. 0 marks the instructions handled
     * one by one. */
    private static final int[] POPS = new int[256];
    /**
     * Indexed by opcode byte, 0 to 255; unlisted opcodes keep 0 and go to doSpecial.
     */
    private static final char[] PUSHES = new char[256];

    /**
     * Fills the inclusive range first to last, so it relies on the opcodes being numbered
     * consecutively.
     */
    private static void effect(int first, int last, int pops, char push) {
        for (int op = first; op <= last; op++) {
            POPS[op] = pops;
            PUSHES[op] = push;
        }
    }

    static {
        effect(Opcode.NOP, Opcode.NOP, 0, 'V');
        effect(Opcode.ICONST_M1, Opcode.ICONST_5, 0, 'I');
        effect(Opcode.LCONST_0, Opcode.LCONST_1, 0, 'J');
        effect(Opcode.FCONST_0, Opcode.FCONST_2, 0, 'F');
        effect(Opcode.DCONST_0, Opcode.DCONST_1, 0, 'D');
        effect(Opcode.BIPUSH, Opcode.SIPUSH, 0, 'I');
        effect(Opcode.IALOAD, Opcode.IALOAD, 2, 'I');
        effect(Opcode.LALOAD, Opcode.LALOAD, 2, 'J');
        effect(Opcode.FALOAD, Opcode.FALOAD, 2, 'F');
        effect(Opcode.DALOAD, Opcode.DALOAD, 2, 'D');
        // baload, caload and saload all push an int.
        effect(Opcode.BALOAD, Opcode.SALOAD, 2, 'I');
        effect(Opcode.IASTORE, Opcode.IASTORE, 3, 'V');
        effect(Opcode.LASTORE, Opcode.LASTORE, 4, 'V');
        effect(Opcode.FASTORE, Opcode.FASTORE, 3, 'V');
        effect(Opcode.DASTORE, Opcode.DASTORE, 4, 'V');
        effect(Opcode.BASTORE, Opcode.SASTORE, 3, 'V');
        effect(Opcode.POP, Opcode.POP, 1, 'V');
        effect(Opcode.POP2, Opcode.POP2, 2, 'V');

        // add, sub, mul, div and rem come in the order int, long, float, double.
        for (int op = Opcode.IADD; op <= Opcode.DREM; op += 4) {
            effect(op, op, 2, 'I');
            // Long and double operands take two words each, so their binary operations pop four.
            effect(op + 1, op + 1, 4, 'J');
            effect(op + 2, op + 2, 2, 'F');
            effect(op + 3, op + 3, 4, 'D');
        }

        effect(Opcode.INEG, Opcode.INEG, 1, 'I');
        effect(Opcode.LNEG, Opcode.LNEG, 2, 'J');
        effect(Opcode.FNEG, Opcode.FNEG, 1, 'F');
        effect(Opcode.DNEG, Opcode.DNEG, 2, 'D');
        // Shifts take an int count; the logical operations take two operands of their type.
        for (int op = Opcode.ISHL; op <= Opcode.LUSHR; op += 2) {
            effect(op, op, 2, 'I');
            // A long shift pops the long (two words) and an int count (one word).
            effect(op + 1, op + 1, 3, 'J');
        }

        for (int op = Opcode.IAND; op <= Opcode.LXOR; op += 2) {
            effect(op, op, 2, 'I');
            effect(op + 1, op + 1, 4, 'J');
        }

        // iinc changes an int local in place, so neither the stack nor the locals change type.
        effect(Opcode.IINC, Opcode.IINC, 0, 'V');
        effect(Opcode.I2L, Opcode.I2L, 1, 'J');
        effect(Opcode.I2F, Opcode.I2F, 1, 'F');
        effect(Opcode.I2D, Opcode.I2D, 1, 'D');
        effect(Opcode.L2I, Opcode.L2I, 2, 'I');
        effect(Opcode.L2F, Opcode.L2F, 2, 'F');
        effect(Opcode.L2D, Opcode.L2D, 2, 'D');
        effect(Opcode.F2I, Opcode.F2I, 1, 'I');
        effect(Opcode.F2L, Opcode.F2L, 1, 'J');
        effect(Opcode.F2D, Opcode.F2D, 1, 'D');
        effect(Opcode.D2I, Opcode.D2I, 2, 'I');
        effect(Opcode.D2L, Opcode.D2L, 2, 'J');
        effect(Opcode.D2F, Opcode.D2F, 2, 'F');
        effect(Opcode.I2B, Opcode.I2S, 1, 'I');
        effect(Opcode.LCMP, Opcode.LCMP, 4, 'I');
        effect(Opcode.FCMPL, Opcode.FCMPG, 2, 'I');
        effect(Opcode.DCMPL, Opcode.DCMPG, 4, 'I');
        effect(Opcode.IFEQ, Opcode.IFLE, 1, 'V');
        // The if_acmp forms pop two references; the table only drops them and records no use.
        effect(Opcode.IF_ICMPEQ, Opcode.IF_ACMPNE, 2, 'V');
        effect(Opcode.GOTO, Opcode.GOTO, 0, 'V');
        // The switches pop only their int key; their targets are left to the caller.
        effect(Opcode.TABLESWITCH, Opcode.LOOKUPSWITCH, 1, 'V');
        effect(Opcode.IRETURN, Opcode.IRETURN, 1, 'V');
        effect(Opcode.LRETURN, Opcode.LRETURN, 2, 'V');
        effect(Opcode.FRETURN, Opcode.FRETURN, 1, 'V');
        effect(Opcode.DRETURN, Opcode.DRETURN, 2, 'V');
        effect(Opcode.RETURN, Opcode.RETURN, 0, 'V');
        effect(Opcode.ARRAYLENGTH, Opcode.ARRAYLENGTH, 1, 'I');
        // instanceof pops a reference and pushes an int, without bounding the reference.
        effect(Opcode.INSTANCEOF, Opcode.INSTANCEOF, 1, 'I');
        effect(Opcode.MONITORENTER, Opcode.MONITOREXIT, 1, 'V');
        effect(Opcode.IFNULL, Opcode.IFNONNULL, 1, 'V');
        effect(Opcode.GOTO_W, Opcode.GOTO_W, 0, 'V');
    }

    /* The kinds of xload and xstore, in opcode order. */
    private static final String KINDS = "IJFDA";

    /**
     * Makes a tracer with room for the given numbers of stack words and local words.
     *
     * @param retType       the return type descriptor of the traced method.
     */
    public Tracer(ClassPool classes, ConstPool cp, int maxStack, int maxLocals,
                  String retType) {
        classPool = classes;
        cpool = cp;
        returnType = retType;
        stackTop = 0;
        // The arrays never grow, so max_stack and max_locals bound every index used.
        stackTypes = TypeData.make(maxStack);
        localsTypes = TypeData.make(maxLocals);
    }

    /**
     * Applies the instruction at <code>pos</code> to the stack and the locals. Branches are
     * only popped from the stack; where control goes is left to the caller.
     *
     * @throws BadBytecode  if the instruction is unknown, is a subroutine instruction, or
     *                      uses its operands in a way the types do not allow.
     */
    protected void doOpcode(int pos, byte[] code) throws BadBytecode {
        // Masked because Java bytes are signed; opcode 0xb6 would otherwise be negative.
        int op = code[pos] & 0xff;
        char push = PUSHES[op];
        // A nonzero PUSHES entry marks a table instruction. The pops come first, so the push lands
        // on the freed words.
        if (push != 0) {
            stackTop -= POPS[op];
            if (push != 'V')
                push(basic(push));
        }
        else
            doSpecial(pos, code, op);
    }

    private void doSpecial(int pos, byte[] code, int op) throws BadBytecode {
        // The one-byte index is unsigned. The _0 to _3 forms come four per kind: aload_2 is 18
        // past iload_0, giving kind 18 / 4 = 4 ('A') and index 18 % 4 = 2.
        if (Opcode.ILOAD <= op && op <= Opcode.ALOAD)
            load(KINDS.charAt(op - Opcode.ILOAD), code[pos + 1] & 0xff);
        else if (Opcode.ILOAD_0 <= op && op <= Opcode.ALOAD_3)
            load(KINDS.charAt((op - Opcode.ILOAD_0) / 4), (op - Opcode.ILOAD_0) % 4);
        else if (Opcode.ISTORE <= op && op <= Opcode.ASTORE)
            store(KINDS.charAt(op - Opcode.ISTORE), code[pos + 1] & 0xff);
        else if (Opcode.ISTORE_0 <= op && op <= Opcode.ASTORE_3)
            store(KINDS.charAt((op - Opcode.ISTORE_0) / 4), (op - Opcode.ISTORE_0) % 4);
        else if (Opcode.DUP <= op && op <= Opcode.SWAP)
            doStackShuffle(op);
        else if (Opcode.GETSTATIC <= op && op <= Opcode.PUTFIELD)
            doField(op, u16(code, pos + 1));
        else if (Opcode.INVOKEVIRTUAL <= op && op <= Opcode.INVOKEDYNAMIC)
            doInvoke(op, u16(code, pos + 1));
        else
            switch (op) {
            case Opcode.ACONST_NULL:
                push(new TypeData.NullType());
                break;
            case Opcode.LDC:
                doLdc(code[pos + 1] & 0xff);
                break;
            case Opcode.LDC_W:
            case Opcode.LDC2_W:
                doLdc(u16(code, pos + 1));
                break;
            case Opcode.AALOAD: {
                // Pops the int index first, since it lies above the array reference.
                stackTop--;
                TypeData array = pop();
                // Only an array known to be null, and not a type variable whose type may still
                // change, yields a null element.
                if (!(array instanceof TypeData.AbsTypeVar) && array.isNullType())
                    push(new TypeData.NullType());
                else
                    push(TypeData.ArrayElement.make(array));
                break;
            }
            case Opcode.AASTORE: {
                // The stack holds array, index, value, so the value comes off first.
                TypeData value = pop();
                stackTop--;
                TypeData array = pop();
                // Unlike the table instructions, both references are kept and related through
                // TypeData.aastore.
                TypeData.aastore(array, value, classPool);
                break;
            }
            case Opcode.ARETURN:
                useAs(pop(), returnType);
                break;
            case Opcode.ATHROW:
                useAsClass(pop(), "java.lang.Throwable");
                break;
            case Opcode.NEW:
                // The offset of the new instruction keeps objects from different new sites apart
                // until their constructor runs.
                push(new TypeData.UninitData(pos, classAt(u16(code, pos + 1))));
                break;
            case Opcode.NEWARRAY:
                stackTop--;
                // Pops the count; for example, atype 10 gives "[I".
                push(new TypeData.ClassName("[" + primitiveOf(code[pos + 1] & 0xff)));
                break;
            case Opcode.ANEWARRAY:
                stackTop--;
                push(new TypeData.ClassName(
                            TypeData.ArrayType.typeName(classAt(u16(code, pos + 1)))));
                break;
            case Opcode.MULTIANEWARRAY:
                // The dimensions byte follows the two-byte class index. One int count is popped
                // per dimension, and the class named is already the array type.
                stackTop -= code[pos + 3] & 0xff;
                push(new TypeData.ClassName(classAt(u16(code, pos + 1))));
                break;
            case Opcode.CHECKCAST:
                stackTop--;
                // The cast result is a new value of the named class, separate from the popped one,
                // so the cast puts no bound on its source.
                push(new TypeData.ClassName(classAt(u16(code, pos + 1))));
                break;
            case Opcode.WIDE:
                doWide(pos, code);
                break;
            case Opcode.JSR:
            case Opcode.JSR_W:
            case Opcode.RET:
                throw new BadBytecode("jsr and ret (at " + pos + ") get no stack map here");
            default:
                throw new BadBytecode("opcode " + op + " at " + pos + " is not a JVM instruction");
            }
    }

    private static int u16(byte[] code, int pos) {
        // Big-endian and unsigned: bytes 0x01, 0x02 give 258.
        return ((code[pos] & 0xff) << 8) | (code[pos + 1] & 0xff);
    }

    private void push(TypeData t) {
        // A long or double also pushes its TOP second word, so stackTop counts words.
        stackTypes[stackTop++] = t;
        if (t.is2WordType())
            stackTypes[stackTop++] = TOP;
    }

    /* Pops one word. */
    private TypeData pop() {
        return stackTypes[--stackTop];
    }

    /* Pops a value of the given descriptor: two words for a long or a double. */
    private TypeData pop(String desc) {
        char c = desc.charAt(0);
        // For a long or double, drops the TOP word and returns the first word, which carries the
        // type.
        if (c == 'J' || c == 'D')
            stackTop--;

        return pop();
    }

    private void load(char kind, int index) {
        // A reference load pushes the local's own TypeData object, so later uses bound the same
        // variable; basic kinds push the shared basic types.
        if (kind == 'A')
            push(localsTypes[index]);
        else
            push(basic(kind));
    }

    private void store(char kind, int index) {
        TypeData t;
        // A reference store keeps the popped object itself, linking the local to where the value
        // came from.
        if (kind == 'A')
            t = pop();
        else {
            t = basic(kind);
            stackTop -= t.is2WordType() ? 2 : 1;
        }

        // Writing the second word of a long or a double destroys it.
        if (index > 0 && localsTypes[index - 1].is2WordType())
            localsTypes[index - 1] = TOP;

        localsTypes[index] = t;
        // The second word of a stored long or double becomes TOP.
        if (t.is2WordType())
            localsTypes[index + 1] = TOP;
    }

    private void doWide(int pos, byte[] code) throws BadBytecode {
        int op = code[pos + 1] & 0xff;
        // wide carries the real opcode next and a 16-bit index after it.
        int index = u16(code, pos + 2);
        if (Opcode.ILOAD <= op && op <= Opcode.ALOAD)
            load(KINDS.charAt(op - Opcode.ILOAD), index);
        else if (Opcode.ISTORE <= op && op <= Opcode.ASTORE)
            store(KINDS.charAt(op - Opcode.ISTORE), index);
        else if (op == Opcode.RET)
            throw new BadBytecode("jsr and ret (at " + pos + ") get no stack map here");
        else if (op != Opcode.IINC)
            throw new BadBytecode("wide cannot modify opcode " + op + " (at " + pos + ")");
    }

    /* dup, dup_x1, dup_x2, dup2, dup2_x1, dup2_x2 and swap, on words. */
    private void doStackShuffle(int op) {
        if (op == Opcode.SWAP) {
            TypeData t = stackTypes[stackTop - 1];
            stackTypes[stackTop - 1] = stackTypes[stackTop - 2];
            stackTypes[stackTop - 2] = t;
            return;
        }

        // The number of words copied, and how many words below them the copy goes.
        int n = op < Opcode.DUP2 ? 1 : 2;
        // dup and dup2 give 0, the _x1 forms 1 and the _x2 forms 2, following the opcode order
        // dup, dup_x1, dup_x2, dup2, dup2_x1, dup2_x2. Because the shuffle works on words, the
        // dup2 forms move a long or double as its two words.
        int depth = (op - Opcode.DUP) % 3;
        int from = stackTop - n;
        int to = from - depth;
        // Moves the top n + depth words up by n, then copies the top n, now at from + n, into the
        // gap. For dup_x1 on a, b: a, a, b becomes b, a, b.
        System.arraycopy(stackTypes, to, stackTypes, to + n, n + depth);
        System.arraycopy(stackTypes, from + n, stackTypes, to, n);
        stackTop += n;
    }

    private void doField(int op, int index) throws BadBytecode {
        String desc = cpool.getFieldrefType(index);
        // The value sits above the object reference, so it is popped first; pop(desc) takes both
        // words of a long or double.
        if (op == Opcode.PUTSTATIC || op == Opcode.PUTFIELD)
            useAs(pop(desc), desc);

        if (op == Opcode.GETFIELD || op == Opcode.PUTFIELD)
            useAsClass(pop(), jvmArrayName(cpool.getFieldrefClassName(index)));

        if (op == Opcode.GETSTATIC || op == Opcode.GETFIELD)
            push(typeOf(desc));
    }

    private void doInvoke(int op, int index) throws BadBytecode {
        String desc;
        if (op == Opcode.INVOKEDYNAMIC)
            desc = cpool.getInvokeDynamicType(index);
        else
            desc = cpool.getMethodrefType(index);

        int end = desc.indexOf(')');
        // Parameters are popped before the receiver, which lies under them.
        popParameters(desc, 1, end);
        if (op != Opcode.INVOKESTATIC && op != Opcode.INVOKEDYNAMIC) {
            TypeData target = pop();
            // invokespecial of <init> initializes the object instead of bounding it; on any other
            // call, the receiver is bounded by the class named in the method reference.
            if (op == Opcode.INVOKESPECIAL
                && cpool.getMethodrefName(index).equals("<init>"))
                initialized(target);
            else
                useAsClass(target, jvmArrayName(cpool.getMethodrefClassName(index)));
        }

        String ret = desc.substring(end + 1);
        if (!ret.equals("V"))
            push(typeOf(ret));
    }

    /* Pops the parameters whose descriptors lie in desc[from, end), last one first. */
    private void popParameters(String desc, int from, int end) throws BadBytecode {
        // The recursion reaches the last parameter first, so values come off the top in the right
        // order: for "(ILjava/lang/String;)V" the String is popped, then the int.
        if (from >= end)
            return;

        int next = from;
        while (desc.charAt(next) == '[')
            next++;

        if (desc.charAt(next) == 'L')
            next = desc.indexOf(';', next);

        // next now points past the parameter's last character, either the ';' of a class or the
        // single letter of a primitive or array element.
        next++;
        popParameters(desc, next, end);
        String param = desc.substring(from, next);
        useAs(pop(param), param);
    }

    /* After a constructor has run, every copy of the object it initialized is initialized. */
    private void initialized(TypeData target) {
        // Values that are already initialized are left as they are.
        if (!target.isUninit())
            return;

        int offset = offsetOf(target);
        target.constructorCalled(offset);
        // One ClassName replaces every matching copy, so from here on all of them share one type.
        TypeData done = new TypeData.ClassName(target.getName());
        replaceUninit(stackTypes, stackTop, offset, done);
        // The locals are scanned in full; the stack only below stackTop.
        replaceUninit(localsTypes, localsTypes.length, offset, done);
    }

    private static void replaceUninit(TypeData[] types, int n, int offset, TypeData done) {
        for (int i = 0; i < n; i++)
            if (types[i].isUninit() && offsetOf(types[i]) == offset)
                types[i] = done;
    }

    /* The offset of the new instruction that made an uninitialized value; -1 for this. */
    private static int offsetOf(TypeData t) {
        // Values of any other kind give Integer.MIN_VALUE.
        if (t instanceof TypeData.UninitData)
            return ((TypeData.UninitData)t).offset();
        else if (t instanceof TypeData.UninitTypeVar)
            return ((TypeData.UninitTypeVar)t).offset();
        else
            return Integer.MIN_VALUE;
    }

    /* Records that t is used as a value of the given type; basic types record nothing. */
    private void useAs(TypeData t, String desc) throws BadBytecode {
        char c = desc.charAt(0);
        // "Ljava/lang/String;" becomes java.lang.String; array descriptors are passed as they
        // stand.
        if (c == 'L')
            useAsClass(t, Descriptor.toJavaName(desc.substring(1, desc.length() - 1)));
        else if (c == '[')
            useAsClass(t, desc);
    }

    private void useAsClass(TypeData t, String className) throws BadBytecode {
        // setType records the class as a bound of t.
        t.setType(className, classPool);
    }

    private void doLdc(int index) throws BadBytecode {
        // LDC2_W constants are long or double, and push puts them on the stack as two words.
        int tag = cpool.getTag(index);
        if (tag == ConstPool.CONST_Integer)
            push(INTEGER);
        else if (tag == ConstPool.CONST_Float)
            push(FLOAT);
        else if (tag == ConstPool.CONST_Long)
            push(LONG);
        else if (tag == ConstPool.CONST_Double)
            push(DOUBLE);
        else if (tag == ConstPool.CONST_String)
            push(new TypeData.ClassName("java.lang.String"));
        else if (tag == ConstPool.CONST_Class)
            push(new TypeData.ClassName("java.lang.Class"));
        else if (tag == ConstPool.CONST_MethodHandle)
            push(new TypeData.ClassName("java.lang.invoke.MethodHandle"));
        else if (tag == ConstPool.CONST_MethodType)
            push(new TypeData.ClassName("java.lang.invoke.MethodType"));
        else
            throw new BadBytecode("ldc cannot push constant " + index + ", of kind " + tag);
    }

    /* The name of the class at the index; an array class in the form "[Ljava/lang/String;". */
    private String classAt(int index) {
        return jvmArrayName(cpool.getClassInfo(index));
    }

    private static String jvmArrayName(String name) {
        // Names that do not start with '[' are returned unchanged.
        return name.charAt(0) == '[' ? Descriptor.toJvmName(name) : name;
    }

    /* The descriptor character of the element of a newarray of the given atype. */
    private static char primitiveOf(int atype) throws BadBytecode {
        // The array type codes run from 4 (boolean) to 11 (long); for example, 10 gives 'I'.
        int i = atype - 4;
        String chars = "ZCFDBSIJ";     // T_BOOLEAN (4) to T_LONG (11)
        if (i < 0 || i >= chars.length())
            throw new BadBytecode("newarray element code " + atype + " means nothing");

        return chars.charAt(i);
    }

    /* The basic type of a primitive descriptor character; int for I, Z, B, C and S. */
    private static TypeData basic(char c) {
        switch (c) {
        case 'J':
            return LONG;
        case 'F':
            return FLOAT;
        case 'D':
            return DOUBLE;
        default:
            // Any other character, including Z, B, C and S, gives int.
            return INTEGER;
        }
    }

    /**
     * Returns the type of a value of the given descriptor: a basic type for a primitive (int for
     * boolean, byte, char and short), or a class type. An array class is named by its
     * descriptor.
     *
     * @throws BadBytecode  if the descriptor is not a field descriptor.
     */
    static TypeData typeOf(String desc) throws BadBytecode {
        switch (desc.charAt(0)) {
        case 'I':
        case 'Z':
        case 'B':
        case 'C':
        case 'S':
        case 'J':
        case 'F':
        case 'D':
            return basic(desc.charAt(0));
        case 'L':
            return new TypeData.ClassName(
                        Descriptor.toJavaName(desc.substring(1, desc.length() - 1)));
        case '[':
            // Array classes keep their descriptor form, matching classAt and jvmArrayName.
            return new TypeData.ClassName(Descriptor.toJvmName(desc));
        default:
            throw new BadBytecode(desc + " is not a field descriptor");
        }
    }
}
