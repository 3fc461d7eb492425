/*
 * Computes how a single instruction changes the types in a frame, for the Analyzer. The Analyzer
 * creates one Executor per method, with its class pool and constant pool, and calls execute on a
 * copy of the frame at each queued position before working out where control goes next. execute0
 * first dispatches on the opcode with a switch; numbered families such as iload_0..aload_3 and the
 * arithmetic opcodes fall through to range checks that rely on the JVM opcode order. The helpers
 * push and popValue keep every long or double as two slots, the type followed by TOP, which the
 * dup and swap cases copy slot by slot.
 */
package javassist.bytecode.analysis;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.Opcode;

/**
 * Applies the effect of one instruction on the types of a frame: what it pops from the
 * operand stack, what it pushes, and which local variables it sets. Control transfer is left
 * to the {@link Analyzer}. Values of boolean, byte, char and short are ints in a frame, and a
 * long or double takes two slots, the second being {@link Type#TOP}.
 */
class Executor implements Opcode {
    /**
     * Indexed by an opcode's offset within its family, in the JVM order int, long, float, double,
     * reference. The null entry marks the reference kind, whose type must come from the local
     * itself. For example lload is ILOAD+1, giving index 1, LONG.
     */
    private static final Type[] KINDS
        = { Type.INTEGER, Type.LONG, Type.FLOAT, Type.DOUBLE, null };

    private final ClassPool classPool;
    private final ConstPool constPool;

    /**
     * @param classPool     the pool that resolves the class names the code mentions.
     * @param constPool     the constant pool of the code.
     */
    Executor(ClassPool classPool, ConstPool constPool) {
        this.classPool = classPool;
        this.constPool = constPool;
    }

    /**
     * Changes the frame as the instruction at pos does.
     *
     * @throws BadBytecode  if the instruction is unknown, its operands have the wrong types
     *                      or a class it names is not found.
     */
    void execute(CodeIterator iter, int pos, Frame frame) throws BadBytecode {
        // Any IndexOutOfBoundsException raised while executing, such as from indexing the frame,
        // is reported as BadBytecode with the position. A missing class is reported the same way.
        try {
            execute0(iter, pos, frame);
        }
        catch (NotFoundException e) {
            throw new BadBytecode("the instruction at " + pos + " names a missing class", e);
        }
        catch (IndexOutOfBoundsException e) {
            throw new BadBytecode("the instruction at " + pos + " overruns stack or locals", e);
        }
    }

    private void execute0(CodeIterator iter, int pos, Frame frame)
        throws BadBytecode, NotFoundException
    {
        int op = iter.byteAt(pos);
        switch (op) {
        // These leave the types unchanged. Their jumps and returns are followed by the Analyzer.
        case NOP:
        case GOTO:
        case GOTO_W:
        case RET:
        case RETURN:
            return;
        case ACONST_NULL:
            frame.push(Type.UNINIT);
            return;
        case ICONST_M1: case ICONST_0: case ICONST_1: case ICONST_2:
        case ICONST_3: case ICONST_4: case ICONST_5:
        case BIPUSH: case SIPUSH:
            push(frame, Type.INTEGER);
            return;
        case LCONST_0: case LCONST_1:
            push(frame, Type.LONG);
            return;
        case FCONST_0: case FCONST_1: case FCONST_2:
            push(frame, Type.FLOAT);
            return;
        case DCONST_0: case DCONST_1:
            push(frame, Type.DOUBLE);
            return;
        // ldc has a one-byte constant index; ldc_w and ldc2_w have two-byte indexes. push gives a
        // long or double constant its second slot.
        case LDC:
            push(frame, constantType(iter.byteAt(pos + 1)));
            return;
        case LDC_W: case LDC2_W:
            push(frame, constantType(iter.u16bitAt(pos + 1)));
            return;
        // op - ILOAD is 0 to 4, the KINDS index. aload reads its type from the local.
        case ILOAD: case LLOAD: case FLOAD: case DLOAD: case ALOAD:
            load(frame, op - ILOAD, iter.byteAt(pos + 1), pos);
            return;
        case ISTORE: case LSTORE: case FSTORE: case DSTORE: case ASTORE:
            // No kind is needed here, because popValue returns the actual type, whole for a long
            // or double.
            store(frame, iter.byteAt(pos + 1));
            return;
        case IALOAD: case LALOAD: case FALOAD: case DALOAD: case AALOAD:
        case BALOAD: case CALOAD: case SALOAD:
            arrayLoad(frame, op, pos);
            return;
        case IASTORE: case LASTORE: case FASTORE: case DASTORE: case AASTORE:
        case BASTORE: case CASTORE: case SASTORE:
            // The order is the value (one or two slots), then the index, then the array reference.
            popValue(frame);
            frame.pop();
            frame.pop();
            return;
        case POP:
            frame.pop();
            return;
        // Pops two raw slots: either one long or double, or two one-slot values.
        case POP2:
            frame.pop();
            frame.pop();
            return;
        // The dup forms and swap work on raw slots, so a long counts as LONG and TOP. dup2 on a
        // long pops v1=TOP and v2=LONG and pushes LONG, TOP, LONG, TOP.
        case DUP:
            frame.push(frame.peek());
            return;
        case DUP_X1: {
            Type v1 = frame.pop(), v2 = frame.pop();
            pushAll(frame, v1, v2, v1);
            return;
        }
        case DUP_X2: {
            Type v1 = frame.pop(), v2 = frame.pop(), v3 = frame.pop();
            pushAll(frame, v1, v3, v2, v1);
            return;
        }
        case DUP2: {
            Type v1 = frame.pop(), v2 = frame.pop();
            pushAll(frame, v2, v1, v2, v1);
            return;
        }
        case DUP2_X1: {
            Type v1 = frame.pop(), v2 = frame.pop(), v3 = frame.pop();
            pushAll(frame, v2, v1, v3, v2, v1);
            return;
        }
        case DUP2_X2: {
            Type v1 = frame.pop(), v2 = frame.pop(), v3 = frame.pop(), v4 = frame.pop();
            pushAll(frame, v2, v1, v4, v3, v2, v1);
            return;
        }
        case SWAP: {
            Type v1 = frame.pop(), v2 = frame.pop();
            pushAll(frame, v1, v2);
            return;
        }
        // Only the local index byte matters. The local becomes int, and any long or double it
        // splits is marked BOGUS by setLocal.
        case IINC:
            setLocal(frame, iter.byteAt(pos + 1), Type.INTEGER);
            return;
        // convert pops one value of either width. For example, d2i pops DOUBLE and TOP and pushes
        // one INTEGER.
        case I2L: case F2L: case D2L:
            convert(frame, Type.LONG);
            return;
        case I2F: case L2F: case D2F:
            convert(frame, Type.FLOAT);
            return;
        case I2D: case L2D: case F2D:
            convert(frame, Type.DOUBLE);
            return;
        case L2I: case F2I: case D2I: case I2B: case I2C: case I2S:
            convert(frame, Type.INTEGER);
            return;
        // Each operand may be a long or double, so both are popped with popValue.
        case LCMP: case FCMPL: case FCMPG: case DCMPL: case DCMPG:
            popValue(frame);
            popValue(frame);
            push(frame, Type.INTEGER);
            return;
        // Each of these pops exactly one slot, such as the switch key or the value being returned.
        case IFEQ: case IFNE: case IFLT: case IFGE: case IFGT: case IFLE:
        case IFNULL: case IFNONNULL:
        case TABLESWITCH: case LOOKUPSWITCH:
        case IRETURN: case FRETURN: case ARETURN: case ATHROW:
        case MONITORENTER: case MONITOREXIT:
            frame.pop();
            return;
        // Two slots: either two one-slot operands, or the two halves of the returned long or
        // double.
        case IF_ICMPEQ: case IF_ICMPNE: case IF_ICMPLT: case IF_ICMPGE: case IF_ICMPGT:
        case IF_ICMPLE: case IF_ACMPEQ: case IF_ACMPNE:
        case LRETURN: case DRETURN:
            frame.pop();
            frame.pop();
            return;
        // The Analyzer merges this frame, with the return address on top, into the subroutine
        // entry.
        case JSR: case JSR_W:
            frame.push(Type.RETURN_ADDRESS);
            return;
        // push narrows boolean, byte, char and short fields to int, and gives long and double a
        // second slot.
        case GETSTATIC:
            push(frame, typeOf(constPool.getFieldrefType(iter.u16bitAt(pos + 1))));
            return;
        case PUTSTATIC:
            popValue(frame);
            return;
        case GETFIELD:
            frame.pop();
            push(frame, typeOf(constPool.getFieldrefType(iter.u16bitAt(pos + 1))));
            return;
        // Pops the value first, then the object reference.
        case PUTFIELD:
            popValue(frame);
            frame.pop();
            return;
        case INVOKEVIRTUAL: case INVOKESPECIAL: case INVOKESTATIC: case INVOKEINTERFACE:
        case INVOKEDYNAMIC:
            invoke(frame, op, iter.u16bitAt(pos + 1));
            return;
        case NEW:
            frame.push(Type.get(classOf(constPool.getClassInfo(iter.u16bitAt(pos + 1)))));
            return;
        // Pops the count and pushes a one-dimensional array of the primitive type named by atype.
        case NEWARRAY:
            frame.pop();
            frame.push(Type.get(classPool.get(Type.arrayName(primitiveArrayElement(iter.byteAt(pos + 1), pos), 1))));
            return;
        // The element class may itself be an array, which adds one dimension to it.
        case ANEWARRAY: {
            frame.pop();
            CtClass element = classOf(constPool.getClassInfo(iter.u16bitAt(pos + 1)));
            frame.push(Type.get(classPool.get(Type.arrayName(element.getName(), 1))));
            return;
        }
        // Both pop one reference and push an int.
        case ARRAYLENGTH:
        case INSTANCEOF:
            frame.pop();
            push(frame, Type.INTEGER);
            return;
        case CHECKCAST:
            frame.pop();
            frame.push(Type.get(classOf(constPool.getClassInfo(iter.u16bitAt(pos + 1)))));
            return;
        // The dimension count is the byte after the two-byte class index, and one count is popped
        // per dimension. The class constant is already the full array type.
        case MULTIANEWARRAY: {
            int dims = iter.byteAt(pos + 3);
            for (int i = 0; i < dims; i++)
                frame.pop();

            frame.push(Type.get(classOf(constPool.getClassInfo(iter.u16bitAt(pos + 1)))));
            return;
        }
        case WIDE:
            wide(iter, pos, frame);
            return;
        // Leaves the numbered families to the range checks below.
        default:
            break;
        }

        // Example: dload_2 is ILOAD_0+14, so 14/4=3 is DOUBLE and 14%4=2 is local 2.
        if (op >= ILOAD_0 && op <= ALOAD_3)
            load(frame, (op - ILOAD_0) / 4, (op - ILOAD_0) % 4, pos);
        else if (op >= ISTORE_0 && op <= ASTORE_3)
            store(frame, (op - ISTORE_0) % 4);
        else if (op >= IADD && op <= DREM) {
            // Example: drem is IADD+19, and 19%4=3 gives DOUBLE.
            Type kind = KINDS[(op - IADD) % 4];
            popValue(frame);
            popValue(frame);
            push(frame, kind);
        }
        else if (op >= INEG && op <= DNEG)
            convert(frame, KINDS[op - INEG]);
        else if (op >= ISHL && op <= LXOR) {
            // Shifts and logic ops alternate int and long. For example, lshl is ISHL+1, giving
            // LONG. popValue also takes the int shift count.
            Type kind = KINDS[(op - ISHL) % 2];
            popValue(frame);
            popValue(frame);
            push(frame, kind);
        }
        else
            throw new BadBytecode(op);
    }

    /**
     * The real opcode follows the wide prefix and has a 16-bit local index. The iinc constant is
     * not needed. A wide ret changes nothing.
     */
    private void wide(CodeIterator iter, int pos, Frame frame) throws BadBytecode {
        int op = iter.byteAt(pos + 1);
        int index = iter.u16bitAt(pos + 2);
        if (op >= ILOAD && op <= ALOAD)
            load(frame, op - ILOAD, index, pos);
        else if (op >= ISTORE && op <= ASTORE)
            store(frame, index);
        else if (op == IINC)
            setLocal(frame, index, Type.INTEGER);
        else if (op != RET)
            throw new BadBytecode(op);
    }

    /**
     * Pushes the value of a local variable; kind is 0 to 4 for i, l, f, d and a.
     */
    private void load(Frame frame, int kind, int index, int pos) throws BadBytecode {
        // Loads of int, long, float and double take their type from the opcode without checking
        // the local. A reference load needs the local to hold a reference.
        Type type = KINDS[kind];
        if (type == null) {
            type = frame.getLocal(index);
            if (type == null || !type.isReference())
                throw new BadBytecode("local " + index + " holds no reference at " + pos);
        }

        push(frame, type);
    }

    /**
     * Pops the value on top of the stack into a local variable.
     */
    private void store(Frame frame, int index) {
        setLocal(frame, index, popValue(frame));
    }

    private void setLocal(Frame frame, int index, Type type) {
        // If the previous local held the first half of a long or double, writing here breaks that
        // value. For example, with LONG in 2 and TOP in 3, istore 3 marks local 2 BOGUS.
        if (index > 0 && frame.getLocal(index - 1) != null
            && frame.getLocal(index - 1).getSize() == 2)
            frame.setLocal(index - 1, Type.BOGUS);  // its second half is overwritten

        frame.setLocal(index, type);
        // The second half of a long or double takes the next local.
        if (type.getSize() == 2)
            frame.setLocal(index + 1, Type.TOP);
    }

    /**
     * The index is on top and is popped before the array reference.
     */
    private void arrayLoad(Frame frame, int op, int pos) throws BadBytecode {
        frame.pop();
        Type array = frame.pop();
        if (op == AALOAD) {
            // An UNINIT array reference gives an UNINIT element.
            if (array == Type.UNINIT)
                frame.push(Type.UNINIT);
            else if (array.isArray())
                push(frame, array.getComponent());
            else
                throw new BadBytecode("aaload at " + pos + " on " + array + ", no reference array");
        }
        else if (op >= BALOAD)
            push(frame, Type.INTEGER);
        else
            push(frame, KINDS[op - IALOAD]);
    }

    /**
     * An interface methodref constant is read as such even under invokevirtual, invokespecial or
     * invokestatic, as the tag check shows.
     */
    private void invoke(Frame frame, int op, int index) throws NotFoundException {
        String desc;
        if (op == INVOKEDYNAMIC)
            desc = constPool.getInvokeDynamicType(index);
        else if (op == INVOKEINTERFACE
                 || constPool.getTag(index) == ConstPool.CONST_InterfaceMethodref)
            desc = constPool.getInterfaceMethodrefType(index);
        else
            desc = constPool.getMethodrefType(index);

        // Every call except static and dynamic ones also pops the receiver.
        int slots = parameterSlots(desc);
        if (op != INVOKESTATIC && op != INVOKEDYNAMIC)
            slots++;

        for (int i = 0; i < slots; i++)
            frame.pop();

        // The return type follows ')'. A void call pushes nothing.
        Type result = typeOf(desc.substring(desc.indexOf(')') + 1));
        if (result != Type.VOID)
            push(frame, result);
    }

    /**
     * Returns the number of stack slots the parameters of a method descriptor take.
     */
    private static int parameterSlots(String desc) {
        int slots = 0;
        int i = 1;
        while (desc.charAt(i) != ')') {
            char c = desc.charAt(i);
            boolean array = false;
            while (c == '[') {
                array = true;
                c = desc.charAt(++i);
            }

            if (c == 'L')
                i = desc.indexOf(';', i);

            slots += !array && (c == 'J' || c == 'D') ? 2 : 1;
            i++;
        }

        return slots;
    }

    /**
     * The tag decides the type. Any tag not listed here yields Type.OBJECT.
     */
    private Type constantType(int index) throws NotFoundException {
        switch (constPool.getTag(index)) {
        case ConstPool.CONST_Integer:
            return Type.INTEGER;
        case ConstPool.CONST_Float:
            return Type.FLOAT;
        case ConstPool.CONST_Long:
            return Type.LONG;
        case ConstPool.CONST_Double:
            return Type.DOUBLE;
        case ConstPool.CONST_String:
            return Type.get(classPool.get("java.lang.String"));
        case ConstPool.CONST_Class:
            return Type.get(classPool.get("java.lang.Class"));
        case ConstPool.CONST_MethodType:
            return Type.get(classPool.get("java.lang.invoke.MethodType"));
        case ConstPool.CONST_MethodHandle:
            return Type.get(classPool.get("java.lang.invoke.MethodHandle"));
        default:
            return Type.OBJECT;
        }
    }

    /**
     * Returns the type of a field or return type descriptor.
     */
    private Type typeOf(String desc) throws NotFoundException {
        return Type.get(Descriptor.toCtClass(desc, classPool));
    }

    /**
     * Returns the class that a class constant names: a Java name, or an array descriptor.
     */
    private CtClass classOf(String name) throws NotFoundException {
        // An array class constant is parsed as a descriptor after turning any dots into slashes.
        // Other names are looked up directly.
        if (name.charAt(0) == '[')
            return Descriptor.toCtClass(name.replace('.', '/'), classPool);

        return classPool.get(name);
    }

    /**
     * The codes are the atype operand values defined for the JVM newarray instruction.
     */
    private static String primitiveArrayElement(int atype, int pos) throws BadBytecode {
        switch (atype) {
        case 4: return "boolean";
        case 5: return "char";
        case 6: return "float";
        case 7: return "double";
        case 8: return "byte";
        case 9: return "short";
        case 10: return "int";
        case 11: return "long";
        default:
            throw new BadBytecode("newarray at " + pos + " has no element type " + atype);
        }
    }

    /**
     * Pushes a value: a long or double takes a second slot, and the small integral types
     * become int.
     */
    private static void push(Frame frame, Type type) {
        // Frames keep only int for the small integral types, so values read from fields, returns
        // or arrays match what istore and iload see.
        if (type == Type.BOOLEAN || type == Type.BYTE || type == Type.CHAR || type == Type.SHORT)
            type = Type.INTEGER;

        frame.push(type);
        if (type.getSize() == 2)
            frame.push(Type.TOP);
    }

    /**
     * Pushes slots as given, with no widening or narrowing, which is what the slot-copying dup
     * forms need.
     */
    private static void pushAll(Frame frame, Type... types) {
        for (Type t: types)
            frame.push(t);
    }

    /**
     * Pops one value, both slots of a long or double, and returns its type.
     */
    private static Type popValue(Frame frame) {
        // Relies on every long or double having been pushed as its type followed by TOP.
        Type top = frame.pop();
        return top == Type.TOP ? frame.pop() : top;
    }

    /**
     * Replaces the value on top of the stack with a value of the given type.
     */
    private static void convert(Frame frame, Type to) {
        // Works for any source width, because popValue removes both slots of a long or double.
        popValue(frame);
        push(frame, to);
    }
}
