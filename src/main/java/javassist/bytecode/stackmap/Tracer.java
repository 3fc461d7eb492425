package javassist.bytecode.stackmap;

import javassist.ClassPool;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ByteArray;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.Opcode;

/**
 * Runs instructions over types: it keeps the types of the local variables and of the operand
 * stack (one entry per word; the second word of a long or a double is <code>TOP</code>) and
 * changes them as each instruction would. Reference values keep their {@link TypeData} objects,
 * so that loads, stores and merges link them; uses of a value as a given class record that
 * class as an upper bound on it.
 */
public abstract class Tracer implements TypeTag {
    /** The class pool that class names in the code are looked up in. */
    protected ClassPool classPool;
    /** The constant pool of the class whose code is traced. */
    protected ConstPool cpool;
    /** The descriptor of the method's return type. */
    protected String returnType;

    /** The number of words on the operand stack. */
    protected int stackTop;
    /** The types of the operand stack words, bottom first. */
    protected TypeData[] stackTypes;
    /** The types of the local variables, one entry per word. */
    protected TypeData[] localsTypes;

    /**
     * Makes a tracer with room for the given numbers of locals and stack words.
     */
    public Tracer(ClassPool classes, ConstPool cp, int maxStack, int maxLocals,
                  String retType) {
        classPool = classes;
        cpool = cp;
        returnType = retType;
        stackTop = 0;
        stackTypes = TypeData.make(maxStack);
        localsTypes = TypeData.make(maxLocals);
    }

    /**
     * Runs the instruction at <code>pos</code> over the current types.
     *
     * @param code      the code of the method.
     */
    protected void doOpcode(int pos, byte[] code) throws BadBytecode {
        try {
            int op = code[pos] & 0xff;
            if (op < 54)
                doOpcode0_53(pos, code, op);
            else if (op < 96)
                doOpcode54_95(pos, code, op);
            else if (op < 148)
                doOpcode96_147(pos, code, op);
            else
                doOpcode148_201(pos, code, op);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new BadBytecode("inconsistent stack height at " + pos, e);
        }
    }

    /**
     * Called for <code>jsr</code>/<code>jsr_w</code>, which stack maps cannot describe.
     */
    protected void visitJSR(int pos, byte[] code) throws BadBytecode {
        throw new BadBytecode("jsr is not supported at " + pos);
    }

    /**
     * Called for <code>ret</code>, which stack maps cannot describe.
     */
    protected void visitRET(int pos, byte[] code) throws BadBytecode {
        throw new BadBytecode("ret is not supported at " + pos);
    }

    private void push(TypeData t) {
        stackTypes[stackTop++] = t;
    }

    private void push2(TypeData t) {
        stackTypes[stackTop++] = t;
        stackTypes[stackTop++] = TOP;
    }

    private TypeData pop() {
        return stackTypes[--stackTop];
    }

    private void doOpcode0_53(int pos, byte[] code, int op) throws BadBytecode {
        switch (op) {
        case Opcode.NOP :
            break;
        case Opcode.ACONST_NULL :
            push(new TypeData.NullType());
            break;
        case Opcode.ICONST_M1 :
        case Opcode.ICONST_0 :
        case Opcode.ICONST_1 :
        case Opcode.ICONST_2 :
        case Opcode.ICONST_3 :
        case Opcode.ICONST_4 :
        case Opcode.ICONST_5 :
        case Opcode.BIPUSH :
        case Opcode.SIPUSH :
            push(INTEGER);
            break;
        case Opcode.LCONST_0 :
        case Opcode.LCONST_1 :
            push2(LONG);
            break;
        case Opcode.FCONST_0 :
        case Opcode.FCONST_1 :
        case Opcode.FCONST_2 :
            push(FLOAT);
            break;
        case Opcode.DCONST_0 :
        case Opcode.DCONST_1 :
            push2(DOUBLE);
            break;
        case Opcode.LDC :
            doLDC(code[pos + 1] & 0xff);
            break;
        case Opcode.LDC_W :
        case Opcode.LDC2_W :
            doLDC(ByteArray.readU16bit(code, pos + 1));
            break;
        case Opcode.ILOAD :
            push(INTEGER);
            break;
        case Opcode.LLOAD :
            push2(LONG);
            break;
        case Opcode.FLOAD :
            push(FLOAT);
            break;
        case Opcode.DLOAD :
            push2(DOUBLE);
            break;
        case Opcode.ALOAD :
            push(localsTypes[code[pos + 1] & 0xff]);
            break;
        case Opcode.ILOAD_0 :
        case Opcode.ILOAD_1 :
        case Opcode.ILOAD_2 :
        case Opcode.ILOAD_3 :
            push(INTEGER);
            break;
        case Opcode.LLOAD_0 :
        case Opcode.LLOAD_1 :
        case Opcode.LLOAD_2 :
        case Opcode.LLOAD_3 :
            push2(LONG);
            break;
        case Opcode.FLOAD_0 :
        case Opcode.FLOAD_1 :
        case Opcode.FLOAD_2 :
        case Opcode.FLOAD_3 :
            push(FLOAT);
            break;
        case Opcode.DLOAD_0 :
        case Opcode.DLOAD_1 :
        case Opcode.DLOAD_2 :
        case Opcode.DLOAD_3 :
            push2(DOUBLE);
            break;
        case Opcode.ALOAD_0 :
        case Opcode.ALOAD_1 :
        case Opcode.ALOAD_2 :
        case Opcode.ALOAD_3 :
            push(localsTypes[op - Opcode.ALOAD_0]);
            break;
        case Opcode.IALOAD :
        case Opcode.BALOAD :
        case Opcode.CALOAD :
        case Opcode.SALOAD :
            stackTop -= 2;
            push(INTEGER);
            break;
        case Opcode.LALOAD :
            stackTop -= 2;
            push2(LONG);
            break;
        case Opcode.FALOAD :
            stackTop -= 2;
            push(FLOAT);
            break;
        case Opcode.DALOAD :
            stackTop -= 2;
            push2(DOUBLE);
            break;
        case Opcode.AALOAD : {
            TypeData array = stackTypes[stackTop - 2];
            stackTop -= 2;
            // a variable may still get other types than null merged in
            if (array instanceof TypeData.AbsTypeVar || !array.isNullType())
                push(TypeData.ArrayElement.make(array));
            else
                push(new TypeData.NullType());
            break; }
        default :
            throw new BadBytecode("bad opcode " + op + " at " + pos);
        }
    }

    private void doOpcode54_95(int pos, byte[] code, int op) throws BadBytecode {
        switch (op) {
        case Opcode.ISTORE :
            doStore(code[pos + 1] & 0xff, INTEGER);
            break;
        case Opcode.LSTORE :
            doStore2(code[pos + 1] & 0xff, LONG);
            break;
        case Opcode.FSTORE :
            doStore(code[pos + 1] & 0xff, FLOAT);
            break;
        case Opcode.DSTORE :
            doStore2(code[pos + 1] & 0xff, DOUBLE);
            break;
        case Opcode.ASTORE :
            doAstore(code[pos + 1] & 0xff);
            break;
        case Opcode.ISTORE_0 :
        case Opcode.ISTORE_1 :
        case Opcode.ISTORE_2 :
        case Opcode.ISTORE_3 :
            doStore(op - Opcode.ISTORE_0, INTEGER);
            break;
        case Opcode.LSTORE_0 :
        case Opcode.LSTORE_1 :
        case Opcode.LSTORE_2 :
        case Opcode.LSTORE_3 :
            doStore2(op - Opcode.LSTORE_0, LONG);
            break;
        case Opcode.FSTORE_0 :
        case Opcode.FSTORE_1 :
        case Opcode.FSTORE_2 :
        case Opcode.FSTORE_3 :
            doStore(op - Opcode.FSTORE_0, FLOAT);
            break;
        case Opcode.DSTORE_0 :
        case Opcode.DSTORE_1 :
        case Opcode.DSTORE_2 :
        case Opcode.DSTORE_3 :
            doStore2(op - Opcode.DSTORE_0, DOUBLE);
            break;
        case Opcode.ASTORE_0 :
        case Opcode.ASTORE_1 :
        case Opcode.ASTORE_2 :
        case Opcode.ASTORE_3 :
            doAstore(op - Opcode.ASTORE_0);
            break;
        case Opcode.IASTORE :
        case Opcode.FASTORE :
        case Opcode.BASTORE :
        case Opcode.CASTORE :
        case Opcode.SASTORE :
            stackTop -= 3;
            break;
        case Opcode.LASTORE :
        case Opcode.DASTORE :
            stackTop -= 4;
            break;
        case Opcode.AASTORE :
            TypeData.aastore(stackTypes[stackTop - 3], stackTypes[stackTop - 1], classPool);
            stackTop -= 3;
            break;
        case Opcode.POP :
            stackTop--;
            break;
        case Opcode.POP2 :
            stackTop -= 2;
            break;
        case Opcode.DUP :
            push(stackTypes[stackTop - 1]);
            break;
        case Opcode.DUP_X1 :
        case Opcode.DUP_X2 : {
            int len = op - Opcode.DUP_X1 + 2;
            TypeData top = stackTypes[stackTop - 1];
            System.arraycopy(stackTypes, stackTop - len, stackTypes, stackTop - len + 1, len);
            stackTypes[stackTop - len] = top;
            stackTop++;
            break; }
        case Opcode.DUP2 :
            stackTypes[stackTop] = stackTypes[stackTop - 2];
            stackTypes[stackTop + 1] = stackTypes[stackTop - 1];
            stackTop += 2;
            break;
        case Opcode.DUP2_X1 :
        case Opcode.DUP2_X2 : {
            int len = op - Opcode.DUP2_X1 + 3;
            TypeData t1 = stackTypes[stackTop - 2];
            TypeData t2 = stackTypes[stackTop - 1];
            System.arraycopy(stackTypes, stackTop - len, stackTypes, stackTop - len + 2, len);
            stackTypes[stackTop - len] = t1;
            stackTypes[stackTop - len + 1] = t2;
            stackTop += 2;
            break; }
        case Opcode.SWAP : {
            TypeData t = stackTypes[stackTop - 1];
            stackTypes[stackTop - 1] = stackTypes[stackTop - 2];
            stackTypes[stackTop - 2] = t;
            break; }
        default :
            throw new BadBytecode("bad opcode " + op + " at " + pos);
        }
    }

    private void doStore(int index, TypeData type) {
        stackTop--;
        setLocal(index, type);
    }

    private void doStore2(int index, TypeData type) {
        stackTop -= 2;
        setLocal(index, type);
        localsTypes[index + 1] = TOP;
    }

    private void doAstore(int index) {
        setLocal(index, stackTypes[--stackTop]);
    }

    /* A store into the second word of a long or double breaks that value. */
    private void setLocal(int index, TypeData type) {
        localsTypes[index] = type;
        if (index > 0 && localsTypes[index - 1].is2WordType())
            localsTypes[index - 1] = TOP;
    }

    private void doOpcode96_147(int pos, byte[] code, int op) throws BadBytecode {
        if (op <= Opcode.DREM) {
            // iadd .. drem: int, long, float, double in turn
            switch ((op - Opcode.IADD) % 4) {
            case 0 : stackTop -= 2; push(INTEGER); break;
            case 1 : stackTop -= 4; push2(LONG); break;
            case 2 : stackTop -= 2; push(FLOAT); break;
            default : stackTop -= 4; push2(DOUBLE); break;
            }

            return;
        }

        switch (op) {
        case Opcode.INEG :
        case Opcode.LNEG :
        case Opcode.FNEG :
        case Opcode.DNEG :
            break;
        case Opcode.ISHL :
        case Opcode.ISHR :
        case Opcode.IUSHR :
        case Opcode.LSHL :
        case Opcode.LSHR :
        case Opcode.LUSHR :
            stackTop--;     // the shift distance is an int in both cases
            break;
        case Opcode.IAND :
        case Opcode.IOR :
        case Opcode.IXOR :
            stackTop -= 2;
            push(INTEGER);
            break;
        case Opcode.LAND :
        case Opcode.LOR :
        case Opcode.LXOR :
            stackTop -= 4;
            push2(LONG);
            break;
        case Opcode.IINC :
            setLocal(code[pos + 1] & 0xff, INTEGER);
            break;
        case Opcode.I2L :
            stackTop--;
            push2(LONG);
            break;
        case Opcode.I2F :
            stackTop--;
            push(FLOAT);
            break;
        case Opcode.I2D :
            stackTop--;
            push2(DOUBLE);
            break;
        case Opcode.L2I :
            stackTop -= 2;
            push(INTEGER);
            break;
        case Opcode.L2F :
            stackTop -= 2;
            push(FLOAT);
            break;
        case Opcode.L2D :
            stackTop -= 2;
            push2(DOUBLE);
            break;
        case Opcode.F2I :
            stackTop--;
            push(INTEGER);
            break;
        case Opcode.F2L :
            stackTop--;
            push2(LONG);
            break;
        case Opcode.F2D :
            stackTop--;
            push2(DOUBLE);
            break;
        case Opcode.D2I :
            stackTop -= 2;
            push(INTEGER);
            break;
        case Opcode.D2L :
            stackTop -= 2;
            push2(LONG);
            break;
        case Opcode.D2F :
            stackTop -= 2;
            push(FLOAT);
            break;
        case Opcode.I2B :
        case Opcode.I2C :
        case Opcode.I2S :
            break;
        default :
            throw new BadBytecode("bad opcode " + op + " at " + pos);
        }
    }

    private void doOpcode148_201(int pos, byte[] code, int op) throws BadBytecode {
        switch (op) {
        case Opcode.LCMP :
        case Opcode.DCMPL :
        case Opcode.DCMPG :
            stackTop -= 4;
            push(INTEGER);
            break;
        case Opcode.FCMPL :
        case Opcode.FCMPG :
            stackTop -= 2;
            push(INTEGER);
            break;
        case Opcode.IFEQ :
        case Opcode.IFNE :
        case Opcode.IFLT :
        case Opcode.IFGE :
        case Opcode.IFGT :
        case Opcode.IFLE :
        case Opcode.IFNULL :
        case Opcode.IFNONNULL :
            stackTop--;
            break;
        case Opcode.IF_ICMPEQ :
        case Opcode.IF_ICMPNE :
        case Opcode.IF_ICMPLT :
        case Opcode.IF_ICMPGE :
        case Opcode.IF_ICMPGT :
        case Opcode.IF_ICMPLE :
        case Opcode.IF_ACMPEQ :
        case Opcode.IF_ACMPNE :
            stackTop -= 2;
            break;
        case Opcode.GOTO :
        case Opcode.GOTO_W :
            break;
        case Opcode.JSR :
        case Opcode.JSR_W :
            visitJSR(pos, code);
            break;
        case Opcode.RET :
            visitRET(pos, code);
            break;
        case Opcode.TABLESWITCH :
        case Opcode.LOOKUPSWITCH :
            stackTop--;
            break;
        case Opcode.IRETURN :
        case Opcode.FRETURN :
            stackTop--;
            break;
        case Opcode.LRETURN :
        case Opcode.DRETURN :
            stackTop -= 2;
            break;
        case Opcode.ARETURN :
            setUpperBound(stackTypes[--stackTop], returnType);
            break;
        case Opcode.RETURN :
            break;
        case Opcode.GETSTATIC :
            doGetField(pos, code, false);
            break;
        case Opcode.PUTSTATIC :
            doPutField(pos, code, false);
            break;
        case Opcode.GETFIELD :
            doGetField(pos, code, true);
            break;
        case Opcode.PUTFIELD :
            doPutField(pos, code, true);
            break;
        case Opcode.INVOKEVIRTUAL :
        case Opcode.INVOKESPECIAL :
        case Opcode.INVOKESTATIC :
        case Opcode.INVOKEINTERFACE :
            doInvokeMethod(pos, code, op);
            break;
        case Opcode.INVOKEDYNAMIC : {
            String desc = cpool.getInvokeDynamicType(ByteArray.readU16bit(code, pos + 1));
            popParameters(desc);
            pushType(returnDescriptor(desc));
            break; }
        case Opcode.NEW :
            push(new TypeData.UninitData(pos,
                                         className(ByteArray.readU16bit(code, pos + 1))));
            break;
        case Opcode.NEWARRAY : {
            stackTop--;
            push(new TypeData.ClassName(primitiveArray(code[pos + 1] & 0xff)));
            break; }
        case Opcode.ANEWARRAY : {
            stackTop--;
            String elem = className(ByteArray.readU16bit(code, pos + 1));
            push(new TypeData.ClassName(TypeData.ArrayType.typeName(elem)));
            break; }
        case Opcode.ARRAYLENGTH :
            stackTop--;
            push(INTEGER);
            break;
        case Opcode.ATHROW :
            setUpperBound(stackTypes[--stackTop], "Ljava/lang/Throwable;");
            break;
        case Opcode.CHECKCAST :
            stackTop--;
            push(new TypeData.ClassName(className(ByteArray.readU16bit(code, pos + 1))));
            break;
        case Opcode.INSTANCEOF :
            stackTop--;
            push(INTEGER);
            break;
        case Opcode.MONITORENTER :
        case Opcode.MONITOREXIT :
            stackTop--;
            break;
        case Opcode.WIDE :
            doWIDE(pos, code);
            break;
        case Opcode.MULTIANEWARRAY :
            stackTop -= code[pos + 3] & 0xff;
            push(new TypeData.ClassName(className(ByteArray.readU16bit(code, pos + 1))));
            break;
        default :
            throw new BadBytecode("bad opcode " + op + " at " + pos);
        }
    }

    private void doWIDE(int pos, byte[] code) throws BadBytecode {
        int op = code[pos + 1] & 0xff;
        int index = ByteArray.readU16bit(code, pos + 2);
        switch (op) {
        case Opcode.ILOAD :
            push(INTEGER);
            break;
        case Opcode.LLOAD :
            push2(LONG);
            break;
        case Opcode.FLOAD :
            push(FLOAT);
            break;
        case Opcode.DLOAD :
            push2(DOUBLE);
            break;
        case Opcode.ALOAD :
            push(localsTypes[index]);
            break;
        case Opcode.ISTORE :
            doStore(index, INTEGER);
            break;
        case Opcode.LSTORE :
            doStore2(index, LONG);
            break;
        case Opcode.FSTORE :
            doStore(index, FLOAT);
            break;
        case Opcode.DSTORE :
            doStore2(index, DOUBLE);
            break;
        case Opcode.ASTORE :
            doAstore(index);
            break;
        case Opcode.IINC :
            setLocal(index, INTEGER);
            break;
        case Opcode.RET :
            visitRET(pos, code);
            break;
        default :
            throw new BadBytecode("bad wide instruction at " + pos);
        }
    }

    private void doGetField(int pos, byte[] code, boolean notStatic) throws BadBytecode {
        int index = ByteArray.readU16bit(code, pos + 1);
        if (notStatic)
            setFieldTarget(stackTypes[--stackTop], index);

        pushType(cpool.getFieldrefType(index));
    }

    private void doPutField(int pos, byte[] code, boolean notStatic) throws BadBytecode {
        int index = ByteArray.readU16bit(code, pos + 1);
        String desc = cpool.getFieldrefType(index);
        stackTop -= Descriptor.dataSize(desc);
        setUpperBound(stackTypes[stackTop], desc);
        if (notStatic)
            setFieldTarget(stackTypes[--stackTop], index);
    }

    private void setFieldTarget(TypeData obj, int index) throws BadBytecode {
        String cname = cpool.getFieldrefClassName(index);
        if (!obj.isUninit())
            obj.setType(cname, classPool);
    }

    private void doInvokeMethod(int pos, byte[] code, int op) throws BadBytecode {
        int index = ByteArray.readU16bit(code, pos + 1);
        boolean isInterface = cpool.getTag(index) == ConstPool.CONST_InterfaceMethodref;
        String desc, mname, cname;
        if (isInterface) {
            desc = cpool.getInterfaceMethodrefType(index);
            mname = cpool.getInterfaceMethodrefName(index);
            cname = cpool.getInterfaceMethodrefClassName(index);
        }
        else {
            desc = cpool.getMethodrefType(index);
            mname = cpool.getMethodrefName(index);
            cname = cpool.getMethodrefClassName(index);
        }

        popParameters(desc);
        if (op != Opcode.INVOKESTATIC) {
            TypeData target = stackTypes[--stackTop];
            if (op == Opcode.INVOKESPECIAL && mname.equals("<init>"))
                constructorCalled(target);
            else if (cname.charAt(0) != '[')
                target.setType(cname, classPool);
        }

        pushType(returnDescriptor(desc));
    }

    /* Marks every copy of an uninitialized value made by the same new as initialized. */
    private void constructorCalled(TypeData target) {
        int offset;
        if (target instanceof TypeData.UninitData)
            offset = ((TypeData.UninitData)target).offset();
        else if (target instanceof TypeData.UninitTypeVar)
            offset = ((TypeData.UninitTypeVar)target).offset();
        else
            return;

        target.constructorCalled(offset);
        for (int i = 0; i < stackTop; i++)
            stackTypes[i].constructorCalled(offset);

        for (int i = 0; i < localsTypes.length; i++)
            localsTypes[i].constructorCalled(offset);
    }

    /* Pops the arguments of a method with the given descriptor; reference arguments get their
     * parameter classes as upper bounds. */
    private void popParameters(String desc) throws BadBytecode {
        int i = 1;
        java.util.List<String> params = new java.util.ArrayList<String>();
        while (desc.charAt(i) != ')') {
            int j = i;
            while (desc.charAt(j) == '[')
                j++;

            if (desc.charAt(j) == 'L')
                j = desc.indexOf(';', j);

            params.add(desc.substring(i, j + 1));
            i = j + 1;
        }

        for (int k = params.size() - 1; k >= 0; k--) {
            String p = params.get(k);
            char c = p.charAt(0);
            if (c == 'J' || c == 'D')
                stackTop -= 2;
            else {
                TypeData t = stackTypes[--stackTop];
                if (c == 'L' || c == '[')
                    setUpperBound(t, p);
            }
        }
    }

    private static String returnDescriptor(String desc) {
        return desc.substring(desc.indexOf(')') + 1);
    }

    /* Records the class of a field or parameter descriptor as an upper bound of the value. */
    private void setUpperBound(TypeData t, String desc) throws BadBytecode {
        char c = desc.charAt(0);
        if (c == 'L')
            t.setType(desc.substring(1, desc.length() - 1).replace('/', '.'), classPool);
        else if (c == '[')
            t.setType(desc, classPool);
    }

    /* Pushes a value of the type given by a field descriptor; nothing for V. */
    private void pushType(String desc) throws BadBytecode {
        TypeData t = typeOf(desc);
        if (t == null)
            return;

        if (t.is2WordType())
            push2(t);
        else
            push(t);
    }

    /**
     * Returns the type of a field descriptor, or null for <code>V</code>. Class names are Java
     * names; array names stay descriptors.
     */
    static TypeData typeOf(String desc) throws BadBytecode {
        switch (desc.charAt(0)) {
        case 'V' : return null;
        case 'J' : return LONG;
        case 'F' : return FLOAT;
        case 'D' : return DOUBLE;
        case 'L' :
            return new TypeData.ClassName(desc.substring(1, desc.length() - 1).replace('/', '.'));
        case '[' :
            return new TypeData.ClassName(desc);
        case 'I' :
        case 'Z' :
        case 'B' :
        case 'C' :
        case 'S' :
            return INTEGER;
        default :
            throw new BadBytecode("bad descriptor: " + desc);
        }
    }

    /* The name of a class entry: a Java name, or a descriptor (with slashes) for an array. */
    private String className(int index) {
        String name = cpool.getClassInfo(index);
        if (name.charAt(0) == '[')
            return name.replace('.', '/');
        else
            return name;
    }

    private static String primitiveArray(int atype) throws BadBytecode {
        switch (atype) {
        case 4 : return "[Z";
        case 5 : return "[C";
        case 6 : return "[F";
        case 7 : return "[D";
        case 8 : return "[B";
        case 9 : return "[S";
        case 10 : return "[I";
        case 11 : return "[J";
        default : throw new BadBytecode("bad newarray type: " + atype);
        }
    }

    private void doLDC(int index) throws BadBytecode {
        int tag = cpool.getTag(index);
        switch (tag) {
        case ConstPool.CONST_String :
            push(new TypeData.ClassName("java.lang.String"));
            break;
        case ConstPool.CONST_Integer :
            push(INTEGER);
            break;
        case ConstPool.CONST_Float :
            push(FLOAT);
            break;
        case ConstPool.CONST_Long :
            push2(LONG);
            break;
        case ConstPool.CONST_Double :
            push2(DOUBLE);
            break;
        case ConstPool.CONST_Class :
            push(new TypeData.ClassName("java.lang.Class"));
            break;
        case ConstPool.CONST_MethodHandle :
            push(new TypeData.ClassName("java.lang.invoke.MethodHandle"));
            break;
        case ConstPool.CONST_MethodType :
            push(new TypeData.ClassName("java.lang.invoke.MethodType"));
            break;
        default :
            throw new BadBytecode("bad LDC constant (tag " + tag + ") at index " + index);
        }
    }
}
