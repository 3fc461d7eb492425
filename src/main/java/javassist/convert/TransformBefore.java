package javassist.convert;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

/**
 * Inserts a call to a static method before every call to a given method. The inserted method
 * returns void and receives the target object (unless the original method is static) and all
 * the arguments of the original call.
 *
 * <p>At each call, the target and arguments are saved into new local variables
 * ({@link #saveCode}), loaded back ({@link #loadCode}) for the inserted call, and loaded
 * once more for the original call.
 */
public class TransformBefore extends Transformer {
    /** The name of the class declaring the original method. */
    protected String classname;
    /** The name and descriptor of the original method. */
    protected String methodname, methodDescriptor;
    /** True if the original method is static: no target object is saved. */
    protected boolean isStatic;
    /** The class and name of the inserted static method. */
    protected String newClassname, newMethodname;
    /** The descriptor of the inserted static method. */
    protected String newDescriptor;
    /** The parameter types of the original method. */
    protected CtClass[] parameterTypes;
    /** The Methodref index of the inserted method in {@link #constPool}, or 0. */
    protected int newIndex;
    /** The constant pool that {@link #newIndex} belongs to. */
    protected ConstPool constPool;
    /** How many local variables are used to save the operands. */
    protected int locals;
    /** The max locals of the code attribute being transformed: the first local used. */
    protected int maxLocals;
    /** Code storing the operands of the call into locals, and loading them back. */
    protected byte[] saveCode, loadCode;

    /**
     * Makes a transformer inserting a call to <code>beforeMethod</code> before each call to
     * <code>origMethod</code>.
     *
     * @param next          the next transformer in the chain.
     * @param origMethod    the method whose calls are found.
     * @param beforeMethod  a static method returning void, taking the target object (unless
     *                      <code>origMethod</code> is static) and the arguments.
     * @throws NotFoundException if <code>beforeMethod</code> does not take those parameters.
     */
    public TransformBefore(Transformer next, CtMethod origMethod, CtMethod beforeMethod)
        throws NotFoundException
    {
        super(next);
        classname = origMethod.getDeclaringClass().getName();
        methodname = origMethod.getName();
        methodDescriptor = origMethod.getMethodInfo2().getDescriptor();
        isStatic = Modifier.isStatic(origMethod.getModifiers());
        parameterTypes = origMethod.getParameterTypes();
        newClassname = beforeMethod.getDeclaringClass().getName();
        newMethodname = beforeMethod.getName();
        // The inserted method's descriptor is the original parameters with a void return, e.g.
        // "(ILjava/lang/String;)V". For an instance method the declaring class goes first, e.g.
        // "(Lp/C;ILjava/lang/String;)V".
        String desc = Descriptor.ofParameters(parameterTypes) + 'V';
        if (!isStatic)
            desc = Descriptor.insertParameter(classname, desc);

        // fails unless the class of beforeMethod has a method taking exactly these parameters
        CtMethod m = beforeMethod.getDeclaringClass().getMethod(newMethodname, desc);
        // The call is written as invokestatic, so an instance method with a matching descriptor
        // cannot be used.
        if (!Modifier.isStatic(m.getModifiers()))
            throw new NotFoundException("no static " + newMethodname + desc + " to call");

        // Set only once the check above has passed.
        newDescriptor = desc;
    }

    /**
     * Resets what belongs to one code attribute.
     */
    @Override
    public void initialize(ConstPool cp, CodeAttribute attr) {
        // newIndex is an index into constPool. In another pool it would name an unrelated entry,
        // so it is cleared and match adds the Methodref again.
        if (constPool != cp)
            newIndex = 0;

        // The operands are saved from this slot up, above every local the method already uses.
        maxLocals = attr.getMaxLocals();
        locals = 0;
        // The save/load code has maxLocals built into it, so it is rebuilt for each code
        // attribute.
        saveCode = loadCode = null;
    }

    /**
     * Finds calls to the original method and passes them to
     * {@link #match(int, int, CodeIterator, ConstPool)}.
     */
    @Override
    public int transform(CtClass clazz, int pos, CodeIterator iterator, ConstPool cp)
        throws BadBytecode
    {
        int c = iterator.byteAt(pos);
        if (c == INVOKEINTERFACE || c == INVOKESPECIAL || c == INVOKESTATIC
            || c == INVOKEVIRTUAL) {
            // The Methodref or InterfaceMethodref index. For invokeinterface the count bytes that
            // follow it are not needed here.
            int index = iterator.u16bitAt(pos + 1);
            int nt = cp.getMemberNameAndType(index);
            // Name, descriptor and class must all match. A call through a subclass counts only if
            // it reaches the original method.
            if (methodname.equals(cp.getUtf8Info(cp.getNameAndTypeName(nt)))
                && methodDescriptor.equals(cp.getUtf8Info(cp.getNameAndTypeDescriptor(nt)))
                && matchClass(cp.getClassInfo(cp.getMemberClass(index)), clazz.getClassPool()))
                pos = match(c, pos, iterator, cp);
        }

        // After a match this is the shifted position of the original call, so later transformers
        // still see it.
        return pos;
    }

    /**
     * Returns true if a call naming the given class reaches the original method: the class
     * is the declaring class, or a subtype of it that does not override the method.
     */
    private boolean matchClass(String name, ClassPool pool) {
        if (classname.equals(name))
            return true;

        try {
            // A class that cannot be found ends up in the catch and does not match.
            CtClass clazz = pool.get(name);
            CtClass declClass = pool.get(classname);
            // A subtype that overrides the method has its own implementation, so its calls are
            // left alone.
            if (clazz.subtypeOf(declClass)) {
                CtMethod m = clazz.getMethod(methodname, methodDescriptor);
                return m.getDeclaringClass().getName().equals(classname);
            }
        }
        catch (NotFoundException e) {
            // an unknown class does not match
        }

        return false;
    }

    /**
     * Prepares the Methodref of the inserted method and the save/load code, then rewrites
     * the call at <code>pos</code> with {@link #match2(int, CodeIterator)}.
     *
     * @return the new position of the original call.
     */
    protected int match(int c, int pos, CodeIterator iterator, ConstPool cp)
        throws BadBytecode
    {
        // The Methodref is added at most once per constant pool.
        if (newIndex == 0) {
            newIndex = cp.addMethodrefInfo(cp.addClassInfo(newClassname), newMethodname,
                                           newDescriptor);
            constPool = cp;
        }

        // Built at the first match, so code with no matching call keeps extraLocals() at 0.
        if (saveCode == null)
            makeCode(parameterTypes, cp);

        return match2(pos, iterator);
    }

    /**
     * Rewrites the call at <code>pos</code>: saves the operands, loads them, calls the
     * inserted method, and loads them again for the original call.
     *
     * @return the new position of the original call; the iterator is just past it.
     */
    protected int match2(int pos, CodeIterator iterator) throws BadBytecode {
        // Each insert goes before the original call and after the previous insert. The final order
        // is save, load, invokestatic, load, then the original call.
        iterator.move(pos);
        iterator.insert(saveCode);
        iterator.insert(loadCode);
        // 3 bytes: the invokestatic opcode and its two-byte Methodref index.
        int p = iterator.insertGap(3);
        iterator.writeByte(INVOKESTATIC, p);
        iterator.write16bit(newIndex, p + 1);
        iterator.insert(loadCode);
        // next() returns the original call at its new position.
        return iterator.next();
    }

    /**
     * Returns the number of local variables used to save the operands.
     */
    @Override
    public int extraLocals() { return locals; }

    /**
     * Builds {@link #saveCode} and {@link #loadCode}. The target object goes to local
     * {@link #maxLocals} and the arguments, in order, to the locals after it.
     *
     * @param paramTypes    the types of the arguments.
     * @param cp            the constant pool.
     */
    protected void makeCode(CtClass[] paramTypes, ConstPool cp) {
        Bytecode save = new Bytecode(cp, 0, 0);
        Bytecode load = new Bytecode(cp, 0, 0);
        // Example: an instance method with parameters (long, int) and maxLocals 3. The target goes
        // to 3, the long to 4 and 5, and the int to 6, so locals is 4.
        int var = maxLocals;
        if (!isStatic) {
            load.addAload(var);
            var++;
        }

        int n = paramTypes.length;
        int[] slots = new int[n];
        for (int i = 0; i < n; i++) {
            slots[i] = var;
            load.addLoad(var, paramTypes[i]);
            // A long or double takes two local slots.
            var += (paramTypes[i] == CtClass.longType || paramTypes[i] == CtClass.doubleType)
                   ? 2 : 1;
        }

        // The last argument is on top of the stack, so the stores run in reverse. The target is
        // lowest on the stack, so it is stored last.
        for (int i = n - 1; i >= 0; i--)
            save.addStore(slots[i], paramTypes[i]);

        if (!isStatic)
            save.addAstore(maxLocals);

        locals = var - maxLocals;
        saveCode = save.get();
        loadCode = load.get();
    }
}
