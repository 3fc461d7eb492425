package javassist.bytecode;

import javassist.CtClass;
import javassist.CtPrimitiveType;

/**
 * A buffer for assembling a method body: it appends instructions, keeps track of the operand
 * stack depth (and its maximum) and of the number of local variables, collects an exception
 * table and finally makes a <code>Code</code> attribute.
 */
public class Bytecode extends ByteVector implements Cloneable, Opcode {
    /**
     * Stands for the class that the constant pool belongs to, wherever a <code>CtClass</code>
     * names the class of a member reference.
     */
    public static final CtClass THIS = ConstPool.THIS;

    ConstPool constPool;
    int maxLocals;
    ExceptionTable tryblocks;
    private int stackDepth;
    private int maxStack;

    /**
     * Makes a buffer.
     *
     * @param cp            the constant pool that the instructions refer to.
     * @param stacksize     the initial maximum stack depth.
     * @param localvars     the initial number of local variables.
     */
    public Bytecode(ConstPool cp, int stacksize, int localvars) {
        constPool = cp;
        // This value is a floor: instructions raise it only when their depth goes above it.
        maxStack = stacksize;
        maxLocals = localvars;
        tryblocks = new ExceptionTable(cp);
        stackDepth = 0;
    }

    /**
     * Makes a buffer with a maximum stack depth and a number of locals of zero.
     */
    public Bytecode(ConstPool cp) {
        this(cp, 0, 0);
    }

    /**
     * Returns a copy, with its own code bytes and exception table.
     */
    @Override
    public Object clone() {
        try {
            Bytecode bc = (Bytecode)super.clone();
            // super.clone() is shallow, so the exception table is cloned to keep handlers added to
            // one copy out of the other. The constant pool stays shared.
            bc.tryblocks = (ExceptionTable)tryblocks.clone();
            return bc;
        }
        catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
    }

    /**
     * Returns the constant pool.
     */
    public ConstPool getConstPool() {
        return constPool;
    }

    /**
     * Returns the exception table collected so far.
     */
    public ExceptionTable getExceptionTable() {
        return tryblocks;
    }

    /**
     * Makes a <code>Code</code> attribute holding the code, the exception table and the maximum
     * stack depth and number of locals.
     */
    public CodeAttribute toCodeAttribute() {
        // The maximum stack and locals are taken as they are now, so instructions appended later
        // do not change these values in this attribute.
        return new CodeAttribute(constPool, maxStack, maxLocals, get(), tryblocks);
    }

    /**
     * Returns the length of the code in bytes.
     */
    public int length() {
        return getSize();
    }

    /**
     * Returns a copy of the code bytes.
     */
    public byte[] get() {
        return copy();
    }

    /**
     * Returns the maximum stack depth.
     */
    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Sets the maximum stack depth. Later instructions may raise it again.
     */
    public void setMaxStack(int size) {
        maxStack = size;
    }

    /**
     * Returns the number of local variables.
     */
    public int getMaxLocals() {
        return maxLocals;
    }

    /**
     * Sets the number of local variables.
     */
    public void setMaxLocals(int size) {
        maxLocals = size;
    }

    /**
     * Sets the number of local variables to what the parameters (and <code>this</code> for a
     * non-static method) take, plus <code>locals</code>.
     */
    public void setMaxLocals(boolean isStatic, CtClass[] params, int locals) {
        // Slot 0 holds this for an instance method.
        if (!isStatic)
            ++locals;

        if (params != null) {
            CtClass doubleType = CtClass.doubleType;
            CtClass longType = CtClass.longType;
            int n = params.length;
            for (int i = 0; i < n; ++i) {
                CtClass type = params[i];
                // long and double take two slots. A non-static method taking (int, long, String)
                // with locals 0 gets 1 + 1 + 2 + 1 = 5.
                if (type == doubleType || type == longType)
                    locals += 2;
                else
                    ++locals;
            }
        }

        maxLocals = locals;
    }

    /**
     * Adds <code>diff</code> to the number of local variables.
     */
    public void incMaxLocals(int diff) {
        maxLocals += diff;
    }

    /**
     * Adds an exception table entry.
     *
     * @param type      the caught class, or null for any.
     */
    public void addExceptionHandler(int start, int end, int handler, CtClass type) {
        // A catch type of 0 in the exception table catches any exception.
        addExceptionHandler(start, end, handler, type == null ? 0 : constPool.addClassInfo(type));
    }

    /**
     * Adds an exception table entry.
     *
     * @param type      the name of the caught class, or null for any.
     */
    public void addExceptionHandler(int start, int end, int handler, String type) {
        addExceptionHandler(start, end, handler, type == null ? 0 : constPool.addClassInfo(type));
    }

    /**
     * Adds an exception table entry.
     *
     * @param type      the constant pool index of the caught class, or 0 for any.
     */
    public void addExceptionHandler(int start, int end, int handler, int type) {
        tryblocks.add(start, end, handler, type);
    }

    /**
     * Returns the length of the code so far, that is the index of the next instruction.
     */
    public int currentPc() {
        return getSize();
    }

    /**
     * Returns the unsigned 16-bit value at the given index.
     */
    public int read16bit(int offset) {
        int v1 = read(offset);
        int v2 = read(offset + 1);
        return ((v1 & 0xff) << 8) + (v2 & 0xff);
    }

    /**
     * Returns the 32-bit value at the given index.
     */
    public int read32bit(int offset) {
        int v1 = read16bit(offset);
        int v2 = read16bit(offset + 2);
        // v1 and v2 are each 0..65535. Shifting v1 by 16 puts its top bit in the sign, so 0xFFFF
        // and 0xFFFF give -1.
        return (v1 << 16) + v2;
    }

    /**
     * Writes a 16-bit value at the given index.
     */
    public void write16bit(int offset, int value) {
        write(offset, value >> 8);
        write(offset + 1, value);
    }

    /**
     * Writes a 32-bit value at the given index.
     */
    public void write32bit(int offset, int value) {
        write16bit(offset, value >> 16);
        write16bit(offset + 2, value);
    }

    /**
     * Appends a 32-bit value.
     */
    public void add32bit(int value) {
        // The most significant byte is appended first, big-endian as in the class file.
        add(value >> 24, value >> 16, value >> 8, value);
    }

    /**
     * Appends an opcode and changes the stack depth by what the opcode pushes or pops (see
     * {@link Opcode#STACK_GROW}).
     */
    public void addOpcode(int code) {
        add(code);
        // STACK_GROW gives a fixed change per opcode. Field and invoke instructions change the
        // stack by an amount taken from the descriptor, so those methods use add() and call
        // growStack themselves.
        growStack(STACK_GROW[code]);
    }

    /**
     * Changes the stack depth by <code>diff</code>, raising the maximum if needed.
     */
    public void growStack(int diff) {
        setStackDepth(stackDepth + diff);
    }

    /**
     * Returns the current stack depth.
     */
    public int getStackDepth() {
        return stackDepth;
    }

    /**
     * Sets the current stack depth, raising the maximum if needed.
     */
    public void setStackDepth(int depth) {
        stackDepth = depth;
        // The maximum only rises here; only setMaxStack can lower it.
        if (stackDepth > maxStack)
            maxStack = stackDepth;
    }

    /**
     * Appends a 16-bit value, such as a constant pool index.
     */
    public void addIndex(int index) {
        // The high byte goes first, as class file indexes are big-endian.
        add(index >> 8, index);
    }

    /**
     * Appends an <code>aload</code> of local variable <code>n</code>.
     */
    public void addAload(int n) {
        addLoadStore(n, ALOAD_0, ALOAD, 1);
    }

    /**
     * Appends an <code>astore</code> to local variable <code>n</code>.
     */
    public void addAstore(int n) {
        addLoadStore(n, ASTORE_0, ASTORE, -1);
    }

    /**
     * Appends an <code>iload</code> of local variable <code>n</code>.
     */
    public void addIload(int n) {
        addLoadStore(n, ILOAD_0, ILOAD, 1);
    }

    /**
     * Appends an <code>istore</code> to local variable <code>n</code>.
     */
    public void addIstore(int n) {
        addLoadStore(n, ISTORE_0, ISTORE, -1);
    }

    /**
     * Appends an <code>lload</code> of local variable <code>n</code>.
     */
    public void addLload(int n) {
        addLoadStore(n, LLOAD_0, LLOAD, 2);
    }

    /**
     * Appends an <code>lstore</code> to local variable <code>n</code>.
     */
    public void addLstore(int n) {
        addLoadStore(n, LSTORE_0, LSTORE, -2);
    }

    /**
     * Appends a <code>dload</code> of local variable <code>n</code>.
     */
    public void addDload(int n) {
        addLoadStore(n, DLOAD_0, DLOAD, 2);
    }

    /**
     * Appends a <code>dstore</code> to local variable <code>n</code>.
     */
    public void addDstore(int n) {
        addLoadStore(n, DSTORE_0, DSTORE, -2);
    }

    /**
     * Appends an <code>fload</code> of local variable <code>n</code>.
     */
    public void addFload(int n) {
        addLoadStore(n, FLOAD_0, FLOAD, 1);
    }

    /**
     * Appends an <code>fstore</code> to local variable <code>n</code>.
     */
    public void addFstore(int n) {
        addLoadStore(n, FSTORE_0, FSTORE, -1);
    }

    /* The short form for 0..3, the one-byte index form up to 255, and wide above. */
    private void addLoadStore(int n, int shortForm, int longForm, int grow) {
        // Locals 0..3 use the one-byte forms, e.g. ALOAD_0 + 2 is aload_2. Up to 255 takes the
        // opcode plus a one-byte index; above that comes wide with a two-byte index, 4 bytes in
        // all.
        if (n < 4)
            add(shortForm + n);
        else if (n < 0x100) {
            add(longForm);
            add(n);
        }
        else {
            add(WIDE);
            add(longForm);
            addIndex(n);
        }

        // The stack change comes from grow rather than STACK_GROW, since add() does not touch the
        // depth. A load pushes 1 or 2 words and a store pops them.
        growStack(grow);
    }

    /**
     * Appends the shortest instruction that pushes the int <code>n</code>.
     */
    public void addIconst(int n) {
        // The values -1..5 map to iconst_m1..iconst_5. iconst_m1 is the opcode just before
        // ICONST_0, so ICONST_0 + -1 gives it.
        if (n < 6 && -2 < n)
            addOpcode(ICONST_0 + n);
        else if (n <= 127 && -128 <= n) {
            addOpcode(BIPUSH);
            add(n);
        }
        else if (n <= 32767 && -32768 <= n) {
            addOpcode(SIPUSH);
            add(n >> 8, n);
        }
        else
            addLdc(constPool.addIntegerInfo(n));
    }

    /**
     * Appends an instruction that pushes the zero value of the given type (<code>null</code>
     * for a reference type). Nothing is appended for <code>void</code>.
     */
    public void addConstZero(CtClass type) {
        if (type.isPrimitive()) {
            if (type == CtClass.longType)
                addOpcode(LCONST_0);
            else if (type == CtClass.floatType)
                addOpcode(FCONST_0);
            else if (type == CtClass.doubleType)
                addOpcode(DCONST_0);
            else if (type == CtClass.voidType)
                return;
            else
                addOpcode(ICONST_0);
        }
        else
            addOpcode(ACONST_NULL);
    }

    /**
     * Appends a load of local variable <code>n</code> of the given type.
     *
     * @return the size of the value in words (2 for long and double, else 1).
     */
    public int addLoad(int n, CtClass type) {
        // boolean, char, byte and short all live in int slots and load with iload.
        if (type.isPrimitive()) {
            if (type == CtClass.booleanType || type == CtClass.charType
                || type == CtClass.byteType || type == CtClass.shortType
                || type == CtClass.intType)
                addIload(n);
            else if (type == CtClass.longType) {
                addLload(n);
                return 2;
            }
            else if (type == CtClass.floatType)
                addFload(n);
            else if (type == CtClass.doubleType) {
                addDload(n);
                return 2;
            }
            else
                throw new RuntimeException("a void value cannot be loaded");
        }
        else
            addAload(n);

        return 1;
    }

    /**
     * Appends a store to local variable <code>n</code> of the given type.
     *
     * @return the size of the value in words (2 for long and double, else 1).
     */
    public int addStore(int n, CtClass type) {
        if (type.isPrimitive()) {
            if (type == CtClass.booleanType || type == CtClass.charType
                || type == CtClass.byteType || type == CtClass.shortType
                || type == CtClass.intType)
                addIstore(n);
            else if (type == CtClass.longType) {
                addLstore(n);
                return 2;
            }
            else if (type == CtClass.floatType)
                addFstore(n);
            else if (type == CtClass.doubleType) {
                addDstore(n);
                return 2;
            }
            else
                throw new RuntimeException("a void value cannot be stored");
        }
        else
            addAstore(n);

        return 1;
    }

    /**
     * Appends loads of the given parameters, the first one from local variable
     * <code>offset</code>.
     *
     * @return the number of words loaded.
     */
    public int addLoadParameters(CtClass[] params, int offset) {
        int stacksize = 0;
        if (params != null) {
            int n = params.length;
            for (int i = 0; i < n; ++i)
                stacksize += addLoad(stacksize + offset, params[i]);
        }

        return stacksize;
    }

    /**
     * Appends a <code>checkcast</code> to the given class.
     */
    public void addCheckcast(CtClass c) {
        addOpcode(CHECKCAST);
        addIndex(constPool.addClassInfo(c));
    }

    /**
     * Appends a <code>checkcast</code> to the named class.
     */
    public void addCheckcast(String classname) {
        addOpcode(CHECKCAST);
        addIndex(constPool.addClassInfo(classname));
    }

    /**
     * Appends an <code>instanceof</code> of the named class.
     */
    public void addInstanceof(String classname) {
        addOpcode(INSTANCEOF);
        addIndex(constPool.addClassInfo(classname));
    }

    /**
     * Appends a <code>getfield</code>.
     *
     * @param c     the class of the field, or {@link #THIS}.
     * @param type  the field's descriptor.
     */
    public void addGetfield(CtClass c, String name, String type) {
        add(GETFIELD);
        int ci = constPool.addClassInfo(c);
        addIndex(constPool.addFieldrefInfo(ci, name, type));
        // getfield pops the object reference, hence the extra -1 compared with getstatic.
        growStack(Descriptor.dataSize(type) - 1);
    }

    /**
     * Appends a <code>getfield</code> of a field of the named class.
     */
    public void addGetfield(String c, String name, String type) {
        add(GETFIELD);
        int ci = constPool.addClassInfo(c);
        addIndex(constPool.addFieldrefInfo(ci, name, type));
        growStack(Descriptor.dataSize(type) - 1);
    }

    /**
     * Appends a <code>getstatic</code>.
     *
     * @param c     the class of the field, or {@link #THIS}.
     */
    public void addGetstatic(CtClass c, String name, String type) {
        add(GETSTATIC);
        int ci = constPool.addClassInfo(c);
        addIndex(constPool.addFieldrefInfo(ci, name, type));
        // No object reference is popped, so the stack grows by the field's size alone.
        growStack(Descriptor.dataSize(type));
    }

    /**
     * Appends a <code>getstatic</code> of a field of the named class.
     */
    public void addGetstatic(String c, String name, String type) {
        add(GETSTATIC);
        int ci = constPool.addClassInfo(c);
        addIndex(constPool.addFieldrefInfo(ci, name, type));
        growStack(Descriptor.dataSize(type));
    }

    /**
     * Appends a <code>putfield</code>.
     *
     * @param c     the class of the field, or {@link #THIS}.
     */
    public void addPutfield(CtClass c, String name, String desc) {
        addPutfield0(c, null, name, desc);
    }

    /**
     * Appends a <code>putfield</code> to a field of the named class.
     */
    public void addPutfield(String classname, String name, String desc) {
        addPutfield0(null, classname, name, desc);
    }

    private void addPutfield0(CtClass target, String classname, String name, String desc) {
        add(PUTFIELD);
        int ci = classname == null ? constPool.addClassInfo(target)
                                   : constPool.addClassInfo(classname);
        addIndex(constPool.addFieldrefInfo(ci, name, desc));
        // putfield pops both the value and the object reference.
        growStack(-1 - Descriptor.dataSize(desc));
    }

    /**
     * Appends a <code>putstatic</code>.
     *
     * @param c     the class of the field, or {@link #THIS}.
     */
    public void addPutstatic(CtClass c, String name, String desc) {
        addPutstatic0(c, null, name, desc);
    }

    /**
     * Appends a <code>putstatic</code> to a field of the named class.
     */
    public void addPutstatic(String classname, String fieldName, String desc) {
        addPutstatic0(null, classname, fieldName, desc);
    }

    private void addPutstatic0(CtClass target, String classname, String fieldName, String desc) {
        add(PUTSTATIC);
        int ci = classname == null ? constPool.addClassInfo(target)
                                   : constPool.addClassInfo(classname);
        addIndex(constPool.addFieldrefInfo(ci, fieldName, desc));
        // putstatic pops only the value.
        growStack(-Descriptor.dataSize(desc));
    }

    /**
     * Appends an <code>invokespecial</code>.
     */
    public void addInvokespecial(CtClass clazz, String name, CtClass returnType,
                                 CtClass[] paramTypes) {
        addInvokespecial(clazz, name, Descriptor.ofMethod(returnType, paramTypes));
    }

    /**
     * Appends an <code>invokespecial</code>.
     *
     * @param clazz     the class of the method, or {@link #THIS}.
     * @param desc      the method's descriptor.
     */
    public void addInvokespecial(CtClass clazz, String name, String desc) {
        // An interface method needs an InterfaceMethodref entry rather than a Methodref.
        boolean isInterface = clazz != null && clazz.isInterface();
        addInvokespecial(isInterface, constPool.addClassInfo(clazz), name, desc);
    }

    /**
     * Appends an <code>invokespecial</code> of a method of the named class.
     */
    public void addInvokespecial(String clazz, String name, String desc) {
        // The named and index forms always make a Methodref, never an InterfaceMethodref.
        addInvokespecial(false, constPool.addClassInfo(clazz), name, desc);
    }

    /**
     * Appends an <code>invokespecial</code>.
     *
     * @param clazz     the constant pool index of the class.
     */
    public void addInvokespecial(int clazz, String name, String desc) {
        addInvokespecial(false, clazz, name, desc);
    }

    /**
     * Appends an <code>invokespecial</code> of a class or interface method.
     */
    public void addInvokespecial(boolean isInterface, int clazz, String name, String desc) {
        int index = isInterface ? constPool.addInterfaceMethodrefInfo(clazz, name, desc)
                                : constPool.addMethodrefInfo(clazz, name, desc);
        addInvokespecial(index, desc);
    }

    private void addInvokespecial(int index, String desc) {
        add(INVOKESPECIAL);
        addIndex(index);
        // The -1 accounts for the receiver that invokespecial pops, which invokestatic lacks.
        growStack(Descriptor.dataSize(desc) - 1);
    }

    /**
     * Appends an <code>invokestatic</code>.
     */
    public void addInvokestatic(CtClass clazz, String name, CtClass returnType,
                                CtClass[] paramTypes) {
        addInvokestatic(clazz, name, Descriptor.ofMethod(returnType, paramTypes));
    }

    /**
     * Appends an <code>invokestatic</code>.
     *
     * @param clazz     the class of the method, or {@link #THIS}.
     */
    public void addInvokestatic(CtClass clazz, String name, String desc) {
        boolean isInterface = clazz != THIS && clazz.isInterface();
        addInvokestatic(constPool.addClassInfo(clazz), name, desc, isInterface);
    }

    /**
     * Appends an <code>invokestatic</code> of a method of the named class.
     */
    public void addInvokestatic(String classname, String name, String desc) {
        addInvokestatic(constPool.addClassInfo(classname), name, desc);
    }

    /**
     * Appends an <code>invokestatic</code>.
     *
     * @param clazz     the constant pool index of the class.
     */
    public void addInvokestatic(int clazz, String name, String desc) {
        addInvokestatic(clazz, name, desc, false);
    }

    /**
     * Appends an <code>invokestatic</code> of a class or interface method.
     */
    public void addInvokestatic(int clazz, String name, String desc, boolean isInterface) {
        add(INVOKESTATIC);
        int index = isInterface ? constPool.addInterfaceMethodrefInfo(clazz, name, desc)
                                : constPool.addMethodrefInfo(clazz, name, desc);
        addIndex(index);
        // No receiver is popped here, unlike invokevirtual and invokespecial.
        growStack(Descriptor.dataSize(desc));
    }

    /**
     * Appends an <code>invokevirtual</code>.
     */
    public void addInvokevirtual(CtClass clazz, String name, CtClass returnType,
                                 CtClass[] paramTypes) {
        addInvokevirtual(clazz, name, Descriptor.ofMethod(returnType, paramTypes));
    }

    /**
     * Appends an <code>invokevirtual</code>.
     *
     * @param clazz     the class of the method, or {@link #THIS}.
     */
    public void addInvokevirtual(CtClass clazz, String name, String desc) {
        addInvokevirtual(constPool.addClassInfo(clazz), name, desc);
    }

    /**
     * Appends an <code>invokevirtual</code> of a method of the named class.
     */
    public void addInvokevirtual(String classname, String name, String desc) {
        addInvokevirtual(constPool.addClassInfo(classname), name, desc);
    }

    /**
     * Appends an <code>invokevirtual</code>.
     *
     * @param clazz     the constant pool index of the class.
     */
    public void addInvokevirtual(int clazz, String name, String desc) {
        add(INVOKEVIRTUAL);
        addIndex(constPool.addMethodrefInfo(clazz, name, desc));
        growStack(Descriptor.dataSize(desc) - 1);
    }

    /**
     * Appends an <code>invokeinterface</code>.
     */
    public void addInvokeinterface(CtClass clazz, String name, CtClass returnType,
                                   CtClass[] paramTypes, int count) {
        addInvokeinterface(clazz, name, Descriptor.ofMethod(returnType, paramTypes), count);
    }

    /**
     * Appends an <code>invokeinterface</code>.
     *
     * @param count     the number of words of the arguments, the receiver included.
     */
    public void addInvokeinterface(CtClass clazz, String name, String desc, int count) {
        addInvokeinterface(constPool.addClassInfo(clazz), name, desc, count);
    }

    /**
     * Appends an <code>invokeinterface</code> of a method of the named interface.
     */
    public void addInvokeinterface(String classname, String name, String desc, int count) {
        addInvokeinterface(constPool.addClassInfo(classname), name, desc, count);
    }

    /**
     * Appends an <code>invokeinterface</code>.
     *
     * @param clazz     the constant pool index of the interface.
     */
    public void addInvokeinterface(int clazz, String name, String desc, int count) {
        add(INVOKEINTERFACE);
        addIndex(constPool.addInterfaceMethodrefInfo(clazz, name, desc));
        // invokeinterface carries a count byte and a zero byte after the index, 5 bytes in all.
        // The count covers the receiver and the argument words: for m(JI)V it is 1 + 2 + 1 = 4.
        add(count);
        add(0);
        growStack(Descriptor.dataSize(desc) - 1);
    }

    /**
     * Appends an <code>invokedynamic</code>.
     *
     * @param bootstrap     the index of the bootstrap method in the
     *                      <code>BootstrapMethods</code> attribute.
     */
    public void addInvokedynamic(int bootstrap, String name, String desc) {
        // The bootstrap number goes into the pool entry, not into the instruction.
        int nt = constPool.addNameAndTypeInfo(name, desc);
        int dyn = constPool.addInvokeDynamicInfo(bootstrap, nt);
        add(INVOKEDYNAMIC);
        addIndex(dyn);
        // invokedynamic has two zero bytes after the pool index, 5 bytes in all. There is no
        // receiver to pop, so no -1 is applied.
        add(0, 0);
        growStack(Descriptor.dataSize(desc));
    }

    /**
     * Appends an <code>ldc</code> of the given string.
     */
    public void addLdc(String s) {
        addLdc(constPool.addStringInfo(s));
    }

    /**
     * Appends an <code>ldc</code> or <code>ldc_w</code> of the given constant pool entry.
     */
    public void addLdc(int i) {
        // ldc holds a one-byte index, so entries above 255 need ldc_w with a two-byte index.
        // Neither form is for long or double constants, which use addLdc2w.
        if (i > 0xFF) {
            addOpcode(LDC_W);
            addIndex(i);
        }
        else {
            addOpcode(LDC);
            add(i);
        }
    }

    /**
     * Appends an <code>ldc2_w</code> of the given long.
     */
    public void addLdc2w(long l) {
        // ldc2_w always takes a two-byte index and pushes two words.
        addOpcode(LDC2_W);
        addIndex(constPool.addLongInfo(l));
    }

    /**
     * Appends an <code>ldc2_w</code> of the given double.
     */
    public void addLdc2w(double d) {
        addOpcode(LDC2_W);
        addIndex(constPool.addDoubleInfo(d));
    }

    /**
     * Appends a <code>new</code> of the given class.
     */
    public void addNew(CtClass clazz) {
        addOpcode(NEW);
        addIndex(constPool.addClassInfo(clazz));
    }

    /**
     * Appends a <code>new</code> of the named class.
     */
    public void addNew(String classname) {
        addOpcode(NEW);
        addIndex(constPool.addClassInfo(classname));
    }

    /**
     * Appends an <code>anewarray</code> of the named component class. The length must be on the
     * stack.
     */
    public void addAnewarray(String classname) {
        addOpcode(ANEWARRAY);
        addIndex(constPool.addClassInfo(classname));
    }

    /**
     * Appends code making an array of the given reference type and length.
     */
    public void addAnewarray(CtClass clazz, int length) {
        // The length is pushed first because anewarray pops it.
        addIconst(length);
        addOpcode(ANEWARRAY);
        addIndex(constPool.addClassInfo(clazz));
    }

    /**
     * Appends code making an array of a primitive type.
     *
     * @param atype     the <code>newarray</code> type code (e.g. 10 for int).
     */
    public void addNewarray(int atype, int length) {
        addIconst(length);
        addOpcode(NEWARRAY);
        add(atype);
    }

    /**
     * Appends code making a multi-dimensional array with the given lengths.
     */
    public int addMultiNewarray(CtClass clazz, int[] dimensions) {
        int len = dimensions.length;
        for (int i = 0; i < len; ++i)
            addIconst(dimensions[i]);

        growStack(len);
        return addMultiNewarray(clazz, len);
    }

    /**
     * Appends a <code>multianewarray</code>; the lengths of the first <code>dim</code>
     * dimensions must be on the stack.
     *
     * @return the number of dimensions.
     */
    public int addMultiNewarray(CtClass clazz, int dim) {
        add(MULTIANEWARRAY);
        addIndex(constPool.addClassInfo(clazz));
        // dim is a single byte, so at most 255 dimensions fit.
        add(dim);
        // The dim lengths are popped and one array reference is pushed, so 3 dimensions change the
        // depth by -2.
        growStack(1 - dim);
        return dim;
    }

    /**
     * Appends the return instruction for the given type.
     *
     * @param type      the return type, or null for <code>void</code>.
     */
    public void addReturn(CtClass type) {
        // Null stands for void here; CtClass.voidType reaches the same RETURN through its
        // descriptor 'V'.
        if (type == null)
            addOpcode(RETURN);
        else if (type.isPrimitive()) {
            CtPrimitiveType ptype = (CtPrimitiveType)type;
            addOpcode(returnOpcode(ptype.getDescriptor()));
        }
        else
            addOpcode(ARETURN);
    }

    private static int returnOpcode(char desc) {
        switch (desc) {
        case 'V' : return RETURN;
        case 'J' : return LRETURN;
        case 'F' : return FRETURN;
        case 'D' : return DRETURN;
        default : return IRETURN;
        }
    }

    /**
     * Appends a <code>ret</code> to the address in local variable <code>var</code>.
     */
    public void addRet(int var) {
        // ret takes a one-byte local index, so a higher index needs wide and a two-byte index.
        if (var < 0x100) {
            addOpcode(RET);
            add(var);
        }
        else {
            addOpcode(WIDE);
            addOpcode(RET);
            addIndex(var);
        }
    }
}
