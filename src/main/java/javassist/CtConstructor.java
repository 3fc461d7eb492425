package javassist;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;

/**
 * A constructor or the class initializer (static initializer) of a class.
 *
 * @see CtClass#getDeclaredConstructors()
 * @see CtNewConstructor
 */
public final class CtConstructor extends CtBehavior {
    /**
     * Makes a view over a method_info of the given class.
     */
    protected CtConstructor(MethodInfo minfo, CtClass declaring) {
        super(declaring, minfo);
    }

    /**
     * Makes a public constructor without a body. Give it a body with
     * {@link #setBody(String)} before adding it to a class.
     *
     * @param parameters    the parameter types (none if null).
     * @param declaring     the class that the constructor is going to be added to.
     */
    public CtConstructor(CtClass[] parameters, CtClass declaring) {
        // The view starts without a method_info because the descriptor must go into the declaring
        // class's constant pool, which is reached only through the class; methodInfo is assigned
        // two lines below.
        this((MethodInfo) null, declaring);
        ConstPool cp = declaring.getClassFile2().getConstPool();
        String desc = Descriptor.ofConstructor(parameters);
        // The descriptor has a void result, so parameters int and String give
        // "(ILjava/lang/String;)V".
        methodInfo = new MethodInfo(cp, MethodInfo.nameInit, desc);
        setModifiers(Modifier.PUBLIC);
    }

    /**
     * Makes a copy of <code>src</code> for the class <code>declaring</code>. Class names in
     * the copy are replaced by the map; the class of <code>src</code> becomes
     * <code>declaring</code>, and the super constructor call goes to the superclass of
     * <code>declaring</code>.
     *
     * @param map       the map of class names, or null.
     */
    public CtConstructor(CtConstructor src, CtClass declaring, ClassMap map)
            throws CannotCompileException {
        this((MethodInfo) null, declaring);
        copy(src, map);
    }

    /**
     * Copies the method_info of <code>src</code> into the class of this constructor.
     */
    private void copy(CtConstructor src, ClassMap map) throws CannotCompileException {
        CtClass declaring = declaringClass;
        MethodInfo srcInfo = src.methodInfo;
        CtClass srcClass = src.getDeclaringClass();
        ConstPool cp = declaring.getClassFile2().getConstPool();

        map = new ClassMap(map);
        // References to the source class in the copied code are renamed to the declaring class.
        map.put(srcClass.getName(), declaring.getName());
        try {
            boolean patch = false;
            CtClass srcSuper = srcClass.getSuperclass();
            CtClass destSuper = declaring.getSuperclass();
            String destSuperName = null;
            // If either class has no superclass, no superclass renaming or patching happens.
            if (srcSuper != null && destSuper != null) {
                String srcSuperName = srcSuper.getName();
                destSuperName = destSuper.getName();
                if (!srcSuperName.equals(destSuperName)) {
                    // Mapping java.lang.Object to the new superclass would rename every use of
                    // Object in the code, so only the super constructor call is redirected.
                    if (srcSuperName.equals("java.lang.Object"))
                        patch = true;
                    else
                        map.putIfNone(srcSuperName, destSuperName);
                }
            }

            methodInfo = new MethodInfo(cp, srcInfo.getName(), srcInfo, map);
            if (patch)
                methodInfo.setSuperclass(destSuperName);
        }
        catch (NotFoundException e) {
            // Lookup, bytecode and runtime failures while copying all reach the caller as
            // CannotCompileException.
            throw new CannotCompileException(e);
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e);
        }
        catch (RuntimeException e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Returns true if this is the class initializer.
     */
    public boolean isClassInitializer() {
        return methodInfo.isStaticInitializer();
    }

    /**
     * Returns the name of the class (of the class initializer: <code>"&lt;clinit&gt;"</code>).
     */
    @Override
    public String getName() {
        // Constructors report the simple class name rather than the method_info name.
        if (methodInfo.isStaticInitializer())
            return MethodInfo.nameClinit;
        else
            return declaringClass.getSimpleName();
    }

    /**
     * Sets the body, given as Java source text. With null, the body only calls
     * <code>super()</code> (or does nothing, for the class initializer).
     */
    @Override
    public void setBody(String src) throws CannotCompileException {
        if (src == null) {
            // A lone ";" gives an initializer that does nothing, while a constructor still needs
            // its super call.
            if (isClassInitializer())
                src = ";";
            else
                src = "super();";
        }

        super.setBody(src);
    }
}
